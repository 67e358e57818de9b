/*
 * Mirrors each record handled by the operation into the eafc_base_bill entity inside the
 * operation's transaction. beginOperationTransaction passes the operation's records to
 * syncBaseBill. syncBaseBill creates or loads one base bill per record and fills it through
 * setProperty. It then saves all of them in one batch call, so a new record and its base bill
 * share the same id.
 */
package kd.eafc.collect.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BusinessOperationServiceOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 操作事务开启后，同步基础单据
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        e.getOperationKey();
        syncBaseBill(dataEntities);
    }

    private void syncBaseBill(DynamicObject[] dataEntities) {
        List<DynamicObject> baseBillList = new ArrayList<>();
        // One id is reserved per record, indexed like the array, even though only records whose id
        // is 0 use theirs.
        long[] genLongIds = DBServiceHelper.genLongIds("tk_eafc_base_bill", dataEntities.length);
        for (int i = 0; i < dataEntities.length; ++i) {
            DynamicObject ext = dataEntities[i];
            if (ext.getLong("id") == 0) {
                DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
                setProperty(ext, main);
                // Set after setProperty so the generated id overrides any id copied from the
                // record; the record gets the same id so later saves find this base bill.
                main.set("id", genLongIds[i]);
                ext.set("id", genLongIds[i]);
                baseBillList.add(main);
            } else {
                //更新
                Object billId = ext.get("id");
                boolean exists = QueryServiceHelper.exists("eafc_base_bill", billId);
                if (exists) {
                    DynamicObject main = BusinessDataServiceHelper.loadSingle(billId,"eafc_base_bill");
                    // Status 9 only updates the status on the existing base bill; no other fields
                    // are copied.
                    if (ext.getInt("eafc_data_stauts") == 9) {
                        main.set("eafc_data_stauts", "9");
                    } else {
                        setProperty(ext, main);
                    }
                    baseBillList.add(main);
                } else {
                    // The record already has an id but no base bill carries it yet, so a new base
                    // bill is built from its fields.
                    DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
                    setProperty(ext, main);
                    baseBillList.add(main);
                }

            }
        }
        // All base bills are saved together at the end, after every record has been processed.
        SaveServiceHelper.save(baseBillList.toArray(new DynamicObject[0]));
    }

    /**
     * 操作事务开启前
     */
    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {

    }

    private void setProperty(DynamicObject ext, DynamicObject main) {
        DataEntityPropertyCollection coll = main.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : coll) {
            // Entry collections are skipped, so only top-level fields are copied, by the names
            // that main's type declares.
            if (prop instanceof EntryProp) {
                continue;
            }
            main.set(prop.getName(), ext.get(prop.getName()));
        }
    }
}
