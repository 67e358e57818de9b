// Stand-in internals: records the host's sibling-app stand-ins answer from (invoices held by the invoice
// service, scan images held by the image service), filled by the host's start script or tests.
package stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

public final class Services {

    private static final Map<String, List<JSONObject>> HELD = new ConcurrentHashMap<>();

    private Services() {
    }

    /** Adds a record of the given kind ("invoice": billId/entityId/serialNo/invoiceNo/invoiceCode + invoice fields; "image": billImageNo + data). */
    public static void hold(String kind, JSONObject record) {
        HELD.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(record);
    }

    public static List<JSONObject> held(String kind) {
        List<JSONObject> list = HELD.get(kind);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void clear() {
        HELD.clear();
    }
}
