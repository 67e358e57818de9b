/*
 * Converts an OFD package to a PDF made of one raster image per page. The whole zip is first read
 * into a map of normalized path to bytes, and every later lookup uses that map. Resource IDs are
 * resolved to media paths once, before any page is drawn. Each page is painted onto a white image
 * at about 200 DPI, with images first and text over them, then stretched over a PDF page of the
 * same physical size. The text in the output is therefore pixels rather than selectable text.
 */
package kd.eafc.common.util.file;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.UUID;

/**
 * 版式文件转换：OFD 转 PDF。
 * 按 OFD 结构（OFD.xml -> Document.xml -> 各页 Content.xml）读取页面尺寸、文字对象与图片对象，
 * 每页绘制成图像后写入一页 PDF（页面尺寸与 OFD 物理尺寸一致）。
 */
public class FileConvertUtil {

    /**
     * 渲染分辨率：每毫米像素数（约 200 DPI）
     */
    private static final double PX_PER_MM = 200 / 25.4;

    /**
     * 72 points per inch divided by 25.4 mm per inch. A 210 mm wide page becomes about 595.28 pt.
     */
    private static final float PT_PER_MM = (float) (72 / 25.4);

    private FileConvertUtil() {
    }

    /**
     * OFD 转 PDF 并存入文件服务，返回 PDF 地址
     */
    public static String ofd2pdf(byte[] ofdBytes) {
        byte[] pdf;
        try {
            // Only IOException is wrapped into KDBizException with its message; other runtime
            // failures pass through unchanged.
            pdf = ofd2pdfBytes(ofdBytes);
        } catch (IOException e) {
            throw new KDBizException("OFD转PDF失败：" + e.getMessage());
        }
        // A random file name keeps uploads from colliding within the ofd2pdf directory.
        String fileName = UUID.randomUuid() + ".pdf";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        FileItem item = new FileItem(fileName, EafcUtil.getInvoiceDir("ofd2pdf") + fileName, new ByteArrayInputStream(pdf));
        return fileService.upload(item);
    }

