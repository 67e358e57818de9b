package kd.eafc.collect.collect;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeDragListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.service.ArchiveCollectService;
import kd.eafc.collect.service.FileTreeService;
import kd.eafc.collect.util.QRCodeUtil;

public class ArchiveCollectFormPlugin extends AbstractFormPlugin implements UploadListener, TreeNodeQueryListener, TreeNodeCheckListener
    , TreeNodeDragListener, TreeNodeClickListener {
    private static final Log logger = LogFactory.getLog(ArchiveCollectFormPlugin.class);
    /**
     * 上传单据影像文件，生成单据、封面和附件节点
     */
    private List<DynamicObject> uploadBillFile(DynamicObject collectInfo, TreeNode currentAlbumNode, String fileResource, Map<String, String> urls, int uploadIndex) {
        // lastBillNode starts as the album's last existing bill, so files without a cover number
        // in this batch can attach to it. lastBillNodeIndex starts at the child count and prefixes
        // placeholder names: with 3 existing bills the next one is "3_影像单据编号".
        TreeNode lastBillNode = null;
        int lastBillNodeIndex = 0;
        //获取影像下的单据
        if (currentAlbumNode.getChildren() != null && !currentAlbumNode.getChildren().isEmpty()) {
            lastBillNode = currentAlbumNode.getChildren().get(currentAlbumNode.getChildren().size() - 1);
            lastBillNodeIndex = currentAlbumNode.getChildren().size();
        }

        String currentAlbumId = currentAlbumNode.getId();

        FileTreeService fileTreeService = new FileTreeService();

        String coverNo = "";
        List<DynamicObject> fileTreeObjs = new ArrayList<>();
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            String originalUrlStr = entry.getKey();
            String showUrlStr = originalUrlStr;
            if (StringUtils.isNotEmpty(entry.getValue())) {
                showUrlStr = entry.getValue();
            }
            String realPath = originalUrlStr;
            //没有点号时，获取真实路径
            if (!originalUrlStr.contains(".")) {
                realPath = kd.eafc.collect.common.util.FileUtils.getRealPath(realPath);
            }
            //文件真实路径
            logger.info("文件的真实路径：" + realPath);
            // Only png/jpg/jpeg files, in either letter case, are scanned for a cover number;
            // other files cannot start a new bill here.
            if (realPath.endsWith("png") || realPath.endsWith("PNG") || realPath.endsWith("jpg") || realPath.endsWith("JPG")
                    || realPath.endsWith("jpeg") || realPath.endsWith("JPEG")) {
                //使用展示地址识别封面编号
                coverNo = QRCodeUtil.getCoverNo(showUrlStr);
                //判断编码不能超过30个字
                if ((coverNo != null) && (coverNo.length() > 30)) {
                    coverNo = "";
                }
            }
            // A value containing a comma or a space is not used as a cover number either.
            if (coverNo.contains(",") || coverNo.contains(" ")) {
                coverNo = "";
            }
            Long pkValue = DBServiceHelper.genGlobalLongId();
            String pkValueStr = pkValue.toString();
            // On the first upload (uploadIndex 1) with no readable cover number, a placeholder
            // bill is created so the following files have a bill to attach to.
            if (uploadIndex == 1 && StringUtils.isEmpty(coverNo)) {
                coverNo = "影像单据编号";
            }

            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            if (StringUtils.isNotEmpty(coverNo)) {
                String nodeName = "";
                if ("影像单据编号".equals(coverNo)) {
                    // Placeholder names are prefixed with the bill's position: "0_影像单据编号" when the
                    // album was empty.
                    nodeName = String.valueOf(lastBillNodeIndex).concat("_").concat(coverNo);
                } else {
                    nodeName = coverNo;
                }
                lastBillNode = new TreeNode(currentAlbumId, pkValue.toString(), nodeName, true);
                JSONObject billData = new JSONObject();
                billData.put("pkValue", pkValue);
                billData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(lastBillNode, false, true, true, "bill", billData, null);

                // Within this class, "5" is passed for the bill record, "1" for cover records and
                // "3" for attachment records.
                DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo
                        , fileResource, pkValue, currentAlbumId, "5", currentAlbumId, uploadIndex, null);
                // Only the stored name is shortened, to its last 50 characters (a 60-character
                // name keeps characters 11 to 60). The tree node made above keeps the full text.
                if (nodeName.length() > 50){
                    nodeName = nodeName.substring(nodeName.length()-50);
                }
                fileTreeObj.set("eafc_node_name", nodeName);
                // The placeholder text is never stored as an image number.
                if (!"影像单据编号".equals(coverNo)) {
                    fileTreeObj.set("eafc_image_no", coverNo);
                }
                fileTreeObjs.add(fileTreeObj);
                // The bill record and its cover record take consecutive indexes, and line 194
                // advances again. Starting at 1: bill 1, cover 2, next entry 3.
                uploadIndex++;

                // Catalog ids are the bill pk plus "-0" (cover) or "-2" (attachments). The data
                // "index" values 0 and 2 match these suffixes.
                TreeNode coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                Map<String, Object> coverCatalogData = new HashMap<>(2);
                coverCatalogData.put("index", 0);
                coverCatalogData.put("pkValue", pkValueStr.concat("-0"));
                coverCatalogNode.setData(coverCatalogData);
                coverCatalogNode.setType("cover_catalog");

                Long coverPkValue = DBServiceHelper.genGlobalLongId();
                fileTreeObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo
                        , fileResource, coverPkValue, currentAlbumId, "1", lastBillNode.getId(), uploadIndex, null);
                fileTreeObjs.add(fileTreeObj);

                // The same uploaded file becomes both the bill and the first cover page under it.
                TreeNode coverNode = new TreeNode(coverCatalogNode.getId(), coverPkValue.toString()
                        , fileTreeObj.getString("eafc_file_name"), false);
                JSONObject coverData = new JSONObject();
                coverData.put("pkValue", coverPkValue);
                coverData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(coverNode, true, true, true, "cover", coverData, null);

                coverCatalogNode.addChild(coverNode);
                lastBillNode.addChild(coverCatalogNode);
                currentAlbumNode.addChild(lastBillNode);
                lastBillNodeIndex++;
            } else if (lastBillNode != null) {
                List<TreeNode> billChildrenNode = lastBillNode.getChildren();
                TreeNode attachCatalogNode = null;
                TreeNode coverCatalogNode = null;
                for (TreeNode childNode : billChildrenNode) {
                    if (childNode == null) {
                        continue;
                    }
                    if ("attach_catalog".equals(childNode.getType())) {
                        attachCatalogNode = childNode;
                    } else if ("cover_catalog".equals(childNode.getType())) {
                        coverCatalogNode = childNode;
                    }
                }
                // The attachment catalog is created whenever it is missing, even when this file
                // ends up under the cover catalog.
                if (attachCatalogNode == null) {
                    attachCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-2"), "附件", true);
                    Map<String, Object> attachCatalogData = new HashMap<>(2);
                    attachCatalogData.put("index", 2);
                    attachCatalogData.put("pkValue", pkValueStr.concat("-2"));
                    attachCatalogNode.setData(attachCatalogData);
                    attachCatalogNode.setType("attach_catalog");

                    lastBillNode.addChild(attachCatalogNode);
                }
                if (coverCatalogNode == null) {
                    // A recreated cover catalog takes its id from this entry's new pk, not from
                    // the bill's pk.
                    coverCatalogNode = new TreeNode(lastBillNode.getId(), pkValueStr.concat("-0"), "封面", true);
                    Map<String, Object> coverCatalogData = new HashMap<>(2);
                    coverCatalogData.put("index", 0);
                    coverCatalogData.put("pkValue", pkValueStr.concat("-0"));
                    coverCatalogNode.setData(coverCatalogData);
                    coverCatalogNode.setType("cover_catalog");

                    lastBillNode.addChild(coverCatalogNode);
                }

                String attachPkValue = String.valueOf(DBServiceHelper.genGlobalLongId());
                DynamicObject coverDymObj;
                String nodeType;
                TreeNode fileCatalogNode;
                //封面目录下没有文件时放入封面，否则放入附件
                if (null != coverCatalogNode && (coverCatalogNode.getChildren() == null || coverCatalogNode.getChildren().isEmpty())) {
                    coverDymObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, attachPkValue
                            , currentAlbumId, "1", lastBillNode.getId(), uploadIndex, null);
                    nodeType = "cover";
                    fileCatalogNode = coverCatalogNode;
                } else {
                    coverDymObj = fileTreeService.buildNewTreeObj(showUrlStr, originalUrlStr, collectInfo, fileResource, attachPkValue
                            , currentAlbumId, "3", lastBillNode.getId(), uploadIndex, null);
                    nodeType = "attach";
                    fileCatalogNode = attachCatalogNode;
                }
                fileTreeObjs.add(coverDymObj);
                TreeNode attachNode = new TreeNode(fileCatalogNode.getId(), attachPkValue, coverDymObj.getString("eafc_file_name"), false);
                JSONObject attachData = new JSONObject();
                attachData.put("pkValue", attachPkValue);
                attachData.put("index", uploadIndex);
                archiveCollectService.setNodeInfo(attachNode, true, true, true, nodeType, attachData, null);

                fileCatalogNode.addChild(attachNode);
            }

            // Keep the bill holding the latest file expanded and open in the tree.
            if (lastBillNode != null) {
                lastBillNode.setExpend(true);
                lastBillNode.setIsOpened(true);
            }
            uploadIndex++;
        }
        return fileTreeObjs;
    }

    /**
     * Returns false, without saving anything, when the collect info, the selection or the
     * cover/file catalogs are missing. Returns true after saving.
     */
    private boolean uploadVoucherFile(String fileResource, Map<String, String> urls) {
        TreeView tree = this.getView().getControl("eafc_treeviewap");
        logger.info("文件上传地址：", urls);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusVoucherNodeId = treeState.getFocusNodeId();

        DynamicObject archiveInfo = getCollectInfo();
        if (archiveInfo == null) {
            return false;
        }
        //采集维度为凭证
        if ("3".equals(archiveInfo.getString("eafc_collect_dimension"))) {
            return uploadVoucherByName(fileResource, urls);
        }
        // The tree is rebuilt from the page cache. Changes below reach the UI and the cache only
        // through lines 338 and 340.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        if (focusVoucherNodeId == null) {
            getView().showTipNotification("请先选中凭证册进行采集");
            return false;
        }
        TreeNode voucherAlbumNode = rootNode.getTreeNode(focusVoucherNodeId, 5);
        if (voucherAlbumNode == null || !"voucher_album".equals(voucherAlbumNode.getType())) {
            getView().showTipNotification("请先选中凭证册进行采集");
            return false;
        }
        int uploadIndex = 0;

        //先找到封面和文件节点
        List<TreeNode> voucherChildren = voucherAlbumNode.getChildren();
        TreeNode coverNode = null;
        TreeNode fileNode = null;
        for (TreeNode childNode : voucherChildren) {
            if (childNode == null) {
                continue;
            }
            if ("cover_catalog".equals(childNode.getType())) {
                coverNode = childNode;
            }
            if ("file_catalog".equals(childNode.getType())) {
                fileNode = childNode;
            }
        }
        // The upload needs both a cover catalog and a file catalog under the album.
        if (coverNode == null || fileNode == null) {
            getView().showTipNotification("找不到封面，文件节点");
            return false;
        }

        String coverNodeId = coverNode.getId();
        TreeNode coverInfoNode = null;
        // Only the cover catalog's first child counts as the existing cover.
        if (coverNode.getChildren() != null && !coverNode.getChildren().isEmpty()) {
            coverInfoNode = coverNode.getChildren().get(0);
        }

        String fileNodeId = fileNode.getId();
        List<TreeNode> fileChildrenNode = fileNode.getChildren();
        TreeNode voucherNode = null;
        if (fileChildrenNode != null && !fileChildrenNode.isEmpty()) {
            int lastFileIndex = fileChildrenNode.size() - 1;
            TreeNode fileChildNode = fileChildrenNode.get(lastFileIndex);
            Map<String, Object> fileChildData = (Map<String, Object>) fileChildNode.getData();
            String fileChildNodeType = fileChildNode.getType();
            // Numbering continues after the last file's index. This throws if its data has no
            // numeric "index".
            uploadIndex = Integer.parseInt(fileChildData.get("index").toString()) + 1;
            List<TreeNode> voucherChildNodes = fileChildNode.getChildren();
            boolean hasVoucherChildNodes = "voucher".equals(fileChildNodeType) && voucherChildNodes != null && !voucherChildNodes.isEmpty();
            // If the last file is a voucher with children, numbering continues after its last
            // child, and all new non-cover files are added under that voucher instead of the file
            // catalog.
            if (hasVoucherChildNodes) {
                int lastVoucherChildIndex = voucherChildNodes.size() - 1;
                TreeNode lastVoucherChildNode = voucherChildNodes.get(lastVoucherChildIndex);
                uploadIndex = Integer.parseInt(
                        (((Map<String, Object>) lastVoucherChildNode.getData()).get("index").toString())) + 1;
                voucherNode = fileChildNode;
            }
        } else {
            // With an empty file catalog, numbering starts at 1; index 0 belongs to the cover.
            uploadIndex = 1;
        }

