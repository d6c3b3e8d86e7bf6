// Stand-in for the host platform's resource manager (kd.bos.dataentity.resource): returns the given default text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
