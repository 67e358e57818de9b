// Stand-in for the host platform's cancellable hyperlink-click args of a list.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private final HyperLinkClickEvent hyperLinkClickEvent;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        super(hyperLinkClickEvent.getSource());
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }
    public String getFieldName() { return hyperLinkClickEvent.getFieldName(); }
    public int getRowIndex() { return hyperLinkClickEvent.getRowIndex(); }
}
