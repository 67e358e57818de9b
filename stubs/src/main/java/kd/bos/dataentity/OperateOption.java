// Stand-in for the host platform's operation options (a string variable map).
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        if (!variables.containsKey(key)) {
            throw new IllegalArgumentException("OperateOption variable not found: " + key);
        }
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.containsKey(key) ? variables.get(key) : defaultValue;
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public void removeVariable(String key) {
        variables.remove(key);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public OperateOption copy() {
        OperateOption o = new OperateOption();
        o.variables.putAll(variables);
        return o;
    }
}
