// Stand-in for org.opencv.android.Utils (its natives are Android-only): Bitmap <-> Mat through the bitmap's pixels,
// with the same conventions: bitmapToMat gives CV_8UC4 in RGBA order; matToBitmap takes CV_8UC1 (gray), CV_8UC3 (RGB)
// or CV_8UC4 (RGBA) of the bitmap's size.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        // getPixels gives unpremultiplied colours, so translucent pixels differ from OpenCV's
        // default, which copies the bitmap's premultiplied bytes.
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[4 * i] = (byte) (p >> 16);
            rgba[4 * i + 1] = (byte) (p >> 8);
            rgba[4 * i + 2] = (byte) p;
            rgba[4 * i + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows(), ch = mat.channels();
        if (mat.depth() != CvType.CV_8U || (ch != 1 && ch != 3 && ch != 4)
                || w != bmp.getWidth() || h != bmp.getHeight()) {
            // OpenCV throws CvException here, not IllegalArgumentException.
            throw new IllegalArgumentException("matToBitmap: " + mat + " into " + w + "x" + h + " bitmap");
        }
        byte[] data = new byte[w * h * ch];
        (mat.isContinuous() ? mat : mat.clone()).get(0, 0, data);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int r, g, b, a = 255;
            if (ch == 1) {
                r = g = b = data[i] & 0xff;
            } else {
                r = data[ch * i] & 0xff;
                g = data[ch * i + 1] & 0xff;
                b = data[ch * i + 2] & 0xff;
                if (ch == 4) a = data[ch * i + 3] & 0xff;
            }
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
