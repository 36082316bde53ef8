package com.selberio.packscope.core;

/** One file of an indexed pack: its size, CRC, and the resource prefix it was found under. */
public record FileEntry(long size, long crc, String prefix) {
    /**
     * Size and CRC are unknown here, so sameContent is false against any entry, including itself.
     */
    public static final FileEntry PRESENT = new FileEntry(-1, -1, "");

    public boolean known() {
        return size >= 0 && crc >= 0;
    }

    public boolean sameContent(FileEntry other) {
        return other != null && known() && other.known() && size == other.size && crc == other.crc;
    }
}
