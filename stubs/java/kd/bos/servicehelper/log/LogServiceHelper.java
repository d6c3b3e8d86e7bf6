// Stand-in for the host platform's operation log service (kd.bos.servicehelper.log): prints the log line.
package kd.bos.servicehelper.log;

import kd.bos.form.IFormView;

public class LogServiceHelper {
    public static void addLog(IFormView view, String opName, String opDesc) {
        System.out.println("oplog: " + opName + " " + opDesc);
    }
}
