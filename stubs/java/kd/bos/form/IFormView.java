// Stand-in for the host platform's form view API (kd.bos), written from this repo's callers.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.OperationResult;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps, String userObject);

    void showLoading(LocaleString text);

    void showLoading(LocaleString text, int delay);

    void hideLoading();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int delay);

    void addCustomControls(String... keys);

    void createControlIndex(List<Control> controls);

    Control getRootControl();

    <T> T getService(Class<T> type);

    void setFormTitle(LocaleString title);

    OperationResult invokeOperation(String operationKey);

    void close();

    void returnDataToParent(Object data);

    void download(String url);
}
