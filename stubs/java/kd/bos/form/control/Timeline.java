// Stand-in for the host platform's timeline control (kd.bos), written from this repo's callers: the timeline is not drawn.
package kd.bos.form.control;

import java.util.List;

public class Timeline extends Control {
    public void setClientTimelineOptions(List<TimelineOption> options) {
    }
}
