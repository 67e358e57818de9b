// Stand-in for the host platform's event of a tree node dragged under another parent.
package kd.bos.form.control.events;

public class TreeNodeDragEvent extends TreeNodeEvent {
    private final Object targetParentNodeId;
    private final int index;

    public TreeNodeDragEvent(Object source, Object parentNodeId, Object nodeId, Object targetParentNodeId, int index) {
        super(source, parentNodeId, nodeId);
        this.targetParentNodeId = targetParentNodeId;
        this.index = index;
    }

    public Object getTargetParentNodeId() { return targetParentNodeId; }
    public int getIndex() { return index; }
}
