// Stand-in for the host platform's multi-locale storage property marker (kd.bos.dataentity.metadata.dynamicobject).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
}
