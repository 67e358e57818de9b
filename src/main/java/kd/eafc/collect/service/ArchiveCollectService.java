/*
 * Backs an archive-collection form plugin: it parses voucher file names, splits uploaded PDFs into
 * one-page attachments, checks a collect task's stored files before submission, and rearranges a
 * file tree between voucher, attachment, cover and bill nodes. Tree edits follow one cycle:
 * deserialize the root TreeNode from the page cache under ROOT_NODE_KEY, change nodes and the
 * matching TREE_ENTITY records, refresh the TreeView, then write the tree back to the cache, so
 * cache, screen and records stay in step. Submission enters through submitFile, which picks a
 * validator by the collect info's business-type number. Each validator ends in a tip, an OK dialog
 * or a Yes/No dialog whose callback id the plugin handles.
 */
package kd.eafc.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.util.FileUtils;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.InvoiceCollectField;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.service.RecognitionQueryService;
import kd.eafc.common.service.UrlServiceUtils;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.UUID;

import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;

/**
 * Holds no state besides the plugin. Each call reloads the tree from the page cache and the
 * collect info from the database, so instances are cheap, and submitFile creates a fresh one for
 * each validation.
 */
public class ArchiveCollectService {

    public static final Log logger = LogFactory.getLog(ArchiveCollectService.class);

    /**
     * Page-cache key under which the whole left tree is kept as JSON. Every tree edit reads it
     * first and writes it back last, so a method that returns between those two steps leaves the
     * displayed tree and the cached tree different.
     */
    public static final String ROOT_NODE_KEY = "root_node_key";

    /**
     * Control keys of buttons and controls on the collect form.
     */
    public static final String BUTTON_SET_VOUCHER = "eafc_voucher_set";

    public static final String BUTTON_SET_ATTACH = "eafc_attach_set";

    public static final String BUTTON_SET_COVER = "eafc_cover_set";

    public static final String BUTTON_SCANNER = "eafc_scanner_button";

    public static final String BUTTON_DELETE_NODE = "eafc_delete_node";

    public static final String BUTTON_SAVE = "eafc_save";

    public static final String BUTTON_SUBMIT = "eafc_submit";

    public static final String BUTTON_TEMP_SAVE = "eafc_temp_save";

    public static final String INVOICE_SAVE_BUTTON = "eafc_save_buttonap";

    public static final String BUTTON_UPLOAD = "eafc_import_local";

    public static final String BUTTON_UPLOAD_MULTI = "eafc_import_local_multi";

    public static final String BUTTON_UPLOAD_REAL = "eafc_upload";

    public static final String BUTTON_UPLOAD_PDF_ONLY = "eafc_upload_pdf_only";

    public static final String BUTTON_UPLOAD_MULTI_REAL = "eafc_upload_multi";

    public static final String BUTTON_UPLOAD_PDF = "eafc_pdf_upload";

    public static final String BUTTON_RE_RECOGNITION = "eafc_re_recog";

    public static final String BUTTON_SUBMIT_HAND = "eafc_submit_hand";

    public static final String BUTTON_SYN_IMAGE = "eafc_syn_bds_bill";

    public static final String BUTTON_REFRESH = "eafc_refresh";

    /**
     * Key of the TreeView whose focused node drives setVoucher, setAttach and getFocusNodeId.
     */
    public static final String LEFT_TREE_KEY = "eafc_treeviewap";

    public static final String CUSTOM_SCANNER_KEY = "eafc_custom_scanner";

    /**
     * Entity with one record per tree node. Its fields eafc_parentid, eafc_archive_type and
     * eafc_long_number mirror the in-memory tree and must be updated whenever a node moves.
     */
    public static final String TREE_ENTITY = "eafc_collect_tree";

    /**
     * Page-cache key read by submitFile. Values "1" and "3" pick the voucher-album and
     * single-voucher validators; any other value picks the entry-based check.
     */
    public static final String CURRENT_DIMENSION = "current_dimension";

    /**
     * Page-cache key read by setAttach. "PZ" routes to voucher handling, "DY" to bill handling,
     * and any other value does nothing.
     */
    public static final String CURRENT_CLASSIFICATION_TYPE = "current_classification_type";

    /**
     * Callback ids passed to showConfirmForm. The plugin's confirm handler tells the dialogs apart
     * by these strings, so renaming one means changing the handler too.
     */
    public static final String CONFIRM_SUBMIT = "confirmSubmit";

    public static final String VOUCHER_SUBMIT = "voucherSubmit";

    public static final String VOUCHER_TEMP_SAVE = "voucherTempSave";

    public static final String RECONG_SUBMIT = "confirmRecog";

    public static final String CLOSE_CONFIRM = "closeConfirm";

    public static String INVOICE_TYPE_COMBO = "eafc_invoice_type_combo";

    public static String INVOICE_CACHE_KEY = "invoice";

    /**
     * Supplies the view, the page cache and the confirm-callback target for every method. It must
     * already be bound to a view before any method is called.
     */
    public AbstractFormPlugin plugin;

    public ArchiveCollectService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 校验文件名称 文件名称格式: 单据类型（非必填）_期间(yyyy-MM)_凭证字_凭证序号 例: 建设工程用款申请_2021-01_记_0001
     *
     * @param fileName 文件名称
     * @return JSONObject
     */
    public JSONObject validateFileName(String fileName) {
        // Any name that does not fit yields an empty JSONObject rather than null, so callers test
        // for missing keys such as "period".
        JSONObject voucherInfo = new JSONObject();
        if (StringUtils.isEmpty(fileName)) {
            return voucherInfo;
        }

        // Only the text after the last dot is removed, so "a.b_2021-01_记_0001.pdf" keeps "a.b" as
        // its first part.
        if (fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }

        if (StringUtils.isEmpty(fileName)) {
            return voucherInfo;
        }

        // String.split drops trailing empty parts. For example "2021-01_记_" gives two parts and is
        // rejected by the length check below.
        String[] nameParams = fileName.split("_");

        if (nameParams == null || nameParams.length == 0) {
            return voucherInfo;
        }

        String customStr = "";
        // A valid name needs period, voucher word and voucher number, so fewer than three parts is
        // rejected.
        if (nameParams.length < 3) {
            return voucherInfo;
        }

        // With four or more parts the first one is the custom document type and parsing shifts
        // right by one. For example "建设工程用款申请_2021-01_记_0001" gives customStr "建设工程用款申请", period
        // 2021-01, word "记" and number "0001". Any fifth or later part is ignored.
        int index = 0;
        if (nameParams.length > 3) {
            customStr = nameParams[0];
            index = 1;
        }

        try {
            String periodStr = nameParams[index];
            if (StringUtils.isEmpty(periodStr)) {
                return new JSONObject();
            }
            // The period must parse as yyyy-MM. A parse failure is logged and the whole result
            // falls back to an empty object, not a partial one.
            Date period = DateUtils.stringToDate(periodStr, "yyyy-MM");
            voucherInfo.put("period", period);
        }
        catch (Exception e) {
            logger.info("文件名称属期转换失败", e);
            return new JSONObject();
        }
        // Empty middle parts survive the split. For example "2021-01__0001" has three parts with
        // an empty word and is rejected here.
        String voucherWord = nameParams[index + 1];
        if (StringUtils.isEmpty(voucherWord)) {
            return new JSONObject();
        }
        String voucherNo = nameParams[index + 2];
        if (StringUtils.isEmpty(voucherNo)) {
            return new JSONObject();
        }
        // customStr is the empty string when the name has exactly three parts.
        voucherInfo.put("customStr", customStr);
        voucherInfo.put("voucherWord", voucherWord);
        voucherInfo.put("voucherNo", voucherNo);

        return voucherInfo;
    }

