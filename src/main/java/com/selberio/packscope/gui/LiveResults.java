package com.selberio.packscope.gui;

import com.selberio.packscope.core.IntendedStore;
import com.selberio.packscope.core.ModNames;
import com.selberio.packscope.core.PackOrder;
import com.selberio.packscope.core.PackStatus;
import com.selberio.packscope.core.PackscopeService;
import com.selberio.packscope.core.PackscopeSettings;
import com.selberio.packscope.core.ScanResult;
import com.selberio.packscope.core.minecraft.InjectedStack;
import com.selberio.packscope.core.minecraft.PackOrders;
import com.selberio.packscope.gui.model.Line;
import com.selberio.packscope.gui.model.StatusLook;
import com.selberio.packscope.gui.model.TooltipModel;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The results of one screen's pack order, scanned as the order changes: the statuses, tooltips
 * and detail results follow the order shown in the screen before it is applied.
 */
public abstract class LiveResults implements ResultSource {

    private static final Logger LOG = LoggerFactory.getLogger("Packscope");
    /** Results kept per order, so moving a pack back shows its earlier result at once. */
    private static final int CACHED = 8;

    protected final UiPlatform platform;
    protected final PackRepository repository;

    @Nullable
    private PackOrder order;
    @Nullable
    private ScanResult latest;
    private int generation;
    /** Number of the newest scan; only its result is shown. */
    private int requested;
    private boolean pending;
    /** Keyed by order and settings; a result counts only while its marking version is current. */
    private final Map<String, ScanResult> cache = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ScanResult> eldest) {
            return size() > CACHED;
        }
    };

    protected LiveResults(UiPlatform platform, PackRepository repository) {
        this.platform = platform;
        this.repository = repository;
        PackscopeUi.track(this);
    }

    /**
     * Shows the results of a complete top-first order; {@code hiddenIds} are the packs the screen
     * does not show. Scans it unless it is the order being scanned or a current result is cached.
     */
    public void setOrder(List<Pack> completeTopFirst, Set<String> hiddenIds) {
        PackscopeSettings settings = platform.settings();
        List<String> languages = settings.allLanguages() ? List.of() : PackOrders.loadedLanguages();
        ModNames mods = platform.modNames();
        // Injected packs are placed as in the report, so both show the same statuses.
        PackOrder next = PackOrders.fromTopFirst(completeTopFirst, hiddenIds, mods, languages,
                InjectedStack.read(repository, mods));
        boolean same = order != null && order.key().equals(next.key());
        order = next;
        if (same && pending) {
            return;
        }
        ScanResult cached = cache.get(key(next, settings));
        if (cached != null && cached.intendedVersion() == intended().snapshot().version()) {
            // A scan still running for an earlier order is dropped when it arrives.
            requested++;
            pending = false;
            show(cached);
            return;
        }
        scan();
    }

    private void scan() {
        PackOrder o = order;
        PackscopeSettings settings = platform.settings();
        int id = ++requested;
        pending = true;
        // The future completes on the scan thread; execute brings the result to the client thread.
        platform.service().evaluate(o, settings).whenComplete((r, e) ->
                Minecraft.getInstance().execute(() -> arrived(id, key(o, settings), r, e)));
    }

    private void arrived(int id, String key, @Nullable ScanResult r, @Nullable Throwable e) {
        if (id != requested) {
            return;
        }
        pending = false;
        if (e != null) {
            LOG.warn("Packscope: scan of the screen's order failed", e);
            return;
        }
        cache.put(key, r);
        show(r);
    }

    private void show(ScanResult r) {
        if (r != latest) {
            latest = r;
            generation++;
        }
    }

    private static String key(PackOrder o, PackscopeSettings settings) {
        return o.key() + "\n" + settings;
    }

    /** Forgets every result and scans the order again. */
    void clearCache() {
        cache.clear();
        latest = null;
        generation++;
        if (order != null) {
            scan();
        }
    }

    @Nullable
    @Override
    public ScanResult latest() {
        return latest;
    }

    @Override
    public int generation() {
        return generation;
    }

    @Override
    public boolean pending() {
        return pending;
    }

    @Override
    public IntendedStore intended() {
        return platform.service().intended();
    }

    @Override
    public void refresh() {
        if (order != null) {
            scan();
        }
    }

    @Override
    public CompletableFuture<Path> exportReport() {
        return platform.service().report(order, platform.settings()).thenApply(PackscopeService.Report::markdown);
    }

    /** Whether the repository has applied exactly this top-first order. */
    protected boolean orderApplied(List<Pack> completeTopFirst) {
        List<String> applied = new ArrayList<>();
        // The repository lists its selection bottom-first.
        for (Pack p : repository.getSelectedPacks()) {
            applied.add(0, p.getId());
        }
        return applied.equals(completeTopFirst.stream().map(Pack::getId).toList());
    }

    /** Ids of the repository's selected packs that the screen's model does not show. */
    protected static Set<String> hiddenInScreen(PackSelectionModel model, PackRepository repository) {
        Set<String> shown = model.getSelected().map(PackSelectionModel.Entry::getId).collect(Collectors.toSet());
        Set<String> hidden = new HashSet<>();
        for (Pack p : repository.getSelectedPacks()) {
            if (!shown.contains(p.getId())) {
                hidden.add(p.getId());
            }
        }
        return hidden;
    }

    /**
     * The row's status look: a pack listed with children shows their rolled-up status, and a pack
     * without a result yet shows the checking look while a scan runs.
     */
    @Nullable
    public StatusLook look(String packId) {
        ScanResult r = latest;
        List<String> children = childIds(packId);
        if (r == null || !hasResult(r, packId, children)) {
            return pending && isIconEntry(packId) ? StatusLook.CHECKING : null;
        }
        if (children.isEmpty()) {
            return StatusLook.of(r.summary(packId).status(), platform.settings());
        }
        List<PackStatus> statuses = new ArrayList<>();
        for (String c : children) {
            ScanResult.PackSummary s = r.summary(c);
            if (s != null) {
                statuses.add(s.status());
            }
        }
        return StatusLook.of(TooltipModel.parentStatus(statuses), platform.settings());
    }

    /** The icon's tooltip lines. */
    public List<Line> tooltip(String packId) {
        ScanResult r = latest;
        List<String> children = childIds(packId);
        if (r == null || !hasResult(r, packId, children)) {
            return TooltipModel.checking();
        }
        return children.isEmpty()
                ? TooltipModel.build(r, packId, platform.settings(), PackscopeUi.language())
                : TooltipModel.buildParent(r, children, PackscopeUi.language());
    }

    /**
     * The pack the detail screen opens for a row: the row's own pack, or for a pack listed with
     * children the top child with the most serious status.
     */
    public String detailId(String packId) {
        List<String> children = childIds(packId);
        if (children.isEmpty()) {
            return packId;
        }
        ScanResult r = latest;
        String best = children.get(0);
        PackStatus bestStatus = null;
        for (String c : children) {
            ScanResult.PackSummary s = r == null ? null : r.summary(c);
            // PackStatus lists the more serious statuses first.
            if (s != null && (bestStatus == null || s.status().ordinal() < bestStatus.ordinal())) {
                best = c;
                bestStatus = s.status();
            }
        }
        return best;
    }

    /**
     * Whether the row gets an icon: packs scanned as resource packs. Vanilla and the mod packs
     * never have a status. Decided from the repository, as rows are built before their results.
     */
    public boolean isIconEntry(String packId) {
        return repository.getPack(packId) != null && !"vanilla".equals(packId)
                && !PackOrders.MOD_RESOURCES.equals(packId);
    }

    private static boolean hasResult(ScanResult r, String packId, List<String> children) {
        return children.isEmpty() ? r.summary(packId) != null
                : children.stream().anyMatch(c -> r.summary(c) != null);
    }

    /** The ids of a pack's children, top first, as the order lists them. */
    private List<String> childIds(String packId) {
        Pack pack = repository.getPack(packId);
        List<String> ids = new ArrayList<>();
        if (pack != null) {
            for (Pack c : pack.getChildren()) {
                ids.add(0, c.getId());
            }
        }
        return ids;
    }

    /** A repository pack or a child of one. */
    @Nullable
    Pack pack(String packId) {
        Pack pack = repository.getPack(packId);
        if (pack != null) {
            return pack;
        }
        for (Pack p : repository.getAvailablePacks()) {
            for (Pack c : p.getChildren()) {
                if (c.getId().equals(packId)) {
                    return c;
                }
            }
        }
        return null;
    }
}
