// Stand-in for the host platform's import page (bos_importstart): reads the uploaded Excel sheet and runs the import plug-in.
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * The page takes the form to import into ("BillFormId") and the import plug-in class ("ImportPlugin") as parameters.
 * A user uploads the filled template (toolbar upload), picks the import type (field "importtype": new, override,
 * overridenew) and clicks "btnok". The sheet's first row holds the field keys ("entry.field" for entry fields,
 * "field.number" for a reference by number); rows with the same values in the plug-in's key fields become one bill,
 * each adding an entry row.
 */
public class ImportStart extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((Toolbar) getView().getControl("toolbarap")).addUploadListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        getPageCache().put("file", String.valueOf(evt.getUrls()[0]));
    }

    @Override
    public void click(EventObject evt) {
        String file = getPageCache().get("file");
        if (file == null) {
            getView().showTipNotification("请上传引入文件");
            return;
        }
        try {
            String pluginClass = (String) getView().getFormShowParameter().getCustomParam("ImportPlugin");
            BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("importtype", getModel().getValue("importtype"));
            String formId = (String) getView().getFormShowParameter().getCustomParam("BillFormId");
            List<JSONObject> bills = bills(EntityMetadataCache.getDataEntityType(formId), sheet(file), plugin.getDefaultKeyFields());
            plugin.run(new ImportContext(formId, option, bills));
            int saved = 0;
            for (ApiResult r : plugin.getResults()) {
                saved += r.getSuccess() && r.getData() instanceof List ? ((List<?>) r.getData()).size() : 0;
            }
            if (plugin.getLogger().getLogs().isEmpty()) {
                getView().showSuccessNotification("引入成功" + saved + "条");
            } else {
                getView().showErrorNotification("引入失败:" + plugin.getLogger().getLogs());
            }
        } catch (Throwable t) {
            getView().showErrorNotification("引入失败:" + t.getMessage());
        }
    }

    /** Groups the sheet rows into bills by the key fields. */
    private static List<JSONObject> bills(MainEntityType type, List<List<String>> sheet, String keyFields) {
        List<String> header = sheet.get(0);
        Map<String, JSONObject> bills = new LinkedHashMap<>();
        for (List<String> row : sheet.subList(1, sheet.size())) {
            JSONObject head = new JSONObject(true);
            JSONObject entry = new JSONObject(true);
            String entryKey = null;
            for (int i = 0; i < header.size() && i < row.size(); i++) {
                String key = header.get(i);
                if (row.get(i) == null || row.get(i).isEmpty()) {
                    continue;
                }
                int dot = key.indexOf('.');
                if (dot > 0 && type.getProperty(key.substring(0, dot)) instanceof EntryProp) {
                    entryKey = key.substring(0, dot);
                    entry.put(key.substring(dot + 1), row.get(i));
                } else if (dot > 0) {
                    JSONObject ref = new JSONObject();
                    ref.put(key.substring(dot + 1), row.get(i));
                    head.put(key.substring(0, dot), ref);
                } else {
                    head.put(key, row.get(i));
                }
            }
            StringBuilder group = new StringBuilder();
            for (String key : keyFields == null ? new String[0] : keyFields.split(",")) {
                group.append(head.get(key.trim())).append('|');
            }
            JSONObject bill = bills.get(group.toString());
            if (bill == null) {
                bill = head;
                bills.put(group.toString(), bill);
            }
            if (entryKey != null) {
                if (bill.getJSONArray(entryKey) == null) {
                    bill.put(entryKey, new JSONArray());
                }
                bill.getJSONArray(entryKey).add(entry);
            }
        }
        return new ArrayList<>(bills.values());
    }

    /** The first worksheet of an .xlsx file as rows of cell texts. */
    static List<List<String>> sheet(String path) throws Exception {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = zip.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                parts.put(e.getName(), out.toByteArray());
            }
        }
        List<String> shared = new ArrayList<>();
        if (parts.containsKey("xl/sharedStrings.xml")) {
            NodeList items = xml(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
            for (int i = 0; i < items.getLength(); i++) {
                shared.add(items.item(i).getTextContent());
            }
        }
        List<List<String>> rows = new ArrayList<>();
        // Only the part named xl/worksheets/sheet1.xml is read, and workbook.xml and its
        // relationships are never consulted; under the OOXML standard that name is only
        // conventional, so the first sheet in tab order can be stored in another part.
        NodeList rowNodes = xml(parts.get("xl/worksheets/sheet1.xml")).getElementsByTagName("row");
        for (int i = 0; i < rowNodes.getLength(); i++) {
            List<String> row = new ArrayList<>();
            NodeList cells = ((Element) rowNodes.item(i)).getElementsByTagName("c");
            for (int j = 0; j < cells.getLength(); j++) {
                Element c = (Element) cells.item(j);
                int col = column(c.getAttribute("r"));
                while (row.size() < col) {
                    row.add("");
                }
                String text = c.getTextContent();
                // Only shared-string cells (t = "s") are looked up. Every other cell gives the
                // concatenated text of all its child elements. A date gives its stored serial
                // number, because styles are not read. A formula cell gives the formula text
                // followed by its cached value.
                row.add("s".equals(c.getAttribute("t")) ? shared.get(Integer.parseInt(text.trim())) : text);
            }
            rows.add(row);
        }
        return rows;
    }

    private static int column(String ref) {
        int col = 0;
        for (int i = 0; i < ref.length() && Character.isLetter(ref.charAt(i)); i++) {
            col = col * 26 + (ref.charAt(i) - 'A' + 1);
        }
        return col - 1;
    }

    private static Document xml(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes));
    }
}
