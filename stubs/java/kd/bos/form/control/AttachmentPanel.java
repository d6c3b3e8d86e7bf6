// Stand-in for the host platform's attachment panel control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The files in the panel (a copy: callers remove while iterating it). */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachmentData);
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }

    /**
     * The user uploads files (maps with url, name, size): beforeUpload, upload, then, unless cancelled, the
     * files join the attachment data and afterUpload fires. Returns the upload event (cancel state, message).
     */
    public UploadEvent fireUpload(Object[] urls) {
        List<UploadListener> listeners = new ArrayList<>(uploadListeners);
        for (UploadListener l : listeners) {
            l.beforeUpload(new BeforeUploadEvent(this));
        }
        UploadEvent e = new UploadEvent(this, urls);
        for (UploadListener l : listeners) {
            l.upload(e);
        }
        if (!e.isCancel()) {
            for (Object url : urls) {
                if (url instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) url;
                    attachmentData.add(m);
                }
            }
            for (UploadListener l : listeners) {
                l.afterUpload(e);
            }
        }
        return e;
    }
}