// 批量插入
        List<DynamicObject> fileObjects = new ArrayList<>(urls.size());
        int index = 0;
        FileTreeService fileTreeService = new FileTreeService();
        for (Map.Entry<String, String> entry : urls.entrySet()) {

            String originalUrlStr = entry.getKey();
            String showUrlStr;
            if (StringUtils.isEmpty(entry.getValue())) {
                showUrlStr = originalUrlStr;
            } else {
                showUrlStr = entry.getValue();
            }
            // An empty key is skipped before index++, so "first" at line 296 means the first
            // non-empty entry.
            if (StringUtils.isEmpty(originalUrlStr)) {
                continue;
            }

            Long pkValue = DBServiceHelper.genGlobalLongId();
            DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(originalUrlStr, showUrlStr, archiveInfo
                    , fileResource, pkValue, voucherAlbumNode.getData(), "3", null, null, null);
            String name = fileTreeObj.getString("eafc_file_name");
            ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
            //第一个，并封面节点没有子节点，设为封面
            if (index == 0 && coverInfoNode == null) {
                coverInfoNode = new TreeNode(coverNodeId, pkValue.toString(), name, false);
                JSONObject coverData = new JSONObject();
                coverData.put("pkValue", pkValue);
                coverData.put("index", 0);
                archiveCollectService.setNodeInfo(coverInfoNode, true, true, true, "cover", coverData, null);
                coverNode.addChild(coverInfoNode);
                coverNode.setLeaf(false);
                fileTreeService.setNewNodeName(coverNode, archiveInfo.getString("eafc_collect_dimension"));
                fileTreeService.updateFileTreeObj(fileTreeObj, coverInfoNode.getText(), null, String.valueOf(pkValue), 0);
                fileTreeObj.set("eafc_archive_type", "1");
            } else if (voucherNode == null) {
                JSONObject fileData = new JSONObject();
                fileData.put("pkValue", pkValue);
                fileData.put("index", uploadIndex);

                TreeNode fileInfoNode = new TreeNode(fileNodeId, String.valueOf(pkValue), name, false);
                archiveCollectService.setNodeInfo(fileInfoNode, true, true, true, "attach", fileData, String.valueOf(pkValue));

                fileNode.addChild(fileInfoNode);
                fileTreeService.updateFileTreeObj(fileTreeObj, fileInfoNode.getText(), null
                        , String.valueOf(pkValue), uploadIndex);
                uploadIndex++;
            } else {
                JSONObject fileData = new JSONObject();
                fileData.put("pkValue", pkValue);
                fileData.put("index", uploadIndex);
                String parentId = voucherNode.getId();
                TreeNode fileInfoNode = new TreeNode(parentId, String.valueOf(pkValue), name, false);
                archiveCollectService.setNodeInfo(fileInfoNode, true, true, true, "attach", fileData, String.valueOf(pkValue));

                voucherNode.addChild(fileInfoNode);
                // Children of a voucher store the path "voucherId.pk"; top-level files store just
                // their pk.
                fileTreeService.updateFileTreeObj(fileTreeObj, fileInfoNode.getText(), parentId, parentId.concat(".").concat(String.valueOf(pkValue)), uploadIndex);
                uploadIndex++;
            }

            fileTreeService.setNewNodeName(fileNode, archiveInfo.getString("eafc_collect_dimension"));
            fileObjects.add(fileTreeObj);
            index++;
        }
        // All records are saved in one call after the loop, then names, tree and cache are
        // refreshed.
        SaveServiceHelper.save(fileObjects.toArray(new DynamicObject[0]));
        fileTreeService.setVoucherName(voucherAlbumNode);
        tree.updateNode(rootNode);
        tree.focusNode(voucherAlbumNode);
        // Writing the tree back keeps later events working on the updated nodes.
        this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
        return true;
    }

    //文件名称已经为每份凭证的名字
    private boolean uploadVoucherByName(String fileResource, Map<String, String> urls) {
        TreeView tree = this.getView().getControl("eafc_treeviewap");
        DynamicObject archiveInfo = getCollectInfo();
        // Assumes archiveInfo is non-null; the only caller in this class checks it first. The
        // collect info pk is also used as the album node id.
        Object voucherAlbumId = archiveInfo.getPkValue();
        if (voucherAlbumId == null) {
            this.getView().showErrorNotification("找不到采集信息的id");
            return false;
        }
        String voucherAlbumIdStr = String.valueOf(voucherAlbumId);
        FileTreeService fileTreeService = new FileTreeService();
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get("root_node_key"), TreeNode.class);
        TreeNode voucherAlbumNode = rootNode.getTreeNode(voucherAlbumIdStr, 5);
        if (voucherAlbumNode == null) {
            this.getView().showErrorNotification("找不到凭证目录节点");
            return false;
        }

        List<TreeNode> voucherChild = voucherAlbumNode.getChildren();
        // Names of the existing vouchers, used to reject duplicate uploads.
        List<String> voucherNames = new ArrayList<>(8);
        if (voucherChild != null && !voucherChild.isEmpty()) {
            for (TreeNode voucher : voucherChild) {
                if (voucher == null) {
                    continue;
                }
                voucherNames.add(voucher.getText());
            }
        }
        String originalUrlStr = "";
        String showUrlStr = "";

        int uploadIndex = 0;

