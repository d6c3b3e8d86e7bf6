/*
 * Maps bill status to single-letter codes: audited is C and staging is A.
 */
package kd.ai.ids.core.enumtype;

public enum BillStatusEnum {
    AUDITED("C"),
    STAGING("A");

    private final String id;

    BillStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
