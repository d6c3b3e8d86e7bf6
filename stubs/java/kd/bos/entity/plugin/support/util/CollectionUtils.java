// Stand-in for the host platform's collection helpers (kd.bos.entity.plugin.support.util), written from this repo's callers.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
