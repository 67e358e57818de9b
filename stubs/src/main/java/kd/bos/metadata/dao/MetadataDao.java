// Stand-in for the host platform's metadata store; in the stand-in a form's or template's id is its number.
package kd.bos.metadata.dao;

import stubs.host.Meta;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** Id of the metadata with this number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    /** Number of the metadata with this id, or null when there is none. */
    public static String getNumberById(String id) {
        return Meta.exists(id) ? id : null;
    }
}
