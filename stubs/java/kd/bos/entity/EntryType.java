// Stand-in for the host platform's entry entity metadata (kd.bos.entity).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
