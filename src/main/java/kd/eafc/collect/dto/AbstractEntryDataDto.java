/*
 * Base for paged entry-list data sources in a form view. The constructor reads the filter map that
 * the main page cached under CACHE_FILTER_SER_TAB, picks the business type (PZ when blank) and
 * loads a map from business numbers to ids. Subclasses then set count and dataPager and implement
 * getCurrentPageData. Loaded page data is kept in curArcCollectionDataDto and as Base64 in the
 * page cache under CACHE_ARC_COLLECT_DATA_JSON, which getCacheArcCollectionDataDto reads back. The
 * two inner types pair an entry field with a base-data form, or a SQL fragment with its parameter
 * values.
 */
package kd.eafc.collect.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.query.DataPager;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * 单据下序时簿抽象类
 */
public  abstract class AbstractEntryDataDto {
    //主界面视图
    protected IFormView view ;
    //分页信息
    protected DataPager dataPager;
    /**
     * Row type used to build each entry object that getCurrentPageData returns.
     */
    protected DynamicObjectType entryType;
    //总数
    protected int count;
    //基础筛选条件
    protected List<QFilter> listFilter;
    //基础辅助筛选字段名称
    protected List<String> filterAreaList;
    /**
     * Filter values cached by the main page, keyed by filter field name such as
     * eafc_business_type_f; a new empty map is supplied as the fallback when nothing is cached.
     */
    protected   Map<String, Object> cacheFilterMap ;
    protected boolean isWatchPz =true;

    /**
     * Drives both the filters and which query path a subclass takes; it is never blank after
     * construction, because blank input falls back to PZ.
     */
    protected String businessType;
    /**
     * Ids collected by a subclass's direct SQL pre-query; paging slices this list instead of
     * querying again.
     */
    protected List<Long> mainIds = new ArrayList<>();

    /**
     * Maps a business type number to its id, which is bound into SQL; the constructor replaces
     * this initial empty map.
     */
    protected Map<String, Long> busMap = new HashMap<>();

    public static final String CACHE_FILTER_SER_TAB = "CACHE_FILTER_SER_TAB";
    protected static final String BILL_INVOICE_FORM = "eafc_bill_invoice";
    protected static final String VOUCHER_BANK_RECEIPT_FORM = "eafc_voucher_bank_receipt";
    protected static final String VOUCHER_BILL_FORM = "eafc_voucher_bill";
    protected static final String VOUCHER_INVOICE_FORM = "eafc_voucher_invoice";
    protected static final String[] FILTER_BASE_BILL_ARR = new String[]{"eafc_file_sign_f", "eafc_file_code_f","eafc_period_f_startdate", "eafc_period_f_enddate"};
    protected ArcCollectionDataDto curArcCollectionDataDto = null;


    protected static final String CACHE_ARC_COLLECT_DATA_JSON = "CACHE_ARC_COLLECT_DATA_JSON";

    /**
     * querySize is not used here; subclasses use it as the page size when they build dataPager.
     */
    public  AbstractEntryDataDto(IFormView view,DynamicObjectType entryType,int querySize){
        this.view = view;
        this.listFilter = new ArrayList<>();
        this.entryType = entryType;
        //主界面筛选字段
        cacheFilterMap = (Map<String, Object>) PageUtils.getPageCacheSerOrElse(this.view.getPageCache(), CACHE_FILTER_SER_TAB, new HashMap<>());
        String  businessNum = (String) cacheFilterMap.get("eafc_business_type_f");
        if(StringUtil.isNotBlank(businessNum)){
            this.businessType = businessNum;
        }else{
            this.businessType = "PZ";
        }
        // Loaded here, before any subclass constructor body runs, so that counting in the subclass
        // can already look up ids by business type.
        this.busMap = ArchiveUtil.getBusinessNumMap(null);
    }

