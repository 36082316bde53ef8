package com.selberio.packscope.core;

/** The role a pack plays. */
public enum PackRole {
    /**
     * isResourcePack tests only this role; VANILLA gets fixed owner name and key in PackRef.
     */
    RESOURCE_PACK,
    MOD,
    VANILLA
}
