/*
 * Fills archive record objects from parsed XML data and appends rows for their electronic files.
 * Subclasses supply the saving, archive-numbering and check-status steps. The shared helpers turn
 * a currency code or name into a currency id, copy mapped XML values onto matching properties, and
 * add file entry rows. insertAppend reads the parsed file tree and matches each chosen node to a
 * queryTree row by id. For each match it adds one row whose code is built from the business type,
 * today's date and a daily counter kept in the distributed cache.
 */
package kd.eafc.collect.service;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.StringUtil;

/**
 * @Description 添加单据业务数据
 */
public abstract class AbstractArcBusinessService {
    private static final Log LOGGER = LogFactory.getLog(AbstractBusinessService.class);
    /**
     * Shared cache region that holds the per-day serial counters, so every service using this
     * region draws numbers from the same sequence.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");
    /**
     * Entry collection on the archive object that receives one new row per matched file.
     */
    private static final String FILE_ENTITY_NAME = "eafc_entryfile";
    private InvoiceService invoiceService = new InvoiceService();
    /**
     * Prefix of the counter key; the yyyyMMdd date is appended, giving each day its own counter,
     * e.g. attachment_serial20231107.
     */
    private static final String ATTACHMENT_SERIAL_KEY = "attachment_serial";

    public abstract List<DynamicObject> arcPackageSaveData(DynamicObject arcObject, DynamicObject packageObject,
                                                           TreeNode rootNode, Integer index);

    public abstract DynamicObject saveMainData(DynamicObject mainObject,
                                                    Map<String, Object> dataMap, ICustomArcMetaGen metaGen);

    public abstract void updateArchiveNum(DynamicObject arcObject);

    public abstract void updateCheckStatus(DynamicObject arcObject);

    public abstract int getInoiveRloationCout(DynamicObject arcObject);

    /**
     * Replaces the currency text with the id of a bd_currency record whose number or name equals
     * it after upper-casing, so "cny" is looked up as "CNY". When the value is blank or nothing
     * matches, the entry is left unchanged, so afterwards it may hold either text or an id.
     */
    public void setCurrency(Map<String, Object> xmlDataMap) {
        if (xmlDataMap.get("currency") != null && StringUtil.isNotBlank(xmlDataMap.get("currency").toString())) {
            String currency = xmlDataMap.get("currency").toString().toUpperCase();
            //根据币种编码或者名称查找币种
            DynamicObject currencyObject = QueryServiceHelper.queryOne("bd_currency", "id",
                    new QFilter("number", "=", currency).or("name", "=", currency).toArray());
            if (currencyObject != null){
                xmlDataMap.put("currency", currencyObject.get("id"));
            }
        }
    }


