// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.packs.PackSelectionModel (NeoForge: hidden packs not listed): the pack screen's selected (top-first) and unselected packs.
package net.minecraft.client.gui.screens.packs;

import com.selberio.packscope.mixin.PackSelectionModelAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public class PackSelectionModel implements PackSelectionModelAccessor {
    private final PackRepository repository;
    private final List<Pack> selected;
    private final List<Pack> unselected;
    private final Function<Pack, ResourceLocation> iconGetter;
    private final Runnable onListChanged;
    private final Consumer<PackRepository> output;

    public PackSelectionModel(Runnable onListChanged, Function<Pack, ResourceLocation> iconGetter,
                              PackRepository repository, Consumer<PackRepository> output) {
        this.onListChanged = onListChanged;
        this.iconGetter = iconGetter;
        this.repository = repository;
        this.output = output;
        this.selected = new ArrayList<>(repository.getSelectedPacks());
        Collections.reverse(this.selected);
        this.unselected = new ArrayList<>(repository.getAvailablePacks());
        this.unselected.removeAll(this.selected);
    }

    public Stream<Entry> getUnselected() {
        return unselected.stream().filter(p -> !p.isHidden()).map(UnselectedPackEntry::new);
    }

    public Stream<Entry> getSelected() {
        return selected.stream().filter(p -> !p.isHidden()).map(SelectedPackEntry::new);
    }

    /** Applies the selection: the repository gets it bottom-first, then the output. */
    public void commit() {
        List<String> ids = new ArrayList<>();
        for (int i = selected.size() - 1; i >= 0; i--) {
            ids.add(selected.get(i).getId());
        }
        repository.setSelected(ids);
        output.accept(repository);
    }

    @Override
    public List<Pack> packscope$getSelected() {
        return selected;
    }

    @Override
    public List<Pack> packscope$getUnselected() {
        return unselected;
    }

    @Override
    public PackRepository packscope$getRepository() {
        return repository;
    }

    public interface Entry {
        ResourceLocation getIconTexture();

        String getId();

        Component getTitle();

        boolean isFixedPosition();

        boolean isRequired();

        void select();

        void unselect();

        void moveUp();

        void moveDown();

        boolean isSelected();

        default boolean canSelect() {
            return !isSelected();
        }

        default boolean canUnselect() {
            return isSelected() && !isRequired();
        }

        boolean canMoveUp();

        boolean canMoveDown();
    }

    abstract class EntryBase implements Entry {
        private final Pack pack;

        EntryBase(Pack pack) {
            this.pack = pack;
        }

        protected abstract List<Pack> getSelfList();

        protected abstract List<Pack> getOtherList();

        @Override
        public ResourceLocation getIconTexture() {
            return iconGetter.apply(pack);
        }

        @Override
        public String getId() {
            return pack.getId();
        }

        @Override
        public Component getTitle() {
            return pack.getTitle();
        }

        @Override
        public boolean isFixedPosition() {
            return pack.isFixedPosition();
        }

        @Override
        public boolean isRequired() {
            return pack.isRequired();
        }

        /** Moves the pack to the top of the other list, below the packs fixed there. */
        protected void toggleSelection() {
            if (getSelfList().remove(pack)) {
                List<Pack> other = getOtherList();
                // This stub always inserts near the top of the other list, past fixed packs whose
                // default position is TOP, whatever the moved pack's own position; the game picks
                // the place from the moved pack's own default position.
                int i = 0;
                while (i < other.size() && other.get(i).isFixedPosition()
                        && other.get(i).getDefaultPosition() == Pack.Position.TOP) {
                    i++;
                }
                other.add(i, pack);
                onListChanged.run();
            }
        }

        protected void move(int offset) {
            List<Pack> list = getSelfList();
            int i = list.indexOf(pack);
            list.remove(i);
            list.add(i + offset, pack);
            onListChanged.run();
        }

        @Override
        public boolean canMoveUp() {
            List<Pack> list = getSelfList();
            int i = list.indexOf(pack);
            return i > 0 && !list.get(i - 1).isFixedPosition();
        }

        @Override
        public boolean canMoveDown() {
            List<Pack> list = getSelfList();
            int i = list.indexOf(pack);
            return i >= 0 && i < list.size() - 1 && !list.get(i + 1).isFixedPosition();
        }
    }

    class SelectedPackEntry extends EntryBase {
        SelectedPackEntry(Pack pack) {
            super(pack);
        }

        @Override
        protected List<Pack> getSelfList() {
            return selected;
        }

        @Override
        protected List<Pack> getOtherList() {
            return unselected;
        }

        @Override
        public boolean isSelected() {
            return true;
        }

        @Override
        public void select() {
        }

        @Override
        public void unselect() {
            toggleSelection();
        }

        @Override
        public void moveUp() {
            move(-1);
        }

        @Override
        public void moveDown() {
            move(1);
        }
    }

    class UnselectedPackEntry extends EntryBase {
        UnselectedPackEntry(Pack pack) {
            super(pack);
        }

        @Override
        protected List<Pack> getSelfList() {
            return unselected;
        }

        @Override
        protected List<Pack> getOtherList() {
            return selected;
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        public void select() {
            toggleSelection();
        }

        @Override
        public void unselect() {
        }

        @Override
        public void moveUp() {
        }

        @Override
        public void moveDown() {
        }

        @Override
        public boolean canMoveUp() {
            return false;
        }

        @Override
        public boolean canMoveDown() {
            return false;
        }
    }
}
