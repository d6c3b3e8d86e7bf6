// Stand-in for the host platform's data model event (kd.bos), written from this repo's callers.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {

    public BizDataEventArgs(Object source) {
        super(source);
    }
}
