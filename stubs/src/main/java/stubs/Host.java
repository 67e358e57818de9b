// The start: does the host platform's part for a JSON script (data, servers, user's or caller's steps) and prints one JSON line per step.
package stubs;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.FormView;
import stubs.host.ReportView;
import stubs.host.Store;
import stubs.host.Work;

/**
 * Script: {"context": {userId, userName, orgId, tenantId, accountId}, "data": {entity: [rows; a row with the id of a preset row
 * gives the fields a user changes on it]},
 * "services": {kind: [records the host's sibling-app stand-ins answer from: "invoice", "image"]},
 * "servers": [{"type": "ftp"|"sftp"|"s3"|"openapi"|"doccenter"|"bankocr"|"source"|"imagecloud"|"erp", "port", "user", "password", "dir", "buckets",
 * "apps": [{appId, appSecret, accountId}], "clientId", "records", "files", "appId", "appSecret", "clientSecret", "scans"}], "steps": [...]}.
 * Steps (one key names the action; "page" may name the page, by page id or form id, that it acts on):
 * open (form id; "pk" shows a saved bill; "params"; "in": parent page), list (entity id; "params"; "in": parent page), report (form id; "params"),
 * page (switch to an open page), set (field; "value", "row"), click (control key), item (item key; "toolbar", "op", "select": pks on a list
 * or, with "billList", on that bill list control of a form),
 * operate (operation key; "select": pks on a list), rowOperate (operation key; "row"), search ({field: [values]}),
 * pick (pks: selected on a list page, the selection confirmed: the list returns the selected rows to its parent page,
 * which the next steps act on, and closes),
 * confirm (callback id; "result"), closeChild (form or page id; "data"), close (true), fire (control key; "event", "args";
 * events: treeNode*, tabSelected, rowClick, selectRows {"rows": [indexes]}, hyperLinkClick, pagerClick, cell*, upload {"urls"}
 * on a toolbar or {"files": [local paths]} on an attachment panel, remove {"name"} from an attachment panel, search ...),
 * assign (org ids: the selected rows of a base-data list are assigned to these orgs, as the entity's control plug-in
 * allows; "select": pks; refusals show in the step's notifications, the assignments are "bos_assign" rows: entity, dataid, org),
 * task (class name; "params"), webapi (class name; "params"), query (entity; "select", "filter": [[prop, op, value], ...]),
 * call ("Service#method" of this module through the host dispatcher, or "pkg.Controller#method"; "args": JSON values
 * cast to the parameter types), servlet (custom API servlet class; "body": the posted JSON) - both print the "result".
 */
public final class Host implements AutoCloseable {

    private final List<AutoCloseable> servers = new ArrayList<>();
    private final PrintStream out;
    private FormView page;

    public Host(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        try (Host host = new Host(new PrintStream(System.out, true, "UTF-8"))) {
            host.run(JSON.parseObject(script, Feature.OrderedField));
        }
        System.exit(0);
    }

