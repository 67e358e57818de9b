/*
 * Drives a right-hand detail form for one custom business type, chosen by the "businessNum" custom
 * parameter. When the form opens it sets the label and the org and book-type fields from the show
 * parameters, and if "archiveId" is non-zero it loads that archive record and copies its fields in
 * through a field map. Clicking save reads the focused "bill" node from the parent view's tree and
 * collects that node's child file records as JSON. It then copies the form values back through the
 * same kind of field map and hands everything to CustomBusinessServiceImpl.saveBillInfo. The
 * page-cache key "archiveId" links the two steps: opening an existing archive writes it, each save
 * reads it, and a successful save replaces it with the returned bill id.
 */
package kd.eafc.collect.formplugin.custombus;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.common.constant.ArchiveCommonField;
import kd.eafc.collect.service.ArchiveOperateService;
import kd.eafc.collect.service.impl.CustomBusinessServiceImpl;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.common.util.PageUtils;

/**
 * @Description 自定义业务表单
 */
public class CustomCatebusRightViewPlugin extends AbstractFormPlugin {

    /**
     * Key of the save toolbar button; registerListener binds it and click matches against it, so
     * it is the only click this form handles.
     */
    private final static String SAVE_BUTTON = "eafc_save_buttonap";


    @Override
    public void afterCreateNewData(EventObject e) {
            super.afterCreateNewData(e);
            initLabelText();   //标题
            initModelValue(); //初始化值

    }


    @Override
    public void registerListener(EventObject e) {
        addClickListeners(SAVE_BUTTON);
    }

    //初始化模板的值
    private void initModelValue() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        showParameter.getCustomParams();
         // businessNum is the one switch for the business type: it picks the label text here, the
         // archive lookup below and, when saving, the entity id used for field mapping.
         String  businessNum=(String)showParameter.getCustomParam("businessNum");


        Long eafcOrgId = PageUtils.getParamLongVal(showParameter, "eafc_org");
        Long arcOrgId = PageUtils.getParamLongVal(showParameter, "eafc_arcorg");
        Long bookTypeId = PageUtils.getParamLongVal(showParameter, "eafc_book_type");
        Long archiveId = PageUtils.getParamLongVal(showParameter, "archiveId");

        // 设置默认值，只需要第一行上方的组织,档案和单实体都是一样的
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrgById(arcOrgId);
        //设置档案组织
        this.getModel().setValue("eafc_general_org", generalOrg);
        // These fields are set before the zero-id check, so a brand-new file still opens with its
        // archive org, org and book type filled in.
        this.getModel().setValue("eafc_arcorg", arcOrgId);
        this.getModel().setValue("eafc_org", eafcOrgId);
        this.getModel().setValue("eafc_book_type", bookTypeId);

        //当该值等于0即代表传进来的文件是新文件，没有业务实体
        if(archiveId.longValue() == 0L){
            // Returning here skips the page-cache write at the end, so for a new file "archiveId"
            // is only cached after the first successful save.
            return;
        }

        //如果是已经传进来的的文件归档时 判断是否已经存在业务实体
         ArchiveOperateService archiveSaveService=new ArchiveOperateService();
        DynamicObject archiveInfo = archiveSaveService.getArchiveInfoById(businessNum, archiveId);

        if(archiveInfo == null){
           getView().showErrorNotification("查询单据错误");
            return;
        }


        //获取业务表的实体的类型
        DynamicObjectType entityDyType = archiveInfo.getDynamicObjectType();

       //获取到右侧模板的类型
        DynamicObjectType viewDyType = this.getModel().getDataEntityType();

        //将两个返回的字段统一并返回映射关系，key为实体的属性名，value为模板的属性名
        Map<String, String> fieldMap = ArchiveCommonField.getCusBusFiledMap(viewDyType, entityDyType);




