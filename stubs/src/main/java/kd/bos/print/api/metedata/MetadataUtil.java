// Stand-in for the host platform's print metadata access (a print template by id).
package kd.bos.print.api.metedata;

import java.util.Map;

import stubs.host.Meta;

public final class MetadataUtil {
    private MetadataUtil() {
    }

    /** The template's metadata, or null when there is no template with this id. */
    public static Map<String, Object> getMetadata(String templateId) {
        return Meta.json(templateId);
    }
}