    /**
     * OFD 转 PDF 字节
     */
    public static byte[] ofd2pdfBytes(byte[] ofdBytes) throws IOException {
        // Paths are normalized when stored, so "/Doc_0/Document.xml" and "Doc_0/Document.xml" find
        // the same entry.
        Map<String, byte[]> entries = unzip(ofdBytes);
        Document ofd = parse(entries.get("OFD.xml"));
        if (ofd == null) {
            throw new IOException("不是有效的OFD文件：缺少OFD.xml");
        }
        String docRoot = normalize("", text(first(ofd.getDocumentElement(), "DocRoot")));
        Document doc = parse(entries.get(docRoot));
        if (doc == null) {
            throw new IOException("不是有效的OFD文件：缺少" + docRoot);
        }
        // The directory of the document file, for example "Doc_0/" for "Doc_0/Document.xml"; page
        // and resource paths are resolved against it.
        String docDir = docRoot.contains("/") ? docRoot.substring(0, docRoot.lastIndexOf('/') + 1) : "";
        // The first PhysicalBox anywhere in Document.xml is the default. Without one, the default
        // is 210 × 297 mm starting at 0,0.
        double[] defaultBox = box(text(first(doc.getDocumentElement(), "PhysicalBox")), new double[]{0, 0, 210, 297});
        Map<String, String> media = mediaFiles(doc, docDir, entries);

        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Page elements are collected at any depth, so those nested inside a Pages wrapper are
            // found.
            for (Element page : children(doc.getDocumentElement(), "Page")) {
                String pageLoc = normalize(docDir, page.getAttribute("BaseLoc"));
                Document pageDoc = parse(entries.get(pageLoc));
                double[] pageBox = defaultBox;
                // A page's own PhysicalBox overrides the default. A page whose content file is
                // missing or unparsable still produces a blank white page.
                if (pageDoc != null) {
                    pageBox = box(text(first(pageDoc.getDocumentElement(), "PhysicalBox")), defaultBox);
                }
                BufferedImage image = renderPage(pageDoc, pageBox, media, entries);
                // Only the box width and height set the PDF page size; the box origin is ignored.
                PDPage pdPage = new PDPage(new PDRectangle((float) pageBox[2] * PT_PER_MM, (float) pageBox[3] * PT_PER_MM));
                pdf.addPage(pdPage);
                PDImageXObject xObject = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream stream = new PDPageContentStream(pdf, pdPage)) {
                    // The image is stretched to fill the whole media box, so pixel size and point
                    // size need not match.
                    stream.drawImage(xObject, 0, 0, pdPage.getMediaBox().getWidth(), pdPage.getMediaBox().getHeight());
                }
            }
            // A package with no Page elements is rejected rather than saved as an empty PDF.
            if (pdf.getNumberOfPages() == 0) {
                throw new IOException("OFD文件没有页面");
            }
            pdf.getDocumentInformation().setCreationDate(java.util.Calendar.getInstance());
            pdf.save(out);
            return out.toByteArray();
        }
    }

    private static BufferedImage renderPage(Document pageDoc, double[] pageBox, Map<String, String> media,
                                            Map<String, byte[]> entries) throws IOException {
        // Size in pixels is millimetres × 200/25.4, with a minimum of 1. A 210 × 297 mm page
        // becomes 1654 × 2339 px.
        int width = Math.max(1, (int) Math.round(pageBox[2] * PX_PER_MM));
        int height = Math.max(1, (int) Math.round(pageBox[3] * PX_PER_MM));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            if (pageDoc == null) {
                return image;
            }
            // Images are drawn before text so that text is never hidden behind a picture.
            for (Element imageObj : descendants(pageDoc.getDocumentElement(), "ImageObject")) {
                // An unknown ResourceID, a missing media entry or bytes that ImageIO cannot decode
                // each skip that image quietly.
                String path = media.get(imageObj.getAttribute("ResourceID"));
                byte[] bytes = path == null ? null : entries.get(path);
                if (bytes == null) {
                    continue;
                }
                BufferedImage picture = ImageIO.read(new ByteArrayInputStream(bytes));
                if (picture == null) {
                    continue;
                }
                // Boundary is "x y width height" in millimetres, and the picture is scaled into
                // that rectangle.
                double[] b = box(imageObj.getAttribute("Boundary"), null);
                if (b != null) {
                    g.drawImage(picture, px(b[0]), px(b[1]), px(b[2]), px(b[3]), null);
                }
            }
            for (Element textObj : descendants(pageDoc.getDocumentElement(), "TextObject")) {
                double[] b = box(textObj.getAttribute("Boundary"), null);
                if (b == null) {
                    continue;
                }
                // A missing or unparsable Size falls back to 3.5 mm, which gives a 28 px font.
                double size = parseDouble(textObj.getAttribute("Size"), 3.5);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(1, px(size))));
                // The first FillColor found anywhere under the text object is used; without one,
                // the text is drawn in black.
                g.setColor(color(first(textObj, "FillColor")));
                double lastX = 0;
                double lastY = 0;
                for (Element code : children(textObj, "TextCode")) {
                    // A TextCode without X or Y reuses the previous code's value; offsets are
                    // relative to the text object's Boundary origin.
                    double x = code.hasAttribute("X") ? parseDouble(code.getAttribute("X"), 0) : lastX;
                    double y = code.hasAttribute("Y") ? parseDouble(code.getAttribute("Y"), 0) : lastY;
                    String deltaX = code.getAttribute("DeltaX");
                    String content = code.getTextContent();
                    // Without DeltaX, or for a single character, the whole string is drawn at one
                    // point and Java's own font spacing applies.
                    if (deltaX == null || deltaX.trim().isEmpty() || content.length() <= 1) {
                        g.drawString(content, px(b[0] + x), px(b[1] + y));
                    } else {
                        List<Double> deltas = deltas(deltaX);
                        double cx = x;
                        for (int i = 0; i < content.length(); i++) {
                            g.drawString(String.valueOf(content.charAt(i)), px(b[0] + cx), px(b[1] + y));
                            // Each character advances by its delta. Past the end of the list the
                            // last delta repeats, and with no deltas the font size is used. For
                            // "ABC" with DeltaX "5", the letters sit at x, x+5 and x+10.
                            cx += i < deltas.size() ? deltas.get(i) : (deltas.isEmpty() ? size : deltas.get(deltas.size() - 1));
                        }
                    }
                    lastX = x;
                    lastY = y;
                }
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static int px(double mm) {
        // Rounds to the nearest pixel, so 10 mm becomes 79 px.
        return (int) Math.round(mm * PX_PER_MM);
    }

    private static Color color(Element fill) {
        if (fill == null || fill.getAttribute("Value").trim().isEmpty()) {
            return Color.BLACK;
        }
        // The first three space-separated values are taken as red, green and blue; fewer than
        // three gives black.
        String[] parts = fill.getAttribute("Value").trim().split("\\s+");
        if (parts.length < 3) {
            return Color.BLACK;
        }
        return new Color(clamp(parts[0]), clamp(parts[1]), clamp(parts[2]));
    }

    private static int clamp(String value) {
        // Out-of-range or unparsable parts are forced into 0–255, so "300" becomes 255 and "abc"
        // becomes 0.
        return Math.max(0, Math.min(255, (int) parseDouble(value, 0)));
    }

    /**
     * DeltaX 支持 "g 次数 值" 的简写
     */
    private static List<Double> deltas(String deltaX) {
        List<Double> result = new ArrayList<>();
        String[] parts = deltaX.trim().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            // "g 3 2.5 1" expands to 2.5, 2.5, 2.5, 1. A "g" without two following values is
            // parsed as a plain number, which gives 0.
            if ("g".equals(parts[i]) && i + 2 < parts.length) {
                int count = (int) parseDouble(parts[i + 1], 0);
                double value = parseDouble(parts[i + 2], 0);
                for (int j = 0; j < count; j++) {
                    result.add(value);
                }
                i += 2;
            } else {
                result.add(parseDouble(parts[i], 0));
            }
        }
        return result;
    }

    private static Map<String, String> mediaFiles(Document doc, String docDir, Map<String, byte[]> entries) {
        Map<String, String> media = new HashMap<>();
        List<String> resFiles = new ArrayList<>();
        // Both resource lists are resolved relative to the document directory, in the order public
        // then document resources. A later ID with the same name overwrites an earlier one.
        for (String tag : new String[]{"PublicRes", "DocumentRes"}) {
            for (Element res : descendants(doc.getDocumentElement(), tag)) {
                resFiles.add(normalize(docDir, res.getTextContent()));
            }
        }
        for (String resFile : resFiles) {
            Document res = parse(entries.get(resFile));
            if (res == null) {
                continue;
            }
            String resDir = resFile.contains("/") ? resFile.substring(0, resFile.lastIndexOf('/') + 1) : "";
            String baseLoc = res.getDocumentElement().getAttribute("BaseLoc");
            // BaseLoc is resolved against the resource file's directory, and a "/" is appended
            // because normalize returns paths without a trailing slash.
            String base = baseLoc == null || baseLoc.isEmpty() ? resDir : normalize(resDir, baseLoc) + "/";
            for (Element mm : descendants(res.getDocumentElement(), "MultiMedia")) {
                String file = text(first(mm, "MediaFile"));
                if (file != null) {
                    // A MediaFile starting with "/" is taken from the package root. Otherwise it
                    // is resolved against base: "Doc_0/PublicRes.xml" with BaseLoc "Res" and
                    // MediaFile "img.png" gives "Doc_0/Res/img.png".
                    media.put(mm.getAttribute("ID"), file.startsWith("/") ? normalize("", file) : normalize(base, file));
                }
            }
        }
        return media;
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Directory entries are skipped. A repeated entry name keeps the bytes of the last
                // one read.
                if (!entry.isDirectory()) {
                    // toByteArray reads only up to the end of the current entry, which is what
                    // lets the loop move on to the next one.
                    entries.put(normalize("", entry.getName()), IOUtils.toByteArray(zip));
                }
            }
        }
        return entries;
    }

    /**
     * 相对 base 目录解析路径，去掉开头的 "/" 与 "./"、处理 ".."
     */
    private static String normalize(String base, String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim().replace('\\', '/');
        // Backslashes become "/" first. An absolute path ignores base, and a relative one is
        // simply appended to it.
        String full = p.startsWith("/") ? p.substring(1) : base + p;
        List<String> parts = new ArrayList<>();
        for (String part : full.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            // ".." removes the previous segment and is dropped at the root, so ("Doc_0/",
            // "../Res/a.png") becomes "Res/a.png".
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        return String.join("/", parts);
    }

    private static Document parse(byte[] xml) {
        if (xml == null) {
            return null;
        }
        try (InputStream in = new ByteArrayInputStream(xml)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS("*", …) to match local
            // names such as ofd:Page.
            factory.setNamespaceAware(true);
            // Any document that contains a DOCTYPE declaration fails to parse.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(in);
        } catch (Exception e) {
            // Every parse failure becomes null, which callers treat the same as a missing entry.
            return null;
        }
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        for (Element element : descendants(parent, localName)) {
            // Only direct children are kept, except for "Page", where matches at every depth are
            // accepted.
            if (element.getParentNode() == parent || "Page".equals(localName)) {
                result.add(element);
            }
        }
        return result;
    }

    private static List<Element> descendants(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        // Matches are returned in document order, in any namespace.
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element first(Element parent, String localName) {
        // The first match may lie at any depth below parent, not only among its direct children.
        List<Element> list = descendants(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static double[] box(String value, double[] defaultBox) {
        if (value == null || value.trim().isEmpty()) {
            return defaultBox;
        }
        String[] parts = value.trim().split("\\s+");
        // Fewer than four numbers gives the default box; any unparsable number among the four
        // becomes 0.
        if (parts.length < 4) {
            return defaultBox;
        }
        return new double[]{parseDouble(parts[0], 0), parseDouble(parts[1], 0), parseDouble(parts[2], 0), parseDouble(parts[3], 0)};
    }

    private static double parseDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
