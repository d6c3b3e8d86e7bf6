// Stand-in for the host platform's reference (complex) property (kd.bos.dataentity.metadata.dynamicobject).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;
    private String refIdPropName;

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** Entity whose record the reference points at. */
    public String getRefEntityName() {
        DynamicObjectType t = getDynamicComplexPropertyType();
        return t == null ? null : t.getName();
    }

    /** Property holding the referenced pk ("<name>_id" unless set). */
    public String getRefIdPropName() {
        return refIdPropName != null ? refIdPropName : getName() + "_id";
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
