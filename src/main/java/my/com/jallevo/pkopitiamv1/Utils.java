package my.com.jallevo.pkopitiamv1;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Printer helpers shared by the receipt printers.
 */
public class Utils {

    // 384 dots: the printable width of a 58MM head, which an 80MM head prints too.
    static final int max_width_dots = 384;

    /**
     * The ESC/POS raster image command (GS v 0) for a bitmap: one bit per dot, dark where the
     * pixel is darker than mid grey and not transparent. Wider bitmaps are scaled down to the
     * printable width.
     */
    public static byte[] decodeBitmap(Bitmap bmp) {
        if (bmp.getWidth() > max_width_dots) {
            bmp = Bitmap.createScaledBitmap(bmp, max_width_dots, bmp.getHeight() * max_width_dots / bmp.getWidth(), true);
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int bytes_per_row = (width + 7) / 8;
        byte[] command = new byte[8 + bytes_per_row * height];
        command[0] = 0x1D;
        command[1] = 'v';
        command[2] = '0';
        command[3] = 0;
        command[4] = (byte) (bytes_per_row % 256);
        command[5] = (byte) (bytes_per_row / 256);
        command[6] = (byte) (height % 256);
        command[7] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bmp.getPixel(x, y);
                int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) >= 128 && grey < 128) {
                    command[8 + y * bytes_per_row + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
