// Stand-in for the host platform's session manager (kd.bos.mvc): the open views of this process by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }

    public void clear() {
        views.clear();
    }
}
