/*
 * Acts as the full-screen MIDP canvas: it keeps the screen centre in static fields, turns device
 * key codes into bit flags for Game.press and Game.release, and routes paint to the race screen,
 * one of two demo screens or a plain clear according to Game.screenMode. It also holds static
 * lookup tables read by other classes, and small command dispatchers that forward to SoundPlayer,
 * the MIDlet's platformRequest and demoMode. Triangle and alpha-fill helpers over Graphics round
 * it out. Key handling and painting are platform callbacks, so the rest of the code sees input
 * only through the bits handed to Game.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

    /**
     * Defaults are half of 176 by 204 and are replaced by sizeChanged from the constructor; paint
     * uses centerX >= 88 to pick DemoScreen, whose layout is 176 pixels wide.
     */
    public static int centerX = 88;
    public static int centerY = 102;
    /**
     * 小/中/大 三种字号的字体
     */
    public static final Font[] fonts = new Font[]{
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)
    };
    public static final int[] softKeyMap = new int[]{
            -1, 0, -1, -1, -1, -2
    };
    public static final int[] keyCodes = new int[]{
            65540, 65541, -1, -1, 65542, 65543, 65544, 65545, -1, -1
    };
    public static boolean demoMode = false;
    public static int[] scores = new int[]{0, 0, 0, 0, 0};
    public static final int[] softKeyIndex = new int[]{
            2, -1, 1, -1, 0,
            -1, 3, -1, 4, -1
    };
    public static int[] bestSpeeds = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    public static int[] bestTimes = new int[]{
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    public static final int[] levelFlags = new int[]{
            12, 27, 31, 26, 19, 37, 29, 21, 33, 25
    };
    public static final int[] spriteFrames = new int[]{
            121, 122, 123, 124
    };
    public static final int[] bonusFrames = new int[]{
            118, 119, 120
    };
    public static final int[] tileTypes = new int[]{
            1, 0, 0, 0, 1, 1, 1, 2,
            0, 0, 2, 3, 1, 1, 0, 0,
            2, 3, 1, 1
    };
    public static final int[] tileSizes = new int[]{
            26, 26, 26, 26, 18, 18, 26, 18, 18, 19
    };
    /**
     * frameDelays and frameSpans both have 24 entries, so an index valid in one is valid in the
     * other.
     */
    public static final int[] frameDelays = new int[]{
            8, 10, 8, 8, 9, 6, 8, 10, 8, 5, 7, 10, 6, 9, 9, 8,
            8, 8, 9, 9, 7, 7, 8, 8
    };
    public static final int[] frameSpans = new int[]{
            8, 7, 5, 6, 4, 6, 8, 6, 6, 4, 6, 9, 7, 8, 9, 8,
            5, 7, 9, 6, 7, 6, 7, 8
    };
    public static final int[] topSpeeds = new int[]{
            210, 204, 200, 175, 180, 200, 204, 184
    };
    public static final int[] offsets = new int[]{
            19, 23, 24, 20, 23, 20, 22, 20
    };
    /**
     * Rows differ in length, five or six values each, and every row is in descending order.
     */
    public static final int[][] gearRatios = new int[][]{
            {210, 173, 140, 107, 71, 34},
            {204, 178, 150, 124, 86, 53},
            {170, 146, 110, 72, 30},
            {175, 129, 116, 85, 62, 39},
            {180, 111, 94, 61, 33},
            {188, 176, 130, 100, 80, 38},
            {200, 162, 136, 103, 76, 32},
            {184, 131, 94, 59, 24}
    };
    /**
     * levelIds holds each value from 0 to 9 exactly once, a permutation of ten slots.
     */
    public static final int[] levelIds = new int[]{
            5, 3, 9, 7, 6,
            2, 8, 0, 1, 4
    };
    /**
     * Index 3 is the only false entry in enabled and the only true entry in special.
     */
    public static boolean[] enabled = new boolean[]{
            true, true, true, false, true,
            true, true, true, true, true
    };
    public static boolean[] visited = new boolean[]{
            true, true, false, true,
            true, true, true, true
    };
    public static boolean[] special = new boolean[]{
            false, false, false, true,
            false, false, false, false, false, false
    };
    public static int[] counts = new int[]{
            2, 3, 1, 2, 3,
            4, 1, 4, 0, 0
    };
    public static int[][] racerPool = new int[][]{
            {2, 4},
            {0,3,0},
            {1},
            {4, 0},
            {0, 0, 2},
            {0, 2, 4},
            {1},
            {2, 4, 0},
            {0,3,0},
            {4, 3, 0}
    };
    /**
     * Together the course rows list each value from 0 to 9 once, in rows of four, three, two and
     * one.
     */
    public static final int[][] courses = new int[][]{
            {3, 7, 0, 5},
            {2, 9, 4},
            {6, 8},
            {1}
    };
    public static final int[] courseIds = new int[]{
            0, 1, 2, 3, 1, 4, 2, 0, 4, 5
    };
    public static final int[] stepIndices = new int[]{
            0, 1, 2, 3, 5, 4, 2, 6, 4, 7
    };
    public static final int[] startIds = new int[]{
            14, 15, 16, 17, 18,
            19, 20, 21, 22, 23
    };
    public static final int[] endIds = new int[]{
            24, 25, 26, 27,
            29, 28, 30, 31
    };
    public static final int[] rowOffsets = new int[]{
            5, 6, 7, 8, 9
    };
    public static final int[] colors = new int[]{
            2, 0, 4
    };
    public static final int[] rowSizes = new int[]{
            0, 1, 3
    };
    public static final int[] colSizes = new int[]{
            1, 3
    };
    public static final int[][] lapOrder = new int[][]{
            {2, 4, 0},
            {0,0,0},
            {0,3,0}
    };
    public static final int[] defaultRacers = new int[]{
            2, 0, 1
    };
    public static final int[] widths = new int[]{
            2, 1, 7, 4
    };
    public static final int[] slots = new int[]{
            0, 1, 2,
            3, 4
    };
    public static final int[] sections = new int[]{
            0, 5, 6
    };
    public static final int[] entries = new int[]{
            0, 1, 2,
            3, 4
    };
    public static final int[] hints = new int[]{
            3, 8, 9
    };
    public static final int[] borders = new int[]{
            0, 1, 2,
            3, 4
    };
    public static final int[] skyColors = new int[]{
            9988937, 6381606, 9992536, 11952954,
            16185592, 11635549
    };
    public static final int[] labels = new int[]{
            4473924, 6379059, 9662560, 10315857,
            6383213, 8545348, 8742449
    };
    public static final boolean[] marked = new boolean[]{
            false, true,true,true,true,true,true
    };
    /**
     * These entries are the four-letter string "null", not null references.
     */
    public static final String[] labels2 = new String[]{
            "null", "null", "null", "null", "null", "null", "null", "null", "null", "null",
            "null", "null", "null", "null", "null", "null", "null", "null", "null", "null"
    };
    public static final int[] heights = new int[]{
            8, 3, 2
    };
    public static final int[] depths = new int[]{
            0, 1, 7
    };
    public static final int[] weights = new int[]{
            6, 5, 9
    };
    public static final int[][] checkpointDistances = new int[][]{
            {77, 127, 169, 255},
            {56, 124, 179, 219},
            {81, 162,216,257}
    };
    public static final int[][] checkpointTimes = new int[][]{
            {160,80,65,135,130},
            {130, 110, 95, 75, 80},
            {165,133,93,85,80}
    };
    public static final int[] lineData = new int[]{
            515, 25, 515, 72, 515, 17, 515, 4, 515, 37
    };
    public static final int[] menuData = new int[]{
            180, 27, 180, 18, 180, 8, 180, 21,
            180, 108, 180, 2, 180, 5
    };
    public static final int[] optionData = new int[]{
            180, 24, 180, 6, 180, 8, 180, 137,
            180, 2, 180, 5, 168, 128
    };
    public static final int[] outlineData = new int[]{
            201, 9, 201, 2, 201, 104, 201, 2,
            201, 11, 201, 36, 201, 3, 201, 5
    };
    public static final int[] pauseData = new int[]{
            200, 25, 200, 18, 200, 8, 200, 21,
            200, 60, 200, 4, 200, 52, 200, 26,
            200, 3, 200, 7
    };
    public static final int[] queueData = new int[]{
            180, 27, 180, 18, 180, 8, 180, 21,
            180, 135, 180, 2, 180, 5
    };
    public static final int[] rowData = new int[]{
            180, 25, 180, 14, 180, 8, 180, 21,
            180, 2, 180, 21, 180, 2, 180, 21,
            180, 2, 180, 21, 180, 4, 180, 5
    };
    public static final int[] sequenceData = new int[]{
            180, 25, 180, 7, 180, 8, 180, 21,
            180, 28, 180, 4, 180, 51, 180, 7
    };
    public static final int[] textData = new int[]{
            180, 26, 180, 2, 180, 115, 180, 2,
            180, 4, 180, 15, 168, 108
    };
    public static final int[] upData = new int[]{
            234, 20, 234, 5, 230, 2, 82, 80, 145, 80, 230, 2,
            234, 5, 74, 20
    };
    public static final int[] valueData = new int[]{
            136, 118, 136, 12, 136, 2, 136, 35, 136, 70, 73, 13
    };

    public GameCanvas() {
        // Calling sizeChanged with the current size sets centerX and centerY for the full-screen
        // canvas before any paint.
        this.setFullScreenMode(true);
        this.sizeChanged(this.getWidth(), this.getHeight());
    }

    protected void sizeChanged(int width, int height) {
        // The shift halves the size: a 240 by 320 screen gives a centre of 120, 160.
        centerX = width >> 1;
        centerY = height >> 1;
    }

    protected void keyPressed(int keyCode) {
        // Press and release go through the same mapping, so each release reports the same bit its
        // press did; keys with no mapping both give 32768.
        Game.press(this.mapKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Game.release(this.mapKey(keyCode));
    }

    public static int dispatchCommand(int command) {
        // Only command 3 reads the value, so this plays sound 0 for command 3 and behaves like
        // runCommand for the rest.
        return runCommand(command, 0);
    }

    /**
     * 命令执行器
     *
     * @param command 命令类型
     * @param value   命令值 (int 类型)
     * @return 命令 2 在音效播放中或无需播放时返回 1, 其余返回 0
     */
    public static int runCommand(int command, int value) {
        switch (command) {
            case 1:
                SoundPlayer.stop();
                return 0;
            case 2:
                if (!SoundPlayer.updatePlayback()) {
                    return 0;
                }
                return 1;
            case 3:
                SoundPlayer.play(value);
                return 0;
            default:
                return 0;
        }
    }

    /**
     * 字符串命令执行器
     *
     * @param command 命令类型
     * @param text    命令参数字符串
     * @return 0
     */
    public static int runTextCommand(int command, String text) throws ConnectionNotFoundException {
        switch (command) {
            // Command 0 hands the text to platformRequest, whose ConnectionNotFoundException
            // propagates to the caller; DemoScreen catches it around its calls. Command 1 sets
            // demoMode only for the exact string "1", and a null text there throws
            // NullPointerException.
            case 0:
                Main.midlet.platformRequest(text);
                return 0;
            case 1:
                demoMode = text.equals("1");
                return 0;
            default:
                return 0;
        }
    }

    public static void vibrate(int duration) {
        // Does nothing unless Game.vibrateEnabled is set; the duration is in milliseconds, as
        // Display.vibrate defines it.
        if (Game.vibrateEnabled) {
            Display.getDisplay(Main.midlet).vibrate(duration);
        }
    }

    public void hideNotify() {
        // Hiding sets paused as well as hidden, while showNotify only clears hidden, so coming
        // back leaves paused set for other code to clear; SoundPlayer.play starts nothing while
        // hidden is true.
        Game.paused = true;
        Game.hidden = true;
    }

    public void showNotify() {
        Game.hidden = false;
    }

    /**
     * 将键码映射为游戏按键位
     */
    public final int mapKey(int keyCode) {
        // Number keys are matched before getGameAction, so 2, 8, 4, 6 and 5 give the same bits as
        // up, down, left, right and fire (1, 2, 4, 8, 16) without asking the device; 1, 3, 7, 9
        // and star get their own bits, 256 to 4096.
        if (keyCode == KEY_NUM5) {
            return 16;
        }
        if (keyCode == -21) {
            // When flipped is set, the two soft-key codes swap bits 64 and 128, which DemoScreen
            // reads as its two soft keys.
            return Game.flipped ? 128 : 64;
        }
        if (keyCode == -22) {
            return Game.flipped ? 64 : 128;
        }
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM6) {
            return 8;
        }
        if (keyCode == KEY_NUM1) {
            return 256;
        }
        if (keyCode == KEY_NUM3) {
            return 512;
        }
        if (keyCode == KEY_NUM7) {
            return 1024;
        }
        if (keyCode == KEY_NUM9) {
            return 2048;
        }
        if (keyCode == KEY_STAR) {
            return 4096;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code the device does not know,
            // and the catch turns that into the same 32768 as an unmapped action.
            switch (this.getGameAction(keyCode)) {
                case UP:
                    return 1;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case DOWN:
                    return 2;
                case FIRE:
                    return 16;
                default:
                    return 32768;
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return 32768;
        }
    }

    public void paint(Graphics graphics) {
        // Mode 100 paints the race frame; mode 200 uses DemoScreen when the screen is at least 176
        // pixels wide and DemoMenu otherwise; every other mode just clears.
        if (Game.screenMode == 100) {
            RaceScreen.instance.paintFrame(graphics);
        } else if (Game.screenMode == 200 && centerX >= 88) {
            DemoScreen.render(graphics);
        } else if (Game.screenMode == 200) {
            DemoMenu.drawDemo(graphics);
        } else {
            Game.clearScreen(graphics, 0);
        }
    }

    /**
     * Blends the ARGB colour over the rectangle.
     */
    public static void fillRectAlpha(Graphics g, int x, int y, int width, int height, int argb) {
        // One row of the colour is built once and drawn height times with processAlpha true, so
        // the alpha channel is blended; a 10 by 5 fill makes five drawRGB calls on a 10-int row.
        int[] row = new int[width];
        for (int index = 0; index < width; ++index) {
            row[index] = argb;
        }
        for (int line = 0; line < height; ++line) {
            g.drawRGB(row, 0, width, x, y + line, width, 1, true);
        }
    }

    public static void fillWedge(Graphics g, int topLeft, int topRight, int top, int bottomLeft, int bottomRight, int bottom) {
        // The two triangles share the diagonal from the top-right to the bottom-left point,
        // covering the trapezoid between the top edge at y top and the bottom edge at y bottom.
        g.fillTriangle(topLeft, top, topRight, top, bottomLeft, bottom);
        g.fillTriangle(topRight, top, bottomLeft, bottom, bottomRight, bottom);
    }

    /**
     * 绘制 12x12 的图标, 图像数据为空时以灰色方块代替
     */
    public static void drawIcon(Graphics g, Object pixels, int col, int row, int x, int y, int w, int h, boolean tile) {
        if (pixels != null) {
            // pixels must be an int array of at least 144 values laid out as 12 rows of 12, since
            // the scan length is 12; any other object type throws ClassCastException.
            g.drawRGB((int[]) pixels, 0, 12, x, y, 12, 12, true);
            return;
        }
        g.setColor(187, 183, 192);
        g.fillRect(x, y, 12, 12);
    }

    public static void fillFan(Graphics g, int leftX, int leftTop, int leftBottom, int rightX, int rightTop, int rightBottom) {
        // The quad has a vertical left edge at leftX and a vertical right edge at rightX; the
        // triangles share the diagonal from the left-bottom to the right-top point.
        g.fillTriangle(leftX, leftTop, leftX, leftBottom, rightX, rightTop);
        g.fillTriangle(leftX, leftBottom, rightX, rightTop, rightX, rightBottom);
    }

    /**
     * 绘制由两个相邻三角形组成的四边形
     */
    public static void fillDoubleTriangle(Graphics g, int tx1, int ty1, int tx2, int ty2, int tx3, int ty3, int tx4, int ty4) {
        // The triangles share the edge from point 2 to point 3, so the points must be ordered with
        // 2 and 3 as the diagonal for the two halves to form the intended quad.
        g.fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
        g.fillTriangle(tx2, ty2, tx3, ty3, tx4, ty4);
    }

    public static void fillTriangle(Graphics g, int tx1, int ty1, int tx2, int ty2, int tx3, int ty3) {
        g.fillTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
    }

}