// 批量插入
        List<DynamicObject> voucherObjs = new ArrayList<>(urls.size());
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(this);
        for (Map.Entry<String, String> entry : urls.entrySet()) {
            originalUrlStr = entry.getKey();
            if (StringUtils.isEmpty(entry.getValue())) {
                showUrlStr = originalUrlStr;
            } else {
                showUrlStr = entry.getValue();
            }
            if (StringUtils.isEmpty(originalUrlStr)) {
                continue;
            }

            Long pkValue = DBServiceHelper.genGlobalLongId();
            DynamicObject fileTreeObj = fileTreeService.buildNewTreeObj(originalUrlStr, showUrlStr, archiveInfo
                    , fileResource, pkValue, voucherAlbumNode.getData(), "2", null, null, null);
            String name = fileTreeObj.getString("eafc_file_name");
            // A duplicate name shows a tip and skips the file: no node, no record, no index
            // consumed.
            if (voucherNames.contains(name)) {
                getView().showTipNotification("文件名称【" + name + "】重复");
                continue;
            }
            JSONObject isLegal = archiveCollectService.validateFileName(name);
            // A non-empty validation result sets status "0"; an empty one sets "5".
            if (!isLegal.isEmpty()) {
                fileTreeObj.set("eafc_file_status", "0");
            } else {
                fileTreeObj.set("eafc_file_status", "5");
            }

            TreeNode voucherNode = fileTreeService.buildNewNode(fileTreeObj, voucherAlbumIdStr);
            voucherAlbumNode.addChild(voucherNode);
            fileTreeService.updateFileTreeObj(fileTreeObj, voucherNode.getText(), null, String.valueOf(pkValue), uploadIndex);
            voucherObjs.add(fileTreeObj);
            uploadIndex++;
        }

        // Saved in a single batch; voucher names and the album name are then recalculated from the
        // updated node.
        SaveServiceHelper.save(voucherObjs.toArray(new DynamicObject[0]));
        fileTreeService.setVoucherName(voucherAlbumNode);
        fileTreeService.setNewNodeName(voucherAlbumNode, archiveInfo.getString("eafc_collect_dimension"));
        tree.updateNode(rootNode);
        tree.focusNode(voucherAlbumNode);
        this.getView().getPageCache().put("root_node_key", SerializationUtils.toJsonString(rootNode));
        return true;
    }

}
