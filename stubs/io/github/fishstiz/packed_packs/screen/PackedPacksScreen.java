// Stand-in for Packed Packs' pack screen: selected (top-first) and unselected entries of a PackRepository, posting the API's events.
package io.github.fishstiz.packed_packs.screen;

import io.github.fishstiz.packed_packs.PackedPacks;
import io.github.fishstiz.packed_packs.api.context.PackContext;
import io.github.fishstiz.packed_packs.api.context.ScreenContext;
import io.github.fishstiz.packed_packs.api.events.ContextMenuEvent;
import io.github.fishstiz.packed_packs.api.events.InitializeLayoutEvent;
import io.github.fishstiz.packed_packs.api.events.InitializePackEntryEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public class PackedPacksScreen extends Screen implements ScreenContext {
    /** The icon every entry reports; the stand-in loads no pack.png. */
    public static final ResourceLocation UNKNOWN_PACK = ResourceLocation.withDefaultNamespace("textures/misc/unknown_pack.png");
    private static final int LIST_WIDTH = 200;
    private static final int ENTRY_HEIGHT = 32;
    private static final int ROW_HEIGHT = 36;
    private static final int TOP = 32;
    private static final int MENU_WIDTH = 120;
    private static final int MENU_ROW = 12;

    private final PackRepository repository;
    private final List<Pack> selected = new ArrayList<>();
    private final List<Pack> unselected = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<ContextMenuEvent.Item> menu = new ArrayList<>();
    private int layoutX;
    private int menuX;
    private int menuY;

    public PackedPacksScreen(PackRepository repository) {
        super(Component.literal("Select Resource Packs"));
        this.repository = repository;
        Collection<String> chosen = repository.getSelectedIds();
        for (Pack pack : repository.getSelectedPacks()) {
            if (!pack.isHidden()) selected.add(0, pack);
        }
        for (Pack pack : repository.getAvailablePacks()) {
            if (!pack.isHidden() && !chosen.contains(pack.getId())) unselected.add(pack);
        }
    }

    @Override
    public boolean isClientResources() {
        return true;
    }

    @Override
    public Screen screen() {
        return this;
    }

    @Override
    public PackRepository packRepository() {
        return repository;
    }

    @Override
    public List<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    @Override
    protected void init() {
        layoutX = (width + font.width(title)) / 2 + 4;
        PackedPacks.API.eventBus().post(new InitializeLayoutEvent(this, (pos, widget) -> {
            widget.setX(layoutX);
            widget.setY(12 - widget.getHeight() / 2);
            layoutX += widget.getWidth() + 4;
            addRenderableWidget(widget);
        }));
        initEntries();
    }

    /** STUB: moves a pack to a place in the selected list (top-first), selecting it if it was not; entries are built anew. */
    public void move(String packId, int index) {
        Pack pack = repository.getPack(packId);
        selected.removeIf(p -> p.getId().equals(packId));
        unselected.removeIf(p -> p.getId().equals(packId));
        selected.add(Math.max(0, Math.min(index, selected.size())), pack);
        initEntries();
    }

    /** STUB: the items of the open context menu (empty when none is open). */
    public List<ContextMenuEvent.Item> contextMenu() {
        return List.copyOf(menu);
    }

    private void initEntries() {
        entries.clear();
        menu.clear();
        addEntries(unselected, width / 2 - 4 - LIST_WIDTH);
        addEntries(selected, width / 2 + 4);
    }

    private void addEntries(List<Pack> packs, int x) {
        for (int i = 0; i < packs.size(); i++) {
            Entry entry = new Entry(packs.get(i), UNKNOWN_PACK, x, TOP + i * ROW_HEIGHT, new ArrayList<>());
            entries.add(entry);
            PackedPacks.API.eventBus().post(new InitializePackEntryEvent(this, entry, (widget, margin) -> {
                widget.setX(entry.x() + LIST_WIDTH - margin - widget.getWidth());
                widget.setY(entry.y() + margin);
                entry.widgets().add(widget);
            }));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.drawString(font, title, (width - font.width(title)) / 2, 8, 0xFFFFFFFF, false);
        for (Entry e : entries) {
            g.blit(e.icon(), e.x(), e.y(), 0.0F, 0.0F, 32, 32, 32, 32);
            g.drawString(font, e.pack().getTitle(), e.x() + 34, e.y() + 1, 0xFFFFFFFF, false);
            for (AbstractWidget w : e.widgets()) w.render(g, mouseX, mouseY, partialTick);
        }
        super.render(g, mouseX, mouseY, partialTick);
        for (int i = 0; i < menu.size(); i++) {
            int y = menuY + i * MENU_ROW;
            g.fill(menuX, y, menuX + MENU_WIDTH, y + MENU_ROW, 0xF0100010);
            g.drawString(font, menu.get(i).label(), menuX + 2, y + 2, 0xFFFFFFFF, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open menu takes the next click: a left click on an item chooses it, any click closes the menu.
        if (!menu.isEmpty()) {
            int i = (int) Math.floor((mouseY - menuY) / MENU_ROW);
            boolean onItem = button == 0 && mouseX >= menuX && mouseX < menuX + MENU_WIDTH && i >= 0 && i < menu.size();
            ContextMenuEvent.Item item = onItem ? menu.get(i) : null;
            menu.clear();
            if (item != null) {
                item.action().run();
                return true;
            }
        }
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        for (Entry e : List.copyOf(entries)) {
            if (!e.contains(mouseX, mouseY)) continue;
            for (AbstractWidget w : e.widgets()) {
                if (w.mouseClicked(mouseX, mouseY, button)) return true;
            }
            if (button == 1) {
                menuX = (int) mouseX;
                menuY = (int) mouseY;
                PackedPacks.API.eventBus().post(new ContextMenuEvent.PackEntry(this, e, menu::add));
            }
            return true;
        }
        return false;
    }

    private record Entry(Pack pack, ResourceLocation icon, int x, int y, List<AbstractWidget> widgets)
            implements PackContext {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + LIST_WIDTH && mouseY >= y && mouseY < y + ENTRY_HEIGHT;
        }
    }
}
