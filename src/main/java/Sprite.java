/*
 * Loads a whole image from a named resource or a stream and keeps its width and height. split cuts
 * that image into equal-width frames, each wrapped as its own Sprite, and the draw methods blit it
 * with an anchor or a transform.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or one frame of an image strip, loaded from a resource.
 */
public final class Sprite {

    public Image image;
    /**
     * Full width of the wrapped image; for a frame made by split this is the frame width, so
     * drawTransformed copies just that frame.
     */
    public int tileWidth;
    public int height;
    private final String name;

    public Sprite(int id) throws IOException {
        // The resource name is the id in decimal, so 7 opens "7".
        this("" + id);
    }

    public Sprite(String name) throws IOException {
        this.name = name;
        load();
    }

    public Sprite(InputStream stream) throws IOException {
        this.name = null;
        setImage(Image.createImage(stream));
    }

    private Sprite(Image image) {
        this.name = null;
        setImage(image);
    }

    /**
     * Only the id and name constructors set a name; the stream and image constructors leave it
     * null.
     */
    public void load() throws IOException {
        InputStream stream = ResourceLoader.open(name);
        setImage(Image.createImage(stream));
        stream.close();
    }

    private void setImage(Image image) {
        this.image = image;
        tileWidth = image.getWidth();
        height = image.getHeight();
    }

    /**
     * Cuts the image into count frames of equal width, left to right.
     */
    public Sprite[] split(int count) {
        Sprite[] parts = new Sprite[count];
        // Integer division: a 100-pixel strip cut in 3 gives 33-pixel frames and drops the last
        // pixel column. A count of zero throws ArithmeticException here.
        int width = tileWidth / count;
        for (int index = 0; index < count; ++index) {
            parts[index] = new Sprite(Image.createImage(image, index * width, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE));
        }
        return parts;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void drawAt(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void drawTransformed(Graphics g, int x, int y, int transform, int anchor) {
        g.drawRegion(image, 0, 0, tileWidth, height, transform, x, y, anchor);
    }
}
