// Stand-in for the host platform's base form data model (adds batch row creation from a TableValueSetter).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
