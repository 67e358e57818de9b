/*
 * Renders each page of a PDF file to an RGB PNG at 200 DPI, writes the images beside the source
 * file, and returns them in page order.
 */
package kd.eafc.common.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * PDF 拆页转图片
 */
public class PDFToImageUtil {

    private static final Log logger = LogFactory.getLog(PDFToImageUtil.class);

    private static final float DPI = 200f;

    private PDFToImageUtil() {
    }

    /**
     * PDF 每页渲染为一张 PNG（与原文件同目录，文件名 原名_页号.png）；不是 PDF 或读取失败返回空列表
     */
    public static List<File> pdfSplitPages(File pdfFile) {
        List<File> images = new ArrayList<>();
        // The extension check ignores case, so "a.PDF" is accepted.
        if (pdfFile == null || !pdfFile.isFile() || !pdfFile.getName().toLowerCase().endsWith(".pdf")) {
            return images;
        }
        // Drops the four-character extension, e.g. "inv.pdf" gives "inv_1.png", "inv_2.png"; page
        // numbers in names start at 1.
        String baseName = pdfFile.getName().substring(0, pdfFile.getName().length() - 4);
        try (PDDocument document = PDDocument.load(pdfFile)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                BufferedImage image = renderer.renderImageWithDPI(i, DPI, ImageType.RGB);
                File imageFile = new File(pdfFile.getParentFile(), baseName + "_" + (i + 1) + ".png");
                // An existing file with the same name is overwritten.
                ImageIO.write(image, "png", imageFile);
                images.add(imageFile);
            }
        } catch (IOException e) {
            logger.error("PDF拆页失败:" + pdfFile.getName(), e);
            // On a read or write error the list is emptied, but images already written stay on
            // disk.
            images.clear();
        }
        return images;
    }
}
