// Stand-in for the host platform's logger factory (kd.bos.logging): prints "[LEVEL] <SimpleClass> msg" to System.out, debug suppressed.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new PrintLog(cls.getSimpleName());
    }

    private static final class PrintLog implements Log {
        private final String name;

        PrintLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Object... args) {
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(msg);
            int from = 0;
            int i = 0;
            Throwable t = null;
            while (args != null && i < args.length) {
                int at = text.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(text, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && args.length > i && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            System.out.println("[" + level + "] " + name + " " + sb);
            if (t != null) {
                System.out.println("[" + level + "] " + name + " " + t);
            }
        }

        public void info(String msg) {
            print("INFO", msg);
        }

        public void info(String msg, Object... args) {
            print("INFO", msg, args);
        }

        public void warn(String msg, Object... args) {
            print("WARN", msg, args);
        }

        public void debug(String msg, Object... args) {
        }

        /**
         * Only the throwable's toString is printed here, without the stack trace that the host's
         * logger writes.
         */
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        public void error(String msg, Object... args) {
            print("ERROR", msg, args);
        }
    }
}
