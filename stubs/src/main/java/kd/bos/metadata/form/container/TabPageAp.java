// Stand-in for the host platform's design-time tab page appearance.
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp<Object> {
    @Override
    protected String getType() {
        return "tabpage";
    }
}
