import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state and its thread: the current screen, keys, settings and texts, and the
 * loop that updates and repaints the current screen frameLimit times a second.
 */
public final class Game implements Runnable {

    /**
     * 100 is the race and 200 the demo screen (DemoScreen on displays at least 176 wide, DemoMenu
     * on narrower ones). 0 while a race loads.
     */
    public static int screenMode;
    /**
     * Frames a second: 15 in the race, 30 on the demo screens.
     */
    public static int frameLimit = 30;
    public static boolean paused;
    public static boolean hidden;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled;
    /**
     * The sound SoundPlayer.updatePlayback restarts, or -1 for none.
     */
    public static int soundIndex = -1;
    /**
     * Swaps the two soft keys and their labels.
     */
    public static boolean flipped;
    /**
     * Bit 1 holds the checkpoint timer.
     */
    public static int flags;
    /**
     * String id N is line N of the texts resource.
     */
    public static String[] texts;
    /**
     * The soft-key label backgrounds.
     */
    public static Sprite[] menuStyles;
    /**
     * The key bits (GameCanvas.mapKey) held down now.
     */
    public static int keys;
    private static int pressedKeys;
    private static int frameKeys;
    static boolean running = true;
    static GameCanvas canvas;
    private static Game game;
    private static final Random random = new Random();

    public Game() {
        game = this;
        canvas = new GameCanvas();
        try {
            texts = splitLines(new String(ResourceLoader.readBytes("texts"), "UTF-8"));
            menuStyles = new Sprite[]{new Sprite("softkey.png")};
        } catch (IOException e) {
            e.printStackTrace();
        }
        new Thread(this).start();
    }

    public void run() {
        begin();
        while (running) {
            long start = System.currentTimeMillis();
            nextFrame();
            canvas.repaint();
            canvas.serviceRepaints();
            long wait = 1000 / frameLimit - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The start flow: both demo screens read the settings, the campaign goes back to its first
     * course, and the demo screen shows when the demo is on, else the race starts.
     */
    static void begin() {
        DemoScreen.init(0);
        DemoMenu.init(0);
        Campaign.reset();
        if (DemoScreen.hasDemo()) {
            frameLimit = 30;
            screenMode = 200;
        } else {
            startGame();
        }
    }

    /**
     * One frame: the keys that went down since the last frame, then the current screen's update.
     */
    static void nextFrame() {
        synchronized (Game.class) {
            frameKeys = pressedKeys;
            pressedKeys = 0;
        }
        if (screenMode == 100) {
            RaceScreen race = RaceScreen.instance;
            if (paused) {
                GameCanvas.runCommand(1, 0);
                if (DemoScreen.hasDemo()) {
                    screenMode = 200;
                    DemoScreen.enter(true);
                    DemoMenu.reset(true);
                    return;
                }
                if (keyPressed(16) || keyPressed(64) || keyPressed(128)) {
                    paused = false;
                }
            } else {
                race.updateRace();
                GameCanvas.runCommand(2, 0);
            }
            race.updateTargetSpeed();
            race.removeFinishedEffects();
        } else if (screenMode == 200) {
            if (GameCanvas.centerX >= 88) {
                DemoScreen.update();
            } else {
                DemoMenu.update();
            }
        }
    }

    static synchronized void press(int bit) {
        pressedKeys |= bit;
        keys |= bit;
    }

    static synchronized void release(int bit) {
        keys &= ~bit;
    }

    /**
     * True on the frame the key went down.
     */
    public static boolean keyPressed(int bit) {
        return (frameKeys & bit) != 0;
    }

    /**
     * Starts the race of the campaign's current course.
     */
    public static void startGame() {
        screenMode = 0;
        RaceScreen.currentLevel = Campaign.level;
        RaceScreen.backgroundIndex = Campaign.background;
        if (RaceScreen.instance == null) {
            new RaceScreen(game);
        }
        try {
            RaceScreen.instance.loadRace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        showRace();
    }

    /**
     * Leaves a demo screen back into the race: a loaded race goes on, else it starts.
     */
    public static void resume() {
        if (RaceScreen.instance == null || RaceScreen.instance.player == null) {
            startGame();
        } else {
            showRace();
        }
    }

    private static void showRace() {
        frameLimit = 15;
        paused = false;
        screenMode = 100;
    }

    /**
     * Puts the camera 36 units behind the player, 12 above the road, looking along its segment.
     */
    public static void updateCamera() {
        RaceScreen race = RaceScreen.instance;
        Racer player = race.player;
        race.heading = player.heading;
        race.positionX = player.worldX - 36 * RaceScreen.sinDegrees(player.heading);
        race.positionZ = player.worldZ + 36 * RaceScreen.cosDegrees(player.heading);
        race.positionY = player.worldY + 12288;
        int behind = player.segment - 2;
        race.trackPosition = (GameCanvas.levelFlags[RaceScreen.currentLevel] & 16) != 0
                ? Entity.wrapTrackIndex(behind) : Math.max(behind, 0);
    }

    public static String readSetting(String key) {
        return Main.midlet.getAppProperty(key);
    }

    /**
     * A missing or malformed number reads as 0.
     */
    public static int readIntSetting(String key) {
        try {
            return Integer.parseInt(readSetting(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Gives the display one frame's time during a long load.
     */
    public static void waitFrame() {
        try {
            Thread.sleep(1000 / frameLimit);
        } catch (InterruptedException e) {
        }
    }

    public static void clearScreen(Graphics g, int color) {
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setColor(color);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * While paused, dims the race below top and shows the pause label.
     */
    public static void drawOverlay(Graphics g, int top) {
        if (paused) {
            GameCanvas.fillRectAlpha(g, 0, top, canvas.getWidth(), canvas.getHeight() - top, 0x80000000);
            Renderer.draw(2, g, 12, GameCanvas.centerX, GameCanvas.centerY, 3);
        }
    }

    /**
     * Set 2 labels the left soft key "select", set 3 the left "confirm" and the right "back"; the
     * labels swap sides when flipped.
     */
    public static void drawSoftKeys(Graphics g, int set) {
        int[] ids = set == 2 ? new int[]{10, -1} : new int[]{11, 138};
        int bottom = canvas.getHeight();
        for (int side = 0; side < 2; ++side) {
            int id = ids[flipped ? 1 - side : side];
            if (id >= 0) {
                int x = side == 0 ? 0 : canvas.getWidth();
                int anchor = side == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;
                menuStyles[0].draw(g, x, bottom, anchor);
                Renderer.draw(2, g, id, side == 0 ? x + 2 : x - 2, bottom, anchor);
            }
        }
    }

    /**
     * Splits the text at each newline, then wraps each line at spaces to the width in the font. A
     * word wider than the width keeps a line of its own.
     */
    public static String[] wrapText(String text, int width, int font) {
        Font face = GameCanvas.fonts[font];
        String[] paragraphs = splitLines(text);
        Vector lines = new Vector();
        for (int index = 0; index < paragraphs.length; ++index) {
            String paragraph = paragraphs[index];
            String line = "";
            for (int start = 0; start < paragraph.length(); ) {
                int end = paragraph.indexOf(' ', start);
                if (end < 0) {
                    end = paragraph.length();
                }
                String word = paragraph.substring(start, end);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && face.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                start = end + 1;
            }
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
