/*
 * Builds the archive-collection file trees shown for a collection record, and creates, copies and
 * checks the stored rows behind them. buildFileTree picks a layout from the business type number
 * and the collection dimension. The voucher-album layout gives each album cover and file catalogs.
 * The voucher-name layout is a single folder, and the bill layout gives each entry either flow
 * bills or one invoice or slip catalog. Each layout queries eafc_collect_tree rows by
 * eafc_archive_entryid, turns them into TreeNode objects through buildNewNode, hangs them under
 * catalog nodes, sorts them with orderNode by the upload index in each node's data map and
 * relabels folders with counts or a pending prefix. The other public methods build, copy and
 * update stored rows, pick the next upload index, and check invoice or bank receipt files.
 */
package kd.eafc.collect.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.util.DateUtils;

import org.apache.commons.io.IOUtils;

/**
 * Keeps no per-call state beyond the logger and two constants, so each call builds its nodes fresh
 * from query results.
 */
public class FileTreeService {
    private static final Log logger = LogFactory.getLog(FileTreeService.class);

    // 最大目录级数
    private static final int MAX_LEVEL = 5;
    /**
     * Entity with one row per tree node or file; every query and new row in this class uses it,
     * and eafc_archive_entryid links rows to their voucher album, bill entry or collection record.
     */
    private static final String TREE_ENTITY = "eafc_collect_tree";

    /**
     * Returns a new opened root with id 1 and text 全部. voucherInfos is read only on the PZ path
     * with a dimension other than 3; the bill layout takes its entries from collectInfo itself.
     */
    public TreeNode buildFileTree(DynamicObject collectInfo, DynamicObjectCollection voucherInfos, String collectDimension) {
        String rootId = "1";
        TreeNode rootNode = new TreeNode(null, "1", "全部", true);
        rootNode.setIsOpened(true);

        // 会计档案
        String classificationNum = collectInfo.getString("eafc_business_type.number");
        // PZ selects the voucher layouts; any other type number, null included, goes to the bill
        // layout.
        if("PZ".equals(classificationNum)){

            // 记账凭证名称目录树
            if ("3".equals(collectDimension)) {
                // Dimension 3 shows one 记账凭证 folder keyed by the collection record instead of one
                // folder per album.
                buildVoucherNameCatalog(rootNode, collectInfo);
            } else {
                buildVoucherCatalog(voucherInfos, collectDimension, rootNode);
            }
        } else{
            // 单据目录树
            buildBillCatalog(collectInfo, collectDimension, rootNode, classificationNum);
        }
        return rootNode;
    }

    /**
     * 设置凭证册名称
     *
     * @param voucherAlbumNode 凭证册节点
     */
    public void setVoucherName(TreeNode voucherAlbumNode) {
        // Adds or removes the 8-character 【待上传...】 prefix so that a folder with nothing uploaded
        // reads as pending.
        if (voucherAlbumNode == null) {
            return;
        }

        List<TreeNode> voucherChildren = voucherAlbumNode.getChildren();
        String oldText = voucherAlbumNode.getText();
        String newText = "";
        boolean hasPrefix = oldText.startsWith("【待上传...】");
        // A childless folder always ends up prefixed, and the prefix is added once; when it is
        // already there newText stays empty and the text is not touched.
        if (voucherChildren == null || voucherChildren.isEmpty()) {
            if (!hasPrefix) {
                newText = "【待上传...】".concat(oldText);
            }
            if (!StringUtils.isEmpty(newText)) {
                voucherAlbumNode.setText(newText);
            }
            return;
        }

        // 文件夹为空
        boolean isEmptyFile = true;

        // 存在凭证或非空子目录则不为空
        for (TreeNode voucherChild : voucherChildren) {
            if (voucherChild == null) {
                continue;
            }
            // A direct voucher child makes the folder non-empty. Any other child counts only if it
            // has children of its own, so a folder holding only leaf files, or only empty
            // catalogs, keeps the pending prefix.
            if ("voucher".equals(voucherChild.getType())) {
                isEmptyFile = false;
                break;
            } else {
                // 子目录非空
                if (voucherChild.getChildren() != null && voucherChild.getChildren().size() > 0) {
                    isEmptyFile = false;
                    break;
                }
            }
        }

        if (isEmptyFile && !hasPrefix) {
            newText = "【待上传...】".concat(oldText);
        } else if (!isEmptyFile && hasPrefix) {
            // Cuts exactly the eight prefix characters once the folder has content, so 【待上传...】X
            // becomes X.
            newText = oldText.substring(8);
        }
        if (StringUtils.isNotEmpty(newText)) {
            voucherAlbumNode.setText(newText);
        }

    }

    /**
     * 获取最大上传序列
     *
     * @param voucherAlbumId 凭证册
     */
    public int getMaxUploadIndex(Long voucherAlbumId) {
        // Returns one past the highest eafc_file_upload_seq among the album's rows, so stored
        // values 2, 5 and 3 give 6. An id that ObjectUtils treats as empty, or an album with no
        // rows, gives 0.
        if (ObjectUtils.isEmpty(voucherAlbumId)) {
            return 0;
        }

        QFilter filter = new QFilter("eafc_archive_entryid", "=", voucherAlbumId);
        DynamicObjectCollection queryObjs = QueryServiceHelper.query(TREE_ENTITY,
                "eafc_file_upload_seq", filter.toArray());
        if (queryObjs == null || queryObjs.isEmpty()) {
            return 0;
        }

        int maxUploadIndex = 0;
        for (DynamicObject dynamicObject : queryObjs) {
            int uploadSed = dynamicObject.getInt("eafc_file_upload_seq");
            if (uploadSed > maxUploadIndex) {
                maxUploadIndex = uploadSed;
            }
        }
        // With any row present the result is at least 1, even when every stored index is 0.
        return maxUploadIndex + 1;
    }

