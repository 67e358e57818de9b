// Stand-in for the host platform's import log (row number -> messages of one import run).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();

    public void log(Integer rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }
}
