// Stand-in for the host platform's timeline control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Timeline extends Control {
    private List<TimelineOption> clientTimelineOptions = new ArrayList<>();

    public void setClientTimelineOptions(List<TimelineOption> options) {
        this.clientTimelineOptions = options;
    }

    public List<TimelineOption> getClientTimelineOptions() {
        return clientTimelineOptions;
    }
}