    /**
     * 记账凭证名称目录树
     *
     * @param rootNode    根节点
     * @param collectInfo 档案采集
     */
    public void buildVoucherNameCatalog(TreeNode rootNode, DynamicObject collectInfo) {
        // 记账凭证名称
        Object collectInfoId = collectInfo.getPkValue();
        // The folder uses the collection record's key as id and data and is typed voucher_album,
        // so setVoucherName can treat it like an album.
        TreeNode firstNode = new TreeNode(rootNode.getId(), String.valueOf(collectInfoId), "记账凭证", true);
        firstNode.setData(collectInfoId);
        firstNode.setType("voucher_album");
        firstNode.setIsOpened(true);
        firstNode.setId(String.valueOf(collectInfoId));
        rootNode.addChild(firstNode);
        String collectDimension = collectInfo.getString("eafc_collect_dimension");
        // The folder itself serves as the file catalog and no cover catalog is passed. Rows keyed
        // by the collection id therefore hang directly under it, and setNewNodeName gives it a
        // plain child count such as 记账凭证(3份) because it is not typed file_catalog.
        buildVoucherChildNode((Long) collectInfoId, null, firstNode, collectDimension);

    }

    /**
     * 构建凭证册-》凭证-》附件/封面-》文件
     *
     * @param voucherInfos     凭证册信息
     * @param collectDimension 采集维度
     * @param rootNode         档案采集目录树根节点
     */
    public void buildVoucherCatalog(DynamicObjectCollection voucherInfos, String collectDimension, TreeNode rootNode) {
        // 每本凭证册都新建一个树结构
        for (int i = 0; i < voucherInfos.size(); i++) {
            DynamicObject voucherInfo = voucherInfos.get(i);

            // 构建凭证册树结构
            Long voucherAlbumId = (Long) voucherInfo.getPkValue();
            Date year = voucherInfo.getDate("eafc_account_year");
            String yearStr = DateUtils.format(year, "yyyy");
            // Months below 10 get a leading zero, so 7 becomes 07.
            int month = voucherInfo.getInt("eafc_account_month");
            String monthStr = String.valueOf(month);
            if (month < 10) {
                monthStr = "0".concat(monthStr);
            }
            String voucherWord = voucherInfo.getString("eafc_voucher_word");
            String voucherStartStr = voucherInfo.getString("eafc_voucher_no_start");
            String voucherEndStr = voucherInfo.getString("eafc_voucher_no_end");
            // The name is year-month_word_start: month 7, word W and start 1 give <year>-07_W_1,
            // and dimension 1 appends -end, giving <year>-07_W_1-50 for end 50.
            String voucherAlbumNodeName = yearStr.concat("-").concat(monthStr).concat("_").concat(voucherWord)
                    .concat("_").concat(voucherStartStr);
            if ("1".equals(collectDimension)) {
                voucherAlbumNodeName = voucherAlbumNodeName.concat("-").concat(voucherEndStr);
            }
            TreeNode voucherAlbumNode = new TreeNode(rootNode.getId(), String.valueOf(voucherAlbumId),
                    voucherAlbumNodeName, true);
            // Album data is the bare Long id, unlike file and catalog nodes, whose data is a map.
            voucherAlbumNode.setData(voucherAlbumId);
            // 凭证册目录
            voucherAlbumNode.setType("voucher_album");
            voucherAlbumNode.setIsOpened(true);
            voucherAlbumNode.setId(String.valueOf(voucherAlbumId));
            rootNode.addChild(voucherAlbumNode);

            // 构建封面
            // 封面
            String coverId = voucherAlbumId + "-0";
            String coverTextName = "封面";
            // Dimension 2 relabels the catalogs 主文件 and 附件, while other dimensions keep 封面 and 文件.
            if ("2".equals(collectDimension)) {
                // 主文档
                coverTextName = "主文件";
            }
            TreeNode coverNode = new TreeNode(String.valueOf(voucherAlbumId), coverId, coverTextName, false);
            voucherAlbumNode.addChild(coverNode);
            // Catalogs have no checkbox, so only albums and file nodes can be checked.
            coverNode.setCheckable(false);
            coverNode.setType("cover_catalog");
            coverNode.setIsOpened(true);

            // 构建文件
            String fileId = voucherAlbumId + "-1";
            // 文件
            String fileTextName = "文件";
            if ("2".equals(collectDimension)) {
                // 附件
                fileTextName = "附件";
            }
            TreeNode fileNode = new TreeNode(String.valueOf(voucherAlbumId), fileId, fileTextName, false);
            // 不展示前置checkbox
            fileNode.setCheckable(false);
            // 凭证电子档档案目录
            fileNode.setType("file_catalog");
            fileNode.setIsOpened(true);
            // Both catalogs are attached before buildVoucherChildNode fills them, and
            // setVoucherName runs last so it judges the album by its filled catalogs.
            voucherAlbumNode.addChild(fileNode);

            // 根据凭证册id查询档案采集树
            buildVoucherChildNode(voucherAlbumId, coverNode, fileNode, collectDimension);

            // 设置凭证册的名称
            setVoucherName(voucherAlbumNode);

        }
    }

