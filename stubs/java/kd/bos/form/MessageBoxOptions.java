// Stand-in for the host platform's message box options enum (kd.bos), written from this repo's callers.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel
}
