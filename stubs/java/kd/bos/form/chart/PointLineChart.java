// Stand-in for the host platform's point-line chart control (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

import kd.bos.dataentity.entity.LocaleString;

public class PointLineChart extends Chart {
    public void setName(LocaleString name) {
    }
}
