// Stand-in for the host platform's bill operation status enum (kd.bos), written from this repo's callers.
package kd.bos.bill;

public enum OperationStatus {
    VIEW
}
