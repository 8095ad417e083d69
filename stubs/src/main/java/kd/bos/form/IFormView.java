// Stand-in for the Kingdee Cosmic platform: an open form as seen by the code behind it.
package kd.bos.form;

public interface IFormView {

    String getPageId();

    <T> T getService(Class<T> serviceType);

    void showErrorNotification(String message);

    void showTipNotification(String message);
}
