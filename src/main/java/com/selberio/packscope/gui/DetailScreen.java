/*
 * Shows the file conflicts of one pack, or of all packs, as a scrollable, filterable row list with
 * a texture preview and mark, unmark and export actions. A DetailModel is built from the source's
 * latest scan result and is rebuilt only when the source's generation or result object changes;
 * tick and render both check for this. Rows are flattened from the model with the search text,
 * category filter and the expansion toggles of the current view. Toggles and scroll positions are
 * both keyed by viewKey. Row actions and mark-all write to the IntendedStore and then call
 * source.refresh().
 */
package com.selberio.packscope.gui;

import com.selberio.packscope.core.IntendedStore;
import com.selberio.packscope.core.PackNames;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanResult;
import com.selberio.packscope.gui.model.ConflictView;
import com.selberio.packscope.gui.model.DetailModel;
import com.selberio.packscope.gui.model.FileCategory;
import com.selberio.packscope.gui.model.Line;
import com.selberio.packscope.gui.model.Names;
import com.selberio.packscope.gui.model.Numbers;
import com.selberio.packscope.gui.model.StatusLook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Packscope's detail screen: the conflicts of one pack, or all conflicts, with search, category
 * filter, texture preview and the mark/unmark and export actions.
 */
public final class DetailScreen extends Screen {

    /**
     * Drawn in the pack header whenever source.icon(packId) returns null.
     */
    private static final ResourceLocation UNKNOWN_ICON =
            ResourceLocation.withDefaultNamespace("textures/misc/unknown_pack.png");

    /** Top of the list, below title, status row and tabs. */
    static final int HEADER = 54;
    /** The button row at the bottom. */
    static final int FOOTER = 26;
    /** The result line's own row above the footer; the list does not reach into it. */
    static final int MESSAGE = 11;
    /** Smallest list height an open preview leaves. */
    static final int MIN_LIST = 48;

    private final Screen parent;
    /**
     * Supplies the latest scan result and its generation, the intended-marking store, pack icons,
     * the export and the pending flag.
     */
    private final ResultSource source;

    /**
     * Null means no pack was chosen: the constructor then starts in the all view, and setView
     * refuses to leave it.
     */
    @Nullable
    private String packId;
    private boolean allView;

    /**
     * Kept here as well as in the box, so the text survives init rebuilding the EditBox on resize.
     */
    private String search = "";
    private FileCategory filter = FileCategory.ALL;

    /** Expansion state is kept per view. */
    private final Map<String, Map<String, Boolean>> toggles = new HashMap<>();
    /**
     * Saved scroll offset per view key, written by saveScroll and read when rows are rebuilt with
     * restoreScroll.
     */
    private final Map<String, Double> scrolls = new HashMap<>();

    /**
     * Reapplied to the list after every row rebuild; cleared on any view change.
     */
    @Nullable
    private String selectedRow;
    /**
     * Once set by export, it takes the place of the checking line under the list.
     */
    @Nullable
    private Component message;
    private int messageColor = 0xFFA0A0A0;

    @Nullable
    private DetailModel model;
    /**
     * -1 forces the next refreshModel to rebuild the model and restore the view's saved scroll.
     */
    private int modelGeneration = -1;
    @Nullable
    private ScanResult modelResult;

    private final TexturePreview preview = new TexturePreview();

    /**
     * Created in init; rebuildRows, layoutList and updateButtons use these fields, so they must
     * not run before init.
     */
    private RowList list;
    private EditBox searchBox;
    private Button packTab;
    private Button allTab;
    private Button filterButton;
    private Button markAllButton;
    private Button exportButton;

    /** Size of the open preview, as clamped by {@link #layoutList}. */
    private int previewSize;

    public DetailScreen(Screen parent, ResultSource source, @Nullable String packId) {
        super(Component.translatable("packscope.detail.title"));
        this.parent = parent;
        this.source = source;
        this.packId = packId;
        this.allView = packId == null;
    }

