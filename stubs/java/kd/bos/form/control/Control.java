// Stand-in for the host platform's form control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** A runtime control: its key and the view it belongs to (the model comes from the view). */
public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }
}
