import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A puff of particles read from a resource: a colour (int), a part count (byte), then per part
 * five signed bytes: start x and y from the effect's place, x and y steps a frame, and frames of
 * life. Parts wait until reset; a removable effect (mode 0) is done once all have run out, any
 * other restarts each part that runs out.
 */
public final class Effect {

    public final Part[] parts;
    public boolean done;
    public final boolean removable;
    /**
     * The screen place the parts move from.
     */
    public int x;
    public int y;
    private final int color;

    public Effect(String name, int mode) throws IOException {
        DataInputStream stream = new DataInputStream(ResourceLoader.open(name));
        this.color = stream.readInt();
        this.parts = new Part[stream.readByte()];
        for (int index = 0; index < this.parts.length; ++index) {
            this.parts[index] = new Part(stream.readByte(), stream.readByte(), stream.readByte(),
                    stream.readByte(), stream.readByte());
        }
        stream.close();
        this.removable = mode == 0;
    }

    public void update() {
        boolean running = false;
        for (int index = 0; index < this.parts.length; ++index) {
            Part part = this.parts[index];
            if (part.life > 0) {
                part.x += part.stepX;
                part.y += part.stepY;
                if (--part.life == 0 && !this.removable) {
                    part.reset();
                }
            }
            running |= part.life > 0;
        }
        this.done = !running;
    }

    public void draw(Graphics g) {
        g.setColor(this.color);
        for (int index = 0; index < this.parts.length; ++index) {
            Part part = this.parts[index];
            if (part.life > 0) {
                g.fillRect(this.x + part.x, this.y + part.y, 2, 2);
            }
        }
    }

    public static final class Part {
        private final int startX;
        private final int startY;
        private final int stepX;
        private final int stepY;
        private final int lifetime;
        private int x;
        private int y;
        private int life;

        Part(int startX, int startY, int stepX, int stepY, int lifetime) {
            this.startX = startX;
            this.startY = startY;
            this.stepX = stepX;
            this.stepY = stepY;
            this.lifetime = lifetime;
        }

        public void reset() {
            this.x = this.startX;
            this.y = this.startY;
            this.life = this.lifetime;
        }
    }
}
