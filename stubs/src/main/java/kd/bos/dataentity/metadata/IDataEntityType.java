// Stand-in for the host platform's entity type contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    Object createInstance();
}
