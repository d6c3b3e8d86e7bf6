/*
 * Defines two xtype keys, entity and catalog, as lowercase strings.
 */
package kd.ai.ids.core.enumtype;

public enum XtypeEnum {
    ENTITY("entity"),
    CATALOG("catalog");

    private final String key;

    XtypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
