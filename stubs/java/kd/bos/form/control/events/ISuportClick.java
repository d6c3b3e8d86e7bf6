// Stand-in for the host platform's clickable control contract (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

import java.util.List;

public interface ISuportClick {
    void addClickListener(ClickListener listener);

    List<ClickListener> getClickListeners();
}