    /** Runs a whole script; returns the printed lines. */
    public List<JSONObject> run(JSONObject script) throws Exception {
        Store.get().reset();
        FormView.reset();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().reset();
        JSONObject ctx = script.getJSONObject("context");
        RequestContext context = new RequestContext();
        if (ctx != null) {
            context.setUserId(ctx.getString("userId"));
            context.setUserName(ctx.getString("userName"));
            context.setOrgId(ctx.getLongValue("orgId"));
            context.setTenantId(ctx.getString("tenantId"));
            context.setAccountId(ctx.getString("accountId"));
        }
        RequestContext.setRoot(context);
        RequestContext.set(context);
        load(preset());
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            load(data);
        }
        stubs.host.Services.clear();
        JSONObject services = script.getJSONObject("services");
        for (String kind : services == null ? new ArrayList<String>() : services.keySet()) {
            for (Object record : services.getJSONArray(kind)) {
                stubs.host.Services.hold(kind, (JSONObject) record);
            }
        }
        JSONArray serverList = script.getJSONArray("servers");
        if (serverList != null) {
            for (Object s : serverList) {
                startServer((JSONObject) s);
            }
        }
        List<JSONObject> lines = new ArrayList<>();
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject line = new JSONObject(true);
            line.put("step", i + 1);
            try {
                line.putAll(step(steps.getJSONObject(i)));
            } catch (Exception e) {
                Work.awaitIdle(60000);
                Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                line.put("error", String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause));
            }
            out.println(JSON.toJSONString(line));
            lines.add(line);
        }
        return lines;
    }

    private static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : data.getJSONArray(entity)) {
                // a row whose id the host already holds (a preset row) is that row, with the given fields changed
                Object id = ((JSONObject) row).get("id");
                DynamicObject obj = id != null && QueryServiceHelper.exists(entity, id)
                        ? BusinessDataServiceHelper.loadSingle(id, entity) : BusinessDataServiceHelper.newDynamicObject(entity);
                fill(obj, (JSONObject) row);
                rows.add(obj);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** What the host holds before a script's data: its form table (the deployed metadata) and the module's preset rows. */
    private static JSONObject preset() throws Exception {
        JSONObject data;
        try (java.io.InputStream in = Host.class.getClassLoader().getResourceAsStream("preset.json")) {
            data = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class, Feature.OrderedField);
        }
        JSONArray forms = new JSONArray();
        for (String id : stubs.host.Meta.ids()) {
            forms.add(new JSONObject().fluentPut("id", forms.size() + 1).fluentPut("number", id));
        }
        return data.fluentPut("bos_formmeta", forms);
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(e.getKey());
            if (prop instanceof DynamicCollectionProperty && e.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) e.getValue()) {
                    fill(rows.addNew(), (JSONObject) r);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    private void startServer(JSONObject s) throws Exception {
        File dir = new File(System.getProperty("eafc.host.dir", "target/host-files"), String.valueOf(s.getString("dir")));
        switch (s.getString("type")) {
            case "ftp":
                servers.add(FileServers.startFtp(s.getIntValue("port"), s.getString("user"), s.getString("password"), dir));
                break;
            case "sftp":
                servers.add(FileServers.startSftp(s.getIntValue("port"), s.getString("user"), s.getString("password"), dir));
                break;
            case "s3":
                for (int i = 0; s.getJSONArray("buckets") != null && i < s.getJSONArray("buckets").size(); i++) {
                    new File(dir, s.getJSONArray("buckets").getString(i)).mkdirs();
                }
                servers.add(new S3Server(s.getIntValue("port"), dir));
                break;
            case "openapi":
                servers.add(new OpenApiServer(s.getIntValue("port"), s.getJSONArray("apps"), s.getJSONArray("records")));
                break;
            case "doccenter":
                servers.add(new DocCenterServer(s.getIntValue("port")));
                break;
            case "bankocr":
                servers.add(new BankOcrServer(s.getIntValue("port"), s.getString("clientId")));
                break;
            case "source":
                servers.add(new SourceServer(s.getIntValue("port"), s));
                break;
            case "imagecloud":
                servers.add(new ImageCloudServer(s.getIntValue("port"), s));
                break;
            case "erp":
                servers.add(new ErpServer(s.getIntValue("port"), s));
                break;
            default:
                throw new IllegalArgumentException("unknown server type " + s.getString("type"));
        }
    }

    private JSONObject step(JSONObject s) throws Exception {
        if (s.containsKey("page") && !s.containsKey("open")) {
            page = find(s.getString("page"));
        }
        JSONObject result = new JSONObject(true);
        Map<String, Object> params = s.getJSONObject("params") == null ? new LinkedHashMap<String, Object>() : s.getJSONObject("params");
        if (s.containsKey("open")) {
            if (s.containsKey("pk")) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(s.getString("open"));
                p.setPkId(s.get("pk"));
                p.setCustomParams(params);
                page = FormView.open(p, null);
            } else if (s.containsKey("in")) {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(s.getString("open"));
                p.setCustomParams(params);
                page = FormView.open(p, find(s.getString("in")));
            } else {
                page = FormView.open(s.getString("open"), params);
            }
        } else if (s.containsKey("list") && s.containsKey("in")) {
            kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
            p.setFormId("bos_list");
            p.setBillFormId(s.getString("list"));
            p.setCustomParams(params);
            page = FormView.open(p, find(s.getString("in")));
        } else if (s.containsKey("list")) {
            page = ListView.open(s.getString("list"), params);
        } else if (s.containsKey("report")) {
            page = ReportView.open(s.getString("report"), params);
        } else if (s.containsKey("set")) {
            page.setFieldValue(s.getString("set"), s.get("value"), s.containsKey("row") ? s.getIntValue("row") : -1);
        } else if (s.containsKey("click")) {
            page.click(s.getString("click"));
        } else if (s.containsKey("item")) {
            select(s);
            page.itemClick(s.getString("toolbar"), s.getString("item"), s.getString("op"));
        } else if (s.containsKey("operate")) {
            select(s);
            operationResult(result, page.invokeOperation(s.getString("operate")));
        } else if (s.containsKey("rowOperate")) {
            operationResult(result, ((ListView) page).clickOperation(s.getIntValue("row"), s.getString("rowOperate")));
        } else if (s.containsKey("pick")) {
            ListView list = (ListView) page;
            list.selectRows(new ArrayList<Object>(s.getJSONArray("pick")));
            list.returnSelectedRows();
            page = (FormView) list.getParentView();
        } else if (s.containsKey("assign")) {
            select(s);
            ((ListView) page).assign(s.getJSONArray("assign").toJavaList(Long.class));
        } else if (s.containsKey("search")) {
            Map<String, List<Object>> values = new LinkedHashMap<>();
            JSONObject search = s.getJSONObject("search");
            for (String key : search.keySet()) {
                values.put(key, new ArrayList<Object>(search.getJSONArray(key)));
            }
            ((ListView) page).search(values);
        } else if (s.containsKey("confirm")) {
            page.answerConfirm(s.getString("confirm"), s.getString("result") == null ? "Yes" : s.getString("result"));
        } else if (s.containsKey("closeChild")) {
            page.closeChild(s.getString("closeChild"), s.get("data"));
        } else if (s.containsKey("close")) {
            page.close();
        } else if (s.containsKey("fire")) {
            page.fire(s.getString("fire"), s.getString("event"), s.getJSONObject("args"));
        } else if (s.containsKey("task")) {
            AbstractTask task = (AbstractTask) Class.forName(s.getString("task")).newInstance();
            task.execute(RequestContext.get(), params);
            return finish(result);
        } else if (s.containsKey("webapi")) {
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(s.getString("webapi")).newInstance();
            result.put("result", JSON.toJSON(plugin.doCustomService(params)));
            return finish(result);
        } else if (s.containsKey("call")) {
            result.put("result", JSON.toJSON(Calls.call(s.getString("call"), s.getJSONArray("args"))));
            return finish(result);
        } else if (s.containsKey("servlet")) {
            result.put("result", Calls.servlet(s.getString("servlet"), s.containsKey("body") ? JSON.toJSONString(s.get("body")) : null));
            return finish(result);
        } else if (s.containsKey("query")) {
            JSONArray filter = s.getJSONArray("filter");
            List<QFilter> filters = new ArrayList<>();
            for (int i = 0; filter != null && i < filter.size(); i++) {
                JSONArray f = filter.getJSONArray(i);
                filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            }
            JSONArray rows = new JSONArray();
            for (DynamicObject row : QueryServiceHelper.query(s.getString("query"), s.getString("select"),
                    filters.toArray(new QFilter[0]), s.getString("orderBy"))) {
                JSONObject r = new JSONObject(true);
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    r.put(p.getName(), FormView.jsonValue(row.get(p.getName())));
                }
                rows.add(r);
            }
            result.put("rows", rows);
            return finish(result);
        } else if (!s.containsKey("page")) {
            throw new IllegalArgumentException("unknown step " + s.toJSONString());
        }
        Work.awaitIdle(60000);
        result.put("page", page.getPageId());
        result.put("form", page.getFormId());
        result.putAll(page.snapshot());
        return result;
    }

    /** "select": pks to select on the list page, or on the bill list control "billList" of a form. */
    private void select(JSONObject s) {
        if (!s.containsKey("select")) {
            return;
        }
        List<Object> pks = new ArrayList<Object>(s.getJSONArray("select"));
        if (s.containsKey("billList")) {
            ((kd.bos.list.BillList) page.getControl(s.getString("billList"))).selectRowsByPk(pks);
        } else {
            ((ListView) page).selectRows(pks);
        }
    }

    private static JSONObject finish(JSONObject result) throws InterruptedException {
        Work.awaitIdle(60000);
        return result;
    }

    private static void operationResult(JSONObject result, OperationResult r) {
        if (r != null) {
            JSONObject op = new JSONObject(true);
            op.put("success", r.isSuccess());
            op.put("successPkIds", r.getSuccessPkIds());
            if (!r.isSuccess()) {
                op.put("message", r.getMessage());
            }
            result.put("operation", op);
        }
    }

    /** An open page by page id, else the last opened page of that form id. */
    private FormView find(String key) {
        FormView v = FormView.get(key);
        if (v == null) {
            v = FormView.lastOpen(key);
        }
        if (v == null) {
            throw new IllegalArgumentException("no open page " + key);
        }
        return v;
    }

    @Override
    public void close() {
        for (AutoCloseable s : servers) {
            try {
                s.close();
            } catch (Exception ignored) {
                // the server is gone either way
            }
        }
        servers.clear();
    }
}
