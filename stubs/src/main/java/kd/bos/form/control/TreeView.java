// Stand-in for the host platform's tree control: holds the nodes it shows, the focused/checked nodes, node listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragEvent;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickNodeListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeDragListener> dragListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener l) { clickNodeListeners.add(l); }
    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }
    public void addTreeNodeCheckListener(TreeNodeCheckListener l) { checkListeners.add(l); }
    public void addTreeNodeDragListener(TreeNodeDragListener l) { dragListeners.add(l); }

    public void setRootVisible(boolean rootVisible) {
        show("rootVisible", rootVisible);
    }

    public void setDroppable(boolean droppable) {
        show("droppable", droppable);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        showNodes();
    }

    /** Replaces the node with the same id (a root or a node below one); adds it as a root when unknown. */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        boolean replaced = false;
        for (int i = 0; i < nodes.size() && !replaced; i++) {
            TreeNode root = nodes.get(i);
            if (node.getId() != null && node.getId().equals(root.getId())) {
                nodes.set(i, node);
                replaced = true;
            } else {
                replaced = replaceBelow(root, node);
            }
        }
        if (!replaced) {
            nodes.add(node);
        }
        showNodes();
    }

    private static boolean replaceBelow(TreeNode parent, TreeNode node) {
        List<TreeNode> children = parent.getChildren();
        if (children == null) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            TreeNode child = children.get(i);
            if (child == null) {
                continue;
            }
            if (node.getId() != null && node.getId().equals(child.getId())) {
                children.set(i, node);
                return true;
            }
            if (replaceBelow(child, node)) {
                return true;
            }
        }
        return false;
    }

    public void deleteAllNodes() {
        nodes.clear();
        showNodes();
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        show("focusNodeId", treeState.focusNodeId);
    }

    public TreeState getTreeState() { return treeState; }

    private void showNodes() {
        show("nodes", new ArrayList<>(nodes));
    }

    /** Stand-in: a user clicks a node (it becomes the focused node). */
    public void fireNodeClick(String parentNodeId, String nodeId) {
        treeState.focusNodeId = nodeId;
        show("focusNodeId", nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickNodeListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }

    /** Stand-in: a user expands a node whose children are loaded on demand. */
    public void fireNodeQuery(String parentNodeId, String nodeId) {
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }

    /** Stand-in: a user checks or unchecks a node. */
    public void fireNodeCheck(String parentNodeId, String nodeId, boolean checked) {
        if (checked) {
            if (!treeState.checkedNodeIds.contains(nodeId)) {
                treeState.checkedNodeIds.add(nodeId);
            }
        } else {
            treeState.checkedNodeIds.remove(nodeId);
        }
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, parentNodeId, nodeId, checked));
        }
    }

    /** Stand-in: a user drags a node under another parent at an index. */
    public void fireNodeDrag(String parentNodeId, String nodeId, String targetParentNodeId, int index) {
        for (TreeNodeDragListener l : new ArrayList<>(dragListeners)) {
            l.treeNodeDragged(new TreeNodeDragEvent(this, parentNodeId, nodeId, targetParentNodeId, index));
        }
    }

    public static class TreeState {
        private String focusNodeId;
        private List<String> checkedNodeIds = new ArrayList<>();

        public String getFocusNodeId() { return focusNodeId; }
    }
}
