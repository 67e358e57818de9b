// Stand-in for the host platform's args of the data-permission check before an operation.
package kd.bos.form.events;

public class BeforeDoCheckDataPermissionArgs extends CancelEventArgs {
    private boolean skipCheckDataPermission;

    public BeforeDoCheckDataPermissionArgs(Object source) {
        super(source);
    }

    public boolean isSkipCheckDataPermission() { return skipCheckDataPermission; }
    public void setSkipCheckDataPermission(boolean skip) { this.skipCheckDataPermission = skip; }
}
