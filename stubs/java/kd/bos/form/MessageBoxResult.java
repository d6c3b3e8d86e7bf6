// Stand-in for the host platform's message box result enum (kd.bos), written from this repo's callers.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
