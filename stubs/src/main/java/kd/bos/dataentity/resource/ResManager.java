// Stand-in for the host platform's resource manager: returns the default text given in code.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        if (args != null && args.length > 0 && defaultText != null) {
            return String.format(defaultText, args);
        }
        return defaultText;
    }
}
