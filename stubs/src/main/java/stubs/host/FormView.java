// Stand-in for the host platform's form view (in-memory, runs the form's plug-ins, records what a user would see).
package stubs.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One open page. A host driver opens a form with {@link #open(String, Map)} and then acts as a user would:
 * {@link #click}, {@link #itemClick}, {@link #setFieldValue}, {@link #answerConfirm}, {@link #closeChild},
 * {@link #invokeOperation}, {@link #fire} (tree/tab/grid/upload/... events); {@link #snapshot()} returns what the
 * user now sees (on this page and on every other page that changed) and starts a new record.
 * Subclasses (list views) override the protected hooks.
 */
public class FormView implements IFormView {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final Map<Class<?>, Function<FormShowParameter, FormView>> FACTORIES = new LinkedHashMap<>();
    /** The copies that pages opened by a copy operation show, by page id. */
    private static final Map<String, DynamicObject> COPIES = new LinkedHashMap<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.ext.form.control.",
        "kd.bos.list.", "kd.bos.report.", "kd.bos.filter."};

    protected final FormShowParameter showParameter;
    /** The form's metadata (metadata/&lt;formId&gt;.json), or null for a form the metadata does not describe. */
    protected final JSONObject meta;
    protected FormView parent;
    protected final PageCache pageCache = new PageCache();
    protected DataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected Object returnData;
    protected boolean closed;
    private boolean copied;
    private final Map<String, ConfirmCallBackListener> pendingConfirms = new LinkedHashMap<>();
    private JSONObject record = new JSONObject(true);

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.meta = Meta.json(showParameter.getFormId());
    }

    // =====================================================================
    // Opening pages
    // =====================================================================

    /** A show-parameter class (and its subclasses) opens in views made by this factory (e.g. lists). */
    public static void registerViewFactory(Class<? extends FormShowParameter> type, Function<FormShowParameter, FormView> factory) {
        FACTORIES.put(type, factory);
    }

    /** Opens a form as the user's first page, with custom params. */
    public static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return open(p, null);
    }

    /** Opens a page for a show parameter (child of parent, or a first page) and runs its plug-ins' opening events. */
    public static FormView open(FormShowParameter param, FormView parent) {
        Function<FormShowParameter, FormView> factory = null;
        for (Class<?> c = param.getClass(); c != null && factory == null; c = c.getSuperclass()) {
            factory = FACTORIES.get(c);
        }
        FormView view = factory != null ? factory.apply(param) : new FormView(param);
        view.parent = parent;
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        VIEWS.put(view.getPageId(), view);
        view.load();
        return view;
    }

    /** The open page with this id, or null. */
    public static FormView get(String pageId) {
        FormView v = VIEWS.get(pageId);
        return v == null || v.closed ? null : v;
    }

    /** The last opened page of a form id (or of a list's entity id) that is still open, or null. */
    public static FormView lastOpen(String formId) {
        FormView found = null;
        for (FormView v : VIEWS.values()) {
            if (!v.closed && (formId.equals(v.getFormId()) || formId.equals(v.getEntityId()))) {
                found = v;
            }
        }
        return found;
    }

    /** The last page opened from this one for a form id (open or closed), or null. */
    public FormView lastChild(String formId) {
        FormView found = null;
        for (FormView v : VIEWS.values()) {
            if (v.parent == this && (formId == null || formId.equals(v.showParameter.getFormId()))) {
                found = v;
            }
        }
        return found;
    }

    /** Forgets every page (a new session). */
    public static void reset() {
        VIEWS.clear();
        COPIES.clear();
        FormShowParameter.resetPageIds();
    }

    /** Creates the plug-ins and fires the opening events: initialize, registerListener, preOpenForm, data, binding. */
    protected void load() {
        for (String className : pluginClassNames()) {
            AbstractFormPlugin p = newPlugin(className);
            p.setView(this);
            plugins.add(p);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, showParameter);
        for (AbstractFormPlugin p : plugins()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                note("tip", pre.getCancelMessage());
            }
            closed = true;
            record.put("closed", true);
            return;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(this);
        for (AbstractFormPlugin p : plugins()) {
            p.loadCustomControlMetas(metas);
        }
        boolean loaded = createModel();
        for (AbstractFormPlugin p : plugins()) {
            if (copied) {
                p.afterCopyData(e);
            } else if (loaded) {
                p.afterLoadData(e);
            } else {
                p.afterCreateNewData(e);
            }
        }
        bind();
    }

    /** beforeBindData then afterBindData on every plug-in; then the bill lists the form holds show their rows. */
    protected void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(e);
        }
        JSONObject cs = meta == null ? null : meta.getJSONObject("controls");
        for (String key : cs == null ? Collections.<String>emptySet() : cs.keySet()) {
            if (cs.get(key) instanceof JSONObject && cs.getJSONObject(key).containsKey("billFormId")) {
                ((kd.bos.list.BillList) getControl(key)).bindData(null);
            }
        }
    }

    /** Class names of the page's plug-ins, in order (a form's "plugins"). */
    protected List<String> pluginClassNames() {
        return meta == null ? Collections.<String>emptyList() : Meta.plugins(showParameter.getFormId());
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /**
     * Builds the model on the form's entity (plug-ins may swap the type in getEntityType): a bill shown with a
     * pk is loaded from the store, anything else starts as a new data entity. Returns true when loaded.
     */
    protected boolean createModel() {
        if (meta == null) {
            return false;
        }
        MainEntityType type = Meta.entityType(showParameter.getFormId());
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
        for (AbstractFormPlugin p : plugins()) {
            p.getEntityType(args);
        }
        if (args.getNewEntityType() != null) {
            type = args.getNewEntityType();
        }
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        DynamicObject data = COPIES.remove(getPageId());
        copied = data != null;
        if (!copied && !Values.isEmptyPk(pk)) {
            data = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        }
        model = new DataModel(this, type, data);
        if (data == null && meta.getJSONObject("fields") != null) {
            // designer default values of header fields: {"kind": ..., "default": value (a base data field: its number)}
            for (Map.Entry<String, Object> f : meta.getJSONObject("fields").entrySet()) {
                if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey("default")) {
                    Object value = ((JSONObject) f.getValue()).get("default");
                    IDataEntityProperty prop = type.getProperty(f.getKey());
                    if (prop instanceof kd.bos.entity.property.BasedataProp && value instanceof String) {
                        DynamicObject ref = kd.bos.servicehelper.QueryServiceHelper.queryOne(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId(),
                                "id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", value)});
                        value = ref == null ? null : ref.get("id");
                    }
                    model.getDataEntity().set(f.getKey(), value);
                }
            }
        }
        return data != null;
    }

    /** The page's plug-ins (a copy, so events may add pages while it is walked). */
    public List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    // =====================================================================
    // A user's actions
    // =====================================================================

    /** A user clicks a control (button, label, vector, chart ...); a button bound to an operation ("operationKey") then runs it. */
    public void click(String key) {
        getControl(key).fireClick();
        Object def = controlMeta(key);
        if (def instanceof JSONObject && ((JSONObject) def).getString("operationKey") != null) {
            invokeOperation(((JSONObject) def).getString("operationKey"));
        }
    }

    /**
     * A user clicks an item of a toolbar: listeners of the toolbar and of the item hear beforeItemClick/itemClick;
     * when the item is bound to an operation (opKey not empty) it then runs.
     */
    public void itemClick(String toolbarKey, String itemKey, String opKey) {
        Control bar = control(toolbarKey, kd.bos.form.control.Toolbar.class);
        boolean go = bar.fireItemClick(itemKey, opKey);
        Control item = controls.get(itemKey);
        if (go && item != null && item != bar) {
            go = item.fireItemClick(itemKey, opKey, bar);
        }
        if (go && opKey != null && !opKey.isEmpty()) {
            invokeOperation(opKey);
        }
    }

    /** A user enters a value into a field (row -1 for a header field or the entry's current row). */
    public void setFieldValue(String key, Object value, int row) {
        if (row < 0) {
            getModel().setValue(key, value);
        } else {
            getModel().setValue(key, value, row);
        }
    }

    /** A user answers a confirm box (result Yes/No/OK/Cancel); the plug-in that asked hears confirmCallBack. */
    public void answerConfirm(String callBackId, String result) {
        ConfirmCallBackListener l = pendingConfirms.remove(callBackId);
        if (l == null) {
            throw new IllegalStateException("no open confirm with callback id " + callBackId + " on " + getFormId());
        }
        if (l.getPlugin() != null) {
            l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, callBackId, MessageBoxResult.valueOf(result)));
        }
    }

    /** Closes the last child page of a form id (or the page with that page id) returning data to this page. */
    public FormView closeChild(String formIdOrPageId, Object data) {
        FormView child = VIEWS.get(formIdOrPageId);
        if (child == null || child.parent != this) {
            child = lastChild(formIdOrPageId);
        }
        if (child == null || child.closed) {
            throw new IllegalStateException("no open child page " + formIdOrPageId + " of " + getFormId());
        }
        if (data != null) {
            child.returnDataToParent(data);
        }
        child.close();
        return child;
    }

    /**
     * Other user events on a control, by name: treeNodeClick/treeNodeCheck/treeNodeQuery/treeNodeDrag (nodeId,
     * parentNodeId, checked, targetParentNodeId, index), tabSelected (tab), rowClick/hyperLinkClick/pagerClick
     * (row, field, pageIndex, pageRows), cellClick/cellDoubleClick (field, row), upload (on a toolbar: urls,
     * callbackKey; on an attachment panel: files, local paths), remove (name, from an attachment panel), search (text),
     * listboxClick (item), chartClick (series, name, value), progress, f7 (row), customEvent (eventName, eventArgs).
     */
    public void fire(String key, String event, JSONObject args) {
        JSONObject a = args == null ? new JSONObject() : args;
        Control c = getControl(key);
        switch (event) {
            case "treeNodeClick":
                ((TreeView) c).fireNodeClick(a.getString("parentNodeId"), a.getString("nodeId"));
                break;
            case "treeNodeCheck":
                ((TreeView) c).fireNodeCheck(a.getString("parentNodeId"), a.getString("nodeId"), a.getBooleanValue("checked"));
                break;
            case "treeNodeQuery":
                ((TreeView) c).fireNodeQuery(a.getString("parentNodeId"), a.getString("nodeId"));
                break;
            case "treeNodeDrag":
                ((TreeView) c).fireNodeDrag(a.getString("parentNodeId"), a.getString("nodeId"),
                        a.getString("targetParentNodeId"), a.getIntValue("index"));
                break;
            case "tabSelected":
                ((Tab) c).fireTabSelected(a.getString("tab"));
                break;
            case "rowClick":
                ((kd.bos.form.control.AbstractGrid) c).fireRowClick(a.getIntValue("row"));
                break;
            case "selectRows": {
                int[] rows = a.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray();
                ((kd.bos.form.control.AbstractGrid) c).selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
                break;
            }
            case "hyperLinkClick":
                ((kd.bos.form.control.AbstractGrid) c).fireHyperLinkClick(a.getString("field"), a.getIntValue("row"));
                break;
            case "pagerClick":
                ((kd.bos.form.control.AbstractGrid) c).firePagerClick(a.getIntValue("pageIndex"), a.getIntValue("pageRows"));
                break;
            case "cellClick":
            case "cellDoubleClick":
                ((kd.bos.form.cardentry.CardEntry) c).fireCellClick(a.getString("field"), a.getIntValue("row"),
                        "cellDoubleClick".equals(event));
                break;
            case "upload":
                if (c instanceof AttachmentPanel) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Object o : a.getJSONArray("files")) {
                        list.add(tempFile(new java.io.File(String.valueOf(o))));
                    }
                    ((AttachmentPanel) c).fireUpload(list);
                } else {
                    ((kd.bos.form.control.Toolbar) control(key, kd.bos.form.control.Toolbar.class))
                            .fireUpload(a.getJSONArray("urls").toArray(), a.getString("callbackKey"));
                }
                break;
            case "remove":
                ((AttachmentPanel) c).fireRemove(a.getString("name"));
                break;
            case "search":
                ((kd.bos.form.control.Search) c).fireSearch(a.getString("text"),
                        a.getJSONArray("fields") == null ? null : a.getJSONArray("fields").toJavaList(String.class));
                break;
            case "listboxClick":
                ((kd.bos.ext.form.control.Listbox) c).fireListboxClick(a.getString("item"));
                break;
            case "chartClick":
                ((kd.bos.form.chart.Chart) c).fireChartClick(a.getString("series"), a.getString("name"), a.get("value"));
                break;
            case "progress":
                ((kd.bos.form.control.ProgressBar) c).poll();
                break;
            case "f7":
                ((BasedataEdit) c).fireF7(a.containsKey("row") ? a.getIntValue("row") : -1);
                break;
            case "customEvent":
                CustomEventArgs ce = new CustomEventArgs(c, key, a.getString("eventName"), a.getString("eventArgs"));
                for (AbstractFormPlugin p : plugins()) {
                    p.customEvent(ce);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown event " + event);
        }
    }

    /** A user's local file as the host hands it to an attachment panel: put into the temporary file cache. */
    private static Map<String, Object> tempFile(java.io.File file) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", file.getName());
        m.put("type", file.getName().substring(file.getName().lastIndexOf('.') + 1));
        m.put("size", (int) file.length());
        m.put("uid", java.util.UUID.randomUUID().toString());
        try {
            m.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(file.getName(), java.nio.file.Files.newInputStream(file.toPath()), 7200));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return m;
    }

    // =====================================================================
    // Controls
    // =====================================================================

    @Override
    public <T extends Control> T getControl(String key) {
        return control(key, null);
    }

    /**
     * The control with this key, made on first use: plug-ins may supply it (onGetControl); else its type is the one
     * the metadata "controls" names (a type name, or {"type": ..., "items": [child keys], "steps": [titles], "billFormId": the
     * entity a bill list in a form shows, "operationKey": the operation a button runs}),
     * else defaultType, else an editor matching the entity field of that key, else null (the form has no such control).
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T control(String key, Class<? extends Control> defaultType) {
        Control c = controls.get(key);
        if (c != null) {
            return (T) c;
        }
        JSONObject declared = meta == null ? null : meta.getJSONObject("controls");
        if (declared != null && declared.containsKey(key) && declared.get(key) == null) {
            // "controls": {"key": null} - the form's layout has no such control
            return null;
        }
        OnGetControlArgs args = new OnGetControlArgs(this, key);
        for (AbstractFormPlugin p : plugins()) {
            p.onGetControl(args);
        }
        c = args.getControl();
        Object def = controlMeta(key);
        if (c == null) {
            c = newControl(key, def, defaultType);
        }
        if (c == null) {
            return null;
        }
        if (c.getKey() == null) {
            c.setKey(key);
        }
        c.setView(this);
        controls.put(key, c);
        if (def instanceof JSONObject) {
            JSONObject d = (JSONObject) def;
            if (c instanceof kd.bos.list.BillList && d.getString("billFormId") != null) {
                ((kd.bos.list.BillList) c).setBillFormId(d.getString("billFormId"));
            }
            if (c instanceof Container && d.getJSONArray("items") != null) {
                Class<? extends Control> childType = c instanceof Tab ? TabPage.class : null;
                for (Object child : d.getJSONArray("items")) {
                    ((Container) c).getItems().add(control(String.valueOf(child), childType));
                }
            }
            if (c instanceof Wizard && d.getJSONArray("steps") != null) {
                for (Object title : d.getJSONArray("steps")) {
                    ((Wizard) c).getStepsOptions().add(new StepsOption(String.valueOf(title), ""));
                }
            }
        }
        return (T) c;
    }

    private Object controlMeta(String key) {
        JSONObject cs = meta == null ? null : meta.getJSONObject("controls");
        return cs == null ? null : cs.get(key);
    }

    private Control newControl(String key, Object def, Class<? extends Control> defaultType) {
        String typeName = def instanceof JSONObject ? ((JSONObject) def).getString("type") : def == null ? null : String.valueOf(def);
        Class<?> type = null;
        if (typeName != null) {
            type = controlClass(typeName);
        } else if (defaultType != null) {
            type = defaultType;
        } else if (model != null || meta != null) {
            // before the model is built (registerListener), the form's entity still tells its fields
            IDataEntityProperty p = model != null ? model.getProperty(key) : Meta.entityType(getFormId()).findProperty(key);
            if (p instanceof EntryProp) {
                type = EntryGrid.class;
            } else if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
                type = BasedataEdit.class;
            } else if (p instanceof ComboProp) {
                type = ComboEdit.class;
            } else if (p instanceof DateProp || p instanceof DateTimeProp) {
                type = DateEdit.class;
            } else if (p instanceof DecimalProp) {
                type = DecimalEdit.class;
            } else if (p != null) {
                type = TextEdit.class;
            }
        }
        if (type == null) {
            return null;
        }
        try {
            return (Control) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + key + " of type " + type.getName(), e);
        }
    }

    private static Class<?> controlClass(String typeName) {
        if (typeName.indexOf('.') > 0) {
            try {
                return Class.forName(typeName);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("unknown control type " + typeName, e);
            }
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return Class.forName(pkg + typeName);
            } catch (ClassNotFoundException e) {
                // next package
            }
        }
        throw new IllegalStateException("unknown control type " + typeName);
    }

    /** A control shows something new (text, nodes, series, data ...): kept under its key for the snapshot. */
    public void recordControl(String key, String what, Object content) {
        JSONObject cs = section("controls");
        JSONObject c = cs.getJSONObject(key);
        if (c == null) {
            c = new JSONObject(true);
            cs.put(key, c);
        }
        c.put(what, jsonValue(content));
    }

    // =====================================================================
    // IFormView
    // =====================================================================

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    /** The entity the form works on: a layout form's "entity", else the form itself. */
    @Override
    public String getEntityId() {
        return meta != null && meta.getString("entity") != null ? meta.getString("entity") : showParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IClientViewProxy.class) {
            return (T) new ClientProxy();
        }
        return null;
    }

    @Override
    public void showForm(FormShowParameter param) {
        JSONObject shown = new JSONObject(true);
        shown.put("formId", param.getFormId());
        shown.put("pageId", param.getPageId());
        shown.put("type", param.getClass().getSimpleName());
        shown.put("showType", param.getOpenStyle() == null || param.getOpenStyle().getShowType() == null
                ? null : param.getOpenStyle().getShowType().name());
        if (param.getOpenStyle() != null && param.getOpenStyle().getTargetKey() != null) {
            shown.put("targetKey", param.getOpenStyle().getTargetKey());
        }
        if (param.getStatus() != null) {
            shown.put("status", param.getStatus().name());
        }
        if (param.getCaption() != null) {
            shown.put("caption", param.getCaption());
        }
        if (param.getCloseCallBack() != null) {
            shown.put("callBack", param.getCloseCallBack().getActionId());
        }
        describeShown(param, shown);
        shown.put("params", jsonValue(param.getCustomParams()));
        list("shown").add(shown);
        // the host hands the custom params to the new page as JSON: arrays and lists arrive as JSONArray
        for (Map.Entry<String, Object> e : param.getCustomParams().entrySet()) {
            if (e.getValue() instanceof Object[] || e.getValue() instanceof Collection) {
                e.setValue(JSON.toJSON(e.getValue()));
            }
        }
        open(param, this);
    }

    /** Adds what a subclass of show parameter carries (bill form id, pk ...) to the record of a shown form. */
    protected void describeShown(FormShowParameter param, JSONObject shown) {
        if (param instanceof BillShowParameter && ((BillShowParameter) param).getPkId() != null) {
            shown.put("pkId", jsonValue(((BillShowParameter) param).getPkId()));
        }
        try {
            Object billFormId = param.getClass().getMethod("getBillFormId").invoke(param);
            if (billFormId != null) {
                shown.put("billFormId", billFormId);
            }
        } catch (ReflectiveOperationException e) {
            // not a list parameter
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        record.put("closed", true);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            IFormPlugin target = callBack.getPlugin();
            if (target == null) {
                for (AbstractFormPlugin p : parent.plugins()) {
                    if (p.getClass().getName().equals(callBack.getClassName())) {
                        target = p;
                    }
                }
            }
            if (target != null) {
                target.closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), returnData));
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record.put("returnData", jsonValue(data));
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * beforeDoOperation (plug-ins may cancel), the operation pipeline on the page's data, afterDoOperation; an
     * operation of kind close/refresh then closes/refreshes the page.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, getEntityId(), option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, operationSelectedRows());
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        JSONObject rec = new JSONObject(true);
        rec.put("key", operateKey);
        list("operations").add(rec);
        if (before.isCancel()) {
            rec.put("cancelled", true);
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        // a layout form has its own operations (kept in its metadata), other pages those of their entity
        String opForm = meta != null && meta.getString("entity") != null ? getFormId() : getEntityId();
        DynamicObject[] data = operationDataEntities(operateKey);
        OperationResult result = Operations.run(opForm, operateKey, data, op.getOption());
        rec.put("success", result.isSuccess());
        if (result.getMessage() != null) {
            rec.put("message", result.getMessage());
        }
        if (result.getAllErrorOrValidateInfo() != null && !result.getAllErrorOrValidateInfo().isEmpty()) {
            JSONArray errors = new JSONArray();
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
            rec.put("errors", errors);
        }
        String kind = operationKind(operateKey);
        if (result.isSuccess() && "insertentry".equals(kind)) {
            // an entry toolbar's "insert row": a new row at the focused row, which moves one down; the new row takes the focus
            String entry = operationEntry(operateKey);
            DynamicObjectCollection added = new DynamicObjectCollection(model.getEntryEntity(entry).getDynamicObjectType(), null);
            added.addNew();
            model.batchInsertEntryRow((EntryProp) model.getProperty(entry), model.getEntryCurrentRowIndex(entry), added);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        if (result.isSuccess() && "close".equals(kind)) {
            close();
        } else if (result.isSuccess() && "refresh".equals(kind)) {
            refresh();
        } else if (result.isSuccess() && "print".equals(kind)) {
            // the print button: the bills go through the operation's print template and the page opens the file
            kd.bos.print.PrintJob job = new kd.bos.print.PrintJob(getPageId(), opForm);
            job.setTemplateId(Meta.json(opForm).getJSONObject("operations").getJSONObject(operateKey).getString("template"));
            job.setBillIds(result.getSuccessPkIds());
            openUrl(kd.bos.servicehelper.PrintServiceHelper.createPdfUrl(Collections.singletonList(job)));
        } else if (result.isSuccess() && "copy".equals(kind) && data.length > 0) {
            // the copy button: a new page of the bill's form shows a copy of the (first selected) bill, without its
            // ids and with a new bill's status; the page's plug-ins get afterCopyData instead of afterCreateNewData
            DynamicObject copy = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(data[0]);
            for (String status : new String[] {"billstatus", "status"}) {
                if (copy.getDynamicObjectType().getProperties().containsKey(status)) {
                    copy.set(status, "A");
                }
            }
            BillShowParameter copyPage = new BillShowParameter();
            copyPage.setFormId(opForm);
            copyPage.setStatus(OperationStatus.ADDNEW);
            COPIES.put(copyPage.getPageId(), copy);
            showForm(copyPage);
        } else if (result.isSuccess() && "newentry".equals(kind)) {
            // an entry toolbar's "add row": the operation names its entry
            model.createNewEntryRow(operationEntry(operateKey));
        } else if (result.isSuccess() && "deleteentry".equals(kind)) {
            // an entry toolbar's "delete row": the rows selected in the operation's entry grid go, the last first
            String entry = operationEntry(operateKey);
            kd.bos.form.control.AbstractGrid grid = getControl(entry);
            int[] rows = grid.getSelectRows().clone();
            java.util.Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                model.deleteEntryRow(entry, rows[i]);
            }
            grid.selectRows(new int[0], -1);
        }
        return result;
    }

    /** The entry an entry toolbar's operation ("newentry", "insertentry", "deleteentry") names. */
    private String operationEntry(String operateKey) {
        return meta.getJSONObject("operations").getJSONObject(operateKey).getString("entry");
    }

    private String operationKind(String operateKey) {
        if (meta == null || meta.getJSONObject("operations") == null) {
            return operateKey;
        }
        JSONObject op = meta.getJSONObject("operations").getJSONObject(operateKey);
        return op == null ? operateKey : op.getString("kind");
    }

    /** The rows an operation works on: the page's data entity (lists: the selected rows). */
    protected DynamicObject[] operationDataEntities(String operateKey) {
        return model == null ? new DynamicObject[0] : new DynamicObject[]{model.getDataEntity(true)};
    }

    /** The selected list rows an operation event carries (none on a form). */
    protected ListSelectedRowCollection operationSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /** Reloads the page's data from the store (when it was saved) and binds it again. */
    @Override
    public void refresh() {
        record.put("refreshed", true);
        if (model != null) {
            Object pk = model.getDataEntity().getPkValue();
            if (!Values.isEmptyPk(pk)) {
                DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, getEntityId());
                if (data != null) {
                    model.setDataEntity(data);
                    EventObject e = new EventObject(this);
                    for (AbstractFormPlugin p : plugins()) {
                        p.afterLoadData(e);
                    }
                }
            }
        }
        bind();
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        // a bill list the form holds queries its rows again
        if (controls.get(key) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList) controls.get(key)).bindData(null);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            section("visible").put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            section("enabled").put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            section("enabled").put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        note("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer millis) {
        note("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer millis) {
        note("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        note("error", message);
    }

    @Override
    public void showMessage(String message) {
        note("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        JSONObject n = new JSONObject(true);
        n.put("type", "operationResult");
        n.put("text", title != null ? title : result.getMessage());
        n.put("success", result.isSuccess());
        JSONArray errors = new JSONArray();
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errors.add(info.getMessage());
            }
        }
        if (!errors.isEmpty()) {
            n.put("errors", errors);
        }
        list("notifications").add(n);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        confirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        confirm(message, detail, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirm(message, detail, options, type, listener);
    }

    private void confirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                         ConfirmCallBackListener listener) {
        JSONObject c = new JSONObject(true);
        c.put("text", message);
        if (detail != null && !detail.isEmpty()) {
            c.put("detail", detail);
        }
        c.put("options", options == null ? null : options.name());
        if (listener != null) {
            c.put("callBackId", listener.getCallBackId());
            pendingConfirms.put(listener.getCallBackId(), listener);
        }
        list("confirms").add(c);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        record.put("title", title == null ? null : title.getLocaleValue());
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
        record.put("status", status == null ? null : status.name());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        recordControl(key, "metadata", metadata);
    }

    @Override
    public void openUrl(String url) {
        list("urls").add(url);
    }

    @Override
    public void download(String url) {
        list("downloads").add(url);
    }

    @Override
    public void showLoading(LocaleString text) {
        record.put("loading", text == null ? "" : text.getLocaleValue());
    }

    @Override
    public void hideLoading() {
        record.remove("loading");
    }

    // =====================================================================
    // The record of what the user sees
    // =====================================================================

    private void note(String type, String text) {
        JSONObject n = new JSONObject(true);
        n.put("type", type);
        n.put("text", text);
        list("notifications").add(n);
    }

    private JSONObject section(String name) {
        JSONObject s = record.getJSONObject(name);
        if (s == null) {
            s = new JSONObject(true);
            record.put(name, s);
        }
        return s;
    }

    private JSONArray list(String name) {
        JSONArray a = record.getJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            record.put(name, a);
        }
        return a;
    }

    /** What this page shows since the last take (notifications, confirms, shown forms, values ...); then clears it. */
    @SuppressWarnings("unchecked")
    public JSONObject takeRecord() {
        JSONObject out = record;
        record = new JSONObject(true);
        if (model != null) {
            Map<String, Object> changes = model.takeChanges();
            if (changes.containsKey("values")) {
                out.put("values", jsonValue(changes.get("values")));
            }
            if (changes.containsKey("entries")) {
                JSONObject entries = new JSONObject(true);
                for (Map.Entry<String, Object> e : ((Map<String, Object>) changes.get("entries")).entrySet()) {
                    JSONArray rows = new JSONArray();
                    for (Object row : (Collection<?>) e.getValue()) {
                        rows.add(rowJson((DynamicObject) row));
                    }
                    entries.put(e.getKey(), rows);
                }
                out.put("entries", entries);
            }
        }
        return out;
    }

    /**
     * What the user now sees: this page's record, and under "pages" (page id -&gt; record with its "form") the
     * records of every other page that changed. Starts a new record everywhere.
     */
    public JSONObject snapshot() {
        JSONObject out = takeRecord();
        JSONObject pages = new JSONObject(true);
        for (FormView v : new ArrayList<>(VIEWS.values())) {
            if (v == this) {
                continue;
            }
            JSONObject r = v.takeRecord();
            if (!r.isEmpty()) {
                JSONObject page = new JSONObject(true);
                page.put("form", v.getFormId());
                page.putAll(r);
                pages.put(v.getPageId(), page);
            }
        }
        if (!pages.isEmpty()) {
            out.put("pages", pages);
        }
        return out;
    }

    private static JSONObject rowJson(DynamicObject row) {
        JSONObject m = new JSONObject(true);
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).getRefPropName() != null) {
                continue;
            }
            Object v = row.get(p.getName());
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                JSONArray rows = new JSONArray();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(rowJson(r));
                }
                m.put(p.getName(), rows);
            } else {
                m.put(p.getName(), jsonValue(v));
            }
        }
        return m;
    }

    /** A value as plain JSON: references by pk, dates as text, beans (tree nodes ...) as objects. */
    public static Object jsonValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Integer || v instanceof Long
                || v instanceof BigDecimal || v instanceof Double || v instanceof Float || v instanceof Short) {
            return v;
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            Object pk = d.getPkValue();
            return Values.isEmptyPk(pk) ? rowJson(d) : pk;
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Map) {
            JSONObject m = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), jsonValue(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) v) {
                a.add(jsonValue(o));
            }
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.add(jsonValue(Array.get(v, i)));
            }
            return a;
        }
        if (v instanceof Number || v instanceof CharSequence) {
            return v.toString();
        }
        try {
            return JSON.toJSON(v);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }

    // =====================================================================
    // Page cache and client proxy
    // =====================================================================

    /** The page's string cache. */
    protected static class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void put(Map<String, String> map) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }

    /** Client-side actions a plug-in sends: recorded; an attachment panel's value takes the attachments. */
    private class ClientProxy implements IClientViewProxy {
        @Override
        @SuppressWarnings("unchecked")
        public void setFieldProperty(String key, String property, Object value) {
            Control c = controls.get(key);
            if (c instanceof AttachmentPanel && "v".equals(property) && value instanceof List) {
                ((AttachmentPanel) c).upload(new ArrayList<>((List<Map<String, Object>>) value));
            }
            recordControl(key, property, value);
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            recordControl(key, methodName, args);
        }
    }
}
