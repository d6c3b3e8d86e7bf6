/*
 * Lists control type ids for text, base-data and decimal edit controls, spelled in PascalCase.
 */
package kd.ai.ids.core.enumtype.sf.std;

public enum CosmicControlType {
    TEXT_EDIT("TextEdit"),
    BASEDATA_EDIT("BasedataEdit"),
    DECIMAL_EDIT("DecimalEdit");

    private final String id;

    CosmicControlType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
