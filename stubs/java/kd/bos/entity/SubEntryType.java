// Stand-in for the host platform's sub-entry entity metadata (kd.bos.entity).
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
