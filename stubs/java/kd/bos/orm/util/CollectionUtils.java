// Stand-in for the host platform's collection helpers (kd.bos.orm.util), written from this repo's callers.
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
