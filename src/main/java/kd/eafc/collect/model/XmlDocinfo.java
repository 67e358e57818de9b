package kd.eafc.collect.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An archive XML package as read by XmlUtils.dataConversion:
 * <pre>
 * &lt;docinfo&gt;
 *     &lt;header&gt;&lt;rearchflag/&gt;&lt;doctype/&gt;&lt;printtplnumber/&gt;&lt;creater/&gt;&lt;/header&gt;
 *     &lt;datalist&gt;
 *         &lt;data&gt;&lt;billid/&gt;&lt;period/&gt;...&lt;file-list&gt;&lt;file/&gt;...&lt;/file-list&gt;&lt;/data&gt;
 *         ...
 *     &lt;/datalist&gt;
 * &lt;/docinfo&gt;
 * </pre>
 * Each data item is kept as a fastjson JSONObject (see XmlUtils for the element to JSON rules).
 */
public class XmlDocinfo {

    private XmlHeaderDTO header;

    private DataList dataList;

    public XmlHeaderDTO getHeader() {
        return header;
    }

    public void setHeader(XmlHeaderDTO header) {
        this.header = header;
    }

    public DataList getDataList() {
        return dataList;
    }

    public void setDataList(DataList dataList) {
        this.dataList = dataList;
    }

    /**
     * The data items of the package, in document order.
     */
    public static class DataList {

        private List<Object> data = new ArrayList<>();

        public List<Object> getData() {
            return data;
        }

        public void setData(List<Object> data) {
            this.data = data;
        }
    }
}
