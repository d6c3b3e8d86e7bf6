/*
 * Its two source ids equal IdsFormIdEnum's dataset and data-source entity numbers, naming what an
 * attachment belongs to.
 */
package kd.ai.ids.core.enumtype;

/** Entity that owns an attachment record. */
public enum AttachmentSourceEnum {
    IDS_GPE_DATASET("ids_gpe_dataset"),
    IDS_GPE_DATASOURCE("ids_gpe_datasource");

    private final String id;

    AttachmentSourceEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
