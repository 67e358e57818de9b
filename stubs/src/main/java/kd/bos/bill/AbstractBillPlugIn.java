// Stand-in for the host platform's bill form plug-in base (a form plug-in on a bill form).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
