// Stand-in for the host platform's listener of tree node drags.
package kd.bos.form.control.events;

public interface TreeNodeDragListener {
    void treeNodeDragged(TreeNodeDragEvent e);
}
