// Stand-in for the host platform's confirm dialog kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Fail, Wait
}
