/*
 * Reads an image from an attachment URL and returns the text of a barcode found in it, or an empty
 * string when none is found or reading fails. getCoverNo is the public entry and hands straight to
 * deEncodeByUrl. deEncodeByUrl streams the file through FileUtils, decodes it with ImageIO and
 * passes it to ZXing's MultiFormatReader with a UTF-8 character set hint. When the first decode
 * finds nothing, the stream is reopened and decoding is retried with extra hints.
 */
package kd.eafc.collect.util;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.common.util.FileUtils;

/***
 * 提取二维码内容
 *
 */
public class QRCodeUtil {

    private static Log logger = LogFactory.getLog(QRCodeUtil.class);

    /***
     * 从影像文件中识别二维码内容
     */
    public static String getCoverNo(String fileUrl) {
        return deEncodeByUrl(fileUrl);
    }

    private static String deEncodeByUrl(String fileUrl) {
        // Starts as an empty string, so an unreadable image or any caught failure returns it
        // rather than null.
        String content = "";
        BufferedImage image = null;
        InputStream attachStream = null;
        try {
            attachStream = FileUtils.getAttachStream(fileUrl);
            image = ImageIO.read(attachStream);
            // ImageIO.read returns null when no registered reader recognises the format; that case
            // skips decoding, and the finally block still closes the stream.
            if (image == null) {
                return content;
            }

            // ZXing pipeline: luminance taken from the image, HybridBinarizer turning it into
            // black and white, and the BinaryBitmap that the reader consumes.
            LuminanceSource source = new BufferedImageLuminanceSource(image);
            Binarizer binarizer = new HybridBinarizer(source);
            BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
            Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>(1);
            // 编码
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            // decode throws NotFoundException when no supported barcode is located, which sends
            // control to the retry branch.
            Result result = new MultiFormatReader().decode(binaryBitmap, hints);
            content = result.getText();

        } catch (IOException e) {
            logger.info("\u5f71\u50cf\u63d0\u53d6\u4e8c\u7ef4\u7801\u5931\u8d25IOException1:{}", fileUrl);
        } catch (NotFoundException e) {
            try {
                // The first stream has already been consumed by ImageIO, so it is closed and a
                // fresh one is opened from the same URL before decoding again.
                attachStream.close();
                attachStream = FileUtils.getAttachStream(fileUrl);
                image = ImageIO.read(attachStream);
                LuminanceSource source = new BufferedImageLuminanceSource(image);
                Binarizer binarizer = new HybridBinarizer(source);
                BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
                Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>(3);
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                //优化精度
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                //复杂模式，开启PURE_BARCODE模式
                hints.put(DecodeHintType.PURE_BARCODE, Boolean.TYPE);
                Result result = new MultiFormatReader().decode(binaryBitmap, hints);

                content = result.getText();
            } catch (IOException e1) {
                logger.info("\u5f71\u50cf\u63d0\u53d6\u4e8c\u7ef4\u7801\u5931\u8d25IOException2:{}", fileUrl);
            } catch (NotFoundException e1) {
                logger.info("\u5f71\u50cf\u63d0\u53d6\u4e8c\u7ef4\u7801\u5931\u8d25NotFoundException:{}", fileUrl);
            }
        } finally {
            if (attachStream != null) {
                try {
                    attachStream.close();
                } catch (IOException e) {
                    logger.info("\u5f71\u50cf\u63d0\u53d6\u4e8c\u7ef4\u7801\u5931\u8d25IOException3:{}", fileUrl);
                }
            }
        }
        return content;
    }

}
