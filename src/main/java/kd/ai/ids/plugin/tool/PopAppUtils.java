package kd.ai.ids.plugin.tool;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/** Opens the app's forms in main tabs. */
public final class PopAppUtils {
    private static final String FORM_LIST = "bos_list";

    private PopAppUtils() {
    }

    /** Opens the list of a bill or base-data form of the app in a new main tab. */
    public static void openFormList(String formId, IFormView view, String appId) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId(FORM_LIST);
        lsp.setBillFormId(formId);
        lsp.setCustomParam("appId", appId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(lsp);
    }

    /**
     * Opens the form in a main tab whose page id is fixed per root page and form, so the host shows
     * the tab that is already open instead of a second one.
     */
    public static void showFormOnlyOnce(IFormView view, String formId, String caption, Map<String, Object> customParams) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        if (caption != null) {
            fsp.setCaption(caption);
        }
        if (customParams != null) {
            fsp.setCustomParams(customParams);
        }
        String rootPageId = view.getFormShowParameter().getRootPageId();
        fsp.setPageId((rootPageId == null ? view.getPageId() : rootPageId) + "_" + formId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(fsp);
    }
}
