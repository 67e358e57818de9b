// Stand-in for the host platform's form metadata cache (forms described by metadata/<id>.json).
package kd.bos.form;

import stubs.host.Meta;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The form's configuration; a form without metadata is an error, as on the host. */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId, Meta.name(formId));
    }
}
