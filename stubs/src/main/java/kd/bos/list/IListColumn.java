// Stand-in for the host platform's list column contract.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getKey();

    String getListFieldKey();

    String getEntityName();

    LocaleString getCaption();

    String getTextAlign();

    int getVisible();

    void setVisible(int visible);

    boolean isHeaderField();

    int getSeq();
}
