// Stand-in for the host platform's combo list column.
package kd.bos.list;

public class ComboListColumn extends ListColumn {
    private int showStyle;

    public int getShowStyle() {
        return showStyle;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }
}
