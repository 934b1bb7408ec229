// Stand-in for the host platform: a form view, handed in by the host.
package kd.bos.form;

public interface IFormView {

    void showTipNotification(String message);

    <T> T getService(Class<T> serviceType);
}
