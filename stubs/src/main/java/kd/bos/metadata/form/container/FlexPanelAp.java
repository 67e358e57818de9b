// Stand-in for the host platform's design-time flex panel appearance.
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp<Object> {
    @Override
    protected String getType() {
        return "flexpanel";
    }
}
