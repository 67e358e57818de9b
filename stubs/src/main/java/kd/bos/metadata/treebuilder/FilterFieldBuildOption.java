// Stand-in for the host platform's options for building the filter columns of an entity.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    private boolean compatibleProductMode;

    public boolean isCompatibleProductMode() {
        return compatibleProductMode;
    }

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
