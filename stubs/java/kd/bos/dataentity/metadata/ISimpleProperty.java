// Stand-in for the host platform's simple (column) property interface (kd.bos.dataentity.metadata).
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    int getDbType();
}
