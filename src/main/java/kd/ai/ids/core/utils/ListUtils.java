package kd.ai.ids.core.utils;

import java.util.ArrayList;
import java.util.List;

/** List helpers. */
public final class ListUtils {
    private ListUtils() {
    }

    /** The last n elements of the list, in order (all of them when it is shorter). */
    public static <T> List<T> subLastN(List<T> list, int n) {
        if (list == null) {
            return null;
        }
        return new ArrayList<>(list.subList(Math.max(0, list.size() - n), list.size()));
    }
}
