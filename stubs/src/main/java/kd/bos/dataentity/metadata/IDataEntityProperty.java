// Stand-in for the host platform's entity property contract.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    boolean isDbIgnore();

    int getOrdinal();
}
