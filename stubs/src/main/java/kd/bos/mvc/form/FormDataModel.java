// Stand-in for the host platform's form data model class (implemented by stubs.host.DataModel).
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public abstract class FormDataModel extends AbstractFormDataModel {
}
