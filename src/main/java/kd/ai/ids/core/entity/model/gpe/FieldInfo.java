/*
 * Groups the dataset columns of one entity: the entity number plus its PlainField list, as nested
 * in DataSourceMetadata.
 */
package kd.ai.ids.core.entity.model.gpe;

import java.util.List;

public class FieldInfo {
    private String entityNumber;
    /**
     * Null until set; an empty list and an absent one are different states.
     */
    private List<PlainField> plainFieldList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<PlainField> getPlainFieldList() {
        return plainFieldList;
    }

    public void setPlainFieldList(List<PlainField> plainFieldList) {
        this.plainFieldList = plainFieldList;
    }
}
