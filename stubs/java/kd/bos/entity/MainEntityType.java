// Stand-in for the host platform's main entity metadata (kd.bos.entity): header type with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String bizAppNumber;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    /** Header, entries and sub-entries keyed by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                EntityType entry = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                all.put(entry.getName(), entry);
                collect(entry, all);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
