package kd.ai.ids.plugin.tool;

import kd.ai.ids.core.cache.SessionCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/** Cross-form helpers: page ids of the open app forms, refresh notices and loading masks. */
public final class FormTools {
    /** Form of the "my services" card (AppListCardPlugin), refreshed with the "refresh" callback. */
    private static final String FORM_MY_SERVICE_CARD = "ids_apphome_applist";
    /** The app home form (AppHomeFormPlugin), whose menu is refreshed with the "refreshMenu" callback. */
    private static final String FORM_APP_HOME = "ids_apphome";
    private static final String CALLBACK_REFRESH = "refresh";
    private static final String CALLBACK_REFRESH_MENU = "refreshMenu";
    private static final String KEY_PAGE_ID_PREFIX = "ids_pageid_";
    private static final String DEFAULT_LOADING_TIP = "加载中...";

    private FormTools() {
    }

    /** Remembers the page id of the view's form for this session. */
    public static void cachePageId(IFormView view) {
        SessionCache.get().put(KEY_PAGE_ID_PREFIX + view.getFormShowParameter().getFormId(), view.getPageId());
    }

    public static void notifyMyServiceCardRefresh(IFormView view) {
        notifyForm(FORM_MY_SERVICE_CARD, CALLBACK_REFRESH);
    }

    public static void notifyAppHomeMenuRefresh(IFormView view) {
        notifyForm(FORM_APP_HOME, CALLBACK_REFRESH_MENU);
    }

    public static void showLoadingAsync(String rootPageId) {
        IFormView target = SessionManager.getCurrent().getView(rootPageId);
        if (target != null) {
            target.showLoading(new LocaleString(DEFAULT_LOADING_TIP));
        }
    }

    public static void hideLoadingAsync(String rootPageId) {
        IFormView target = SessionManager.getCurrent().getView(rootPageId);
        if (target != null) {
            target.hideLoading();
        }
    }

    /** Shows the loading mask on the page (the view's own page or another open page). */
    public static void showLoading(IFormView view, String pageId, String tip) {
        IFormView target = findView(view, pageId);
        if (target != null) {
            target.showLoading(new LocaleString(tip == null ? DEFAULT_LOADING_TIP : tip));
        }
    }

    public static void hideLoading(IFormView view, String pageId) {
        IFormView target = findView(view, pageId);
        if (target != null) {
            target.hideLoading();
        }
    }

    private static IFormView findView(IFormView view, String pageId) {
        if (pageId == null || pageId.equals(view.getPageId())) {
            return view;
        }
        return SessionManager.getCurrent().getView(pageId);
    }

    private static void notifyForm(String formId, String callBackName) {
        String pageId = SessionCache.get().get(KEY_PAGE_ID_PREFIX + formId);
        IFormView target = pageId == null ? null : SessionManager.getCurrent().getView(pageId);
        if (target != null) {
            target.addClientCallBack(callBackName);
        }
    }
}
