/*
 * Parses XML with one hardened, namespace-aware DOM builder and maps elements to fastjson values
 * through the recursive toJson. dataConversion uses it to split an archive package into a header
 * and data items, and toJsonObject uses it for whole documents such as SOAP replies. In the other
 * direction getSoapXml builds a SOAP request as text: appendElement recurses over maps and
 * iterables, and escape quotes the text. childElements and localName are the shared helpers that
 * skip non-element nodes and drop namespace prefixes.
 */
package kd.eafc.collect.common.util;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.model.XmlDocinfo;
import kd.eafc.collect.model.XmlHeaderDTO;

/**
 * XML 工具：归档信息包解析、XML 转 JSON、SOAP 报文组装（JDK DOM）。
 *
 * Element to JSON rules: an element without child elements becomes its trimmed text (an empty
 * element gives ""); an element with child elements becomes a JSONObject keyed by the children's
 * local names (namespace prefixes dropped), a name that repeats becomes a JSONArray in document
 * order, and the element's own attributes (xmlns declarations excepted) are added as keys that no
 * child uses. So &lt;file-list&gt;&lt;file&gt;..&lt;/file&gt;&lt;/file-list&gt; gives {"file": {..}} and
 * two files give {"file": [{..}, {..}]}.
 */
public class XmlUtils {

    private static final Log log = LogFactory.getLog(XmlUtils.class);

    /**
     * Compared ignoring case with each root child's local name, so <Header> and <ns:header> also
     * match.
     */
    private static final String HEADER = "header";

    /**
     * Envelope namespaces chosen by getSoapXml: SOAP 1.1 by default, SOAP 1.2 when soapType asks
     * for it.
     */
    private static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    private XmlUtils() {
    }

    /**
     * 解析归档信息包（格式见 XmlDocinfo）：&lt;header&gt; gives the header, the first other child
     * element of the root holding child elements gives the data list, and each of its child
     * elements one data item (a JSONObject). Returns null when the stream is not well-formed XML.
     */
    public static XmlDocinfo dataConversion(InputStream xml) {
        if (xml == null) {
            return null;
        }
        Document document;
        try {
            // Malformed XML, a DOCTYPE and I/O failures all land in the catch and make the method
            // return null.
            document = newBuilder().parse(xml);
        } catch (Exception e) {
            log.error("解析xml信息包失败", e);
            return null;
        }
        Element root = document.getDocumentElement();
        XmlDocinfo docinfo = new XmlDocinfo();
        // Starts as an empty header, so the result still has a non-null header when the package
        // has no <header> or its header has no child elements (toJson then returns a string).
        XmlHeaderDTO header = new XmlHeaderDTO();
        XmlDocinfo.DataList dataList = null;
        for (Element child : childElements(root)) {
            if (HEADER.equalsIgnoreCase(localName(child))) {
                Object headerValue = toJson(child);
                if (headerValue instanceof JSONObject) {
                    // fastjson binds the JSON keys to XmlHeaderDTO properties by name.
                    header = ((JSONObject) headerValue).toJavaObject(XmlHeaderDTO.class);
                }
            } else if (dataList == null && !childElements(child).isEmpty()) {
                dataList = new XmlDocinfo.DataList();
                List<Object> data = new ArrayList<>();
                for (Element item : childElements(child)) {
                    Object value = toJson(item);
                    // For an item without child elements toJson returns a string. It is replaced
                    // by an empty ordered JSONObject, so data holds JSONObjects only and its
                    // indexes still follow the XML.
                    data.add(value instanceof JSONObject ? value : new JSONObject(true));
                }
                dataList.setData(data);
            }
        }
        docinfo.setHeader(header);
        docinfo.setDataList(dataList);
        return docinfo;
    }

    /**
     * XML 文本转 JSON：the result holds one key, the root's local name
     * ("&lt;soap:Envelope&gt;&lt;soap:Body&gt;..." gives {"Envelope": {"Body": ...}}).
     */
    public static JSONObject toJsonObject(String xml) throws Exception {
        // Unlike dataConversion, parse errors propagate to the caller, and a null string throws
        // NullPointerException in StringReader.
        Document document = newBuilder().parse(new InputSource(new StringReader(xml)));
        Element root = document.getDocumentElement();
        JSONObject result = new JSONObject(true);
        result.put(localName(root), toJson(root));
        return result;
    }

