import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in a headless MicroEmulator (one per test class, each in its own JVM),
 * stops the game thread once the first screen is up, and then drives the game frame by frame.
 */
final class Emulator {

    /**
     * The screen mode the MIDlet showed first.
     */
    static int firstScreen;

    static void start(String device, String jad) throws Exception {
        Headless.main(new String[]{"--device", device, "--propertiesjad", jad,
                "--rms", "memory", "--appclassloader", "system", "Main"});
        long end = System.currentTimeMillis() + 30000;
        while (Game.screenMode == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        firstScreen = Game.screenMode;
        Game.running = false;
        Thread.sleep(300);
    }

    static void frames(int count) {
        for (int frame = 0; frame < count; ++frame) {
            Game.nextFrame();
        }
    }

    /**
     * Holds the accelerator and steers to the centre line, or past the racer ahead, until the race reaches the state
     * or the frames run out; gives the frames it took.
     */
    static int driveUntil(int state, int maxFrames) {
        RaceScreen race = RaceScreen.instance;
        int frame = 0;
        for (; frame < maxFrames && race.state != state; ++frame) {
            Racer player = race.player;
            int lane = 0;
            for (int sector = 0; sector < race.sectorObjects.length; ++sector) {
                for (int slot = 0; slot < race.sectorCounts[sector]; ++slot) {
                    Racer other = (Racer) race.sectorObjects[sector][slot];
                    if (other != player && other.visible && other.depth > 36864 && other.depth < 110000
                            && Math.abs(other.trackPos - lane) < 10) {
                        lane = other.trackPos > 0 ? other.trackPos - 10 : other.trackPos + 10;
                    }
                }
            }
            Game.keys = 1 | (player.trackPos > lane + 2 ? 4 : player.trackPos < lane - 2 ? 8 : 0);
            Game.nextFrame();
        }
        Game.keys = 0;
        return frame;
    }

    /**
     * Starts a race of the level in the modes and runs its countdown.
     */
    static RaceScreen race(int level, int raceMode, int rankingMode) {
        Campaign.selectCourse(level, false);
        RaceScreen.raceMode = raceMode;
        RaceScreen.rankingMode = rankingMode;
        Game.startGame();
        tap(16);
        while (RaceScreen.instance.state == 1) {
            Game.nextFrame();
        }
        return RaceScreen.instance;
    }

    /**
     * Presses and releases a key bit around one frame.
     */
    static void tap(int bit) {
        Game.press(bit);
        Game.nextFrame();
        Game.release(bit);
    }

    /**
     * Paints the current screen as the canvas does and returns its pixels as RGB.
     */
    static int[] paint() {
        int width = Game.canvas.getWidth();
        int height = Game.canvas.getHeight();
        Image image = Image.createImage(width, height);
        Game.canvas.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int index = 0; index < rgb.length; ++index) {
            rgb[index] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int[] rgb, int x, int y) {
        return rgb[y * Game.canvas.getWidth() + x];
    }

    /**
     * How many white (text) pixels stand between x0, y0 and x1, y1.
     */
    static int whitePixels(int[] rgb, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; ++y) {
            for (int x = x0; x < x1; ++x) {
                if (pixel(rgb, x, y) == 0xFFFFFF) {
                    ++count;
                }
            }
        }
        return count;
    }

    static Object get(Class<?> owner, String name, Object target) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> owner, String name, Object target, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