    /**
     * 从主界面缓存获取案卷数据
     */
    public static ArcCollectionDataDto getCacheArcCollectionDataDto(IFormView view){
        // Holds the Base64 form of the object that a subclass wrote after its last page load.
        String base64 = view.getPageCache().get(CACHE_ARC_COLLECT_DATA_JSON);
        return (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(base64);
    }

    public ArcCollectionDataDto getCurArcCollectionDataDto(){
        return this.curArcCollectionDataDto;
    }



    /**
     * EntryDataHisDto moves dataPager to curPage and builds one entry per returned item. As a side
     * effect it also refreshes curArcCollectionDataDto and the page cache.
     */
    public   abstract DynamicObjectCollection getCurrentPageData(int curPage);

    /**
     * For each FieldRelForm, gathers the distinct non-null values of its field across queryList
     * and loads id, name and number for them in one query. It then stores the loaded records keyed
     * by primary key. A field with no values is skipped and keeps any earlier map.
     */
    private void fillDynamicObjectToField(List<DynamicObject> queryList,List<DynamicObject> entrylist,List<FieldRelForm> fieldKeys){
        for(int i=0;i<fieldKeys.size();i++){
            FieldRelForm fieldKey = fieldKeys.get(i);
            String field =  fieldKey.getField();
            Set<Object> fieldIds =  queryList.stream().map(item -> item.get(field)).filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            if(fieldIds.isEmpty()){
                continue;
            }
            DynamicObject[] baseDatas =BusinessDataServiceHelper.load(fieldKey.getFormId(),"id,name,number",new QFilter("id", "in", fieldIds).toArray());
            // The merge function keeps the first record if the same primary key comes back twice,
            // so toMap does not throw.
            Map<Object, DynamicObject> baseDataMap = Arrays.stream(baseDatas).collect(Collectors.toMap(DataEntityBase::getPkValue, item -> item, (oldStr, newStr) -> oldStr));
            fieldKey.setBaseDataMap(baseDataMap);
        }
    }

    /**
     * 判断是否根据基础单据辅助筛选查询
     */
    protected boolean isFilterBaseFilter(){
        // Every type except PZ counts as filtering through base bills. Combined with isPzCategory,
        // this selects the SQL path for HD, DY and FP only.
        if ("PZ".equals(businessType)) {
            return false;
        }
        return true;
    }

    protected boolean isPzCategory(){
        // For example, HD gives true, while any type outside these four gives false.
        List<String> list = Arrays.asList(new String[]{"PZ","HD","DY", "FP"});
        return list.contains(businessType);
    }

    public int getEntryCount() {
        return this.count;
    }

    public int getTotalPage(){
        // dataPager is only set by subclass constructors.
        return this.dataPager.getHtmlPages();
    }

    /**
     * Links an entry field to a source field and the base-data form its values point to, and holds
     * the loaded records once fillDynamicObjectToField has run.
     */
    class FieldRelForm{
        private String field;
        private String entryField;
        private String formId;
        private Map<Object, DynamicObject> baseDataMap;
        /**
         * Arguments come entry field first, then source field, the reverse of the field
         * declarations.
         */
        public FieldRelForm(String entryField,String field,String formId){
            this.entryField = entryField;
            this.field = field;
            this.formId = formId;
        }

        public String getEntryField() {
            return entryField;
        }

        public String getField() {
            return field;
        }

        public String getFormId() {
            return formId;
        }

        public Map<Object, DynamicObject> getBaseDataMap() {
            return baseDataMap;
        }

        public void setBaseDataMap(Map<Object, DynamicObject> baseDataMap) {
            this.baseDataMap = baseDataMap;
        }
    }

    /**
     * Pairs a SQL fragment with the values for its placeholders, so they can be merged with other
     * parameters in placeholder order.
     */
    class DbPreQueryValue{
        String sql;
        List<Object> values;

        /**
         * Puts objs ahead of this fragment's values: objs [a, b] with values [c] give [a, b, c].
         */
        public  Object[] margeValFront(Object[] objs){
            List<Object> tmp = new ArrayList<>();
            tmp.addAll(Arrays.asList(objs));
            tmp.addAll(values);
            return tmp.toArray();
        }

        /**
         * Values come first here, so the same inputs give [c, a, b].
         */
        public  Object[] margeValBack(Object[] objs){
            List<Object> tmp = new ArrayList<>();
            tmp.addAll(values);
            tmp.addAll(Arrays.asList(objs));
            return tmp.toArray();
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public List<Object> getValues() {
            return values;
        }

        public void setValues(List<Object> values) {
            this.values = values;
        }
    }
}
