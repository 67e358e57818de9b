// Stand-in for the host platform's saved values of a list's filter container (serialised to/from JSON in the page cache).
package kd.bos.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * Both maps start empty; serialize and deSerialize round-trip the object as fastjson JSON through
 * its getters and setters.
 */
public class FilterContainerFilterValues {
    private Map<String, List<Object>> fastFilterValues = new LinkedHashMap<>();
    private Map<String, List<Object>> otherFilterValues = new LinkedHashMap<>();

    public Map<String, List<Object>> getFastFilterValues() {
        return fastFilterValues;
    }

    public void setFastFilterValues(Map<String, List<Object>> fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }

    public Map<String, List<Object>> getOtherFilterValues() {
        return otherFilterValues;
    }

    public void setOtherFilterValues(Map<String, List<Object>> otherFilterValues) {
        this.otherFilterValues = otherFilterValues;
    }

    public String serialize() {
        return JSON.toJSONString(this);
    }

    public static FilterContainerFilterValues deSerialize(String json) {
        return JSON.parseObject(json, new TypeReference<FilterContainerFilterValues>() {
        });
    }
}
