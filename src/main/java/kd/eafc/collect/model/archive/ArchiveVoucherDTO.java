package kd.eafc.collect.model.archive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * A collected voucher ready to be saved: the root of its file tree and the collect information
 * (eafc_collect_info row) it belongs to.
 */
public class ArchiveVoucherDTO {

    private TreeNode treeNode;

    private DynamicObject billObj;

    public ArchiveVoucherDTO(TreeNode treeNode, DynamicObject billObj) {
        this.treeNode = treeNode;
        this.billObj = billObj;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }
}