        // The map key is the entity property and the value is the form field; eafc_year is held as
        // text on the entity and parsed with pattern yyyy into the form's date field, so "2023"
        // becomes a date in 2023.
        fieldMap.forEach((columnName, showName) -> {
            if ("eafc_year".equals(columnName)) {
                String eafcYear = archiveInfo.getString(columnName);
                this.getModel().setValue(showName, DateUtils.stringToDate(eafcYear,"yyyy"));
            } else {
                this.getModel().setValue(showName, archiveInfo.get(columnName));
            }
        });
        // saveBusinessObject reads this back and sends it as CustomBusiness_archvieIdStr.
        this.getPageCache().put("archiveId",archiveId+"");
    }


    @Override
    public void click(EventObject evt){
           Control source = (Control)evt.getSource();
           if(SAVE_BUTTON.equals(source.getKey())){
             saveBusinessObject();
           }
    }

    // 根据业务类型设置标题
    private void initLabelText() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String  businessNum=(String)showParameter.getCustomParam("businessNum");
        Label label =(Label) getView().getControl("eafc_labelap");
        label.setText((String) EafcCollectConstant.getNameMap().get(businessNum));
    }



    /**保存业务实体信息*/
    private void saveBusinessObject(){
        FormShowParameter showParameter = getView().getFormShowParameter();
        //获得传进来的归档的对象的id
        String archiveIdStr=this.getPageCache().get("archiveId");
        String  businessNum=(String)showParameter.getCustomParam("businessNum");
        // The entity id resolved from businessNum gives the metadata type that the save mapping is
        // built against.
        String entityId = EafcCollectConstant.getEntityMapByBusNum(businessNum);
        JSONArray fileParamArray=new JSONArray();
        //从父页面缓存获取树的根节点
        TreeNode rootNode = SerializationUtils.fromJsonString(getView().getParentView().getPageCache().get("root_node_key"),TreeNode.class);
        TreeNode  currentNode = getFocusNode(rootNode);
        Object currentNodeData = currentNode.getData();
        CategoryManagerHelper helper = new CategoryManagerHelper(0L, 0L);
        CategoryScheme categoryScheme = helper.defaultScheme();
        // Only nodes typed "bill" can be saved; any other focused node gets a tip and nothing is
        // written.
        if(!"bill".equals(currentNode.getType())){
            getView().showTipNotification("请先选中单据节点进行保存");
            return;
        }

        //获得当前选中节点的id
        Object fileId=null;
        // Node data is either a map whose "pkValue" holds the record id or a bare Long; any other
        // shape leaves fileId null and ends at the "找不到文件的id" tip.
        if(currentNodeData instanceof Map){
      Map<String,Object> dataMap=(Map<String,Object>)  currentNode.getData();
      if(dataMap!=null&&dataMap.isEmpty()==false){
           fileId=dataMap.get("pkValue");
      }
        }else if(currentNodeData instanceof  Long){
            fileId=currentNode.getData();
        }

        if(fileId!= null&&"0".equals(fileId)==false){
            //根据选中文件节点查询相片
            QFilter parentIdFilter=new QFilter("eafc_parentid","=", fileId.toString());
            // Child rows of the selected node are the eafc_collect_tree records whose
            // eafc_parentid equals its id.
            DynamicObjectCollection fileObjs = QueryServiceHelper.query("eafc_collect_tree", "", parentIdFilter.toArray());
            //相片不为空给进行添加
            if(fileObjs != null && fileObjs.isEmpty() == false){
                for (DynamicObject fileObj : fileObjs) {
                    if (null==fileObj) {
                        continue;
                    }
                    JSONObject fileParam = new JSONObject();
                    String archiveType = fileObj.getString("eafc_archive_type");
                    // Archive type "1" maps to file type "1" and "3" maps to file type "2".
                    // Children of any other type, for example "2", are left out of
                    // relatedFileArray.
                    if ("1".equals(archiveType)) {
                        fileParam.put("eafc_filetype","1");
                    } else if ("3".equals(archiveType)) {
                        fileParam.put("eafc_filetype","2");
                    } else {
                        continue;
                    }
                    fileParam.put("eafc_file_suffix",fileObj.getString("eafc_file_suffix"));
                    fileParam.put("eafc_file_name",fileObj.getString("eafc_file_name"));
                    fileParam.put("eafc_file_url",fileObj.getString("eafc_file_url"));
                    fileParam.put("createtime",fileObj.getDate("createtime"));
                    fileParam.put("modifytime",fileObj.getDate("modifytime"));
                    fileParam.put("eafc_file_hash",fileObj.getString("eafc_file_hash"));
                    fileParam.put("eafc_file_size",fileObj.getBigDecimal("eafc_file_size"));
                    fileParamArray.add(fileParam);
                }
            }

        }else{
            getView().showTipNotification("找不到文件的id");
            return;
        }

        //加载树的文件节点的数据库对象
        DynamicObject fileInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(fileId.toString()), "eafc_collect_tree");

        // saveParam gathers the archive id, the file array, the batch data and every mapped field
        // value into one object for the service call.
        JSONObject saveParam = new JSONObject();
        //获得采集的信息对象
        DynamicObject collectInfo = getCollectInfo();
        if (collectInfo == null) {
            getView().showTipNotification("找不到采集信息");
            return;
        }
        //把归档对象的id放入到saveParam中
        saveParam.put("CustomBusiness_archvieIdStr",archiveIdStr);


        //相片的实体参数放个一个
        saveParam.put("relatedFileArray",fileParamArray);
        //将采集批次和保存状态传入到实体中。
        saveParam.put("eafc_batch_no",collectInfo.getString("eafc_batch_no"));
        // The collect record's store form is passed on as the entity status.
        saveParam.put("eafc_entity_status", collectInfo.getString("eafc_store_form"));

        //获得当前实体的类型
        DynamicObjectType entityDyType = EntityMetadataCache.getDataEntityType(entityId);

        //获得当前视图的类型
        DynamicObjectType viewDyType = this.getModel().getDataEntityType();

        // Same mapping as on open, but the entity side comes from the metadata cache by entityId
        // rather than from a loaded record.
        Map<String, String> fieldMap = ArchiveCommonField.getCusBusFiledMap(viewDyType, entityDyType);

        //放每一个字段的参数放到jsonObject中
        fieldMap.forEach((columnName, showName) -> {
            if ("eafc_year".equals(columnName)) {
                Object eafcYear = this.getModel().getValue(showName);
                // Reverses the open-time conversion: a Date in 2023 is saved as "2023", and a
                // non-Date value such as null is passed through unchanged.
                saveParam.put(columnName, eafcYear instanceof Date ? new SimpleDateFormat("yyyy").format((Date) eafcYear) : eafcYear);
            } else {
                saveParam.put(columnName,this.getModel().getValue(showName) );
            }

        });

        CustomBusinessServiceImpl customBusService = new CustomBusinessServiceImpl(businessNum);
        // The service receives this plugin, the default category scheme and the field map together
        // with saveParam.
        DynamicObject[] billObjs=customBusService.saveBillInfo(categoryScheme, fieldMap, saveParam, this);
        //保存成功后需要修改文件节点的数据
        if (billObjs != null && billObjs.length != 0) {
            //将返回的id设置给pagecache中，用于修改
            getView().getPageCache().put("archiveId", billObjs[0].getString("id"));
            // After the new bill id is cached, the tree record is stamped with the modify time and
            // linked to the first returned bill through eafc_file_detail_id_tag, then saved.
            fileInfo.set("eafc_modifydate", new Date());
            fileInfo.set("eafc_file_detail_id_tag", billObjs[0].get("id"));
            SaveServiceHelper.save(new DynamicObject[]{fileInfo});
            getView().showSuccessNotification("保存成功");
            getView().sendFormAction(getView().getParentView());
        }else{
            // A null or empty result from saveBillInfo counts as failure and leaves the cache and
            // tree record untouched.
            getView().showErrorNotification("保存失败");
        }

    }

    /**
     * 返回当前选中的对象。
     */
    private  TreeNode getFocusNode(TreeNode rootnode) {
        // The focus id comes from the parent view's tree state and is looked up in the
        // deserialized root with 5 as the depth argument.
        TreeView tree = (TreeView)getView().getParentView().getControl("eafc_treeviewap");
        TreeView.TreeState treeState = tree.getTreeState();
        String focusNodeId = treeState.getFocusNodeId();
        //根据选中的id，返回当前选中对象
        TreeNode focusNode = rootnode.getTreeNode(focusNodeId, 5);
        return focusNode;
    }

    /**
     * 获得批量采集的数据包
     */
    private DynamicObject getCollectInfo(){
        Object collectInfoPk = getView().getFormShowParameter().getCustomParam("collectInfoPk");
        // A missing key gives a tip here, and the caller then shows its own "找不到采集信息" tip as well.
        if (collectInfoPk == null) {
            getView().showTipNotification("没有传入采集信息的主键");
            return  null;
        }

        // The key is converted through toString, so either a numeric or a string parameter works,
        // provided it parses as a long.
        DynamicObject collectInfo = BusinessDataServiceHelper.loadSingle(Long.valueOf(collectInfoPk.toString()), "eafc_archive_info");
        if (collectInfo == null) {
            getView().showTipNotification("找不到采集信息");
          return  null ;
        }
        return collectInfo;
    }


}
