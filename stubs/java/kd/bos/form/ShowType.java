// Stand-in for the host platform's show type enum (kd.bos), written from this repo's callers.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, InCurrentForm
}
