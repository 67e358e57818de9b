// Stand-in for the host platform's wizard step option (title, description, status).
package kd.bos.form.control;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class StepsOption implements Serializable {
    private String title;
    private String description;
    private String status;

    public StepsOption() {
    }

    public StepsOption(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("title", title);
        map.put("description", description);
        map.put("status", status);
        return map;
    }
}
