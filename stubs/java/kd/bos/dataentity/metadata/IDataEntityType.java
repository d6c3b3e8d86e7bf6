// Stand-in for the host platform's entity type interface (kd.bos.dataentity.metadata).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();
}
