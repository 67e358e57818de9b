// Stand-in for the host platform's tree node (serializable, JSON round-trippable bean with children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private String type;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean expend;
    private boolean leaf;
    private boolean checkable = true;
    private String color;
    private String longNumber;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** A node that will hold children gets an (empty) child list right away. */
    public TreeNode(String parentid, String id, String text, boolean hasChildren) {
        this(parentid, id, text);
        if (hasChildren) {
            this.children = new ArrayList<>();
        }
    }

    /** A node carrying a data object from the start. */
    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public boolean isLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    public boolean isCheckable() { return checkable; }
    public void setCheckable(boolean checkable) { this.checkable = checkable; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** Removes the direct child with this id. */
    public void deleteChildNode(String childId) {
        if (children == null || childId == null) {
            return;
        }
        children.removeIf(c -> c != null && childId.equals(c.getId()));
    }

    /** This node or a descendant with this id, looking at most depth levels down; null if none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            if (child == null) {
                continue;
            }
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
