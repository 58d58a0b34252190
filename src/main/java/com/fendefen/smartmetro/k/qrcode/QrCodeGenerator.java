/*
 * Renders text as a square QR code bitmap with ZXing and can draw a logo in its middle.
 * createQrCode encodes the content into a module matrix, paints each set module with the
 * foreground colour or with the matching pixel of a scaled foreground picture, paints each clear
 * module with the background colour, and then passes the bitmap to overlayLogo when a logo is
 * given. It returns null for empty content, a size of zero or less, or an encoding failure.
 */
package com.fendefen.smartmetro.k.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.WriterException;

import java.util.Hashtable;

/**
 * 二维码生成工具
 */

public class QrCodeGenerator {

    /**
     * 生成二维码
     *
     * @param content             生成二维码内容,为空时返回null
     * @param size                其宽高均为size,不大于0时返回null
     * @param characterSet        字符集,可为空
     * @param errorCorrectionParam 错误率,可为空
     * @param marginParam          边距,可为空
     * @param foregroundColor      二维码前景颜色
     * @param backgroundColor      二维码背景颜色
     * @param foregroundPicture    二维码前景背景图,可为空,<br>跟前景颜色一样由黑白像素点组成,其大小会被缩放到二维码大小;<br>当与前景颜色同时存在时,显示前景图
     * @param logoPicture          要添加的logo图,为空时,不添加logo图
     * @param logoScale logo相对二维码的缩放比例,不在0到1之间时取0.2
     *
     * @return 二位码Bitmap
     */
    @Nullable
    public static Bitmap createQrCode(@Nullable String content,
                                      int size,
                                      @Nullable String characterSet,
                                      @Nullable String errorCorrectionParam,
                                      @Nullable String marginParam,
                                      @ColorInt int foregroundColor,
                                      @ColorInt int backgroundColor,
                                      @Nullable Bitmap foregroundPicture,
                                      @Nullable Bitmap logoPicture,
                                      float logoScale) {

        // Null and "" both give null.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (size <= 0) {
            return null;
        }
        try {
            // Hints are added only when given; otherwise ZXing uses its defaults for character
            // set, error correction and margin.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            //字符集
            if (!TextUtils.isEmpty(characterSet)) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            //错误率
            if (!TextUtils.isEmpty(errorCorrectionParam)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionParam);
            }
            //边距
            if (!TextUtils.isEmpty(marginParam)) {
                hints.put(EncodeHintType.MARGIN, marginParam);
            }
            //生成二维码矩阵信息
            BitMatrix matrix = new QRCodeWriter().encode(content,
                    BarcodeFormat.QR_CODE,
                    size, size, hints);

            //存储像素数组
            int[] pixels = new int[size * size];

            // Scaling once up front makes getPixel(x, y) line up with the matrix coordinates;
            // false means no filtering, so pixels are picked, not blended.
            if (foregroundPicture != null) {
                //先对图片进行缩放
                foregroundPicture = Bitmap.createScaledBitmap(foregroundPicture, size, size, false);
            }

            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {

                    // Pixels are stored row by row: with size 100, x = 3 and y = 2 land at index
                    // 203.
                    if (matrix.get(x, y)) {
                        //生成二维码的黑色点
                        if (foregroundPicture != null) {
                            // When both are given, the picture wins over foregroundColor.
                            pixels[y * size + x] = foregroundPicture.getPixel(x, y);
                        } else {
                            pixels[y * size + x] = foregroundColor;
                        }
                    } else {
                        //生成二维码的白色点
                        pixels[y * size + x] = backgroundColor;
                    }
                }
            }
            //生成二维码图片的格式,使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            //设置二维码图片的像素数组
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            if (logoPicture != null) {
                // The logo version is a new bitmap; the plain one is not returned.
                return overlayLogo(bitmap, logoPicture, logoScale);
            }

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 在二维码中间添加Logo图案
     */
    @Nullable
    private static Bitmap overlayLogo(@Nullable Bitmap qrCodeBitmap,
                                      @Nullable Bitmap logoBitmap,
                                      float scale) {
        if (qrCodeBitmap == null) {
            return null;
        }
        if (logoBitmap == null) {
            return qrCodeBitmap;
        }
        // Values from 0 to 1 are kept as they are, so 0 draws the logo at zero size, and anything
        // outside becomes 0.2.
        if (scale < 0 || scale > 1) {
            scale = 0.2f;
        }
        // 获取图片的宽高
        int qrCodeWidth = qrCodeBitmap.getWidth();
        int qrCodeHeight = qrCodeBitmap.getHeight();

        int logoWidth = logoBitmap.getWidth();
        int logoHeight = logoBitmap.getHeight();

        // A fresh bitmap of the QR code's size gets the QR code drawn first and the logo on top.
        Bitmap logo = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(logo);

        canvas.drawBitmap(qrCodeBitmap,
                0, 0, null);

        int centerX = qrCodeWidth / 2;
        int centerY = qrCodeHeight / 2;

        // Each factor makes the logo cover scale times the QR code's side: a 400 px code, a 200 px
        // logo and 0.2 give 400 × 0.2 / 200 = 0.4.
        float scaleWidth = qrCodeWidth * scale / logoWidth;
        float scaleHeight = qrCodeHeight * scale / logoHeight;

        // Scaling about the centre keeps the logo centred: with 400 and 200 it is placed at 100,
        // which maps to 200 + (100 − 200) × 0.4 = 160, so the logo spans 160 to 240.
        canvas.scale(scaleWidth, scaleHeight, centerX, centerY);

        canvas.drawBitmap(logoBitmap,
                0 + centerX - (logoWidth / 2),
                0 + centerY - (logoHeight / 2),
                null);

        return logo;
    }
}