    @Override
    protected void init() {
        // Tab row; HEADER (54) is this 30 plus the 20-pixel row plus a 4-pixel gap.
        int y = 30;
        int x = 8;
        this.packTab = addRenderableWidget(Button.builder(
                Component.translatable("packscope.detail.view.pack"), b -> setView(false))
                .bounds(x, y, tabWidth("packscope.detail.view.pack"), 20).build());
        x += packTab.getWidth() + 2;
        this.allTab = addRenderableWidget(Button.builder(
                Component.translatable("packscope.detail.view.all"), b -> setView(true))
                .bounds(x, y, tabWidth("packscope.detail.view.all"), 20).build());
        x += allTab.getWidth() + 6;

        // Sized for the widest label of all categories, so the button keeps its width while the
        // filter cycles.
        int filterW = 0;
        for (FileCategory c : FileCategory.values()) {
            filterW = Math.max(filterW, font.width(filterLabel(c)) + 10);
        }
        // The search box fills the gap between the tabs and the filter button, but never gets
        // narrower than 60 pixels.
        int searchW = Math.max(60, width - 8 - filterW - 4 - x);
        searchBox = addRenderableWidget(new EditBox(font, x, y, searchW, 20,
                Component.translatable("packscope.detail.search")));
        searchBox.setHint(Component.translatable("packscope.detail.search").withColor(0x808080));
        searchBox.setMaxLength(200);
        searchBox.setValue(search);
        searchBox.setResponder(s -> {
            // Rebuilds only when the text really differs, so writing the same value back costs no
            // rebuild.
            if (!s.equals(search)) {
                search = s;
                rebuildRows(false);
            }
        });

        filterButton = addRenderableWidget(Button.builder(filterLabel(filter), b -> {
            // Shift steps backwards; adding the length keeps the dividend positive, so with 4
            // categories ordinal 0 gives (0 + 4 - 1) % 4 = 3, the last one.
            filter = Screen.hasShiftDown()
                    ? FileCategory.values()[(filter.ordinal() + FileCategory.values().length - 1)
                    % FileCategory.values().length]
                    : filter.next();
            b.setMessage(filterLabel(filter));
            rebuildRows(false);
        }).bounds(width - 8 - filterW, y, filterW, 20)
                .tooltip(Tooltip.create(Component.translatable("packscope.detail.filter.tooltip")))
                .build());

        // The height of 10 is provisional; layoutList sets the real bounds.
        this.list = addRenderableWidget(new RowList(this, 8, HEADER, width - 16, 10,
                new RowList.Listener() {
                    @Override
                    public void toggle(DetailModel.Row row) {
                        // Stores the inverse of the row's current state under the current view, so
                        // each view keeps its own expansion.
                        Map<String, Boolean> t = toggles.computeIfAbsent(viewKey(), k -> new HashMap<>());
                        t.put(row.id(), !row.expanded());
                        rebuildRows(false);
                    }

                    @Override
                    public void action(DetailModel.Row row) {
                        runAction(row.action());
                    }

                    @Override
                    public void open(String id) {
                        openPack(id);
                    }

                    @Override
                    public void select(DetailModel.Row row) {
                        selectedRow = row.id();
                        list.setSelectedId(selectedRow);
                        preview.show(source.latest(), row.previewLocation());
                        // An opened or changed preview takes height from the list.
                        layoutList();
                    }
                }));

        int fy = height - FOOTER + 3;
        // Three equal footer buttons of at most 150 pixels; at width 400 each is (400 - 24) / 3 =
        // 125.
        int bw = Math.min(150, (width - 16 - 8) / 3);
        this.markAllButton = addRenderableWidget(Button.builder(Component.empty(), b -> markAll())
                .bounds(8, fy, bw, 20).build());
        this.exportButton = addRenderableWidget(Button.builder(
                Component.translatable("packscope.detail.export"), b -> export())
                .bounds(width / 2 - bw / 2, fy, bw, 20)
                .tooltip(Tooltip.create(Component.translatable("packscope.detail.export.tooltip")))
                .build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width - 8 - bw, fy, bw, 20).build());