    /**
     * 计算左侧的特征编号
     *
     * @param node
     * @return
     */
    public int getMaxUploadIndex(TreeNode node) {
        // Returns 0 for a null or childless node and -1 when the node is not a "voucher_album".
        // Otherwise it returns the largest "index" found by getMaxIndex.
        if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
            return 0;
        }
        if (!"voucher_album".equals(node.getType())) {
            return -1;
        }
        // Gathers the album's direct children plus the children of each grandchild (for example
        // the attachments under vouchers in a catalog), but not the grandchildren themselves. The
        // maximum "index" is taken over that combined list.
        List<TreeNode> childrenNode = node.getChildren();
        List<TreeNode> allFiles = new ArrayList<>(8);
        for (TreeNode childNode : childrenNode) {
            if (childNode == null || childNode.getChildren() == null || childNode.getChildren().isEmpty()) {
                continue;
            }
            for (TreeNode childChildNode : childNode.getChildren()) {
                if (childChildNode == null || childChildNode.getChildren() == null || childChildNode.getChildren().isEmpty()) {
                    continue;
                }
                allFiles.addAll(childChildNode.getChildren());
            }
        }
        allFiles.addAll(childrenNode);
        return getMaxIndex(allFiles);
    }

    /**
     * 判断是否包含JS脚本
     *
     * @param input
     * @return
     */
    public boolean containsJavaScript(InputStream input) {
        // A stream PDFBox cannot load is logged and reported as containing no script. The loaded
        // document is closed in the finally block, while the caller's stream is left open.
        PDDocument document = null;
        try {
            document = PDDocument.load(input);
        }
        catch (IOException e) {
            logger.info("判断文件是否包含js脚本失败:" + e);
        }
        if (document == null) {
            return false;
        }
        try {
            return containsJavaScript(document);
        }
        finally {
            closeDocument(document);
        }
    }

    /**
     * Closes a document, logging an IOException instead of throwing it, so it can run inside
     * finally blocks without replacing the caller's result. A null document is ignored.
     */
    private void closeDocument(PDDocument document) {
        if (document == null) {
            return;
        }
        try {
            document.close();
        }
        catch (IOException e) {
            logger.info("关闭pdf文件失败:" + e);
        }
    }

    /**
     * A string test over each page dictionary's text form. The first page whose COS dictionary
     * prints a JS name returns true. Pages are read through the page tree, and a null tree gives
     * false.
     */
    public boolean containsJavaScript(PDDocument document) {
        PDPageTree pages = document.getPages();
        if (pages == null) {
            return false;
        }
        return IntStream.range(0, pages.getCount())
            .anyMatch(i -> pages.get(i).getCOSObject().toString().contains("COSName{JS}"));
    }

    /**
     * 获取最大的文件特征值
     *
     * @param nodes
     * @return
     */
    public int getMaxIndex(List<TreeNode> nodes) {
        // Returns -1 for a null or empty list, and also when no node carries data. Each data
        // object must be a Map with an "index" entry whose text parses as an int; otherwise the
        // cast or parse exception propagates. For example indexes 2, 7 and 4 give 7.
        if (nodes == null || nodes.isEmpty()) {
            return -1;
        }
        int maxIndex = -1;
        for (TreeNode node : nodes) {
            if (node == null) {
                continue;
            }
            Object data = node.getData();

            if (data == null) {
                continue;
            }
            Map<String, Object> dataMap = (Map<String, Object>) data;

            int index = Integer.parseInt(dataMap.get("index").toString());

            if (index > maxIndex) {
                maxIndex = index;
            }
        }
        return maxIndex;
    }

    /**
     * 切割pdf 文件 如果是pdf文件 按页切割, 如果不是 返回原地址
     *
     * @param urls 路径
     * @return 路径队列
     */
    public Object[] splitPdfs(Object[] urls) {
        // Flattens the per-url results in input order. Null and "" entries are skipped, non-PDF
        // urls pass through unchanged, and a three-page PDF becomes three page urls.
        if (urls == null || urls.length == 0) {
            return new Object[0];
        }
        List<String> allUrlList = new ArrayList<>(8);
        for (Object obj : urls) {
            if (obj == null || "".equals(obj)) {
                continue;
            }
            String url = String.valueOf(obj);
            List<String> splitUrlList = splitPdf(url);
            if (!splitUrlList.isEmpty()) {
                allUrlList.addAll(splitUrlList);
            }
        }
        return allUrlList.toArray();
    }

    /**
     * 切割pdf并上传到附件服务，返回切割页的路径
     *
     * @param url pdf文件路径
     * @return 返回切割页的路径数组
     */
    private List<String> splitPdf(String url) {
        List<String> urlList = new ArrayList<>(8);
        if (StringUtils.isEmpty(url)) {
            return urlList;
        }
        // Urls without a dot are resolved through FileUtils.getRealPath so the extension can be
        // checked. Only a path ending in exactly "pdf" or "PDF" is split; any other ending returns
        // the original url.
        String realPath = url;
        if (!url.contains(".")) {
            realPath = FileUtils.getRealPath(url);
        }
        if (!realPath.endsWith("pdf") && !realPath.endsWith("PDF")) {
            urlList.add(url);
            return urlList;
        }
        // The name after the last "/" becomes the suffix of every page file. The stream is read
        // fully into memory before PDFBox loads it.
        String realName = url.substring(url.lastIndexOf("/") + 1);
        PDDocument pdDocument = null;
        List<PDDocument> docList = new ArrayList<>(8);
        try (InputStream inputStream = FileUtils.getAttachStream(url)) {
            byte[] streamByte = FileUtils.getByte(inputStream);
            // When no bytes can be read, the original url is returned unsplit, the same as for a
            // non-PDF.
            if (streamByte == null) {
                urlList.add(url);
                return urlList;
            }
            pdDocument = PDDocument.load(streamByte);
            // Splitting at every page yields one document per page. An end page of 100 means pages
            // after the hundredth are not in the output list.
            Splitter splitter = new Splitter();
            splitter.setSplitAtPage(1);
            splitter.setEndPage(100);
            splitter.setSplitAtPage(1);
            docList = splitter.split(pdDocument);
            int i = 0;
            for (PDDocument pdPage : docList) {
                i++;
                // Pages are numbered from 1, so "scan.pdf" yields "1_scan.pdf", "2_scan.pdf" and
                // so on. Each is uploaded under the directory returned by
                // EafcUtil.getInvoiceDir("invoice").
                String newFileName = i + "_" + realName;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                pdPage.save(outputStream);
                byte[] bytes = outputStream.toByteArray();
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                InputStream newIn = new ByteArrayInputStream(buffer.array());
                FileItem fileItem = new FileItem(newFileName, EafcUtil.getInvoiceDir("invoice") + newFileName, newIn);
                fileItem.setCreateNewFileWhenExists(false);
                String newUrl = FileServiceFactory.getAttachmentFileService().upload(fileItem);
                urlList.add(newUrl);
            }
        }
        catch (Exception e) {
            logger.info("档案采集pdf文件切割失败:" + e);
            urlList.add(url);
        }
        finally {
            for (PDDocument pdPage : docList) {
                closeDocument(pdPage);
            }
            closeDocument(pdDocument);
        }
        return urlList;
    }

    /**
     * 设置节点属性
     *
     * @param oldNode
     * @param isLeaf
     * @param isOpen
     * @param isExpend
     * @param nodeType
     * @param data
     * @param id
     */
    public void setNodeInfo(TreeNode oldNode, boolean isLeaf, boolean isOpen, boolean isExpend, String nodeType, Object data,
                            String id) {
        // Type, leaf, expanded and opened flags are always overwritten. Data and id are replaced
        // only when non-empty, so passing null keeps the node's pkValue and index data, which
        // orderNode and the pk lookups still need.
        oldNode.setType(nodeType);
        oldNode.setLeaf(isLeaf);
        oldNode.setExpend(isExpend);
        oldNode.setIsOpened(isOpen);
        if (!ObjectUtils.isEmpty(data)) {
            oldNode.setData(data);
        }
        if (StringUtils.isNotEmpty(id)) {
            oldNode.setId(id);
        }
    }

    /**
     * Returns the siblings that follow currentNode in its parent's child list. The list is empty
     * when the node is null, has no parent id, its parent is not found from the root, or it is the
     * last child. For example siblings A, B, C, D with B current give [C, D].
     */
    public List<TreeNode> getNextChildren(TreeNode currentNode, TreeNode rootNode) {
        List<TreeNode> resultList = new ArrayList<>();
        if (currentNode == null) {
            return resultList;
        }
        String parentNodeId = currentNode.getParentid();
        if (StringUtils.isEmpty(parentNodeId)) {
            return resultList;
        }

        TreeNode parentNode = rootNode.getTreeNode(parentNodeId, 5);
        if (parentNode == null) {
            return resultList;
        }
        List<TreeNode> childrenNode = parentNode.getChildren();
        if (childrenNode == null || childrenNode.size() == 0) {
            return resultList;
        }
        // Starting at size() means nothing is added before the current node is met. If it is never
        // met the result stays empty. Children with an empty id are skipped and never returned.
        int currentNodeIndex = childrenNode.size();
        for (int i = 0; i < childrenNode.size(); i++) {
            TreeNode childNode = childrenNode.get(i);
            if (childNode == null || StringUtils.isEmpty(childNode.getId())) {
                continue;
            }
            if (currentNode.getId().equals(childNode.getId())) {
                currentNodeIndex = i;
            }
            if (i > currentNodeIndex) {
                resultList.add(childNode);
            }
        }
        return resultList;
    }

    /**
     * The url is first passed through getOfdToPdfUrl, and every returned entry uses that one
     * preview url.
     */
    public List<Map<String, Object>> getUrlList(String url, DynamicObject[] invoiceObjs) {
        List<Map<String, Object>> urlList = new ArrayList<>(8);
        url = kd.eafc.common.util.FileUtils.getOfdToPdfUrl(url);
        // With no recognised invoices, a single entry holds only the preview url and type.
        if (invoiceObjs == null || invoiceObjs.length == 0) {
            Map<String, Object> urlMap = new HashMap<>(4);
            String fileType = FileUtils.getFileTypeByUrl(url);
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, null);
            urlMap.putAll(map);
            urlList.add(urlMap);
            return urlList;
        }
        // One entry per non-null invoice, all pointing at the same file but each with its own
        // rotation, pixel and region. For example two invoices cut from one scan give two maps
        // with equal urls and different regions.
        for (DynamicObject invoiceObj : invoiceObjs) {
            if (invoiceObj == null) {
                continue;
            }
            Map<String, Object> urlMap = new HashMap<>(4);
            String fileType = FileUtils.getFileTypeByUrl(url);
            Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null, null);
            urlMap.putAll(map);
            urlMap.put("rotateDeg", invoiceObj.getInt("eafc_rotation_angle"));
            urlMap.put("pixel", invoiceObj.getString("eafc_pixel"));
            urlMap.put("region", invoiceObj.getString("eafc_region"));
            urlList.add(urlMap);
        }
        return urlList;
    }

    /**
     * Checks each voucher album's collected vouchers against the album's declared number range,
     * renumbers vouchers and their attachments along the way, and then either asks for submit
     * confirmation, closes the form after a temporary save, or reports the mismatch.
     */
    public void validateVoucherAlbum(DynamicObjectCollection voucherInfos, DynamicObject collectInfo, boolean isTempSave) {
        if (voucherInfos == null || voucherInfos.isEmpty()) {
            plugin.getView().showTipNotification("找不到凭证册信息，请先填入凭证册信息再提交");
            return;
        }
        // Sum over all albums of the declared range sizes, later compared with the stored voucher
        // count.
        long allVoucherCount = 0;

        List<Long> voucherPkValues = new ArrayList<>(8);
        Map<String, Object> voucherMap = new HashMap<>(2);
        for (DynamicObject voucherInfo : voucherInfos) {
            if (voucherInfo == null) {
                continue;
            }
            // The entry pk, as a string, keys voucherMap. Album nodes in the tree are looked up by
            // their node id, so an album node's id must equal its entry pk.
            Long pkValue = Long.valueOf(voucherInfo.getPkValue().toString());
            voucherPkValues.add(pkValue);

            String startNoStr = voucherInfo.getString("eafc_voucher_no_start");
            String endNoStr = voucherInfo.getString("eafc_voucher_no_end");

            // The position returned by StringUtil.getVoucherNoStartIndex splits each number into a
            // prefix and a numeric tail. If it returns 2 for "JZ0005", the prefix is "JZ" and the
            // tail "0005". A -1 for either end stops the whole validation with a tip.
            int startIndex = StringUtil.getVoucherNoStartIndex(startNoStr);
            int endIndex = StringUtil.getVoucherNoStartIndex(endNoStr);

            if (-1 == startIndex || -1 == endIndex) {
                plugin.getView().showTipNotification("凭证号输入不规范", 2000);
                return;
            }

            String startNo = startNoStr.substring(startIndex);
            String endNo = endNoStr.substring(endIndex);

            if (!StringUtil.isLong(startNo) || !StringUtil.isLong(endNo)) {
                plugin.getView().showTipNotification("凭证号输入不规范", 2000);
                return;
            }

            long start = Long.parseLong(startNo);
            long end = Long.parseLong(endNo);

            // A range 0005 to 0012 adds 12 - 5 + 1 = 8. A range whose end is below its start adds
            // zero or a negative amount.
            allVoucherCount = allVoucherCount + end - start + 1;
            JSONObject startEndInfo = new JSONObject();
            startEndInfo.put("start", start);
            startEndInfo.put("end", end);
            // The start number's digit count, passed as the length argument to UUID.getFixedNumber
            // when numbers are rebuilt below. The prefix is stored only when one exists.
            startEndInfo.put("voucherLen", startNo.length());
            if (startIndex > 0) {
                startEndInfo.put("voucherPrefix", startNoStr.substring(0, startIndex));
            }
            voucherMap.put(pkValue.toString(), startEndInfo);
        }

        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        List<TreeNode> voucherAlbumNodes = rootNode.getChildren();
        if (voucherAlbumNodes == null || voucherAlbumNodes.isEmpty()) {
            plugin.getView().showTipNotification("找不到凭证册节点， 无法提交", 2000);
            return;
        }
        List<DynamicObject> voucherList = new ArrayList<>(8);
        FileTreeService fileTreeService = new FileTreeService();

        // 对应凭证册的凭证是否符合输入的结果
        boolean voucherAlbumFlag = true;
        String voucherFlagDetail = "";
        // 是否含有凭证
        boolean hasVoucher = false;
        // 所有文件节点数目
        int allFileNodeSizes = 0;
        // 是否含有附件
        boolean containsAttach = false;

        for (TreeNode voucherAlbumNode : voucherAlbumNodes) {
            if (voucherAlbumNode == null) {
                continue;
            }
            String voucherAlbumId = voucherAlbumNode.getId();
            // Albums without a file catalog node are skipped entirely, so their ranges get no
            // count check here.
            TreeNode fileCatalogNode = fileTreeService.getFileNodeVoucherAlbumNode(voucherAlbumNode);
            if (fileCatalogNode == null) {
                continue;
            }
            String voucherAlbumText = voucherAlbumNode.getText();
            // Strips the 8-character pending-upload marker so messages show the bare album name.
            if (voucherAlbumText.startsWith("【待上传...】")) {
                voucherAlbumText = voucherAlbumText.substring(8);
            }
            List<TreeNode> fileNodes = fileCatalogNode.getChildren();
            // An empty catalog marks failure and records a message. Later albums can overwrite the
            // message, so only the last failing album's text reaches the user.
            if (fileNodes == null || fileNodes.isEmpty()) {
                voucherAlbumFlag = false;
                voucherFlagDetail = "凭证册【" + voucherAlbumText + "】采集的凭证小于设置的凭证数量";
                continue;
            }

            // The album id must have an entry in voucherMap built above; otherwise startJson is
            // null here.
            JSONObject startJson = (JSONObject) voucherMap.get(voucherAlbumId);
            long start = startJson.getLongValue("start");
            long end = startJson.getLongValue("end");

            int batchNoLen = startJson.getIntValue("voucherLen");

            String voucherPrefix = startJson.getString("voucherPrefix");
            String voucherNoStart = UUID.getFixedNumber(start, batchNoLen);
            if (StringUtils.isNotEmpty(voucherPrefix)) {
                voucherNoStart = voucherPrefix.concat(voucherNoStart);
            }
            // Attachments placed directly in the album's catalog receive the album's first voucher
            // number.
            setAttachVoucherNo(Long.parseLong(voucherAlbumId), voucherNoStart, true);

            for (TreeNode fileNode : fileNodes) {
                if (fileNode == null) {
                    continue;
                }
                allFileNodeSizes = allFileNodeSizes + 1;

                String fileType = fileNode.getType();

                // Non-voucher children are counted and flag containsAttach, but take no number and
                // do not advance start.
                if (!"voucher".equals(fileType)) {
                    containsAttach = true;
                    continue;
                }
                hasVoucher = true;
                String voucherId = fileNode.getId();

                // Each voucher found in the database gets the next number in sequence, and the
                // attachments under it get the same number. A voucher id with no record is skipped
                // without consuming a number.
                DynamicObject voucherObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(voucherId), TREE_ENTITY);
                if (voucherObj == null) {
                    continue;
                }

                String fixedNumber = UUID.getFixedNumber(start, batchNoLen);

                if (StringUtils.isNotEmpty(voucherPrefix)) {
                    fixedNumber = voucherPrefix.concat(fixedNumber);
                }

                voucherObj.set("eafc_voucher_no", fixedNumber);

                voucherList.add(voucherObj);

                setAttachVoucherNo(Long.valueOf(voucherId), fixedNumber, false);

                start = start + 1;
            }
            // After the loop start - 1 is the last number handed out. For range 1 to 5 with three
            // vouchers, start ends at 4 and the shortfall is 5 - 4 + 1 = 2. With seven vouchers
            // start ends at 8 and the excess is 8 - 5 - 1 = 2.
            if (end > start - 1) {
                voucherAlbumFlag = false;
                voucherFlagDetail = "凭证册【" + voucherAlbumText + "】采集凭证数量小于设置的凭证数量" + (end - start + 1) + "，请补充或将已设置的凭证全部转为附件";
            }
            if (end < start - 1) {
                voucherAlbumFlag = false;
                voucherFlagDetail = "凭证册【" + voucherAlbumText + "】采集的凭证数大于设置的凭证数量" + (start - end - 1) + "，请删除多余的凭证";
            }
        }

        // The new numbers are saved in one batch before any pass or fail decision, so they persist
        // whatever the outcome.
        if (!voucherList.isEmpty()) {
            SaveServiceHelper.save(voucherList.toArray(new DynamicObject[0]));
        }

        // Counts stored records of archive type "2" across all entries; this real count is
        // compared with the declared total.
        QFilter voucherTreeFilter = new QFilter("eafc_archive_entryid", "in", voucherPkValues).and("eafc_archive_type", "=", "2");
        DynamicObjectCollection voucherTreeObjs = QueryServiceHelper.query(TREE_ENTITY, "id", voucherTreeFilter.toArray());

        int factCount = voucherTreeObjs.size();
        // && binds tighter than ||. The check passes when there are files but no vouchers at all,
        // or when the stored count equals the declared total and every album matched its range.
        boolean allowSubmit = allFileNodeSizes > 0 && !hasVoucher || factCount == allVoucherCount && voucherAlbumFlag;
        if (allowSubmit) {
            // Vouchers mixed with loose catalog attachments block a real submit with a dialog. A
            // temporary save instead records status "2" with the reason and closes the form.
            if (hasVoucher && containsAttach) {
                if (!isTempSave) {
                    showOkConfirmForm("关闭", "凭证册下不允许有单独的附件，附件应挂于凭证下, 请检查后再提交。", "");
                    return;
                }
                collectInfo.set("eafc_task_status", "2");
                collectInfo.set("eafc_status_describe", "凭证册下不允许有单独的附件，附件应挂于凭证下");
                trulyClose();
            }
            else {
                // The Yes/No dialog is only opened here; the actual submit happens in the plugin's
                // handler for VOUCHER_SUBMIT.
                showConfirmForm("是", "否", "本次已采集【凭证册】数" + factCount + "，是否确认提交？", VOUCHER_SUBMIT);
            }
            SaveServiceHelper.update(new DynamicObject[] {collectInfo});
            return;
        }
        // On failure a temporary save stores status "2" with the last mismatch text and closes. A
        // real submit shows a dialog only when an album mismatched, so a failure caused only by
        // the total stored count shows nothing.
        if (isTempSave) {
            collectInfo.set("eafc_task_status", "2");
            collectInfo.set("eafc_status_describe", voucherFlagDetail);
            SaveServiceHelper.save(new DynamicObject[] {collectInfo});
            trulyClose();
        }
        else {
            if (!voucherAlbumFlag) {
                showOkConfirmForm("关闭", voucherFlagDetail.concat(",请检查后再提交。"), "");
            }
        }
    }

    /**
     * Single-voucher dimension ("3"). All records whose entry id equals the collect-info id are
     * read. Any record whose eafc_file_status is not "0" blocks submission, and the confirm dialog
     * shows the record count.
     */
    public void validateVoucher(Long voucherAlbumId) {
        if (voucherAlbumId == null) {
            plugin.getView().showTipNotification("找不到凭证目录节点，请确认信息是否正确");
            return;
        }
        QFilter voucherTreeFilter = new QFilter("eafc_archive_entryid", "in", voucherAlbumId);
        DynamicObjectCollection voucherInfos =
            QueryServiceHelper.query(TREE_ENTITY, "eafc_file_status", voucherTreeFilter.toArray());

        if (voucherInfos != null && !voucherInfos.isEmpty()) {
            for (DynamicObject voucherInfo : voucherInfos) {
                if (voucherInfo == null) {
                    continue;
                }
                if ("0".equals(voucherInfo.getString("eafc_file_status"))) {
                    continue;
                }
                plugin.getView().showTipNotification("存在异常文件，不允许提交，请先处理异常的凭证");
                return;
            }
            showConfirmForm("是", "否", "本次已采集【凭证】数" + voucherInfos.size() + "，是否确认提交？", VOUCHER_SUBMIT);
        }
        else {
            plugin.getView().showTipNotification("未采集任何凭证文件，无法提交");
        }
    }

    /**
     * Entry-based check for the remaining dimensions. At least one stored record under any entry
     * is required. The status fields are set on the loaded collectInfo but not saved by this
     * method, and the dialog shows the number of entries, not of files.
     */
    public void validateVoucher(DynamicObjectCollection voucherInfos, DynamicObject collectInfo) {

        if (collectInfo == null || voucherInfos == null || voucherInfos.isEmpty()) {
            plugin.getView().showTipNotification("找不到凭证册信息，请先填入凭证册信息再进行采集");
            return;
        }
        List<Long> voucherPkValues = new ArrayList<>(voucherInfos.size());
        for (DynamicObject voucherInfo : voucherInfos) {
            if (voucherInfo == null) {
                continue;
            }
            voucherPkValues.add(Long.valueOf(voucherInfo.getPkValue().toString()));
        }
        QFilter voucherTreeFilter = new QFilter("eafc_archive_entryid", "in", voucherPkValues);
        DynamicObjectCollection dynamicObjects =
            QueryServiceHelper.query(TREE_ENTITY, "", voucherTreeFilter.toArray());
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            plugin.getView().showTipNotification("未采集任何文件，无法提交");
            return;
        }
        collectInfo.set("eafc_task_status", "1");
        collectInfo.set("eafc_status_describe", "采集任务检测通过，可提交下一步");
        showConfirmForm("是", "否", "本次已采集【凭证】数" + voucherInfos.size() + "，是否确认提交？", VOUCHER_SUBMIT);
    }

    /**
     * Bill ("DY") check. Records of archive type "5" are bills and need both a bill number and a
     * bill type; records of type "1" are covers, and their parent ids name the bills they cover.
     * With no records at all the parent list view is refreshed instead.
     */
    public void validateBill(DynamicObject collectInfo) {
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());

        if (treeFiles == null || treeFiles.isEmpty()) {
            refreshParentView();
            return;
        }
        boolean billCompeleted = true;

        String uncompeleteTips = "";
        List<String> billIds = new ArrayList<>(8);

        List<String> coverBillIds = new ArrayList<>(8);
        int failCount = 0;
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String archiveType = treeFile.getString("eafc_archive_type");
            if ("5".equals(archiveType)) {
                String billNo = treeFile.getString("eafc_image_bill_no");
                String billType = treeFile.getString("eafc_bill_type");
                if (StringUtils.isEmpty(billNo)) {
                    uncompeleteTips = "单据编号为空";
                    billCompeleted = false;
                    failCount++;
                }
                else if (StringUtils.isEmpty(billType)) {
                    uncompeleteTips = "单据类型为空";
                    billCompeleted = false;
                    failCount++;
                }
                else {
                    billIds.add(treeFile.getString("id"));
                }
            }
            else if ("1".equals(archiveType)) {
                coverBillIds.add(treeFile.getString("eafc_parentid"));
                // 封面
            }
        }
        // Taken before covered bills are removed, so it counts every complete bill. The confirm
        // count below is all records minus these bills. For example 2 bills with 2 covers and 3
        // attachments gives 7 - 2 = 5.
        int billCount = billIds.size();
        // When some bill is incomplete the cover removal is skipped. Any complete bill then leads
        // to the missing-cover message, and the failure count shows only when no bill is complete.
        if (billCompeleted) {
            billIds.removeAll(coverBillIds);
        }
        if (!billIds.isEmpty()) {
            showOkConfirmForm("关闭", "单据未上传封面，请检查后再提交", "");
            return;
        }
        if (!billCompeleted) {
            showOkConfirmForm("关闭", "采集存在异常文件" + failCount + "条，请检查后再提交", "");
            return;
        }
        int fileCount = treeFiles.size() - billCount;
        showConfirmForm("是", "否", "本次已采集【业务单据】数" + fileCount + "，是否确认提交？", CONFIRM_SUBMIT);
    }

    /**
     * Invoice ("FP") and receipt ("HD") check. With recognition enabled and no manual submit, only
     * a Yes/No dialog is shown, worded for re-recognition or first submission. Otherwise each
     * record must list its detail ids, and each detail's recognised fields are checked.
     */
    public void validateInvoiceAndHd(String classificationType, DynamicObject collectInfo, boolean submitHand,
        boolean isRecognition) {
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());

        if (treeFiles == null || treeFiles.isEmpty()) {
            plugin.getView().showTipNotification("数据为空，无法提交，请上传文件后提交");
            return;
        }
        boolean enableRecog = collectInfo.getBoolean("eafc_enable_recog");
        if (enableRecog && !submitHand) {
            if (isRecognition) {
                showConfirmForm("是", "否", "仅针对异常文件【" + treeFiles.size() + "份】重新识别/ 解析，是否继续？", RECONG_SUBMIT);
            }
            else {
                showConfirmForm("是", "否", "本次已上传【" + treeFiles.size() + "份】文件，提交后进入识别/ 解析异步任务处理，请确认是否继续提交？", RECONG_SUBMIT);
            }
            return;
        }
        List<String> fileIds = new ArrayList<>(8);
        int exceptionNum = 0;
        for (DynamicObject treeFile : treeFiles) {
            // Comma-separated detail ids. A record without them counts as one exception.
            String nodeIds = treeFile.getString("eafc_file_detail_id_tag");
            if (StringUtils.isEmpty(nodeIds)) {
                exceptionNum++;
                continue;
            }
            // A non-empty tag that splits into nothing, such as ",,", also counts as an exception
            // and adds no ids.
            String[] currentFileIdArray = nodeIds.split(",");
            if (currentFileIdArray.length == 0) {
                exceptionNum++;
            }
            fileIds.addAll(Arrays.asList(nodeIds.split(",")));
        }
        if (exceptionNum > 0) {
            showOkConfirmForm("关闭", "存在异常文件数量" + exceptionNum + "，请检查后再提交", "");
            return;
        }
        if (fileIds.isEmpty()) {
            showOkConfirmForm("关闭", "存在异常文件数量" + treeFiles.size() + "，请检查后再提交", "");
            return;
        }
        RecognitionQueryService recognitionQueryService = new RecognitionQueryService();
        /** 校验字段是否符合要求 **/
        Map<Long, List<String>> mustFieldMap = InvoiceCollectField.getAllMustField();
        // 文件缺失的数量
        int deletionFileNum = 0;
        for (String fileId : fileIds) {
            if (StringUtils.isEmpty(fileId)) {
                continue;
            }
            // An invoice without a type is skipped. Otherwise the first required field that is
            // null or "" counts the file once and stops checking it.
            if ("FP".equals(classificationType)) {
                JSONObject invoiceJson = recognitionQueryService.queryInvoiceById(Long.valueOf(fileId));
                Long invoiceType = invoiceJson.getLong("invoice_type");
                if (invoiceType == null) {
                    continue;
                }
                List<String> mustFields = mustFieldMap.get(invoiceType);
                if (mustFields != null && !mustFields.isEmpty()) {
                    for (String mustField : mustFields) {
                        Object mustFieldValue = invoiceJson.get(mustField);
                        if (mustFieldValue == null || "".equals(mustFieldValue)) {
                            deletionFileNum++;
                            break;
                        }
                    }
                }
            }
            else {
                // Receipts count as incomplete when the amount is missing or zero, or the trade
                // date is empty.
                JSONObject bankReceiptJson = recognitionQueryService.queryBankReceiptIdById(Long.valueOf(fileId));
                // 金额
                if (bankReceiptJson.getLong("eafc_amount") == null || bankReceiptJson.getLong("eafc_amount") == 0) {
                    deletionFileNum++;
                }
                // 日期
                else if (StringUtils.isEmpty(bankReceiptJson.getString("eafc_tradedate"))) {
                    deletionFileNum++;
                }
            }
        }
        if (deletionFileNum > 0) {
            showOkConfirmForm("关闭", "采集存在异常文件数量" + deletionFileNum + "，请检查后再提交", "");
            return;
        }
        // The count shown is stored records, not detail ids, so a record holding two invoices
        // counts once.
        showConfirmForm("是", "否", "本次已采集文件数" + treeFiles.size() + "，是否确认提交？", CONFIRM_SUBMIT);
    }

    /**
     * 校验提交数据
     */
    public void validateCusBusOtherType(DynamicObject collectInfo) {
        // Check for custom business types. Records of type "7" need a detail id, and records of
        // type "1" act as covers for their parent. The missing-cover and failure-count logic
        // matches validateBill, and the dialog shows the business type name with the number of
        // complete records.
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());

        if (treeFiles == null || treeFiles.isEmpty()) {
            refreshParentView();
            return;
        }
        boolean billCompeleted = true;

        String uncompeleteTips = "";
        List<String> billIds = new ArrayList<>(8);

        List<String> coverBillIds = new ArrayList<>(8);
        int failCount = 0;
        for (DynamicObject treeFile : treeFiles) {
            if (treeFile == null) {
                continue;
            }
            String archiveType = treeFile.getString("eafc_archive_type");
            if ("7".equals(archiveType)) {
                String detailId = treeFile.getString("eafc_file_detail_id_tag");
                if (StringUtils.isEmpty(detailId)) {
                    uncompeleteTips = "文件id为空";
                    billCompeleted = false;
                    failCount++;
                }
                else {
                    billIds.add(treeFile.getString("id"));
                }
            }
            else if ("1".equals(archiveType)) {
                coverBillIds.add(treeFile.getString("eafc_parentid"));
                // 封面
            }
        }
        int billCount = billIds.size();
        if (billCompeleted) {
            billIds.removeAll(coverBillIds);
        }
        if (!billIds.isEmpty()) {
            showOkConfirmForm("关闭", "单据未上传封面，请检查后再提交", "");
            return;
        }
        if (!billCompeleted) {
            showOkConfirmForm("关闭", "采集存在未保存文件" + failCount + "条，请点击保存后再提交", "");
            return;
        }
        String businessTypeName = collectInfo.getString("eafc_business_type.name");
        int fileCount = treeFiles.size() - billCount;
        showConfirmForm("是", "否", "本次已采集【" + businessTypeName + "】数" + billCount + "，是否确认提交？", CONFIRM_SUBMIT);
    }

    /**
     * 校验提交数据
     *
     * @param collectInfo
     */
    public void validateOtherType(DynamicObject collectInfo) {
        // Check for built-in types that are neither voucher, invoice, bill nor receipt. Every
        // record's comma-split ids are pooled, and the check passes only when the pooled id count
        // equals the record count. For example 4 records, one without ids, gives 3 ids and a
        // message reporting 1.
        QFilter voucherFilter = new QFilter("eafc_archive_entryid", "=", collectInfo.getPkValue());
        DynamicObjectCollection treeFiles = QueryServiceHelper.query(TREE_ENTITY, "", voucherFilter.toArray());

        if (treeFiles == null || treeFiles.size() == 0) {
            plugin.getView().showTipNotification("数据为空，无法提交，请上传文件后提交");
            return;
        }
        String classificationType = collectInfo.getString("eafc_business_type.number");
        List<String> fileIds = new ArrayList<>(8);
        for (DynamicObject treeFile : treeFiles) {
            String nodeIds = treeFile.getString("eafc_file_detail_id_tag");
            if (StringUtils.isEmpty(nodeIds)) {
                continue;
            }
            fileIds.addAll(Arrays.asList(nodeIds.split(",")));
        }
        if (fileIds.isEmpty() || treeFiles.size() != fileIds.size()) {
            showOkConfirmForm("关闭", "采集内容中存在异常数据" + (treeFiles.size() - fileIds.size()) + "，请先补充缺失的必填字段并对应进行保存后，再提交。", "");
            return;
        }
        // The label comes from EafcCollectConstant.getNameMap() keyed by the business-type number.
        showConfirmForm("是", "否", "本次已采集【" + EafcCollectConstant.getNameMap().get(classificationType) + "】数" + treeFiles.size() + "，是否确认提交？",
            CONFIRM_SUBMIT);
    }

    /**
     * Opens the "eafc_syn_bill_image" form as a modal for the first top-level node. The form id
     * doubles as the close-callback id, and collectInfoPk is passed on from this form's own
     * parameters.
     */
    public void synImageBillInfo() {
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            plugin.getView().showTipNotification("采集信息为空");
            return;
        }
        String collectDimension = collectInfo.getString("eafc_collect_dimension");

        List<TreeNode> voucherAlbumNodes = rootNode.getChildren();

        if (voucherAlbumNodes == null || voucherAlbumNodes.isEmpty()) {
            plugin.getView().showTipNotification("找不到任何节点");
            return;
        }
        TreeNode currentAlbumNode = voucherAlbumNodes.get(0);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eafc_syn_bill_image");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "eafc_syn_bill_image"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("voucherAlbumId", currentAlbumNode.getId());
        showParameter.setCustomParam("collectInfoPk", plugin.getView().getFormShowParameter().getCustomParam("collectInfoPk"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 刷新父级节点
     */
    public void refreshParentView() {
        // Two independent steps. When this form was opened with "close" set to "1", the parent
        // view's cache gets "isQuit" = "1" and the parent is closed. Then, if a list page id was
        // passed, that page runs its "refresh" operation and sendFormAction pushes the result to
        // the client.
        String parentPageId = (String)plugin.getView().getFormShowParameter().getCustomParam("collectListPageId");
        if ("1".equals(plugin.getView().getFormShowParameter().getCustomParam("close"))) {
            plugin.getView().getParentView().getPageCache().put("isQuit", "1");
            plugin.getView().getParentView().close();
        }
        if (StringUtils.isEmpty(parentPageId)) {
            return;
        }
        IFormView parentView = plugin.getView().getView(parentPageId);
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            plugin.getView().sendFormAction(parentView);
        }
    }

    /**
     * 给当前凭证册中附件赋值凭证号
     *
     * @param voucherAlbumId
     * @param voucherNo
     * @param isFileAttach 是否为文件附件
     */
    public void setAttachVoucherNo(Long voucherAlbumId, String voucherNo, boolean isFileAttach) {
        // With isFileAttach true, it updates type-"3" records whose entry id is the given id
        // (attachments directly under the album). Otherwise it updates type-"3" records whose
        // parent id text equals the given voucher id. Only eafc_voucher_no is loaded and written,
        // and nothing is saved when no record matches.
        if (ObjectUtils.isEmpty(voucherAlbumId)) {
            return;
        }
        DynamicObject[] attachObjs;
        if (isFileAttach) {
            QFilter fileAttachFilter =
                new QFilter("eafc_archive_entryid", "=", voucherAlbumId).and("eafc_archive_type", "=", "3");
            attachObjs =
                BusinessDataServiceHelper.load(TREE_ENTITY, "eafc_voucher_no", fileAttachFilter.toArray());
        }
        else {
            QFilter voucherAttachFilter =
                new QFilter("eafc_parentid", "=", voucherAlbumId.toString()).and("eafc_archive_type", "=", "3");
            attachObjs =
                BusinessDataServiceHelper.load(TREE_ENTITY, "eafc_voucher_no", voucherAttachFilter.toArray());
        }
        if (attachObjs == null || attachObjs.length == 0) {
            return;
        }
        for (DynamicObject attachObj : attachObjs) {
            if (attachObj == null) {
                continue;
            }
            attachObj.set("eafc_voucher_no", voucherNo);
        }
        SaveServiceHelper.save(attachObjs);
    }

    /**
     * 设置为凭证
     */
    public void setVoucher() {
        // Turns the focused attachment into a voucher. It creates a new voucher node and record
        // with a fresh id under the file catalog, moves the following leaf siblings under it as
        // attachments with fresh ids, deletes the old records, then reorders and renames the
        // catalog.
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        TreeView tree = (TreeView)plugin.getView().getControl(LEFT_TREE_KEY);
        String focusId = getFocusNodeId();
        if (StringUtils.isEmpty(focusId)) {
            plugin.getView().showTipNotification("请选中节点进行设置");
            return;
        }
        TreeNode focusNode = rootNode.getTreeNode(focusId, 5);

        if (focusNode == null) {
            plugin.getView().showTipNotification("请选中节点进行设置");
            return;
        }

        String focusNodeType = focusNode.getType();
        if (focusNode == null) {
            plugin.getView().showTipNotification("请选中节点进行设置");
            return;
        }
        String parentId = focusNode.getParentid();
        TreeNode parentNode = rootNode.getTreeNode(parentId, 5);

        // Only "attach" nodes can become vouchers; any other focused type stops with a tip.
        if (!"attach".equals(focusNodeType)) {
            plugin.getView().showTipNotification("只能将附件设置为凭证");
            return;
        }

        TreeNode fileNode;
        // The attachment sits either directly in the file catalog or under a voucher whose parent
        // is the catalog. In both cases the new voucher goes into the catalog.
        if ("file_catalog".equals(parentNode.getType())) {
            fileNode = parentNode;
        }
        else {
            String grandParentId = parentNode.getParentid();
            TreeNode grandParentNode = rootNode.getTreeNode(grandParentId, 5);
            fileNode = grandParentNode;
        }
        // 父节点中的所有子节点
        List<TreeNode> fileNodeChildren = parentNode.getChildren();
        fileNode.setExpend(true);
        fileNode.setIsOpened(true);
        // 常用方法类
        FileTreeService fileTreeService = new FileTreeService();
        int index = 0;
        int focusIndex = 0;
        // 新选中节点
        TreeNode newFocusNode = null;
        List<Long> needDeleteNode = new ArrayList<>(8);
        List<TreeNode> needSaveNodes = new ArrayList<>(8);
        for (TreeNode fileChild : fileNodeChildren) {
            String childId = fileChild.getId();
            // focusId is switched to the new node's id so the moved siblings below take the new
            // voucher as their parent.
            if (focusId.equals(childId)) {
                focusIndex = index;
                String oldText = fileChild.getText();

                // Adds the "凭证-" prefix that voucherToAttach strips again, so a round trip
                // restores the name.
                String newText = "凭证-".concat(oldText);

                String fileId = fileChild.getId();

                needDeleteNode.add(Long.valueOf(fileId));

                newFocusNode = fileTreeService.copyNewNode(fileChild, fileNode.getId(), false, true, newText);
                newFocusNode.setType("voucher");
                newFocusNode.setExpend(true);

                focusId = newFocusNode.getId();

                needSaveNodes.add(newFocusNode);

                DynamicObject oldFile =
                    BusinessDataServiceHelper.loadSingle(Long.parseLong(fileId), TREE_ENTITY);

                DynamicObject newFile = fileTreeService.copyTreeNodeObj(oldFile);

                // The copied record takes the new node's id, stops being a leaf, gets archive type
                // "2", and uses its own id as long number.
                newFile.set("id", Long.valueOf(newFocusNode.getId()));
                newFile.set("eafc_is_leaf", "0");
                newFile.set("eafc_parentid", fileNode.getId());
                newFile.set("eafc_node_name", newText);
                newFile.set("eafc_archive_type", "2");
                newFile.set("eafc_long_number", newFocusNode.getId());
                SaveServiceHelper.save(new DynamicObject[] {newFile});
            }
            index++;
        }
        Map<Long, String> oldNewFileMap = new HashMap<>(8);

        // Only leaves after the focused position move. For example catalog children [A1, A2,
        // V1(with children), A3] with A1 focused move A2 and A3 under the new voucher and leave V1
        // in place.
        if (fileNodeChildren != null && fileNodeChildren.size() > 0) {
            for (int i = 0; i < fileNodeChildren.size(); i++) {
                if (i > focusIndex) {
                    TreeNode fileChild = fileNodeChildren.get(i);
                    if (fileChild.isLeaf() && newFocusNode != null) {
                        TreeNode newNode = fileTreeService.copyNewNode(fileChild, focusId, true, false, null);
                        newFocusNode.addChild(newNode);
                        needDeleteNode.add(Long.valueOf(fileChild.getId()));

                        oldNewFileMap.put(Long.valueOf(fileChild.getId()), newNode.getId());
                    }
                }
            }
        }
        if (oldNewFileMap.size() > 0) {
            // Each moved record is copied under its new id with the new voucher as parent and long
            // number "voucherId.newId". For example voucher 900 and new child 901 give "900.901".
            DynamicObject[] oldFiles = BusinessDataServiceHelper.load(oldNewFileMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(TREE_ENTITY));
            List<DynamicObject> newFileObjs = new ArrayList<>(8);
            for (int i = 0; i < oldFiles.length; i++) {
                DynamicObject oldFile = oldFiles[i];
                if (oldFile == null) {
                    continue;
                }
                String oldFileId = oldFile.getString("id");
                String newFileId = oldNewFileMap.get(Long.valueOf(oldFileId));

                DynamicObject newFileObj = fileTreeService.copyTreeNodeObj(oldFile);
                newFileObj.set("id", newFileId);
                if (null != newFocusNode) {
                    newFileObj.set("eafc_parentid", newFocusNode.getId());
                    if (StringUtils.isNotEmpty(newFocusNode.getId()) && StringUtils.isNotEmpty(newFileId)) {
                        newFileObj.set("eafc_long_number", newFocusNode.getId().concat(".").concat(newFileId));
                    }
                }
                newFileObjs.add(newFileObj);
            }
            SaveServiceHelper.save(newFileObjs.toArray(new DynamicObject[0]));
        }
        // 删除旧的附件节点
        for (Long nodeId : needDeleteNode) {
            parentNode.deleteChildNode(nodeId.toString());
        }
        QFilter deleteIdFilter = new QFilter("id", "in", needDeleteNode);
        DeleteServiceHelper.delete(TREE_ENTITY, deleteIdFilter.toArray());

        // 把新的节点添加到父节点下
        fileNode.addChild(newFocusNode);
        rootNode.setExpend(true);
        rootNode.setIsOpened(true);

        tree.setRootVisible(false);
        // 设置树形菜单可拖拽
        tree.setDroppable(true);

        // Sorting by the "index" data keeps the new voucher in the place the attachment held. The
        // rename uses the collect dimension, with "1" when no collect info loads.
        orderNode(fileNode.getChildren());

        String collectDimension = "1";
        DynamicObject collectInfo = getCollectInfo();

        if (collectInfo != null) {
            collectDimension = getCollectInfo().getString("eafc_collect_dimension");
        }
        fileTreeService.setNewNodeName(fileNode, collectDimension);

        // Pushes the changed tree to the client, then caches it so the next edit starts from this
        // state.
        tree.updateNode(rootNode);
        plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 将凭证或者影像单据中的文件 设置为附件或者封面
     *
     * @param targetNodeType 设置目标类型
     */
    public void setAttach(String targetNodeType) {
        // Reads the focus from the client's tree state and the classification type from the page
        // cache, then hands off. targetNodeType matters only on the bill path.
        TreeNode rootNode = SerializationUtils.fromJsonString(plugin.getPageCache().get(ROOT_NODE_KEY), TreeNode.class);
        TreeView tree = (TreeView)plugin.getView().getControl(LEFT_TREE_KEY);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusId = treeState.getFocusNodeId();
        TreeNode focusNode = rootNode.getTreeNode(focusId, 5);
        if (focusNode == null) {
            plugin.getView().showTipNotification("请选中节点进行设置");
            return;
        }

        String classificationType = plugin.getView().getPageCache().get(CURRENT_CLASSIFICATION_TYPE);
        if ("PZ".equals(classificationType)) {
            setVoucherToAttach(focusNode, rootNode, tree);
        }
        else if ("DY".equals(classificationType)) {
            setBillAttach(focusNode, rootNode, tree, targetNodeType);
        }
    }

    /**
     * 凭证设置为附件
     * 
     * @param focusNode
     * @param rootNode
     * @param tree
     */
    public void setVoucherToAttach(TreeNode focusNode, TreeNode rootNode, TreeView tree) {

        // Turns the focused voucher into an attachment. If a voucher precedes it in the catalog,
        // the voucher and its attachments move under that earlier voucher. If none precedes it,
        // its attachments move up to catalog level and it stays where it is.
        FileTreeService fileTreeService = new FileTreeService();
        String focusNodeType = focusNode.getType();
        if (!"voucher".equals(focusNodeType)) {
            plugin.getView().showTipNotification("只能将凭证设置为附件");
            return;
        }
        String fileNodeId = focusNode.getParentid();
        TreeNode fileNode = rootNode.getTreeNode(fileNodeId, 5);

        // Every catalog child must carry a "pkValue" in its data, because the loop below parses it
        // for each child.
        Map<String, Object> data = (Map<String, Object>)focusNode.getData();

        Long focusPkValue = Long.parseLong(data.get("pkValue").toString());

        // Captured before voucherToAttach clears the node's children, so the attachments can still
        // be moved afterwards.
        List<TreeNode> voucherChildren = focusNode.getChildren();
        int preVoucherNodeIndex = -1;
        List<TreeNode> fileNodeChildren = fileNode.getChildren();
        // Records the last voucher seen before reaching the focused one. For example [V1, A1,
        // V2(focus)] gives index 0, and [A1, V2(focus)] gives -1.
        for (int i = 0; i < fileNodeChildren.size(); i++) {
            TreeNode fileNodeChild = fileNodeChildren.get(i);
            if (fileNodeChild == null) {
                continue;
            }
            Map<String, Object> fileChildData = (Map<String, Object>)fileNodeChild.getData();
            Long fileChildPkValue = Long.parseLong(fileChildData.get("pkValue").toString());

            if (focusPkValue.equals(fileChildPkValue)) {
                break;
            }
            else if ("voucher".equals(fileNodeChild.getType())) {
                preVoucherNodeIndex = i;
            }
        }
        voucherToAttach(focusNode, focusPkValue);

        String collectDimension = "1";
        DynamicObject collectInfo = getCollectInfo();

        if (collectInfo != null) {
            collectDimension = collectInfo.getString("eafc_collect_dimension");
        }

        // The first voucher with no attachments simply becomes a catalog-level attachment in
        // place, so only a rename and save remain.
        boolean hasNoChildFile = preVoucherNodeIndex == -1 && (voucherChildren == null || voucherChildren.isEmpty());
        if (hasNoChildFile) {
            fileTreeService.setNewNodeName(fileNode, collectDimension);
            tree.updateNode(rootNode);
            plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
            return;
        }
        TreeNode preVoucherNode;

        if (preVoucherNodeIndex == -1) {
            preVoucherNode = fileNode;
        }
        else {
            preVoucherNode = fileNodeChildren.get(preVoucherNodeIndex);
        }

        if (voucherChildren == null || voucherChildren.isEmpty()) {
            voucherChildren = new ArrayList<>(1);
        }
        List<TreeNode> newChildrenNode = new ArrayList<>(voucherChildren.size() + 1);

        List<Long> childPkValues = new ArrayList<>(8);
        // The focused node itself moves only under an earlier voucher, where it is appended after
        // its own former attachments. In the other case it stays as a catalog child.
        if (preVoucherNodeIndex != -1) {
            voucherChildren.add(focusNode);
            fileNode.deleteChildNode(focusNode.getId());
        }
        for (TreeNode voucherChildNode : voucherChildren) {
            if (voucherChildNode == null) {
                continue;

            }
            // Each moved node is retagged as a closed leaf attachment under its new parent,
            // keeping its data.
            voucherChildNode.setParentid(preVoucherNode.getId());
            setNodeInfo(voucherChildNode, true, false, false, "attach", null, null);
            newChildrenNode.add(voucherChildNode);

            String id = voucherChildNode.getId();
            if (StringUtils.isNotEmpty(id)) {
                childPkValues.add(Long.valueOf(id));
            }
        }
        focusNode.setChildren(null);
        preVoucherNode.addChildren(newChildrenNode);

        if (!childPkValues.isEmpty()) {
            DynamicObject[] childNodeInfos = BusinessDataServiceHelper.load(childPkValues.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType(TREE_ENTITY));
            for (int i = 0; i < childNodeInfos.length; i++) {
                DynamicObject childNodeInfo = childNodeInfos[i];
                // Stored parent, type "3" and long number "catalogId.parentId" are written. For
                // example catalog 100 and earlier voucher 200 give "100.200"; with no earlier
                // voucher the parent is the catalog and the value is "100.100".
                childNodeInfo.set("eafc_parentid", preVoucherNode.getId());
                childNodeInfo.set("eafc_archive_type", "3");
                childNodeInfo.set("eafc_long_number", fileNodeId.concat(".").concat(preVoucherNode.getId()));
            }
            SaveServiceHelper.save(childNodeInfos);
        }
        orderNode(fileNode.getChildren());
        fileTreeService.setNewNodeName(fileNode, collectDimension);

        tree.updateNode(rootNode);

        plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 单据节点中的文件设置为附件或者封面
     * 
     * @param focusNode
     * @param rootNode
     * @param tree
     * @param targetNodeType
     */
    public void setBillAttach(TreeNode focusNode, TreeNode rootNode, TreeView tree, String targetNodeType) {
        // Moves a file between bills. Target "cover" splits the bill at the focused attachment,
        // making it the cover of a new bill. Target "attach" merges the focused bill into the
        // previous bill.
        String focusNodeType = focusNode.getType();
        // Target "attach" accepts only invoice or cover nodes, and target "cover" accepts only
        // attachment nodes.
        boolean isAttachCoverInvoice = "attach".equals(targetNodeType) && !"invoice".equals(focusNodeType)
            && !"cover".equals(focusNodeType);
        if (isAttachCoverInvoice) {
            plugin.getView().showTipNotification("只能将单据的发票或封面文件设置为附件");
            return;
        }
        if ("cover".equals(targetNodeType) && !"attach".equals(focusNodeType)) {
            plugin.getView().showTipNotification("只能将单据的附件文件设置为封面");
            return;
        }
        String focusParentId = focusNode.getParentid();
        if (StringUtils.isEmpty(focusParentId)) {
            plugin.getView().showTipNotification("找不到当前文件的父节点");

            return;
        }
        TreeNode focusParentNode = rootNode.getTreeNode(focusParentId, 5);

        if (focusParentNode == null) {
            plugin.getView().showTipNotification("找不到当前文件的父节点");
            return;
        }

        // The file hangs either directly under its bill or under a catalog inside the bill, so the
        // bill is the parent or the grandparent.
        TreeNode focusBillNode = null;
        if ("bill".equals(focusParentNode.getType())) {
            focusBillNode = focusParentNode;
        }
        if (focusBillNode == null) {
            String parentParentNodeId = focusParentNode.getParentid();
            if (StringUtils.isEmpty(parentParentNodeId)) {
                plugin.getView().showTipNotification("找不到当前文件的父节点");

                return;
            }
            TreeNode parentParentNode = rootNode.getTreeNode(parentParentNodeId, 5);

            if (parentParentNode == null || !"bill".equals(parentParentNode.getType())) {
                plugin.getView().showTipNotification("找不到单据编号节点");

                return;

            }
            focusBillNode = parentParentNode;
        }
        String billParentNodeId = focusBillNode.getParentid();
        if (StringUtils.isEmpty(billParentNodeId)) {
            plugin.getView().showTipNotification("找不到单据节点的父节点");
            return;
        }
        TreeNode billParentNode = rootNode.getTreeNode(billParentNodeId, 5);
        if (billParentNode == null) {
            plugin.getView().showTipNotification("找不到单据节点的父节点");
            return;
        }
        String billNodeId = focusBillNode.getId();
        // Catalog ids are the bill id plus "-0" for covers (index 0) and "-2" for attachments
        // (index 2). The new bill takes the focused file's index, so sorting puts it where that
        // file was. For example attachments [A1, A2, A3, A4] with A2 as target give a new bill
        // with cover A2 and attachments A3 and A4, while A1 stays.
        if ("cover".equals(targetNodeType)) {
            FileTreeService fileTreeService = new FileTreeService();
            Long pkValue = DBServiceHelper.genGlobalLongId();

            String newBillNodePkStr = pkValue.toString();

            TreeNode newBillNode = new TreeNode(billParentNodeId, newBillNodePkStr, "影像单据编号", tree);

            newBillNode.setType("bill");
            JSONObject newBillData = new JSONObject();

            newBillData.put("pkValue", newBillNodePkStr);
            Map<String, Object> attachData = (Map<String, Object>)focusNode.getData();

            newBillData.put("index", attachData.get("index"));
            setNodeInfo(newBillNode, false, true, true, "bill", newBillData, null);

            String coverParentId = newBillNodePkStr.concat("-0");

            TreeNode coverParentNode = new TreeNode(newBillNode.getId(), coverParentId, "封面", true);
            coverParentNode.setType("cover_catalog");
            JSONObject coverParentData = new JSONObject();

            coverParentData.put("index", Integer.valueOf(0));
            coverParentData.put("pkValue", coverParentId);
            coverParentNode.setData(coverParentData);
            newBillNode.addChild(coverParentNode);

            String attachCatalogId = newBillNodePkStr.concat("-2");
            TreeNode attachParentNode = new TreeNode(newBillNode.getId(), attachCatalogId, "附件", true);
            JSONObject attachParentData = new JSONObject();
            attachParentNode.setType("attach_catalog");
            attachParentData.put("index", Integer.valueOf(2));
            attachParentData.put("pkValue", attachCatalogId);
            attachParentNode.setData(attachParentData);
            newBillNode.addChild(attachParentNode);

            // Must run before the focused node is removed, because getNextChildren locates it
            // among its siblings.
            List<TreeNode> needMoveNodes = getNextChildren(focusNode, rootNode);
            focusParentNode.deleteChildNode(focusNode.getId());

            List<Long> oldAttachIdList = new ArrayList<>();
            if (!needMoveNodes.isEmpty()) {
                for (TreeNode needMoveNode : needMoveNodes) {
                    oldAttachIdList.add(Long.valueOf(needMoveNode.getId()));
                    focusParentNode.deleteChildNode(needMoveNode.getId());
                    needMoveNode.setParentid(attachParentNode.getId());
                }
            }
            focusNode.setParentid(coverParentNode.getId());
            focusNode.setType(targetNodeType);

            coverParentNode.addChild(focusNode);
            coverParentNode.setIsOpened(true);

            attachParentNode.addChildren(needMoveNodes);
            attachParentNode.setIsOpened(true);

            billParentNode.addChild(newBillNode);

            DynamicObject focusAttachObj =
                BusinessDataServiceHelper.loadSingle(focusNode.getId(), EntityMetadataCache.getDataEntityType(TREE_ENTITY));

            // 修改附件的parent id
            if (oldAttachIdList.size() > 0) {
                // In the database the moved attachments point at the new bill id, while in the
                // tree they sit under the new bill's attachment catalog.
                DynamicObject[] focusNextAttachObjs = BusinessDataServiceHelper.load(oldAttachIdList.toArray(new Long[0]),
                    EntityMetadataCache.getDataEntityType(TREE_ENTITY));
                if (focusNextAttachObjs != null && focusNextAttachObjs.length > 0) {
                    for (int m = 0; m < focusNextAttachObjs.length; m++) {
                        DynamicObject focusNextAttachObj = focusNextAttachObjs[m];
                        focusNextAttachObj.set("eafc_parentid", newBillNodePkStr);
                    }
                    SaveServiceHelper.save(focusNextAttachObjs);
                }
            }

            // By this point the moved attachments are saved but the tree is neither updated nor
            // cached, so returning here leaves the old tree on screen.
            if (focusAttachObj == null) {
                plugin.getView().showTipNotification("数据库中找不到当前节点信息");
                return;
            }
            focusAttachObj.set("eafc_parentid", newBillNodePkStr);
            focusAttachObj.set("eafc_archive_type", "1");

            // The new bill record is a clone of the cover record with a generated id, no leaf
            // flag, the bill name and type "5". Cover and bill are saved in one call.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject billObj = (DynamicObject)cloneUtils.clone(focusAttachObj);

            billObj.set("id", pkValue);
            billObj.set("eafc_is_leaf", "0");
            billObj.set("eafc_node_name", "影像单据编号");
            billObj.set("eafc_archive_type", "5");

            SaveServiceHelper.save(new DynamicObject[] {focusAttachObj, billObj});
            orderNode(billParentNode.getChildren());
            tree.updateNode(rootNode);
            plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
            return;
        }
        // The focused bill merges into the previous sibling bill, so the first bill has nowhere to
        // go and is refused.
        TreeNode preBillNode = null;
        for (int i = 0; i < billParentNode.getChildren().size(); i++) {
            TreeNode billSonNode = billParentNode.getChildren().get(i);
            if (!focusBillNode.getId().equals(billSonNode.getId())) {
                continue;
            }
            int preBillIndex = i - 1;
            if (preBillIndex < 0) {
                plugin.getView().showTipNotification("第一个单据节点的封面不允许设置为附件");
                return;

            }
            preBillNode = billParentNode.getChildren().get(preBillIndex);
            break;
        }
        if (preBillNode == null) {
            plugin.getView().showTipNotification("找不到当前单据节点的上一个节点");
            return;
        }
        String preBillNodeId = preBillNode.getId();

        List<TreeNode> preBillChildNode = preBillNode.getChildren();
        TreeNode targetAttachCatalogNode = null;

        // An existing attachment catalog is reused when the previous bill has one. Otherwise a
        // "prevId-2" catalog with index 2 is created.
        boolean isPreNodeNotEmpty = preBillChildNode != null && !preBillChildNode.isEmpty() && "attach".equals(targetNodeType);
        if (isPreNodeNotEmpty) {
            for (TreeNode preChildNode : preBillChildNode) {
                if (preChildNode == null) {
                    continue;
                }
                if (!"attach_catalog".equals(preChildNode.getType())) {
                    continue;
                }
                targetAttachCatalogNode = preChildNode;
                break;
            }
        }
        if (targetAttachCatalogNode == null) {
            JSONObject catalogData = new JSONObject();

            String attachCatalogId = preBillNodeId.concat("-2");
            targetAttachCatalogNode = new TreeNode(preBillNodeId, attachCatalogId, "附件", true);
            catalogData.put("index", Integer.valueOf(2));
            catalogData.put("pkValue", attachCatalogId);
            preBillNode.addChild(targetAttachCatalogNode);
            targetAttachCatalogNode.setData(catalogData);
        }

        List<TreeNode> focusBillSonNodes = focusBillNode.getChildren();
        List<TreeNode> needMoveAttaches = null;
        // Takes the attachment catalog's children. If several catalogs had that type, the last one
        // would win.
        for (TreeNode focusBillSonNode : focusBillSonNodes) {
            if (focusBillSonNode == null) {
                continue;
            }
            if (!"attach_catalog".equals(focusBillSonNode.getType())) {
                continue;

            }
            needMoveAttaches = focusBillSonNode.getChildren();
        }

        billParentNode.deleteChildNode(focusBillNode.getId());

        if (needMoveAttaches == null) {
            needMoveAttaches = new ArrayList<>(8);
        }

        // The focused file is appended after the bill's own attachments and joins them in the
        // previous bill's catalog.
        needMoveAttaches.add(focusNode);

        List<Long> needMoveAttachIds = new ArrayList<>();
        for (TreeNode needMoveAttach : needMoveAttaches) {
            if (needMoveAttach == null) {
                continue;
            }
            needMoveAttach.setParentid(targetAttachCatalogNode.getId());
            needMoveAttach.setType(targetNodeType);
            targetAttachCatalogNode.addChild(needMoveAttach);
            needMoveAttachIds.add(Long.valueOf(needMoveAttach.getId()));
        }
        targetAttachCatalogNode.setIsOpened(true);
        DynamicObject[] needMoveObjs = BusinessDataServiceHelper.load(needMoveAttachIds.toArray(new Long[0]),
            EntityMetadataCache.getDataEntityType(TREE_ENTITY));
        for (int i = 0; i < needMoveObjs.length; i++) {
            DynamicObject needMoveObj = needMoveObjs[i];
            // Every moved record gets the previous bill as parent, type "3" and the same long
            // number "prevBillId.focusId". For example previous bill 300 and focused file 401 give
            // "300.401" for all of them.
            needMoveObj.set("eafc_parentid", preBillNodeId);
            needMoveObj.set("eafc_archive_type", "3");
            needMoveObj.set("eafc_long_number", preBillNodeId.concat(".").concat(focusNode.getId()));
        }

        SaveServiceHelper.save(needMoveObjs);

        // Only the emptied bill's own record is deleted; its moved files already point at the
        // previous bill.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(TREE_ENTITY),
            new Object[] {Long.valueOf(billNodeId)});

        // Sorts the receiving catalog so the moved files take their place by index.
        orderNode(targetAttachCatalogNode.getChildren());
        tree.updateNode(rootNode);

        plugin.getView().getPageCache().put(ROOT_NODE_KEY, SerializationUtils.toJsonString(rootNode));
    }

    /**
     * Entry point for temporary save, submit, manual submit and re-recognition. isTempSave only
     * reaches validateVoucherAlbum, and submitHand and isRecognition only reach
     * validateInvoiceAndHd.
     */
    public void submitFile(boolean isTempSave, boolean submitHand, boolean isRecognition) {

        String collectDimension = plugin.getView().getPageCache().get(CURRENT_DIMENSION);
        ArchiveCollectService archiveCollectService = new ArchiveCollectService(plugin);

        DynamicObject collectInfo = getCollectInfo();

        if (collectInfo == null) {
            plugin.getView().showTipNotification("找不到采集信息");
            return;
        }

        String oldTaskStatus = collectInfo.getString("eafc_task_status");
        String classificationType = collectInfo.getString("eafc_business_type.number");

        boolean isFphd = "FP".equals(classificationType) || "HD".equals(classificationType);

        // A task with status "3" returns silently unless it is an invoice or receipt task, which
        // can still be revalidated.
        if ("3".equals(oldTaskStatus) && !isFphd) {
            return;
        }
        if ("DY".equals(classificationType)) {
            archiveCollectService.validateBill(collectInfo);
        }
        else if (isFphd) {
            archiveCollectService.validateInvoiceAndHd(classificationType, collectInfo, submitHand, isRecognition);
        }
        else {
            // The remaining built-in types are the configured entity map minus voucher, invoice,
            // bill and receipt. Custom business numbers take priority over that map. Anything
            // else, including "PZ", falls through to the voucher checks chosen by dimension.
            BusinessTypeConfig config = new BusinessTypeConfig();
            Map<String, String> copyMap = config.getEntityMap();
            copyMap.remove("PZ");
            copyMap.remove("FP");
            copyMap.remove("DY");
            copyMap.remove("HD");
            List<String> busNumList = config.getCustomBusNumList();
            if (copyMap.containsKey(classificationType) && !busNumList.contains(classificationType)) {
                // 其他内置业务类型
                archiveCollectService.validateOtherType(collectInfo);
            }
            else if (busNumList.contains(classificationType)) {
                // 自定义业务类型的
                archiveCollectService.validateCusBusOtherType(collectInfo);
            }
            else {
                DynamicObjectCollection voucherInfos = collectInfo.getDynamicObjectCollection("eafc_archive_info_ent");
                if ("1".equals(collectDimension)) {
                    archiveCollectService.validateVoucherAlbum(voucherInfos, collectInfo, isTempSave);
                }
                else if ("3".equals(collectDimension)) {
                    archiveCollectService.validateVoucher((Long.valueOf(collectInfo.getLong("id"))));
                }
                else {
                    archiveCollectService.validateVoucher(voucherInfos, collectInfo);
                }
            }
        }
    }

    /**
     * The id comes from the client's tree state and can be empty when no node is focused.
     */
    public String getFocusNodeId() {
        TreeView tree = (TreeView)plugin.getView().getControl(LEFT_TREE_KEY);
        TreeView.TreeState treeState = tree.getTreeState();
        String focusId = treeState.getFocusNodeId();
        return focusId;
    }

    /**
     * Retags the node as a closed leaf attachment, drops its children reference, and strips a
     * leading "凭证-" (3 characters). For example "凭证-a.pdf" becomes "a.pdf". The stored record gets
     * type "3", the new name and a modify date, but its parent is left unchanged.
     */
    private void voucherToAttach(TreeNode focusNode, Long pkValue) {
        setNodeInfo(focusNode, true, false, false, "attach", null, null);

        focusNode.setChildren(null);

        String oldText = focusNode.getText();
        String newText = oldText;

        if (oldText.startsWith("凭证-")) {
            newText = oldText.substring(3);
        }

        focusNode.setText(newText);

        DynamicObject nodeObj = BusinessDataServiceHelper.loadSingle(pkValue, TREE_ENTITY);
        nodeObj.set("eafc_modifydate", new Date());
        nodeObj.set("eafc_archive_type", "3");
        nodeObj.set("eafc_node_name", newText);

        SaveServiceHelper.save(new DynamicObject[] {nodeObj});
    }

    /**
     * 节点按照index 从小到大排序
     * 
     * @param nodeList
     */
    public void orderNode(List<TreeNode> nodeList) {
        // Recurses first, turning empty child lists into null so those nodes render as leaves,
        // then sorts this level by the "index" data. Recursion never passes an empty list, so the
        // tip appears only for the list given by the caller.
        if (nodeList == null || nodeList.isEmpty()) {
            plugin.getView().showTipNotification("文件节点下无任何文件信息");
            return;
        }
        for (TreeNode node : nodeList) {
            if (node == null) {
                continue;
            }
            List<TreeNode> children = node.getChildren();
            if (children == null || children.isEmpty()) {
                node.setChildren(null);
            }
            else {
                orderNode(children);
            }
        }

        // Every node needs a Map data with an "index" entry. Indexes 2, 0, 1 sort to 0, 1, 2, and
        // Collections.sort keeps nodes with equal indexes in their current order.
        Collections.sort(nodeList, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode node1, TreeNode node2) {
                Map<String, Object> data1 = (Map<String, Object>)node1.getData();
                Map<String, Object> data2 = (Map<String, Object>)node2.getData();

                int index1 = Integer.valueOf(data1.get("index").toString());
                int index2 = Integer.valueOf(data2.get("index").toString());

                return index1 - index2;
            }
        });
    }

    /**
     * The pk arrives as the "collectInfoPk" custom parameter. A missing parameter or a missing
     * record shows a tip and returns null, so callers only need a null check.
     */
    public DynamicObject getCollectInfo() {
        Object collectInfoPk = plugin.getView().getFormShowParameter().getCustomParam("collectInfoPk");
        if (collectInfoPk == null) {
            plugin.getView().showTipNotification("没有传入采集信息的主键");
            return null;
        }
        DynamicObject collectInfo =
            BusinessDataServiceHelper.loadSingle(Long.valueOf(collectInfoPk.toString()), "eafc_archive_info");
        if (collectInfo == null) {
            plugin.getView().showTipNotification("找不到采集信息");
            return null;
        }
        return collectInfo;
    }

    // 弹出确认框
    public void showOkConfirmForm(String okBtnName, String title, String param) {
        // A single OK button labelled okBtnName. title is the main text, param the detail, and
        // every such dialog reports to the fixed callback id "exit_confirm_back".
        Map<Integer, String> btnNameMaps = new HashMap<>(2);

        btnNameMaps.put(MessageBoxResult.OK.getValue(), okBtnName);
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("exit_confirm_back", plugin);
        plugin.getView().showConfirm(title, param, MessageBoxOptions.OK, ConfirmTypes.Default, callBackListener,
            btnNameMaps);
    }

    // 弹出确认框
    public void showConfirmForm(String yesBtnName, String noBtnName, String title, String callBackId) {
        // Yes and No buttons with the given labels. callBackId tells the plugin's confirm handler
        // which dialog was answered, for example VOUCHER_SUBMIT.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);

        btnNameMaps.put(MessageBoxResult.Yes.getValue(), yesBtnName);
        btnNameMaps.put(MessageBoxResult.No.getValue(), noBtnName);
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(callBackId, plugin);
        plugin.getView().showConfirm(title, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener,
            btnNameMaps);
    }

    /**
     * 真正的关闭事件
     */
    private void trulyClose() {
        // The "quit" marker is written before close() so that close handling which reads the page
        // cache sees it during this close.
        plugin.getView().getPageCache().put("confirm_result", "quit");
        plugin.getView().close();
    }
}
