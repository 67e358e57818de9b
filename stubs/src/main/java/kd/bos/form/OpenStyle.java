// Stand-in for the host platform's open style of a shown form (show type, target container, css).
package kd.bos.form;

import java.io.Serializable;

/**
 * Defaults to MainNewTabPage; config is a final map that is filled in place, never replaced.
 */
public class OpenStyle implements Serializable {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;
    private final java.util.Map<String, Object> config = new java.util.LinkedHashMap<>();

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public String getTargetKey() { return targetKey; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public java.util.Map<String, Object> getConfig() { return config; }
    public StyleCss getInlineStyleCss() { return inlineStyleCss; }
    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}
