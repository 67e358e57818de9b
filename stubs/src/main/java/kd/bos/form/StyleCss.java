// Stand-in for the host platform's size/margin style of a shown form (plain holder).
package kd.bos.form;

import java.io.Serializable;

/**
 * Keeps the four sizes as unchecked strings; nothing validates or parses them.
 */
public class StyleCss implements Serializable {
    private String width;
    private String height;
    private String marginLeft;
    private String marginRight;

    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
    public String getMarginLeft() { return marginLeft; }
    public void setMarginLeft(String marginLeft) { this.marginLeft = marginLeft; }
    public String getMarginRight() { return marginRight; }
    public void setMarginRight(String marginRight) { this.marginRight = marginRight; }
}
