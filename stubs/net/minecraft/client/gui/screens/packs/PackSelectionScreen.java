// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.packs.PackSelectionScreen: the resource pack screen over a repository (PackSelectionScreenMixin woven in).
package net.minecraft.client.gui.screens.packs;

import com.selberio.packscope.gui.MenuState;
import com.selberio.packscope.gui.MenuStateHolder;
import com.selberio.packscope.mixin.PackSelectionScreenAccessor;
import com.selberio.packscope.mixin.PackSelectionScreenMixin;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;

public class PackSelectionScreen extends Screen implements PackSelectionScreenAccessor, MenuStateHolder {
    private static final Component AVAILABLE_TITLE = Component.translatable("pack.available.title");
    private static final Component SELECTED_TITLE = Component.translatable("pack.selected.title");
    private static final Component DROP_INFO = Component.translatable("pack.dropInfo").withStyle(ChatFormatting.GRAY);
    private static final ResourceLocation DEFAULT_ICON = ResourceLocation.withDefaultNamespace("textures/misc/unknown_pack.png");

    private final PackSelectionModel model;
    private TransferableSelectionList availablePackList;
    private TransferableSelectionList selectedPackList;
    private Button doneButton;
    /** Mixin's weaving: the project's PackSelectionScreenMixin, run against this screen. */
    private final Woven mixin = new Woven(this);

    private static final class Woven extends PackSelectionScreenMixin implements PackSelectionScreenAccessor {
        private final PackSelectionScreen screen;

        Woven(PackSelectionScreen screen) {
            this.screen = screen;
        }

        @Override
        public PackSelectionModel packscope$getModel() {
            return screen.model;
        }

        @Override
        public ResourceLocation packscope$getPackIcon(Pack pack) {
            return screen.getPackIcon(pack);
        }
    }

    /**
     * packDir is ignored here; the game's screen uses the pack folder for its Open Pack Folder
     * button, for files dropped onto the screen and for spotting newly added packs.
     */
    public PackSelectionScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir, Component title) {
        super(title);
        this.model = new PackSelectionModel(this::populateLists, this::getPackIcon, repository, output);
    }

    @Override
    protected void init() {
        availablePackList = addRenderableWidget(new TransferableSelectionList(minecraft, this, 200, height - 66, AVAILABLE_TITLE));
        availablePackList.setX(width / 2 - 15 - 200);
        selectedPackList = addRenderableWidget(new TransferableSelectionList(minecraft, this, 200, height - 66, SELECTED_TITLE));
        selectedPackList.setX(width / 2 + 15);
        // Only the Done button is added here; the game's screen also adds a button that opens the
        // pack folder.
        doneButton = addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 75, height - 27, 150, 20).build());
        populateLists();
    }

    private void populateLists() {
        Weaving.inject(this, mixin, "populateLists", "HEAD", false);
        updateList(selectedPackList, model.getSelected());
        updateList(availablePackList, model.getUnselected());
        doneButton.active = !selectedPackList.children().isEmpty();
        Weaving.inject(this, mixin, "populateLists", "TAIL", false);
    }

    private void updateList(TransferableSelectionList list, Stream<PackSelectionModel.Entry> entries) {
        TransferableSelectionList.PackEntry old = list.getSelected();
        String selectedId = old == null ? "" : old.getPackId();
        list.children().clear();
        list.setSelected(null);
        entries.forEach(entry -> {
            TransferableSelectionList.PackEntry row = new TransferableSelectionList.PackEntry(minecraft, list, entry);
            list.children().add(row);
            if (entry.getId().equals(selectedId)) {
                list.setSelected(row);
            }
        });
        list.setScrollAmount(list.getScrollAmount());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.drawCenteredString(font, title, width / 2, 5, 0xFFFFFFFF);
        guiGraphics.drawCenteredString(font, DROP_INFO, width / 2, 19, 0xFFFFFFFF);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** Applies the screen's order: the model's commit hands the repository to the output. */
    @Override
    public void onClose() {
        model.commit();
    }

    /**
     * Every pack gets the unknown-pack icon in this stub; the game's screen loads each pack's own
     * icon and falls back to this one only when that fails.
     */
    private ResourceLocation getPackIcon(Pack pack) {
        return DEFAULT_ICON;
    }

    @Override
    public PackSelectionModel packscope$getModel() {
        return model;
    }

    @Override
    public ResourceLocation packscope$getPackIcon(Pack pack) {
        return getPackIcon(pack);
    }

    @Override
    @Nullable
    public MenuState packscope$state() {
        return mixin.packscope$state();
    }
}
