package dev.calrovo.confluence.api;

/** Install point with a no-op default: unset means terrain generates untouched. */
public final class ConfluenceHooks {
    /**
     * Volatile so a hook installed from one thread is seen by world generation threads without
     * locking.
     */
    private static volatile SettlementTerrainHook settlement = SettlementTerrainHook.NONE;

    private ConfluenceHooks() {}

    /** Pass null to un-install. */
    public static void setSettlementTerrain(SettlementTerrainHook hook) {
        // Null maps to NONE, so readers never need a null check.
        settlement = hook != null ? hook : SettlementTerrainHook.NONE;
    }

    public static SettlementTerrainHook settlementTerrain() { return settlement; }
}