    /**
     * 信息包数据项转 Map（浅拷贝，嵌套节点保持 JSONObject/JSONArray）
     */
    public static Map<String, Object> parseJson2Map(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            map.putAll(json);
        }
        return map;
    }

    /**
     * 组装 SOAP 请求报文：&lt;soapenv:Envelope&gt;&lt;soapenv:Header/&gt;&lt;soapenv:Body&gt;&lt;ns:method xmlns:ns="namespace"&gt;
     * with one child element per parameter. soapType containing "1.2" or "12" gives a SOAP 1.2
     * envelope, anything else SOAP 1.1. Map values become nested elements, collections repeat the
     * element, null gives an empty element; text is escaped.
     */
    public static String getSoapXml(Map<String, Object> params, String soapType, String namespace, String method) {
        // Plain substring checks: "SOAP1.2", "soap12" and "1.2" select SOAP 1.2, while null, "1.1"
        // or "11" select SOAP 1.1.
        boolean soap12 = soapType != null && (soapType.contains("1.2") || soapType.contains("12"));
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append("<soapenv:Envelope xmlns:soapenv=\"").append(soap12 ? SOAP12_NS : SOAP11_NS).append('"');
        // The literal text "null" counts as no namespace, so the method element is then written
        // without the ns: prefix.
        boolean hasNamespace = namespace != null && !namespace.isEmpty() && !"null".equals(namespace);
        if (hasNamespace) {
            xml.append(" xmlns:ns=\"").append(escape(namespace)).append('"');
        }
        xml.append('>');
        xml.append("<soapenv:Header/>");
        xml.append("<soapenv:Body>");
        // method and the parameter keys are written as element names exactly as given, so they
        // must already be valid XML names. Only the namespace and text values go through escape.
        String methodTag = (hasNamespace ? "ns:" : "") + method;
        xml.append('<').append(methodTag).append('>');
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                appendElement(xml, entry.getKey(), entry.getValue());
            }
        }
        xml.append("</").append(methodTag).append('>');
        xml.append("</soapenv:Body>");
        xml.append("</soapenv:Envelope>");
        return xml.toString();
    }

    private static void appendElement(StringBuilder xml, String name, Object value) {
        // Iterables are checked before null and Map. A list ["a","b"] under key id gives
        // <id>a</id><id>b</id>, and an empty list writes nothing at all.
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                appendElement(xml, name, item);
            }
            return;
        }
        if (value == null) {
            xml.append('<').append(name).append("/>");
            return;
        }
        xml.append('<').append(name).append('>');
        // A Map becomes nested elements named by String.valueOf of each key, so a null key gives
        // an element named "null".
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                appendElement(xml, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else {
            // Any other value is written through toString, so numbers and dates appear in their
            // default text form.
            xml.append(escape(value.toString()));
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Replaces the five predefined XML entities, so the result fits both element text and
            // the double-quoted xmlns:ns attribute.
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives elements a local name; localName falls back to stripping the
        // prefix only where that name is null.
        factory.setNamespaceAware(true);
        // no DTDs, no external entities
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Secure processing also makes the JDK parser enforce its entity expansion and size
        // limits.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // errors are reported through the exception only
        builder.setErrorHandler(new DefaultHandler());
        return builder;
    }

    private static Object toJson(Element element) {
        List<Element> children = childElements(element);
        if (children.isEmpty()) {
            // Leaf case: getTextContent joins all descendant text and is trimmed, so <a> x </a>
            // gives "x" and <a/> gives "".
            return element.getTextContent() == null ? "" : element.getTextContent().trim();
        }
        JSONObject json = new JSONObject(true);
        for (Element child : children) {
            String key = localName(child);
            Object value = toJson(child);
            Object existing = json.get(key);
            // toJson never returns null, so a key takes this branch exactly on its first
            // occurrence.
            if (existing == null && !json.containsKey(key)) {
                json.put(key, value);
            } else if (existing instanceof JSONArray) {
                ((JSONArray) existing).add(value);
            } else {
                // On the second occurrence of a name, the stored value and the new one become a
                // two-element JSONArray. A third occurrence takes the branch above and is
                // appended, which keeps document order.
                JSONArray array = new JSONArray();
                array.add(existing);
                array.add(value);
                json.put(key, array);
            }
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            // xmlns and xmlns:p declarations belong to the XMLNS namespace and are skipped, so
            // they never become keys.
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                continue;
            }
            String key = attr.getLocalName() == null ? attr.getName() : attr.getLocalName();
            // Child elements win over attributes of the same name, so <a id="1"><id>2</id></a>
            // gives {"id": "2"}. Attributes of a leaf element are lost, since a leaf returns its
            // text above.
            if (!json.containsKey(key)) {
                json.put(key, attr.getValue());
            }
        }
        return json;
    }

    private static List<Element> childElements(Element element) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text, comment and processing-instruction nodes are skipped. Only direct children are
            // returned, in document order.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String localName(Node node) {
        if (node.getLocalName() != null) {
            return node.getLocalName();
        }
        String name = node.getNodeName();
        // Fallback when the node has no local name: "soap:Body" gives "Body". A name without a
        // colon is returned whole, because indexOf gives -1 and substring then starts at 0.
        return name.substring(name.indexOf(':') + 1);
    }
}
