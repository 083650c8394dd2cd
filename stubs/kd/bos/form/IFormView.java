// Stand-in of the host platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    String getEntityId();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void close();
}
