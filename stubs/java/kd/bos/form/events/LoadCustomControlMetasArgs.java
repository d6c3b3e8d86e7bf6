// Stand-in for the host platform's form event (kd.bos), written from this repo's callers.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadCustomControlMetasArgs extends java.util.EventObject {

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }

    private final List<Map<String, Object>> items = new ArrayList<>();

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
