/*
 * Maps a product-analysis data app id to its constant and display name; getIdAppById scans
 * case-sensitively and returns null for an unknown id.
 */
package kd.ai.ids.core.enumtype;

/** Data apps of the product-analysis (PVA) kind. */
public enum DataappPvaEnum {
    PVA_STANDARD("3001", "商品分析");

    private final String appId;
    private final String name;

    DataappPvaEnum(String appId, String name) {
        this.appId = appId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static DataappPvaEnum getIdAppById(String appId) {
        for (DataappPvaEnum e : values()) {
            // e.appId is never null, so a null argument simply returns null.
            if (e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }
}
