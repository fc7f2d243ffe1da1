import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text on FightCanvas.screenGraphics in the device fonts. Size 1 is small and 2 large; align 0
 * is left, 1 centre and 2 right of x.
 */
public final class TextRenderer {
    public static int            lineHeight = font(2).getHeight();
    private static final int[]   ANCHORS = { Graphics.TOP | Graphics.LEFT,
                                             Graphics.TOP | Graphics.HCENTER,
                                             Graphics.TOP | Graphics.RIGHT };

    private static Font font(int size) {
        return Font.getFont(Font.FACE_SYSTEM, size == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                            size == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    }

    public static void draw(String text, int x, int y, int size, int align) {
        Graphics g = FightCanvas.screenGraphics;
        // The canvas draws its own strings in the font it set, so that font is put back.
        Font previous = g.getFont();
        g.setFont(font(size));
        g.setColor(0xffff00);
        g.drawString(text, x, y, ANCHORS[align]);
        g.setFont(previous);
    }

    public static int measure(String text, int size) {
        return font(size).stringWidth(text);
    }

    public static void drawClipped(String text, int x, int y, int size, int align, int clipX,
                                   int clipY, int clipWidth, int clipHeight) {
        FightCanvas.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        draw(text, x, y, size, align);
        FightCanvas.screenGraphics.setClip(0, 0, 128, 128);
    }
}
