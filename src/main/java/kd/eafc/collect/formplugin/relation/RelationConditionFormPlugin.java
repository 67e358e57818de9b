/*
 * A dialog for building a filter condition over one entity's fields and returning it to the parent
 * form. Before data binding it builds the filter columns from the metadata of the entity named by
 * the "entitynumber" parameter. Null columns, columns without a field name, picture fields, id and
 * billno are left out. After binding, a condition passed as JSON in "condition_value" is restored
 * into the grid. On btnok, the grid's condition is serialized and returned together with the
 * caller's "rowNum", and the dialog then closes.
 */
package kd.eafc.collect.formplugin.relation;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.PictureProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.eafc.common.license.LicenseFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class RelationConditionFormPlugin extends LicenseFormPlugin {
    private static final String FILTERGRIDAP = "fpy_filtergridap";
    private static final String BTN_OK = "btnok";
    /**
     * Field names that are never offered as filter columns, whatever the entity.
     */
    private static final Set<String> USELESS_FIELD_NAME = new HashSet<>(Arrays.asList("id", "billno"));

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);
        // Columns and the entity are set here, before binding, so that afterBindData restores a
        // saved condition into a grid that already has its fields.
        this.iniFilterGrid();
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        String conditionValue = (String) this.getView().getFormShowParameter().getCustomParam("condition_value");
        final FilterGrid filterGrid = (FilterGrid) getControl(RelationConditionFormPlugin.FILTERGRIDAP);
        // A missing or empty condition_value leaves the grid without a preset condition.
        if (StringUtils.isNotEmpty(conditionValue)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionValue, FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }

    private void iniFilterGrid() {
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        // Without an entity number, the grid gets no columns and no entity.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        option.setCompatibleProductMode(true);
        List<Map<String, Object>> cols = FormTreeBuilder.buildFilterColumns(mainEntityType, option);
        removeInvalidFilterColumns(mainEntityType, cols);
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(RelationConditionFormPlugin.FILTERGRIDAP);
        filterGrid.setFilterColumns(cols);
        filterGrid.setEntityNumber(entityNumber);
    }

    private void removeInvalidFilterColumns(final MainEntityType entityType, final List<Map<String, Object>> cols) {
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        Iterator<Map<String, Object>> iterator = cols.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> col = iterator.next();
            if (col == null) {
                iterator.remove();
                continue;
            }
            String fieldName = (String) col.get("fieldName");
            // A field name not found in getAllFields gives null, which is not a PictureProp, so
            // such a column is kept unless its name is id or billno.
            if (fieldName == null ||
                    fields.get(fieldName) instanceof PictureProp ||
                    RelationConditionFormPlugin.USELESS_FIELD_NAME.contains(fieldName)) {
                iterator.remove();
                continue;
            }
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        if (RelationConditionFormPlugin.BTN_OK.equals(control.getKey())) {
            final FilterGrid filterGrid = (FilterGrid) getControl(RelationConditionFormPlugin.FILTERGRIDAP);
            FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
            String condition = SerializationUtils.toJsonString(filterCondition);
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("condition_value",condition);
            // rowNum is echoed back unchanged from the open parameters, so the parent receives
            // with the condition the row value it passed in.
            resultMap.put("rowNum",this.getView().getFormShowParameter().getCustomParam("rowNum"));
            this.getView().returnDataToParent(resultMap);
        }
        // The view closes on every click this method receives, whether or not data was returned.
        this.getView().close();
    }
}
