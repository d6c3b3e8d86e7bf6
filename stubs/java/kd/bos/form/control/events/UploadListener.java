// Stand-in for the host platform's upload listener (kd.bos), written from this repo's callers.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent e) {
    }

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
