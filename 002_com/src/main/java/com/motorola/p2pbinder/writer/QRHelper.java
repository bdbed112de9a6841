/*
 * Builds a QR code bitmap from a string for the writer device. generateQR calls encodeAsBitmap and
 * returns null when encoding throws. encodeAsBitmap gets its size from
 * getDimensionUsingScreenSize, encodes with ZXing, draws four corner brackets in a themed colour,
 * and fills the inner area from the bit matrix. With a null context, the size falls back to 200 px
 * and the brackets are black.
 */
package com.motorola.p2pbinder.writer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public final class QRHelper {
    private static final String TAG = "QRHelper: ";
    private static final int DEFAULT_DIMENSION = 200;

    /**
     * @param inContext - The inContext of the Activity or Service that generates the QR code
     * @param contents - String to be encoded in the QR Code
     * @return The bitmap of the encoded QR Code
     */
    protected static Bitmap generateQR(Context inContext, String contents) {
        Bitmap bitmap = null;

        try {
            // Returns null both on a WriterException and when contents is null, so callers must
            // check the result before displaying it.
            bitmap = encodeAsBitmap(inContext, contents);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap encodeAsBitmap(Context inContext, String contents) throws WriterException {
        int dimension = getDimensionUsingScreenSize(inContext);
        Bitmap bitmap = null;

        if (contents != null) {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix result = writer.encode(contents, BarcodeFormat.QR_CODE,
                    dimension, dimension, null);

            // Bitmap size comes from the matrix the writer returns rather than from the requested
            // dimension. The bracket loops below assume at least 30 px on each side.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            int edge_color = (inContext != null)
                    ? inContext.getResources().getColor(R.color.h1_color) : Color.BLACK;

            // Each corner gets an L-shaped bracket with arms 30 px long and 5 px thick. This loop
            // draws the horizontal arms of the top two corners across the first 5 rows. The three
            // loops that follow draw the bottom arms, then the vertical arms.
            for (int y = 0 ; y < 5; y++) {
                int offset = y * width;
                for (int x = 0; x < 30; x++) {
                    pixels[offset + x] = edge_color;
                }
                for (int x = width - 30; x < width; x++) {
                    pixels[offset + x] = edge_color;
                }
            }
            for (int y = height - 5 ; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < 30; x++) {
                    pixels[offset + x] = edge_color;
                }
                for (int x = width - 30; x < width; x++) {
                    pixels[offset + x] = edge_color;
                }
            }
            // Vertical arms fill columns 0–4 and the last 5 columns over the top 30 rows, meeting
            // the horizontal arms drawn above.
            for (int y = 0; y < 30; y++) {
                int offset = y * width;
                for (int x = 0; x < 5; x++) {
                    pixels[offset + x] = edge_color;
                }
                for (int x = width - 5; x < width; x++) {
                    pixels[offset + x] = edge_color;
                }
            }
            for (int y = height - 30; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < 5; x++) {
                    pixels[offset + x] = edge_color;
                }
                for (int x = width - 5; x < width; x++) {
                    pixels[offset + x] = edge_color;
                }
            }
            // Only the region 20 px in from every edge is copied from the matrix. Border pixels
            // not covered by a bracket stay 0, which is fully transparent in ARGB_8888, and any
            // matrix modules inside that margin are dropped.
            for (int y = 20; y < height-20; y++) {
                int offset = y * width;
                for (int x = 20; x < width-20; x++) {
                    // If the point is true color is black else color is white
                    pixels[offset + x] = result.get(x,y) ? Color.BLACK : Color.WHITE;
                }
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because pixels is stored row by row with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            P2PLog.v(TAG, "QR Bitmap Created Successfully");
            P2PLog.v(TAG, "Height = " + bitmap.getHeight() + "\t Width = "+ bitmap.getWidth());
        }
        return bitmap;
    }

    /* Helper method to calculate the default QR dimension to use on the Writer Device
    *  in case the activity CTX is not available, the static DEFAULT_DIMENSION is to be used
    */
    private static int getDimensionUsingScreenSize (Context inContext) {
        int dimension = DEFAULT_DIMENSION;
        if (inContext != null) {
            WindowManager wm = (WindowManager) inContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int minDimension = (width < height) ? width : height ;
            // Multiplication happens before the integer division. For a 1080x1920 display, the
            // minimum is 1080, then 1080*9 = 9720, and 9720/10 gives a 972 px square.
            dimension = minDimension * 9/10;
        } else {
            P2PLog.w(TAG, "Context is null, using default QR width/height");
        }
        return dimension;
    }
}
