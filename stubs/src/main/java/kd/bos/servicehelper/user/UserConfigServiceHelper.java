// Stand-in for the host platform's per-user settings service (in-process map).
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static void setSetting(long userId, String key, String value) {
        if (value == null) {
            SETTINGS.remove(userId + "/" + key);
        } else {
            SETTINGS.put(userId + "/" + key, value);
        }
    }
}
