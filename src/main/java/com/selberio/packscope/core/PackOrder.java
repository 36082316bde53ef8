package com.selberio.packscope.core;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The scanner's input: an ordered pack list plus the languages to evaluate.
 * An empty language list evaluates every language.
 */
public record PackOrder(List<PackRef> packs, List<String> languages) {

    public PackOrder {
        // Copied so later changes to the caller's lists do not change the order or its key;
        // List.copyOf rejects null elements.
        packs = List.copyOf(packs);
        languages = List.copyOf(languages);
    }

    /** Every language. */
    public PackOrder(List<PackRef> packs) {
        this(packs, List.of());
    }

    /** Same ordering, different language set. */
    public PackOrder withLanguages(List<String> languages) {
        return new PackOrder(packs, languages);
    }

    /** Is this language part of the evaluation? Always true when no languages are set. */
    public boolean countsLanguage(String language) {
        // Exact, case-sensitive comparison.
        return languages.isEmpty() || languages.contains(language);
    }

    /** Identity of this order: ids, kinds, overlays, hidden and injected flags and the language set. */
    public String key() {
        // Language order is part of the key, so [en_us, de_de] and [de_de, en_us] give different
        // keys.
        return packs.stream()
                .map(p -> p.id() + "|" + p.kind() + "|" + p.overlays() + (p.hidden() ? "|hidden" : "")
                        + (p.injected() ? "|injected" : ""))
                .collect(Collectors.joining("\n"))
                + "\nlanguages=" + languages;
    }

    public int resourcePackCount() {
        return (int) packs.stream().filter(PackRef::isResourcePack).count();
    }
}
