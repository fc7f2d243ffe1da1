import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the jar's resources and builds sprites from the .d/.p pairs: a .p file holds one RGB
 * triple a colour, a .d file one palette index byte a pixel, row by row.
 */
public final class ImageLoader {

    public static byte[] loadBytes(String path) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no " + path);
        }
        return readAll(in);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Builds a width x height image from the pixels that start at offset, plus x and y inside
     * rows of the same width. Transform 4 mirrors left to right and 2 turns the image half a
     * turn, so 6 flips it top to bottom.
     */
    public static Image buildSprite(int width, int height, int colours, byte[] data,
                                    byte[] palette, int offset, int transform, int x, int y) {
        int[] rgb = new int[colours];
        for (int i = 0; i < colours; ++i) {
            rgb[i] = 0xff000000 | (palette[i * 3] & 0xff) << 16 | (palette[i * 3 + 1] & 0xff) << 8
                     | (palette[i * 3 + 2] & 0xff);
        }
        int start = offset + y * width + x;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int sourceRow = (transform & 2) != 0 ? height - 1 - row : row;
                int sourceColumn = ((transform & 2) != 0) != ((transform & 4) != 0)
                                   ? width - 1 - column : column;
                pixels[row * width + column] = rgb[data[start + sourceRow * width + sourceColumn] & 0xff];
            }
        }
        return Image.createRGBImage(pixels, width, height, false);
    }
}