        // init also runs on resize, so the generation is reset to make the fresh list receive rows
        // and the saved scroll.
        this.modelGeneration = -1;
        refreshModel();
    }

    private int tabWidth(String key) {
        return Math.min(90, font.width(Component.translatable(key)) + 12);
    }

    private Component filterLabel(FileCategory c) {
        return Component.translatable("packscope.detail.filter", Component.translatable(c.key()));
    }

    /**
     * Gives the list the height left between header and footer, minus an open preview.
     */
    private void layoutList() {
        // Top of the message row; the list and preview must end above it.
        int bottom = height - FOOTER - MESSAGE;
        int avail = bottom - HEADER;
        previewSize = 0;
        if (preview.location() != null) {
            int want = settings().previewSize();
            // Leaves at least MIN_LIST plus the preview's own chrome for the list; at height 300,
            // avail is 263 - 54 = 209 and max is 161 - TexturePreview.height(0).
            int max = avail - MIN_LIST - TexturePreview.height(0);
            // The 8-pixel floor wins over max, so on a very short screen the list can end up below
            // MIN_LIST, though never below 12.
            previewSize = Math.max(8, Math.min(want, max));
            avail -= TexturePreview.height(previewSize);
        }
        list.setBounds(8, HEADER, width - 16, Math.max(12, avail));
    }

    private PackscopeSettings settings() {
        UiPlatform p = PackscopeUi.platform();
        // Falls back to the defaults when no UI platform is registered.
        return p == null ? PackscopeSettings.DEFAULTS : p.settings();
    }

    private String viewKey() {
        // Both flags lead to the shared all-view key.
        return allView || packId == null ? "*all" : packId;
    }

    private void setView(boolean all) {
        if (all == allView) {
            return;
        }
        // The pack view needs a pack id.
        if (!all && packId == null) {
            return;
        }
        // Saved before allView changes, since viewKey depends on it.
        saveScroll();
        allView = all;
        selectedRow = null;
        preview.close();
        modelGeneration = -1;
        refreshModel();
    }

    /**
     * Reached from a pack link in a row; always switches to that pack's own view.
     */
    private void openPack(String id) {
        saveScroll();
        packId = id;
        allView = false;
        selectedRow = null;
        preview.close();
        modelGeneration = -1;
        refreshModel();
    }

    private void saveScroll() {
        if (list != null) {
            scrolls.put(viewKey(), list.scroll());
        }
    }

    private void refreshModel() {
        ScanResult r = source.latest();
        // Nothing changed since the last build: no rebuild, so the per-frame calls stay cheap.
        if (modelGeneration == source.generation() && r == modelResult && model != null) {
            return;
        }
        // The saved scroll of the view is restored after init or a view change (generation reset to
        // -1) and when no model or no result existed before. Otherwise the list keeps its position.
        boolean sameView = modelGeneration != -1 && model != null && modelResult != null;
        modelGeneration = source.generation();
        modelResult = r;
        if (r == null) {
            model = null;
        } else if (allView || packId == null) {
            model = DetailModel.forAll(r, PackscopeUi.language());
        } else {
            // The pack model takes a snapshot of the current markings, so markings made later show
            // only after the next rebuild.
            model = DetailModel.forPack(r, packId, source.intended().snapshot().markings(),
                    PackscopeUi.language());
        }
        rebuildRows(!sameView);
        // Reopens the preview against the new result, so it shows the texture from the current
        // scan.
        if (preview.location() != null && r != null) {
            String loc = preview.location();
            preview.close();
            preview.show(r, loc);
        }
    }

    /**
     * Also the rebuild the search responder runs on every keystroke — the model is not rebuilt
     * then, only the rows are reassembled from the search, filter and expansion state.
     */
    private void rebuildRows(boolean restoreScroll) {
        // Captured before setRows replaces the rows, so the position can be kept when the view
        // stays the same.
        double keep = list.scroll();
        if (model == null) {
            list.setRows(List.of());
        } else {
            // Views without toggles use an empty map, i.e. each row's default expansion.
            list.setRows(model.flatten(toggles.getOrDefault(viewKey(), Map.of()), search, filter));
        }
        list.setSelectedId(selectedRow);
        // Bounds are set before the scroll, so the scroll applies to the final list height.
        layoutList();
        list.setScroll(restoreScroll ? scrolls.getOrDefault(viewKey(), 0.0) : keep);
        updateButtons();
    }

    private void updateButtons() {
        // The pack tab is only useful in the all view and when there is a pack to return to.
        packTab.active = allView && packId != null;
        allTab.active = !allView;
        filterButton.active = !allView;
        ScanResult r = source.latest();
        // Mark-all exists only in a pack view with a scan result.
        if (allView || packId == null || r == null) {
            markAllButton.visible = false;
            return;
        }
        markAllButton.visible = true;
        ConflictView v = ConflictView.of(r, packId);
        boolean open = v.hasOpenPairs();
        // Counts any marking in which this pack is winner or loser, as matched by
        // PackNames.matches.
        boolean anyMarked = source.intended().markings().stream()
                .anyMatch(m -> PackNames.matches(m.winner(), packId) || PackNames.matches(m.loser(), packId));
        markAllButton.setMessage(Component.translatable(open
                ? "packscope.detail.mark_all" : "packscope.detail.unmark_all"));
        markAllButton.setTooltip(Tooltip.create(Component.translatable(open
                ? "packscope.detail.mark_all.tooltip" : "packscope.detail.unmark_all.tooltip")));
        /* Inactive while there is nothing to mark and nothing to unmark. */
        markAllButton.active = open || anyMarked;
    }

    private void runAction(@Nullable DetailModel.Action a) {
        if (a == null) {
            return;
        }
        IntendedStore store = source.intended();
        switch (a.kind()) {
            // Marks the pair without a third argument.
            case MARK -> store.mark(a.winner(), a.loser(), null);
            case UNMARK -> store.unmark(a.winner(), a.loser());
            case REMOVE -> {
                // A REMOVE without a marking does nothing.
                if (a.marking() != null) {
                    store.remove(a.marking());
                }
            }
            default -> {
            }
        }
        // Runs for every action kind, including those with no store call.
        source.refresh();
    }

    /**
     * Marks all conflicts of this pack as intended while any pair is still open
     * ({@link ConflictView#hasOpenPairs()}); otherwise unmarks them all.
     */
    private void markAll() {
        ScanResult r = source.latest();
        if (r == null || packId == null) {
            return;
        }
        IntendedStore store = source.intended();
        // Decided from a fresh ConflictView at click time, not from the button's current label.
        if (ConflictView.of(r, packId).hasOpenPairs()) {
            store.markAllOf(packId, r);
        } else {
            store.unmarkAllOf(packId);
        }
        source.refresh();
    }

    private void export() {
        // Read before the export starts, so the finished message reflects the order state at the
        // moment of the click.
        boolean applied = source.orderApplied();
        message = Component.translatable("packscope.detail.export.running");
        messageColor = 0xFFA0A0A0;
        // The completion can run on another thread; minecraft.execute moves the field updates onto
        // the client thread, and md is the written file, of which only the name is shown.
        source.exportReport().whenComplete((md, e) -> minecraft.execute(() -> {
            if (e != null) {
                message = Component.translatable("packscope.detail.export.failed");
                messageColor = 0xFFFF5555;
            } else {
                message = Component.translatable(applied
                        ? "packscope.detail.export.done"
                        : "packscope.detail.export.done_unapplied", md.getFileName().toString());
                messageColor = 0xFF55FF55;
            }
        }));
    }

    @Override
    public void tick() {
        // Picks up new scan results even while the screen is not re-rendered.
        refreshModel();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        refreshModel();
        super.render(g, mouseX, mouseY, partialTick);
        renderHead(g);

        // The preview is drawn directly above the message row, matching the space layoutList took
        // from the list.
        int bottom = height - FOOTER - MESSAGE;
        if (preview.location() != null) {
            preview.render(g, font, 8, bottom - TexturePreview.height(previewSize) + 2,
                    width - 16, previewSize);
        }
        if (message != null) {
            // The export message takes precedence over the checking line.
            g.drawString(font, Texts.cut(font, message, width - 16), 8, bottom + 2, messageColor, false);
        } else if (source.pending()) {
            g.drawString(font, Component.translatable("packscope.status.checking"), 8, bottom + 2,
                    0xFFA0A0A0, false);
        }
    }

    private void renderHead(GuiGraphics g) {
        ScanResult r = source.latest();
        String lang = PackscopeUi.language();
        if (allView || packId == null) {
            g.drawString(font, Component.translatable("packscope.detail.all_title"), 8, 6, 0xFFFFFFFF, false);
            if (r != null) {
                Component sum = Component.translatable("packscope.detail.all_summary",
                        Numbers.format(r.conflictCount(), lang),
                        Numbers.format(r.intendedCount(), lang),
                        Numbers.format(r.coveredPacks().size(), lang));
                g.drawString(font, Texts.cut(font, sum, width - 16), 8, 17, 0xFFA0A0A0, false);
            } else {
                g.drawString(font, Component.translatable("packscope.status.checking"), 8, 17, 0xFFA0A0A0, false);
            }
            return;
        }

        ResourceLocation icon = source.icon(packId);
        // The icon is drawn at 22 by 22 pixels, left of the title.
        g.blit(icon == null ? UNKNOWN_ICON : icon, 8, 4, 0.0F, 0.0F, 22, 22, 22, 22);
        Names names = r == null ? null : new Names(r);
        // Until a result exists, the raw pack id is shown as the title.
        Component title = names == null
                ? Component.literal(packId)
                : Texts.component(Line.of("packscope.detail.pack_row", names.display(packId)));
        g.drawString(font, Texts.cut(font, title, width - 44), 34, 5, 0xFFFFFFFF, false);

        ScanResult.PackSummary s = r == null ? null : r.summary(packId);
        int x = 34;
        if (s != null) {
            // With no status look, no icon is drawn and the status text starts at x = 34.
            StatusLook look = StatusLook.of(s.status(), settings());
            if (look != null) {
                StatusIcons.draw(g, look, x, 16);
                x += 12;
            }
            Component status = Texts.component(Line.of(StatusLook.tone(s.status()), StatusLook.key(s.status())));
            g.drawString(font, Texts.cut(font, status, width - x - 8), x, 17, 0xFFFFFFFF, false);
        } else {
            g.drawString(font, Component.translatable(r == null
                    ? "packscope.status.checking" : "packscope.detail.not_active"), x, 17, 0xFFA0A0A0, false);
        }
    }

    /** Keeps the search text and the scroll position across the rebuild. */
    @Override
    public void resize(Minecraft mc, int w, int h) {
        // Saved before super.resize, which runs init again and replaces the list.
        saveScroll();
        String s = search;
        super.resize(mc, w, h);
        // Written back after init, so the stored search text is the one from before the resize.
        search = s;
        // Applies the saved scroll of the current view to the new list.
        list.setScroll(scrolls.getOrDefault(viewKey(), 0.0));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    /** Releases the preview when the screen goes away. */
    @Override
    public void removed() {
        // The preview is closed whenever this screen is removed.
        preview.close();
    }

    /**
     * Accessors for the list, preview and view state.
     */
    public RowList list() {
        return list;
    }

    public TexturePreview preview() {
        return preview;
    }

    public boolean allView() {
        return allView;
    }

    @Nullable
    public String packId() {
        return packId;
    }
}
