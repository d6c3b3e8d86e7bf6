/*
 * Defines two force-sync modes: plain forced update is keyed 1, and forced update on upgrade is
 * keyed 2.
 */
package kd.ai.ids.core.enumtype;

public enum ForceSyncEnum {
    FORCE_UPDATE(1),
    UPGRADE_FORCE_UPDATE(2);

    private final int key;

    ForceSyncEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
