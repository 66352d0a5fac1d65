import javax.microedition.lcdui.Graphics;

/**
 * Draws texts, by string id or as given, in the three GameCanvas fonts, in white. Vertical centring
 * (anchor bit 2) is turned into a top anchor half a line higher. With a width the text is wrapped
 * (Game.wrapText) and drawn line by line.
 */
public final class Renderer {

    /**
     * The heights of GameCanvas.fonts.
     */
    public static final int[] metrics = new int[GameCanvas.fonts.length];

    static {
        for (int index = 0; index < metrics.length; ++index) {
            metrics[index] = GameCanvas.fonts[index].getHeight();
        }
    }

    public static void draw(int font, Graphics g, int id, int x, int y, int anchor) {
        draw(font, g, Game.texts[id], x, y, anchor);
    }

    public static void draw(int font, Graphics g, int id, int x, int y, int width, int anchor) {
        draw(font, g, Game.texts[id], x, y, width, anchor);
    }

    public static void draw(int font, Graphics g, String text, int x, int y, int width, int anchor) {
        draw(font, g, Game.wrapText(text, width, font), x, y, anchor);
    }

    public static void draw(int font, Graphics g, String[] lines, int x, int y, int anchor) {
        for (int index = 0; index < lines.length; ++index) {
            draw(font, g, lines[index], x, y + index * metrics[font], anchor);
        }
    }

    public static void draw(int font, Graphics g, String text, int x, int y, int anchor) {
        g.setFont(GameCanvas.fonts[font]);
        g.setColor(0xFFFFFF);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= metrics[font] >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        g.drawString(text, x, y, anchor);
    }

    /**
     * The height of the text wrapped to the width.
     */
    public static int measure(int font, int id, int width) {
        return metrics[font] * Game.wrapText(Game.texts[id], width, font).length;
    }
}
