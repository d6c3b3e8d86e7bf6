// Stand-in for the host platform's F7 select event (kd.bos), written from this repo's callers.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends java.util.EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
