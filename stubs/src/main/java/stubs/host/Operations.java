// Stand-in internals: the host's operation pipeline. For an entity's operation it runs the declared operation
// plug-ins and validators in host order and performs the store write of the operation's kind, inside a
// transaction that is rolled back when a step fails.
package stubs.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Operations {

    private static final Log LOG = LogFactory.getLog(Operations.class);

    private Operations() {
    }

    /**
     * Runs operation opKey of entity entityId on objs. Rows a validator reports on are left out; the others go
     * through the plug-in hooks and the store write. The success pk ids follow the input order.
     */
    public static OperationResult run(String entityId, String opKey, DynamicObject[] objs, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        DynamicObject[] input = objs == null ? new DynamicObject[0] : objs;
        OperationResult result = new OperationResult();
        result.setBillCount(input.length);

        JSONObject def = Meta.operation(entityId, opKey);
        String kind = def == null || def.getString("kind") == null ? opKey : def.getString("kind");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (!"save".equals(kind) && !"submit".equals(kind)) {
            input = storedRows(type, input);
        }
        DynamicObject[] rows = input;
        boolean committed = false;
        try {
            for (String cls : names(def, "plugins")) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) instantiate(cls);
                p.initialize(type, opKey, opt);
                plugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            for (String cls : names(def, "validators")) {
                addValidators.addValidator((AbstractValidator) instantiate(cls));
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(addValidators);
            }
            rows = validate(opKey, opt, input, addValidators.getValidators(), result);
            if (rows.length == 0 && input.length > 0) {
                return fail(result, null);
            }

            BeforeOperationArgs before = new BeforeOperationArgs(opKey, rows);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    String msg = before.getCancelMessage() == null ? "操作已取消" : before.getCancelMessage();
                    result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, null, msg));
                    return fail(result, msg);
                }
            }

            try (TXHandle tx = TX.required(opKey)) {
                try {
                    for (AbstractOperationServicePlugIn p : plugins) {
                        p.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, rows));
                    }
                    write(kind, type, rows);
                    for (AbstractOperationServicePlugIn p : plugins) {
                        p.endOperationTransaction(new EndOperationTransactionArgs(opKey, rows));
                    }
                } catch (Throwable t) {
                    tx.markRollback();
                    for (AbstractOperationServicePlugIn p : plugins) {
                        p.rollbackOperation(new RollbackOperationArgs(opKey, rows));
                    }
                    throw t;
                }
            }
            committed = true;
            for (DynamicObject row : rows) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(opKey, rows));
            }
        } catch (Throwable t) {
            LOG.error("operation " + entityId + "." + opKey + " failed", t);
            String msg = t.getMessage() == null ? t.toString() : t.getMessage();
            result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, null, msg));
            if (!committed) {
                result.getSuccessPkIds().clear();
            }
            return fail(result, msg);
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            return fail(result, null);
        }
        return result;
    }

    /** A non-save operation works on the bills as stored: an object made with only its pk set is loaded by that pk. */
    private static DynamicObject[] storedRows(MainEntityType type, DynamicObject[] input) {
        DynamicObject[] rows = input.clone();
        for (int i = 0; i < rows.length; i++) {
            Object pk = rows[i].getPkValue();
            if (!rows[i].isFromDatabase() && pk != null && !Long.valueOf(0L).equals(pk) && bare(rows[i])) {
                DynamicObject[] stored = kd.bos.servicehelper.BusinessDataServiceHelper.load(new Object[] {pk}, type);
                if (stored.length == 1) {
                    rows[i] = stored[0];
                }
            }
        }
        return rows;
    }

    private static boolean bare(DynamicObject obj) {
        DynamicObject fresh = new DynamicObject(obj.getDynamicObjectType());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p != obj.getDynamicObjectType().getPrimaryKey() && !(v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())
                    && !java.util.Objects.equals(v, fresh.get(p.getName()))) {
                return false;
            }
        }
        return true;
    }

    private static OperationResult fail(OperationResult result, String msg) {
        result.setSuccess(false);
        if (msg != null) {
            result.setMessage(msg);
        } else {
            List<String> msgs = new ArrayList<>();
            result.getAllErrorOrValidateInfo().forEach(i -> msgs.add(i.getMessage()));
            result.setMessage(String.join(";", msgs));
        }
        return result;
    }

    /** Runs the validators over all rows and returns the rows none of them reported on, in input order. */
    private static DynamicObject[] validate(String opKey, OperateOption opt, DynamicObject[] input,
                                            List<AbstractValidator> validators, OperationResult result) {
        if (validators.isEmpty()) {
            return input;
        }
        ExtendedDataEntity[] ext = new ExtendedDataEntity[input.length];
        for (int i = 0; i < input.length; i++) {
            ext[i] = new ExtendedDataEntity(input[i], i, 0);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator v : validators) {
            v.initialize(opKey, opt, ext);
            v.validate();
            for (int i = 0; i < v.getErrors().size(); i++) {
                ExtendedDataEntity e = v.getErrorEntities().get(i);
                if (e != null) {
                    failed.add(e.getDataEntity());
                }
                result.addErrorInfo(v.getErrors().get(i));
            }
        }
        List<DynamicObject> ok = new ArrayList<>();
        for (DynamicObject o : input) {
            if (!failed.contains(o)) {
                ok.add(o);
            }
        }
        return ok.toArray(new DynamicObject[0]);
    }

    /** The store write of an operation kind; kinds other than these write nothing. */
    private static void write(String kind, MainEntityType type, DynamicObject[] rows) {
        if (rows.length == 0) {
            return;
        }
        switch (kind) {
            case "save":
                stamp(rows);
                SaveServiceHelper.save(rows);
                break;
            case "submit":
                setStatus(rows, "B");
                break;
            case "audit":
                setStatus(rows, "C");
                break;
            case "unsubmit":
            case "unaudit":
                setStatus(rows, "A");
                break;
            case "enable":
            case "disable":
                if (type.getProperties().containsKey("enable")) {
                    for (DynamicObject row : rows) {
                        row.set("enable", "enable".equals(kind) ? "1" : "0");
                    }
                    SaveServiceHelper.save(rows);
                }
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : rows) {
                    Object pk = row.getPkValue();
                    if (pk != null && !"0".equals(String.valueOf(pk))) {
                        pks.add(pk);
                    }
                }
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(type, pks.toArray());
                }
                break;
            default:
                break;
        }
    }

    /** Fills creator/createtime on new rows and modifier/modifytime on all rows, where the entity declares them. */
    private static void stamp(DynamicObject[] rows) {
        RequestContext ctx = RequestContext.get();
        Date now = new Date();
        for (DynamicObject row : rows) {
            DataEntityPropertyCollection props = row.getDynamicObjectType().getProperties();
            if (props.containsKey("creator") && row.get("creator") == null) {
                row.set("creator", Long.parseLong(ctx.getUserId()));
            }
            if (props.containsKey("createtime") && row.get("createtime") == null) {
                row.set("createtime", now);
            }
            if (props.containsKey("modifier")) {
                row.set("modifier", Long.parseLong(ctx.getUserId()));
            }
            if (props.containsKey("modifytime")) {
                row.set("modifytime", now);
            }
        }
    }

    private static void setStatus(DynamicObject[] rows, String status) {
        DataEntityPropertyCollection props = rows[0].getDynamicObjectType().getProperties();
        String field = props.containsKey("billstatus") ? "billstatus" : props.containsKey("status") ? "status" : null;
        if (field == null) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set(field, status);
        }
        SaveServiceHelper.save(rows);
    }

    private static List<String> names(JSONObject def, String key) {
        List<String> list = new ArrayList<>();
        JSONArray arr = def == null ? null : def.getJSONArray(key);
        if (arr != null) {
            for (Object o : arr) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    private static Object instantiate(String className) throws ReflectiveOperationException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Operations.class.getClassLoader();
        }
        return Class.forName(className, true, cl).getDeclaredConstructor().newInstance();
    }
}
