package kd.eafc.collect.collect;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;
import kd.eafc.common.util.StringUtil;

/**
 * Form plugin for the archive collection page: builds the file tree from the collect record,
 * toggles toolbar and detail fields by classification type, collect dimension and task status, and
 * deletes tree nodes. The tree is kept as JSON in the page cache under "root_node_key", and every
 * handler here reads it from there.
 */
public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener, TreeNodeCheckListener, TreeNodeDragListener, TreeNodeClickListener {

    /**
     * Deletes the focused node from the cached tree and from eafc_collect_tree, re-derives the
     * parent and grandparent names, then focuses a neighbour. Each missing precondition ends with
     * a tip and changes nothing.
     */
    private void deleteNode() {
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        TreeNode rootNode = SerializationUtils.fromJsonString((String) this.getPageCache().get("root_node_key"), TreeNode.class);
        String focusNodeId = archiveCollectService.getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification("请先选择要删除的节点");
        } else {
            TreeNode focusNode = rootNode.getTreeNode(focusNodeId, 5);
            if (focusNode == null) {
                this.getView().showTipNotification("找不到要删除的节点");
            } else {
                String nodeType = focusNode.getType();
                // Only voucher, attach, cover, invoice and bill nodes may be deleted; catalog and
                // album nodes are refused.
                if (!"voucher".equals(nodeType) && !"attach".equals(nodeType) && !"cover".equals(nodeType) && !"invoice".equals(nodeType) && !"bill".equals(nodeType)) {
                    this.getView().showTipNotification("只能删除凭证，封面，单据及附件节点");
                } else {
                    String parentId = focusNode.getParentid();
                    if (StringUtils.isEmpty(parentId)) {
                        this.getView().showTipNotification("找不到父节点，无法删除");
                    } else {
                        TreeNode parentNode = rootNode.getTreeNode(parentId, 5);
                        if (parentNode == null) {
                            this.getView().showTipNotification("找不到父节点，无法删除");
                        } else {
                            // Position of the focus node among the parent's non-null children,
                            // taken before deletion, so the focus can move to the previous sibling
                            // afterwards.
                            int nodeIndex = 0;
                            List<TreeNode> childrenNode = parentNode.getChildren();
                            Iterator<TreeNode> childIterator = childrenNode.iterator();

                            while(childIterator.hasNext()) {
                                TreeNode childNode = childIterator.next();
                                if (childNode != null) {
                                    if (focusNodeId.equals(childNode.getId())) {
                                        break;
                                    }

                                    ++nodeIndex;
                                }
                            }

                            // The in-memory tree is changed first; the stored rows are deleted
                            // next and the cache is saved further down.
                            parentNode.deleteChildNode(focusNodeId);
                            QFilter filter = null;
                            // Removes the row and rows whose eafc_parentid is this id, one level
                            // deep only. Long.parseLong throws NumberFormatException for a
                            // non-numeric node id.
                            filter = (new QFilter("id", "=", Long.parseLong(focusNodeId))).or("eafc_parentid", "=", focusNodeId);
                            DeleteServiceHelper.delete("eafc_collect_tree", filter.toArray());
                            parentNode.setExpend(true);
                            parentNode.setIsOpened(true);
                            // Falls back to dimension "1" when no collect record is found.
                            String collectDimension = "1";
                            DynamicObject collectInfo = this.getCollectInfo();
                            if (collectInfo != null) {
                                collectDimension = collectInfo.getString("eafc_collect_dimension");
                            }

                            String parentNodeType = parentNode.getType();
                            // && binds tighter than ||, so the dimension "3" test applies only to
                            // voucher_album; cover_catalog and file_catalog parents are renamed in
                            // every dimension.
                            if ("cover_catalog".equals(parentNodeType) || "file_catalog".equals(parentNodeType) || "voucher_album".equals(parentNodeType) && "3".equals(collectDimension)) {
                                FileTreeService fileTreeService = new FileTreeService();
                                fileTreeService.setNewNodeName(parentNode, collectDimension);
                            }

                            // The grandparent is renamed too when it is a voucher album, so its
                            // name follows the changed contents.
                            String voucherAlbumNodeId = parentNode.getParentid();
                            if (StringUtils.isNotEmpty(voucherAlbumNodeId)) {
                                TreeNode voucherAlbumNode = rootNode.getTreeNode(voucherAlbumNodeId, 5);
                                if (voucherAlbumNode != null && "voucher_album".equals(voucherAlbumNode.getType())) {
                                    FileTreeService fileTreeService = new FileTreeService();
                                    fileTreeService.setVoucherName(voucherAlbumNode);
                                }
                            }

                            TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
                            tree.updateNode(rootNode);
                            // Must be written back before refreshTree, which reloads the root from
                            // the cache; otherwise the refresh would restore the deleted node.
                            this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
                            this.refreshTree();
                            // Shows the standard detail panel and hides the embedded custom edit
                            // area that showCustomBusInfo may have opened.
                            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap5"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_info_edit_area"});
                            String newFocusNodeId = "";
                            // Example: children [A, B, C] and B deleted gives nodeIndex 1; after
                            // deletion the children are [A, C] and get(0) focuses A. Deleting the
                            // first child focuses the parent instead.
                            if (nodeIndex == 0) {
                                tree.focusNode(parentNode);
                                newFocusNodeId = parentNode.getId();
                            } else if (nodeIndex > 0) {
                                TreeNode newFocusNode = (TreeNode)parentNode.getChildren().get(nodeIndex - 1);
                                tree.focusNode(newFocusNode);
                                newFocusNodeId = newFocusNode.getId();
                            }

                            this.clickTree(newFocusNodeId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the tree, then applies task-status button rules. These run even when buildFileTree
     * returns false.
     */
    private void buildTree(DynamicObject collectInfo) {
        this.buildFileTree(collectInfo);
        String taskStatus = collectInfo.getString("eafc_task_status");
        // Status "3" hides every editing and upload button; status "5" hides only eafc_pdf_upload.
        if ("3".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_scanner_button", "eafc_attach_set", "eafc_voucher_set", "eafc_submit_hand", "eafc_import_local_multi", "eafc_delete_node", "eafc_import_local", "eafc_save", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_temp_save", "eafc_re_recog", "eafc_pdf_upload", "eafc_submit", "eafc_upload", "eafc_upload_pdf_only"});
        } else if ("5".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_pdf_upload"});
        }

    }

    /**
     * Returns false without touching the tree or cache when a PZ record has no voucher album
     * entries, unless the dimension is "3", which needs none.
     */
    private boolean buildFileTree(DynamicObject collectInfo) {
        String classificationType = collectInfo.getString("eafc_business_type.number");
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        boolean isVoucherEmpty = "PZ".equals(classificationType) && (voucherInfos == null || voucherInfos.isEmpty());
        boolean isFileNameCollect = "3".equals(collectDimension);
        if (isVoucherEmpty && !isFileNameCollect) {
            this.getView().showTipNotification("找不到凭证册信息，请先填入凭证册信息再进行采集");
            return false;
        } else {
            // Temporary save is offered only for PZ in dimension "1".
            if ("PZ".equals(classificationType) && "1".equals(collectDimension)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_temp_save"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_temp_save"});
            }

            String taskStatus = collectInfo.getString("eafc_task_status");
            // For FP or HD in status "5", manual submit and re-recognition replace the normal
            // submit button.
            if ("5".equals(taskStatus) && ("FP".equals(classificationType) || "HD".equals(classificationType))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_submit_hand", "eafc_re_recog"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_submit"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_submit_hand", "eafc_re_recog"});
            }

            // Both branches build the tree the same way; dimensions "2" and "3" also hide the
            // voucher and attachment setting buttons.
            if (!"2".equals(collectDimension) && !"3".equals(collectDimension)) {
                this.getView().getPageCache().put("current_dimension", collectDimension);
                TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
                tree.setRootVisible(false);
                FileTreeService fileTreeService = new FileTreeService();
                TreeNode rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension);
                this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
                tree.addNode(rootNode);
                this.updateRightMainInfo(collectInfo);
                return true;
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_voucher_set", "eafc_attach_set"});
                this.getView().getPageCache().put("current_dimension", collectDimension);
                TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
                tree.setRootVisible(false);
                FileTreeService fileTreeService = new FileTreeService();
                TreeNode rootNode = fileTreeService.buildFileTree(collectInfo, voucherInfos, collectDimension);
                this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
                tree.addNode(rootNode);
                this.updateRightMainInfo(collectInfo);
                return true;
            }
        }
    }

    /**
     * Pushes the cached tree back into the control and reapplies button visibility. It does
     * nothing, not even the tree update, when the collect record cannot be loaded.
     */
    private void refreshTree() {
        TreeView tree = (TreeView)this.getView().getControl("eafc_treeviewap");
        TreeNode rootNode = SerializationUtils.fromJsonString((String)this.getPageCache().get("root_node_key"), TreeNode.class);
        DynamicObject collectInfo = this.getCollectInfo();
        if (collectInfo == null) {
        } else {
            tree.updateNode(rootNode);
            // Read from the page cache; when it is absent the record is treated as non-PZ.
            String classificationType = (String)this.getView().getPageCache().get("current_classification_type");
            if ("PZ".equals(classificationType)) {
                String collectDimension = collectInfo.getString("eafc_collect_dimension");
                if (!"3".equals(collectDimension)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_upload"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_import_local"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_upload_pdf_only", "eafc_import_local"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_upload"});
                }
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_upload"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local"});
            }

            this.updateRightMainInfo(collectInfo);
            // Runs after the visibility toggles above so that status "3" overrides them, including
            // eafc_import_local and eafc_upload.
            String taskStatus = collectInfo.getString("eafc_task_status");
            if ("3".equals(taskStatus)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_scanner_button", "eafc_attach_set", "eafc_voucher_set", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_delete_node", "eafc_import_local", "eafc_save", "eafc_pdf_upload", "eafc_upload_pdf_only", "eafc_upload"});
            }

        }
    }

    /**
     * Fills the right-hand summary from the collect record. eafc_book_type must be set; only its
     * name is written to the model.
     */
    private void updateRightMainInfo(DynamicObject archiveInfo) {
        this.initRightInfo(archiveInfo);
        if (archiveInfo == null) {
            this.getView().showTipNotification("档案信息为空");
        } else {
            Object org = archiveInfo.get("eafc_org");
            Object arcorg = archiveInfo.get("eafc_arcorg");
            String bookType = archiveInfo.getDynamicObject("eafc_book_type").getString("name");
            Object creater = archiveInfo.get("creator");
            Object creatTime = archiveInfo.get("createtime");
            this.getModel().setValue("eafc_arcorg", arcorg);
            this.getModel().setValue("eafc_org", org);
            this.getModel().setValue("eafc_book_type", bookType);
            this.getModel().setValue("eafc_createrfield", creater);
            this.getModel().setValue("eafc_createdatefield", creatTime);
        }
    }

    private void initRightInfo(DynamicObject collectInfo) {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("档案信息");
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        String classificationType = (String)this.getView().getPageCache().get("current_classification_type");
        // Hides every voucher and bill detail field first; the show* methods turn on only the ones
        // their node type needs.
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_general_org", "eafc_file_type", "eafc_voucher_period", "eafc_voucher_word", "eafc_voucher_no", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_update_file"});
        if ("PZ".equals(classificationType)) {
            if ("1".equals(collectDimension)) {
                label.setText("凭证册信息");
            } else {
                label.setText("凭证信息");
            }
        }

        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_invoice_detail_flex"});
        if ("PZ".equals(classificationType)) {
            if ("3".equals(collectDimension)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_scanner_button", "eafc_upload_pdf_only"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_upload", "eafc_cover_set", "eafc_syn_bds_bill", "eafc_upload_pdf_only"});
            }
        } else {
            // For non-PZ types other than DY, cover_set and attach_set shown here are hidden again
            // by the block below, so the order of these blocks matters.
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_upload", "eafc_cover_set", "eafc_attach_set"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local", "eafc_upload_pdf_only"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap6"});
            // FP and HD upload through eafc_pdf_upload instead of the general upload buttons.
            if ("FP".equals(classificationType) || "HD".equals(classificationType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_pdf_upload"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_import_local", "eafc_upload"});
            }
        }

        // DY keeps cover and attachment settings and adds bill synchronisation; every other non-PZ
        // type loses them.
        if ("DY".equals(classificationType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_syn_bds_bill"});
        } else if (!"PZ".equals(classificationType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_cover_set", "eafc_attach_set", "eafc_scanner_button", "eafc_syn_bds_bill"});
        }

    }

    private void showVoucherInfo() {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("凭证信息");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_update_file"});
    }

    /**
     * Opens the business type's own edit form inside eafc_info_edit_area in place of the standard
     * panels. Throws KDBizException when the type is not configured or has no layout form.
     * eafc_org, eafc_arcorg and eafc_book_type must all be set on the collect record.
     */
    private void showCustomBusInfo(BusinessTypeConfig businessConfig, DynamicObject collectInfo, DynamicObject fileInfo, String archiveType) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap5"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_flexpanelap6"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_invoice_detail_flex"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_info_edit_area"});
        String businessNum = collectInfo.getString("eafc_business_type.number");
        BusinessTypeDto businessTypeDto = businessConfig.getBusinessObjByBusNum(businessNum);
        if (businessTypeDto == null) {
            throw new KDBizException("找不到当前分类,无法打开");
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParam("type", archiveType);
            // Comma-separated ids; only the first is passed on. "123,456" gives archiveId 123, and
            // an id of 0 passes none.
            String fileDetailIdTag = fileInfo.getString("eafc_file_detail_id_tag");
            String[] split;
            if (StringUtil.isNotEmpty(fileDetailIdTag)) {
                split = fileDetailIdTag.split(",");
                // Guards inputs such as ",", for which String.split returns an empty array.
                if (split.length > 0) {
                    long id = Long.parseLong(split[0]);
                    if (id != 0L) {
                        formShowParameter.setCustomParam("archiveId", id);
                    }
                }
            }

            formShowParameter.setCustomParam("businessNum", businessNum);
            formShowParameter.setCustomParam("fileInfoId", fileInfo.getPkValue());
            formShowParameter.setCustomParam("collectInfoPk", collectInfo.getPkValue());
            formShowParameter.setCustomParam("eafc_org", collectInfo.getDynamicObject("eafc_org").getPkValue());
            formShowParameter.setCustomParam("eafc_arcorg", collectInfo.getDynamicObject("eafc_arcorg").getPkValue());
            formShowParameter.setCustomParam("eafc_book_type", collectInfo.getDynamicObject("eafc_book_type").getPkValue());
            // The edit area made visible above is the container the form is shown in.
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("eafc_info_edit_area");
            String cateViewFormId = businessTypeDto.getLayoutCateView();
            if (StringUtil.isBlank(cateViewFormId)) {
                throw new KDBizException("无法根据档案类型找到对应编辑页面");
            } else {
                formShowParameter.setFormId(cateViewFormId);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    private void showBillInfo(DynamicObject fileInfo) {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("单据信息");
        this.getModel().setValue("eafc_bill_type", fileInfo.getString("eafc_bill_type"));
        this.getModel().setValue("eafc_bill_number", fileInfo.getString("eafc_image_bill_no"));
        this.getModel().setValue("eafc_bill_maker", fileInfo.getString("eafc_bill_maker"));
        this.getModel().setValue("eafc_related_image_no", fileInfo.getString("eafc_image_no"));
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_update_file"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word", "eafc_voucher_no", "eafc_voucher_period_date"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster"});
    }

    private void showAttachInfo() {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("附件信息");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no"});
    }

    private void showCoverInfo(String text) {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText(text);
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no", "eafc_voucher_period_date", "eafc_voucher_word", "eafc_relation_tip"});
    }

    private void showCusBusCoverInfo(String text) {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText(text);
        // Custom business covers set eafc_file_type to "1", and attachments set it to "3" below.
        // Both hide eafc_info_edit_area to undo showCustomBusInfo.
        this.getModel().setValue("eafc_file_type", "1");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_info_edit_area", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no"});
    }

    private void showCusBusAttachInfo() {
        Label label = (Label)this.getControl("eafc_labelap");
        label.setText("附件信息");
        this.getModel().setValue("eafc_file_type", "3");
        this.getView().setVisible(Boolean.TRUE, new String[]{"eafc_flexpanelap5", "eafc_flexpanelap6", "eafc_file_type", "eafc_voucher_period", "eafc_voucher_word"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"eafc_info_edit_area", "eafc_bill_creater", "eafc_bill_auditor", "eafc_bill_reviewer", "eafc_bill_bookkeeper", "eafc_bill_poster", "eafc_update_file", "eafc_bill_number", "eafc_bill_type", "eafc_related_image_no", "eafc_bill_maker", "eafc_voucher_no"});
    }
}
