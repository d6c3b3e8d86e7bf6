// Stand-in for the host platform's confirm type enum (kd.bos), written from this repo's callers.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Wait
}
