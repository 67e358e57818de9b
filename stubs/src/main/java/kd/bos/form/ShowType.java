// Stand-in for the host platform's enum of ways a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewTabPage, NewWindow, Floating, InCurrentForm
}