    /**
     * 构建单据类别目录
     *
     * @param collectInfo  档案采集
     * @param collectDimension 采集维度
     * @param rootNode    根目录
     */
    public void buildBillCatalog(DynamicObject collectInfo, String collectDimension, TreeNode rootNode, String archiveType) {
        // 档案全宗
        String arcorgName = collectInfo.getString("eafc_arcorg.name");

        // 业务信息分录，每个分录是一个档案采集树
        DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
        // Dimension 2 appends an in-memory entry whose id is the collection record's key to that
        // record's own entry list. This guarantees at least one album, and its rows are the ones
        // keyed by the collection id.
        if ("2".equals(collectDimension)) {
            // 以档案采集id补一条分录，保证能拿到一个分录数据
            DynamicObject newVoucherObj = voucherInfos.addNew();
            newVoucherObj.set("id", collectInfo.getPkValue());
        }

        // 为每张单据构建一个树结构
        for (int i = 0; i < voucherInfos.size(); i++) {
            // Every album is labelled with the fonds organisation name, so albums differ only by
            // their id.
            DynamicObject voucherInfo = voucherInfos.get(i);
            // 分录id
            Long albumId = (Long) voucherInfo.getPkValue();
            // 根据单据id构建目录树
            TreeNode albumNode = new TreeNode(rootNode.getId(), String.valueOf(albumId), arcorgName, true);
            // 档案采集id
            albumNode.setData(albumId);
            // 凭证册目录
            albumNode.setType("voucher_album");
            albumNode.setIsOpened(true);
            albumNode.setId(String.valueOf(albumId));
            rootNode.addChild(albumNode);

            // DY或自定义业务类别构建流水目录，其余构建发票/单据目录
            BusinessTypeConfig businessConfig = new BusinessTypeConfig();
            // A new BusinessTypeConfig per entry supplies the custom business numbers that also
            // use the flow layout.
            List<String> busNumList = businessConfig.getCustomBusNumList();
            // DY and the custom numbers get flow bills with cover, invoice and attachment
            // catalogs; every other type gets one flat catalog of files.
            if ("DY".equals(archiveType) || busNumList.contains(archiveType)) {
                // 查询档案采集树节点
                buildBillChildNode(albumId, albumNode);
            } else {
                // 构建发票/单据目录子节点
                buildInvoiceChildNode(albumId, albumNode, archiveType);
            }
            
            // 设置单据的名称
            setVoucherName(albumNode);
        }
    }

    /**
     * 获取可以展示附件树的节点
     *
     * @param voucherAlbumNode 凭证册节点
     * @return 附件树的节点
     */
    public TreeNode getFileNodeVoucherAlbumNode(TreeNode voucherAlbumNode) {
        // Returns the first child typed file_catalog, which is the 文件 or 附件 catalog in the album
        // layout, or null when the node is null, has no children or has no such child.
        TreeNode fileNode = null;
        if (voucherAlbumNode == null) {
            return null;
        }

        List<TreeNode> childrenNodes = voucherAlbumNode.getChildren();
        if (childrenNodes == null || childrenNodes.isEmpty()) {
            return null;
        }
        for (TreeNode childNode : childrenNodes) {
            if (childNode == null) {
                continue;
            }
            String childType = childNode.getType();

            if (StringUtils.isEmpty(childType)) {
                continue;
            }
            if ("file_catalog".equals(childType)) {
                // 如果当前节点是附件树的节点，直接返回
                fileNode = childNode;
                break;
            }
        }

        return fileNode;
    }