    /**
     * For each property of the object's type, fieldRelation.inverse() maps the property name back
     * to its XML key, and the value is copied only when that key is present. DateTimeProp values
     * are parsed through DateUtils.parseDate first; all others are stored as they are.
     */
    public void setDynamicObjectProperty(DynamicObject dynamicObject, Map<String, Object> xmlDataMap,
                                         BiMap<String, String> fieldRelation) {
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : properties) {
            if (xmlDataMap.containsKey(fieldRelation.inverse().get(prop.getName()))) {
                if (prop instanceof DateTimeProp) {
                    dynamicObject.set(prop.getName(), DateUtils.parseDate(xmlDataMap.get(fieldRelation.inverse().get(prop.getName()))));
                } else {
                    dynamicObject.set(prop.getName(), xmlDataMap.get(fieldRelation.inverse().get(prop.getName())));
                }
            }
        }
    }

    /**
     * 导入电子附件解析树增加根节点，第一个根节点为电子凭证，第二个为电子附件
     */
    public void insertAppend(Map<String, Object> paramMap, DynamicObject dynamicObject, StringBuilder logString) {
        // paramMap must carry "file-list" and "queryTree" here, and "businessType" for the private
        // overload below.
        TreeNode fileNode = (TreeNode) paramMap.get("file-list");
        DynamicObjectCollection queryTree = (DynamicObjectCollection) paramMap.get("queryTree");
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection(FILE_ENTITY_NAME);
        objectCollection.getDynamicObjectType();
        if (null != fileNode && fileNode.getChildren() != null) {
            // Only the first child under the main file group is recorded, as type "1".
            TreeNode mainFileNode = fileNode.getChildren().get(0);
            List<TreeNode> mainChilds = mainFileNode.getChildren();
            if (mainChilds != null && mainChilds.size() > 0) {
                TreeNode node = mainChilds.get(0);
                addNewFileTypeCollection(objectCollection, paramMap, queryTree, node, "1");
            }
            // The second child of file-list is read as the attachment group, so any non-empty
            // file-list needs at least two children; each attachment becomes a type "2" row.
            TreeNode attachmentNode = fileNode.getChildren().get(1);
            List<TreeNode> attachChilds = attachmentNode.getChildren();
            if (attachChilds != null && attachChilds.size() > 0) {
                for (TreeNode node : attachChilds) {
                    addNewFileTypeCollection(objectCollection, paramMap, queryTree, node, "2");
                }
            }
        }
    }

    private void addNewFileTypeCollection(DynamicObjectCollection objectCollection, Map<String, Object> paramMap,
                                          DynamicObjectCollection queryTree, TreeNode inputNode,
                                          String fileType) {
        // Matches by comparing the row's id as a string with the node id; the first match wins.
        Optional<DynamicObject> queryOpt = queryTree.stream()
                .filter(dynamicObject ->
                        dynamicObject.getString("id").equals(inputNode.getId()))
                .findFirst();

        // Nodes without a matching queryTree row add no entry row and raise no error.
        if (!queryOpt.isPresent()) {
            return;
        }
        DynamicObject treeInfo = queryOpt.get();
        String businessType = ((DynamicObject) paramMap.get("businessType")).getString("eafc_fcategory_code");
        addNewFileTypeCollection(objectCollection, treeInfo,  fileType, businessType);
    }

    /**
     * 添加文件下的子电子档案
     *
     * @param objectCollection
     * @param treeInfo         档案树
     * @param fileType
     */
    public void addNewFileTypeCollection(DynamicObjectCollection objectCollection, DynamicObject treeInfo,
                                         String fileType, String businessType) {
        // The same source file name fills both eafc_filename and eafc_sign.
        String srcName = treeInfo.getString("eafc_file_name");
        DynamicObject dynamicObject = objectCollection.addNew();
        dynamicObject.set("eafc_filetype", fileType);
        dynamicObject.set("eafc_filename", srcName);
        dynamicObject.set("eafc_fileurl", treeInfo.getString("eafc_file_url"));
        // The size is read as an int and then wrapped as BigDecimal for the decimal field.
        dynamicObject.set("eafc_decimalfield", new BigDecimal(treeInfo.getInt("eafc_file_size")));
        dynamicObject.set("eafc_filehash", treeInfo.getString("eafc_file_hash"));
        // Creation and update times are both set to the moment the row is added.
        dynamicObject.set("eafc_file_createtime", new Date());
        dynamicObject.set("eafc_file_updatetime", new Date());
        //获取年月日
        String createTimeStr = DateUtils.getDate("yyyyMMdd");
        //电子档案编码规则：业务类型+"-ZX-"+年月日+"-"+六位顺序号，例如：SK-ZX-20231107-000001
        long serial = CACHE.incrBy(ATTACHMENT_SERIAL_KEY + createTimeStr, 1);
        // The 86400-second expiry is reset on every increment, so the key lives for one day after
        // its last use; a new date uses a new key anyway.
        CACHE.expireAfter(ATTACHMENT_SERIAL_KEY + createTimeStr, 86400);
        // With business type SK, date 20231107 and serial 42, the code is SK-ZX-20231107-000042;
        // %06d only pads, so serial 1234567 yields seven digits.
        dynamicObject.set("eafc_code", String.format("%s-ZX-%s-%s",
                businessType, createTimeStr, String.format("%06d", serial)));
        dynamicObject.set("eafc_sign", srcName);
    }

}
