// Stand-in for the host platform's id generator (kd.bos.id): time-based ids, unique across runs of one machine.
package kd.bos.id;

public class ID {
    private static long last;

    public static synchronized long genLongId() {
        long next = System.currentTimeMillis() * 1000;
        if (next <= last) {
            next = last + 1;
        }
        last = next;
        return next;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