    /**
     * 构建单据的子节点目录（发票或单据目录），将其添加到单据的父目录下
     * 
     * @param albumId 单据id
     * @param albumNode 单据父级节点
     * @param archiveType 档案类别
     */
    private void buildInvoiceChildNode(Long albumId, TreeNode albumNode, String archiveType) {
        // 根据albumId，找到档案采集树数据
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", albumId);
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        // When the entry has no rows no catalog is added, so the album stays childless and
        // setVoucherName marks it pending.
        if (treeFiles == null || treeFiles.isEmpty()) {
            return;
        }

        // All rows hang flat under one catalog whose id is the entry id plus -0, whatever their
        // type or eafc_parentid.
        TreeNode catalogNode = generateOtherCatalogNode(albumId, archiveType);
        // 处理每个子节点
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            TreeNode fileNode = buildNewNode(treeFile, catalogNode.getId());
            catalogNode.addChild(fileNode);
        }
        // 排序
        orderNode(catalogNode.getChildren());
        // The catalog's children were sorted by upload index just before, so it is attached in
        // final order.
        albumNode.addChild(catalogNode);
    }

    /**
     * 构建“发票”/单据的目录节点
     *
     * @param albumId 单据id
     * @param archiveType 档案类别
     * @return 发票/单据的目录树节点
     */
    private TreeNode generateOtherCatalogNode(Long albumId, String archiveType) {
        TreeNode catalogNode;
        if (albumId == null) {
            return null;
        }
        // The catalog id matches the -0 suffix that the album layout uses for its first catalog.
        String catalogId = albumId.toString().concat("-0");
        // 根据档案类别构建对应的节点
        if ("FP".equals(archiveType)) {
            // FP entries get a 发票 catalog typed invoice_catalog; other types take their label from
            // EafcCollectConstant.getNameMap and the type slip_catalog.
            catalogNode = new TreeNode(albumId.toString(), catalogId, "发票", false);
            catalogNode.setType("invoice_catalog");
        } else {
            Map<String, String> nameMap = EafcCollectConstant.getNameMap();
            catalogNode = new TreeNode(albumId.toString(), catalogId, nameMap.get(archiveType), false);
            catalogNode.setType("slip_catalog");
        }

        if (catalogNode == null) {
            return null;
        }

        // 设置节点的展开状态为 true
        catalogNode.setIsOpened(true);

        // 目录节点数据：带下标的目录id与排序下标
        Map<String, Object> dataMap = new HashMap<String, Object>(2);
        // The data map has the same shape as a file node's, with index 0, because orderNode reads
        // index from every node's data map.
        dataMap.put("pkValue", catalogId);
        dataMap.put("index", 0);
        catalogNode.setData(dataMap);
        return catalogNode;
    }

    /**
     * 构建业务流水类型子节点，将其添加到单据的父目录下
     *
     * @param albumId 单据id
     * @param albumNode 单据父级节点（业务流水）
     */
    private void buildBillChildNode(Long albumId, TreeNode albumNode) {
        // 根据albumId，找到档案采集树数据
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", albumId);
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        if (treeFiles == null || treeFiles.isEmpty()) {
            return;
        }

        // Rows are split in one pass. Flow rows of type 5 or 7 become bill nodes, and every other
        // row is grouped by its eafc_parentid. A second pass hands each bill the group keyed by
        // its own id. Finally orderNode sorts the bills by upload index, each bill's catalogs by
        // their fixed index 0 to 2, and the files by upload index.
        Map<String, List<TreeNode>> fileNodeMap = new HashMap<String, List<TreeNode>>(8);
        List<TreeNode> billNodeList = new ArrayList<TreeNode>(8);
        // 处理每个流水单的子节点
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String archiveType = treeFile.getString("eafc_archive_type");
            // 流水节点，构建封面、发票、附件三个目录
            if ("5".equals(archiveType) || "7".equals(archiveType)) {
                // Bill nodes take the entry id as parent, since they hang directly under the
                // album.
                TreeNode billNode = buildNewNode(treeFile, albumId.toString());
                // 构建小节点
                String billNodeId = billNode.getId();
                // 构建小节点--封面
                String coverId = billNodeId.concat("-0");
                // The three catalogs are added in the fixed order cover, invoice, attachment, with
                // id suffixes -0, -1, -2 and data index 0, 1, 2. The second pass reads them back
                // by position 0, 1 and 2, so this order must not change.
                TreeNode coverCatalogNode = new TreeNode(billNodeId, coverId, "封面", false);
                coverCatalogNode.setType("cover_catalog");
                coverCatalogNode.setIsOpened(true);
                Map<String, Object> coverDataMap = new HashMap<String, Object>(2);
                coverDataMap.put("pkValue", coverId);
                coverDataMap.put("index", 0);
                coverCatalogNode.setData(coverDataMap);
                billNode.addChild(coverCatalogNode);

                // 构建小节点--发票
                String invoiceId = billNodeId.concat("-1");
                TreeNode invoiceCatalogNode = new TreeNode(billNodeId, invoiceId, "发票", false);
                invoiceCatalogNode.setType("invoice_catalog");
                invoiceCatalogNode.setIsOpened(true);
                Map<String, Object> invoiceDataMap = new HashMap<String, Object>(2);
                invoiceDataMap.put("pkValue", invoiceId);
                invoiceDataMap.put("index", 1);
                invoiceCatalogNode.setData(invoiceDataMap);
                billNode.addChild(invoiceCatalogNode);

                // 构建小节点--附件
                String attachId = billNodeId.concat("-2");
                TreeNode attachCatalogNode = new TreeNode(billNodeId, attachId, "附件", false);
                attachCatalogNode.setType("attach_catalog");
                attachCatalogNode.setIsOpened(true);
                Map<String, Object> attachDataMap = new HashMap<String, Object>(2);
                attachDataMap.put("pkValue", attachId);
                attachDataMap.put("index", 2);
                attachCatalogNode.setData(attachDataMap);
                billNode.addChild(attachCatalogNode);
                billNodeList.add(billNode);
            } else {
                // 其他类型文件，按父节点分类存储
                String parentId = treeFile.getString("eafc_parentid");
                TreeNode fileNode = buildNewNode(treeFile, parentId);
                List<TreeNode> fileNodes = fileNodeMap.get(parentId);
                // A new list is made only when the group is missing or empty; put then stores the
                // same list again, which has no effect.
                if (fileNodes == null || fileNodes.isEmpty()) {
                    fileNodes = new ArrayList<TreeNode>(8);
                }
                fileNodes.add(fileNode);
                fileNodeMap.put(parentId, fileNodes);
            }
        }

        // Without any flow row nothing is added to the album, even if file rows exist.
        if (billNodeList.isEmpty()) {
            return;
        }

        // 遍历流水单，为其分配实际的文件
        for (TreeNode billNode : billNodeList) {
            if (billNode == null) {
                continue;
            }
            String billNodeId = billNode.getId();
            // Catalogs are read by position before any of them is removed below, while all three
            // are still present.
            TreeNode coverCatalog = billNode.getChildren().get(0);
            TreeNode invoiceCatalog = billNode.getChildren().get(1);
            TreeNode attachCatalog = billNode.getChildren().get(2);

            // 从分类map中获取到该流水单下的所有其它类型文件
            List<TreeNode> fileNodes = fileNodeMap.get(billNodeId);
            if (fileNodes == null || fileNodes.isEmpty()) {
                continue;
            }

            for (TreeNode fileNode : fileNodes) {
                // 将对应的文件挂载到对应的文件分类上
                String nodeType = fileNode.getType();
                // Only cover, invoice and attach nodes are placed; other types found under a bill,
                // such as voucher or bill, are dropped.
                if ("cover".equals(nodeType)) {
                    coverCatalog.addChild(fileNode);
                } else if ("invoice".equals(nodeType)) {
                    invoiceCatalog.addChild(fileNode);
                } else if ("attach".equals(nodeType)) {
                    attachCatalog.addChild(fileNode);
                }
            }

            // 假如某种文件分类下为空，就将其删除，不显示
            if (coverCatalog.getChildren() == null || coverCatalog.getChildren().isEmpty()) {
                billNode.deleteChildNode(coverCatalog.getId());
            }
            if (invoiceCatalog.getChildren() == null || invoiceCatalog.getChildren().isEmpty()) {
                billNode.deleteChildNode(invoiceCatalog.getId());
            }
            if (attachCatalog.getChildren() == null || attachCatalog.getChildren().isEmpty()) {
                billNode.deleteChildNode(attachCatalog.getId());
            }
        }

        // 排序
        orderNode(billNodeList);

        // 将整理好的流水单列表添加到单据节点作为子节点
        albumNode.addChildren(billNodeList);
    }

    private void buildSimpleVoucherChildNode() {

    }

    /**
     * 构建凭证类目录子节点，将其添加到凭证册的父目录下
     *
     * @param voucherAlbumId   凭证册id
     * @param coverNode        封面
     * @param fileNode         文件
     * @param collectDimension 采集维度
     */
    private void buildVoucherChildNode(Long voucherAlbumId, TreeNode coverNode, TreeNode fileNode,
                                       String collectDimension) {
        // 根据凭证册id，找到档案采集树数据
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", voucherAlbumId);
        // Rows are keyed by the id passed in, which in the voucher-name layout is the collection
        // record's id.
        DynamicObjectCollection voucherNodes = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());
        if (voucherNodes == null || voucherNodes.isEmpty()) {
            return;
        }

        List<TreeNode> voucherChildList = new ArrayList<TreeNode>(8);
        for (DynamicObject nodeInfo : voucherNodes) {
            if (nodeInfo == null) {
                continue;
            }
            String nodeType = nodeInfo.getString("eafc_archive_type");
            // Type 1 rows go under the cover catalog, type 2 voucher rows directly under the file
            // catalog, and type 3 rows under their parent; rows of any other type are not shown.
            if ("1".equals(nodeType)) {
                coverNode.addChild(buildNewNode(nodeInfo, coverNode.getId()));
            } else if ("2".equals(nodeType)) {
                fileNode.addChild(buildNewNode(nodeInfo, fileNode.getId()));
            } else if ("3".equals(nodeType)) {
                // 无父节点的直接挂在文件目录下，其余待挂载到所属节点
                String parentId = nodeInfo.getString("eafc_parentid");
                // A type 3 row without a parent id becomes a loose attachment of the file catalog.
                if(StringUtils.isEmpty(parentId)){
                    fileNode.addChild(buildNewNode(nodeInfo, fileNode.getId()));
                    continue;
                }
                // Parented rows wait in voucherChildList so that every voucher node from this loop
                // is in place before lookup, whatever order the query returned.
                voucherChildList.add(buildNewNode(nodeInfo, parentId));
            }
        }
        // 将子节点挂载到文件目录下对应的父节点上
        for (TreeNode voucherChild : voucherChildList) {
            if (voucherChild == null) {
                continue;
            }
            // Searches the file catalog's subtree for the stored parent id, passing MAX_LEVEL as
            // the depth argument. A row whose parent is not found is re-parented to the file
            // catalog and stays visible there.
            TreeNode voucherNode = fileNode.getTreeNode(voucherChild.getParentid(), MAX_LEVEL);
            if (voucherNode == null) {
                // 找不到父节点时挂载到文件目录下
                voucherChild.setParentid(fileNode.getId());
                fileNode.addChild(voucherChild);
            } else {
                voucherNode.addChild(voucherChild);
            }

        }

        // Labels are updated only after every row is attached, so the counts include the deferred
        // rows.
        if (coverNode != null) {
            // 更新目录的名称
            setNewNodeName(coverNode, collectDimension);
        }
        if (fileNode != null) {
            // 更新目录的名称
            setNewNodeName(fileNode, collectDimension);
        }

        // 排序
        orderNode(fileNode.getChildren());
    }

    /**
     * 给封面，文件的名称加上文件数量后缀
     * 
     * @param node 树节点
     * @param collectDimension 采集维度
     */
    public void setNewNodeName(TreeNode node, String collectDimension) {
        // Everything from the first ( onward is cut before a new count is appended, so calling
        // this again replaces the count instead of stacking it: 文件(凭证1份，附件0份) goes back to 文件
        // first.
        String oldText = node.getText();
        String newText = oldText;
        int numIndex = oldText.indexOf("(");
        if (numIndex >= 0) {
            // 不添加原有的后缀
            newText = oldText.substring(0, numIndex);
        }
        int childrenSize = 0;
        String nodeType = node.getType();
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
            // In the file catalog each voucher counts once and its children count as attachments,
            // and every other child counts as one attachment. Two vouchers with 3 and 1 children
            // plus one loose file give 凭证2份，附件5份.
            if ("file_catalog".equals(nodeType)) {
                // 子目录非空
                List<TreeNode> childrenNode = node.getChildren();
                int voucherSize = 0;
                int attachSize = 0;
                // 统计凭证与附件数量
                for (TreeNode childNode : childrenNode) {
                    if (childNode == null) {
                        continue;
                    }
                    if ("voucher".equals(childNode.getType())) {
                        voucherSize++;
                        if (childNode.getChildren() != null && !childNode.getChildren().isEmpty()) {
                            attachSize += childNode.getChildren().size();
                        }
                    } else {
                        attachSize++;
                    }
                }

                // 拼接名称
                if ("2".equals(collectDimension)) {
                    newText = newText.concat("(".concat(String.valueOf(attachSize))).concat("份)");
                } else {
                    newText = newText.concat("(凭证").concat(String.valueOf(voucherSize)).concat("份，附件")
                            .concat(String.valueOf(attachSize)).concat("份)");
                }
            } else {
                // Other nodes show their direct child count; a node without children keeps its
                // text minus any old suffix.
                childrenSize = node.getChildren().size();
                newText = newText.concat("(").concat(String.valueOf(childrenSize)).concat("份)");
            }
        }
        node.setText(newText);
    }

    /**
     * 对树中的节点按照上传序号排序
     */
    private void orderNode(List<TreeNode> nodeList) {
        // Sorts depth first: each node's children are sorted before the list itself, and the list
        // is then put in ascending order of the index in each node's data map. Every node reached
        // must carry a Map with index, as buildNewNode and the catalog builders set. The list is
        // sorted in place.
        if (nodeList == null || nodeList.isEmpty()) {
            return;
        }

        for (TreeNode node : nodeList) {
            if (node == null) {
                continue;
            }
            List<TreeNode> children = node.getChildren();
            if (children == null || children.isEmpty()) {
                continue;
            }
            orderNode(children);
        }

        Collections.sort(nodeList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode node1, TreeNode node2) {
                Map<String, Object> data1 = (Map<String, Object>) node1.getData();
                Map<String, Object> data2 = (Map<String, Object>) node2.getData();
                int index1 = Integer.valueOf(data1.get("index").toString());
                int index2 = Integer.valueOf(data2.get("index").toString());
                return index1 - index2;
            }
        });
    }

    /**
     * 公共方法：生成新的树节点
     */
    public DynamicObject buildNewTreeObj(String showUrlStr, String originalUrlStr, DynamicObject archiveInfo, String fileResource, Object pkValue,
                                         Object voucherAlbumNodeId, String archiveType, String parentId, Integer uploadIndex,
                                         String longNumber) {
        // Builds one eafc_collect_tree row for an uploaded file and returns it without saving it
        // here. The name and suffix come from the URL, the size and SHA-256 hash from the stored
        // file, and the parent, type, entry id, long number and upload index from the caller.
        String archiveId = String.valueOf(archiveInfo.getPkValue());
        String archiveBatchNo = archiveInfo.getString("eafc_batch_no");

        // 根据文件路径截取文件名
        String name = originalUrlStr.substring(originalUrlStr.lastIndexOf("/") + 1);

        String fileSuffix = "";
        // 如果上传的文件没有后缀的，从文件服务中获取文件名，重新赋值名字，再获取文件类型
        if (!name.contains(".")) {
            String realPath = FileUtils.getRealPath(name);
            logger.info("文件的真实地址为：" + realPath);
            if (StringUtils.isNotEmpty(realPath) && realPath.contains(".")) {
                fileSuffix = realPath.substring(realPath.lastIndexOf(".") + 1);
                name = realPath.substring(realPath.lastIndexOf("/") + 1);
            }
        } else {
            fileSuffix = name.substring(name.lastIndexOf(".") + 1);
        }
        // The suffix is capped at 10 characters.
        if (fileSuffix.length() > 10) {
            fileSuffix = fileSuffix.substring(0, 10);
        }

        DynamicObject fileTreeObj = BusinessDataServiceHelper.newDynamicObject(TREE_ENTITY);
        logger.info("档案采集文件保存地址：{}", showUrlStr);
        fileTreeObj.set("eafc_file_url", showUrlStr);
        fileTreeObj.set("eafc_original_file_url", originalUrlStr);
        int nameLen = name.length();
        // Names over 47 characters keep only their last 47, so a 60-character name loses its first
        // 13 and keeps its extension.
        if (nameLen > 47) {
            name = name.substring(nameLen - 47);
        }
        if (StringUtils.isEmpty(name)) {
            // A random UUID is used as the name when it is empty, for instance when the URL ends
            // with a slash.
            name = UUID.randomUUID().toString();
        }

        InputStream fileInputStream = null;
        try {
            String fileHash = "";
            int fileSize = 0;
            // The stream is read fully for the size, then closed and opened again for the hash
            // because the first read consumed it; the finally block closes the second stream. An
            // empty original URL stores size 0 and an empty hash.
            if (StringUtils.isNotEmpty(originalUrlStr)) {
                fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(originalUrlStr);
                byte[] fileByte = FileUtils.getByte(fileInputStream);
                fileSize = fileByte.length;
                IOUtils.closeQuietly(fileInputStream);
                fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(originalUrlStr);
                fileHash = FileUtils.getSha256(fileInputStream);
            }
            fileTreeObj.set("eafc_file_size", fileSize);
            fileTreeObj.set("eafc_file_hash", fileHash);
            fileTreeObj.set("eafc_file_name", name);
            fileTreeObj.set("eafc_file_suffix", fileSuffix);
            fileTreeObj.set("eafc_createdate", new Date());
            fileTreeObj.set("eafc_modifydate", new Date());
            // 父目录节点
            if (StringUtils.isNotEmpty(parentId)) {
                fileTreeObj.set("eafc_parentid", parentId);
            }
            // 档案类别
            fileTreeObj.set("eafc_archive_type", archiveType);
            // 当前组织
            fileTreeObj.set("eafc_org", RequestContext.get().getOrgId());
            // 档案来源
            fileTreeObj.set("eafc_collect_type", fileResource);
            // 档案id
            fileTreeObj.set("eafc_archiveid", archiveId);
            // 档案批次号
            fileTreeObj.set("eafc_archive_batch_no", archiveBatchNo);
            // 此字段指代凭证册id或单据id，必须有值
            fileTreeObj.set("eafc_archive_entryid", Long.valueOf(voucherAlbumNodeId.toString()));
            // 节点名称
            fileTreeObj.set("eafc_node_name", name);
            if (StringUtils.isNotEmpty(longNumber)) {
                // 目录长编码
                fileTreeObj.set("eafc_long_number", longNumber);
            }
            if (uploadIndex != null) {
                // 上传排序
                fileTreeObj.set("eafc_file_upload_seq", uploadIndex);
            }
            // Only type 5 rows are stored as folders; every other type, type 7 included, is stored
            // as a leaf.
            if ("5".equals(archiveType)) {
                // 节点类型：0文件夹 1叶子节点
                fileTreeObj.set("eafc_is_leaf", "0");
            } else {
                // 节点类型：0文件夹 1叶子节点
                fileTreeObj.set("eafc_is_leaf", "1");
            }
            // id
            fileTreeObj.set("id", pkValue);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }

        return fileTreeObj;
    }

    /**
     * 构建新的树结点
     *
     * @param nodeInfo 档案采集树实体
     * @param parentid 树表的parentid实体字段
     */
    public TreeNode buildNewNode(DynamicObject nodeInfo, String parentid) {
        // Converts one stored row into a display node. Its data map holds pkValue and the upload
        // index, which orderNode sorts on.
        TreeNode treeNode = new TreeNode();
        treeNode.setId(nodeInfo.getString("id"));
        treeNode.setText(nodeInfo.getString("eafc_node_name"));
        treeNode.setIsOpened(true);
        if (StringUtils.isNotEmpty(parentid)) {
            treeNode.setParentid(parentid);
        }
        // 如果该条文件是破损状态，修改字体颜色
        if (StringUtils.isEmpty(nodeInfo.getString("eafc_file_status")) || "0".equals(nodeInfo.getString("eafc_file_status"))) {
            // 正常状态
        } else {
            // Any status other than empty or 0 is shown in red with the 【异常】 prefix;
            // recoverNormalNodeColor removes both.
            treeNode.setText("【异常】".concat(nodeInfo.getString("eafc_node_name")));
            treeNode.setColor("#fb2323");
        }
        treeNode.setExpend(true);
        treeNode.setLeaf(true);

        // 传一个文件pkId
        Map<String, Object> dataMap = new HashMap<String, Object>(2);
        dataMap.put("pkValue", nodeInfo.getLong("id"));
        // 文件序号
        dataMap.put("index", nodeInfo.getInt("eafc_file_upload_seq"));
        treeNode.setData(dataMap);
        // 封面
        String archiveType = nodeInfo.getString("eafc_archive_type");
        // Type 2 vouchers and type 5 or 7 bills are expandable folders. Types 1 and 4 stay leaves,
        // and so does any other type, which is shown as attach.
        if ("1".equals(archiveType)) {
            treeNode.setType("cover");
          // 凭证
        } else if ("2".equals(archiveType)) {
            treeNode.setType("voucher");
            // 凭证为文件夹，可以展开
            treeNode.setLeaf(false);
          // 发票
        } else if ("4".equals(archiveType)) {
            treeNode.setType("invoice");
          // 流水
        } else if ("5".equals(archiveType)) {
            treeNode.setType("bill");
            treeNode.setLeaf(false);
          // 回单
        } else if ("7".equals(archiveType)) {
            treeNode.setType("bill");
            treeNode.setLeaf(false);
          // 其他则为附件
        } else {
            treeNode.setType("attach");
        }


        treeNode.setLongNumber(nodeInfo.getString("eafc_long_number"));
        return treeNode;
    }

    /**
     * 拷贝树节点对象
     *
     * @param oldDynamicObj 原有节点对象
     */
    public DynamicObject copyTreeNodeObj(DynamicObject oldDynamicObj) {
        // Copies only the listed fields into a new row; id, file size, hash and original file URL
        // are not among them.
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(TREE_ENTITY);
        newObj.set("eafc_parentid", oldDynamicObj.get("eafc_parentid"));
        newObj.set("eafc_is_leaf", oldDynamicObj.get("eafc_is_leaf"));
        newObj.set("eafc_node_level", oldDynamicObj.get("eafc_node_level"));
        newObj.set("eafc_parentid", oldDynamicObj.get("eafc_parentid"));
        newObj.set("eafc_node_name", oldDynamicObj.get("eafc_node_name"));
        newObj.set("eafc_node_no", oldDynamicObj.get("eafc_node_no"));
        newObj.set("eafc_label_param", oldDynamicObj.get("eafc_label_param"));
        newObj.set("eafc_long_number", oldDynamicObj.get("eafc_long_number"));
        newObj.set("eafc_file_url", oldDynamicObj.get("eafc_file_url"));
        newObj.set("eafc_file_name", oldDynamicObj.get("eafc_file_name"));
        newObj.set("eafc_file_suffix", oldDynamicObj.get("eafc_file_suffix"));
        newObj.set("eafc_archive_type", oldDynamicObj.get("eafc_archive_type"));

        newObj.set("eafc_bill_poster", oldDynamicObj.get("eafc_bill_poster"));
        newObj.set("eafc_bill_bookkeeper", oldDynamicObj.get("eafc_bill_bookkeeper"));
        newObj.set("eafc_bill_auditor", oldDynamicObj.get("eafc_bill_auditor"));
        newObj.set("eafc_bill_reviewer", oldDynamicObj.get("eafc_bill_reviewer"));
        newObj.set("eafc_bill_creater", oldDynamicObj.get("eafc_bill_creater"));

        newObj.set("eafc_createdate", oldDynamicObj.get("eafc_createdate"));
        newObj.set("eafc_creater", oldDynamicObj.get("eafc_creater"));
        newObj.set("eafc_org", oldDynamicObj.get("eafc_org"));

        newObj.set("eafc_modifydate", oldDynamicObj.get("eafc_modifydate"));
        newObj.set("eafc_collect_type", oldDynamicObj.get("eafc_collect_type"));
        newObj.set("eafc_file_seq", oldDynamicObj.get("eafc_file_seq"));
        newObj.set("eafc_file_upload_seq", oldDynamicObj.get("eafc_file_upload_seq"));
        newObj.set("eafc_archiveid", oldDynamicObj.get("eafc_archiveid"));
        newObj.set("eafc_archive_batch_no", oldDynamicObj.get("eafc_archive_batch_no"));
        newObj.set("eafc_archive_entryid", oldDynamicObj.get("eafc_archive_entryid"));

        return newObj;
    }

    /**
     * 更新档案树节点
     */
    public void updateFileTreeObj(DynamicObject fileTreeObj, String nodeName, String parentId, String longNumber,
                                  int uploadIndex) {
        // 节点名称
        fileTreeObj.set("eafc_node_name", nodeName);
        // An empty parent id keeps the current parent, while the long number and upload index are
        // always overwritten, even with null or 0.
        if (StringUtils.isNotEmpty(parentId)) {
            fileTreeObj.set("eafc_parentid", parentId);
        }
        // 目录长编码
        fileTreeObj.set("eafc_long_number", longNumber);
        // 上传排序
        fileTreeObj.set("eafc_file_upload_seq", uploadIndex);
    }

    /**
     * 校验树节点
     *
     * @param fileDetailIdArray 树节点文件id
     * @param fileType          文件类型
     */
    public boolean checkTreeFile(String[] fileDetailIdArray, String fileType) {
        // Returns true only when at least one matching row is found and every found invoice (FP)
        // or bank receipt row has eafc_delete other than 0.
        if (fileDetailIdArray == null || fileDetailIdArray.length == 0) {
            return false;
        }

        List<Long> detailFileId = new ArrayList<Long>(fileDetailIdArray.length);
        for (String fileId : fileDetailIdArray) {
            // A blank or literal null id fails the whole check, and a non-numeric id makes
            // Long.parseLong throw NumberFormatException.
            if (StringUtils.isEmpty(fileId) || "null".equals(fileId)) {
                return false;
            }
            detailFileId.add(Long.parseLong(fileId));
        }

        QFilter filter = new QFilter("id", "in", detailFileId);
        DynamicObjectCollection fileDetailObjs;
        if ("FP".equals(fileType)) {
            fileDetailObjs = QueryServiceHelper.query("eafc_invoice",
                    "eafc_delete", filter.toArray());
        } else {
            fileDetailObjs = QueryServiceHelper.query("eafc_bank_receipt",
                    "eafc_delete", filter.toArray());
        }
        // 假如查不出结果，就不能上传
        if (fileDetailObjs == null || fileDetailObjs.isEmpty()) {
            // Ids with no matching row are not checked, so ids 1 and 2 with only row 1 found,
            // whose flag is not 0, return true.
            return false;
        }

        boolean allAvailable = true;

        for (DynamicObject fileDetailObj : fileDetailObjs) {
            // 存在删除字段为否的文件，就不能上传
            if (fileDetailObj == null) {
                continue;
            }
            String timesStr = fileDetailObj.getString("eafc_delete");
            if ("0".equals(timesStr)) {
                allAvailable = false;
                break;
            }
        }
        return allAvailable;
    }

    /**
     * 拷贝新树节点对象
     *
     * @param oldNode  原有节点对象
     * @param parentId 新节点父id
     * @param isLeaf   是否是叶子节点
     * @param isParent 是否是父节点
     * @param newText  新节点名称，为空时沿用原名称
     */
    public TreeNode copyNewNode(TreeNode oldNode, String parentId, boolean isLeaf, boolean isParent, String newText) {
        // The copy gets a new global long id, used both as the node id and as pkValue in a copied
        // data map, so the original node's data stays unchanged; the old data must be a Map.
        // Colour, long number and opened state are not carried over.
        String newId = String.valueOf(DBServiceHelper.genGlobalLongId());

        String text = oldNode.getText();
        if (!StringUtils.isEmpty(newText)) {
            text = newText;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = new HashMap<String, Object>((Map<String, Object>) oldNode.getData());
        data.put("pkValue", newId);

        TreeNode newNode = new TreeNode(parentId, newId, text, isParent);
        newNode.setLeaf(isLeaf);
        newNode.setData(data);
        newNode.setType(oldNode.getType());
        return newNode;
    }

    /**
     * 恢复树节点字体颜色
     *
     * @param node 原节点
     */
    public void recoverNormalNodeColor(TreeNode node) {
        // Cuts the four characters of the 【异常】 prefix added by buildNewNode and clears the colour;
        // text without that prefix is kept as is.
        String oldText = node.getText();
        if(oldText.startsWith("【异常】")){
            node.setText(oldText.substring(4));
        }
        node.setColor("");
    }

}
