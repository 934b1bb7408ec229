// Stand-in for the host platform: the client side of a form, handed in by the host.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
