// Stand-in for the host platform's chart axis (kd.bos), written from this repo's callers.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
