/*
 * Runs a demo menu on a 128x160 screen. init reads the demo level and URL settings and picks the
 * menu entries, update moves between a main menu, an info screen and a website screen on key
 * presses, and drawDemo renders whichever state is current. All of this lives in static fields
 * shared by the three methods; menuItems is set only by init, so init has to run before the main
 * menu is updated or drawn. reset jumps straight to the website screen with the text wrapped again
 * and the scroll restarted.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoMenu {

    // demo levels read from "ms-demoMode"
    private final static int DEMO_MENU_GAME = 0;
    private final static int DEMO_MENU_UPGRADE = 1;
    private final static int DEMO_MENU_INFO = 2;

    // screen states
    private final static int DEMO_MENU_MAIN = 1;
    private final static int DEMO_MENU_INFO_SCREEN = 2;
    private final static int DEMO_MENU_WEBSITE_INTRO = 3;
    private final static int DEMO_MENU_WEBSITE_URL = 4;

    /**
     * Holds one of the screen-state constants; update changes it and drawDemo branches on it.
     */
    private static int state;
    /**
     * Read from settings only while null, so it is fetched once and kept across later init calls.
     */
    private static String demoUrl;
    /**
     * Stays null if loading fails or the demo level is 0; every layout path checks it and leaves a
     * smaller gap when it is missing.
     */
    private static Sprite demoImage;
    private static int demoLevel;
    private static int[] menuItems;
    /**
     * Index into menuItems; it wraps at both ends and is not reset by init.
     */
    private static int selection;
    /**
     * Vertical offset of the scrolling website text from the top of its box; 160 means it starts
     * below any box, and drawDemo clamps it first.
     */
    private static int scrollOffset = 160;
    /**
     * Wrapped lines of text 140 plus the URL, cached so they are wrapped once rather than every
     * frame.
     */
    private static String[] textLines;

    public static void init(int pausedState) {
        state = DEMO_MENU_MAIN;
        demoLevel = Game.readIntSetting("ms-demoMode");
        if (demoUrl == null)
            demoUrl = Game.readSetting("ms-demoUrl");
        // Without a URL the level is forced to 0, so isDemoActive reports false and no image is
        // loaded.
        if (demoUrl == null)
            demoLevel = DEMO_MENU_GAME;
        // The info level gets three entries and the upgrade level two; update maps the selection
        // index onto them in that same order.
        if (demoLevel == DEMO_MENU_INFO)
            menuItems = new int[]{132, 133, 136};
        else if (demoLevel == DEMO_MENU_UPGRADE)
            menuItems = new int[]{133, 136};
        if (demoLevel != DEMO_MENU_GAME) {
            try {
                // Any load failure is swallowed, and drawing then falls back to the layouts
                // without an image.
                demoImage = new Sprite(ResourceLoader.open("demo.png"));
            } catch (Exception e) {
            }
        }
    }

    public static void reset(boolean inGame) {
        Game.frameLimit = 30;
        state = DEMO_MENU_WEBSITE_INTRO;
        scrollOffset = 160;
        // Wraps to the full 128-pixel width so that drawDemo can measure the height from the
        // number of lines.
        textLines = Game.wrapText(Game.texts[140] + "\n\n" + demoUrl, 128, 1);
    }

    public static boolean isDemoActive() {
        return demoLevel != DEMO_MENU_GAME;
    }

    // key bits: 1 up, 2 down, 16 fire, 64 left soft key, 128 right soft key
    public static void update() {
        // Each branch acts on at most one key per frame, because the checks are chained with
        // else-if.
        if (state == DEMO_MENU_MAIN) {
            if (Game.keyPressed(16) || Game.keyPressed(64)) {
                if (demoLevel == DEMO_MENU_INFO) {
                    if (selection == 0) {
                        Game.startGame();
                    } else if (selection == 1) {
                        state = DEMO_MENU_INFO_SCREEN;
                    } else {
                        state = DEMO_MENU_WEBSITE_INTRO;
                        scrollOffset = 160;
                    }
                } else {
                    if (selection == 0) {
                        state = DEMO_MENU_INFO_SCREEN;
                    } else {
                        state = DEMO_MENU_WEBSITE_INTRO;
                        scrollOffset = 160;
                    }
                }
            } else if (Game.keyPressed(1)) {
                // Adding length - 1 before the modulo moves up without going negative; with 3
                // items, selection 0 becomes (0+2)%3 = 2.
                selection = (selection + menuItems.length - 1) % menuItems.length;
            } else if (Game.keyPressed(2)) {
                selection = (selection + 1) % menuItems.length;
            }
        } else if (state == DEMO_MENU_INFO_SCREEN) {
            // Fire or the left soft key leaves via Game.resume; the right soft key returns to the
            // main menu.
            if (Game.keyPressed(16) || Game.keyPressed(64)) {
                Game.resume();
            } else if (Game.keyPressed(128)) {
                state = DEMO_MENU_MAIN;
            }
        } else if (state == DEMO_MENU_WEBSITE_INTRO || state == DEMO_MENU_WEBSITE_URL) {
            // At the info level the left soft key always starts the game, and the right key leaves
            // the URL screen for the menu. At other levels only the left key acts.
            if (demoLevel == DEMO_MENU_INFO) {
                if (Game.keyPressed(64)) {
                    Game.startGame();
                } else if (Game.keyPressed(128)) {
                    if (state == DEMO_MENU_WEBSITE_URL)
                        state = DEMO_MENU_MAIN;
                    else
                        Game.startGame();
                }
            } else {
                if (Game.keyPressed(64)) {
                    if (state == DEMO_MENU_WEBSITE_URL)
                        state = DEMO_MENU_MAIN;
                    else
                        Game.startGame();
                }
            }
        }
    }

    public static void drawDemo(Graphics graphics) {
        // Each branch computes the total height of its window and centres it vertically in 160
        // pixels, shrinking the padding if it would not fit. The header strip at the end is drawn
        // last, over the top of the window.
        Game.clearScreen(graphics, 0xB9B8B4);
        int demoWindowTop = 0;
        if (state == DEMO_MENU_MAIN) {
            // Padding of two line steps, split evenly above and below the menu entries.
            int contentHeight = Renderer.metrics[1] << 1;
            int totalHeight;
            if (demoImage != null && demoImage.image != null) {
                // The image takes its height plus a quarter, which matches the two height/8 gaps
                // drawn around it. Without the image, 2 pixels are used instead.
                totalHeight = (4 + Renderer.metrics[0] + 6 + (demoImage.height >> 2) + demoImage.height + Renderer.metrics[1] * ((menuItems.length << 1) + 1)) +
                        Game.menuStyles[0].height;
            } else {
                totalHeight = (4 + Renderer.metrics[0] + 6 + 2 + Renderer.metrics[1] * ((menuItems.length << 1) + 1)) +
                        Game.menuStyles[0].height;
            }
            if (totalHeight + contentHeight > 160) {
                contentHeight = 160 - totalHeight;
            }
            // Half of the free space goes above the window. For example, a total of 120 with
            // padding 20 leaves 20, so the top is 2 + 10 = 12.
            demoWindowTop = 2 + ((160 - (totalHeight + contentHeight)) >> 1);
            int dy = (demoWindowTop + Renderer.metrics[0]) + 2;
            graphics.setColor(0xB22221);
            graphics.fillRect(0, dy - 2, 128, Renderer.metrics[1] + 2);
            // Anchor 17 is TOP|HCENTER in MIDP Graphics, so the text hangs centred below y.
            Renderer.draw(1, graphics, 131, GameCanvas.centerX, dy, 17);
            if (demoImage != null && demoImage.image != null) {
                demoImage.draw(graphics, GameCanvas.centerX, (dy += Renderer.metrics[1] + (demoImage.height >> 3)), 17);
                dy += demoImage.height + (demoImage.height >> 3);
            } else {
                dy += Renderer.metrics[1];
            }
            // Two line steps per entry plus the padding; a 4-pixel red rule sits under the grey
            // box.
            int chunkSize = (Renderer.metrics[1] << 1) * menuItems.length + contentHeight;
            graphics.setColor(0x7E7D7B);
            graphics.fillRect(0, dy, 128, chunkSize);
            graphics.setColor(0xB22221);
            graphics.fillRect(0, dy + chunkSize, 128, 4);
            // Because + binds tighter than >>, this adds (contentHeight + metrics[1]) / 2. It
            // centres the list and also offsets by half a line for the highlight bar.
            dy += contentHeight + Renderer.metrics[1] >> 1;
            graphics.setColor(0x4A4A4A);
            // The bar is two lines tall and starts half a line above its entry, so the entry text
            // sits centred in it.
            graphics.fillRect(0, ((dy + (selection * (Renderer.metrics[1] << 1))) - (Renderer.metrics[1] >> 1)), 128, Renderer.metrics[1] << 1);
            for (int i = 0; i < menuItems.length; i++)
                Renderer.draw(1, graphics, menuItems[i], GameCanvas.centerX, (dy + (i * (Renderer.metrics[1] << 1))), 17);
            Game.drawSoftKeys(graphics, 2);
        } else if (state == DEMO_MENU_INFO_SCREEN) {
            // Four line steps of padding, around text 139, which is measured at the full width.
            int contentHeight = Renderer.metrics[1] << 2;
            int totalHeight;
            if (demoImage != null) {
                totalHeight = (4 + Renderer.metrics[0] + 6 + (demoImage.height >> 2) + demoImage.height + Renderer.metrics[1] + Renderer.measure(1, 139, 128)) +
                        Game.menuStyles[0].height;
            } else {
                totalHeight = (4 + Renderer.metrics[0] + 6 + 2 + Renderer.metrics[1] + Renderer.measure(1, 139, 128)) +
                        Game.menuStyles[0].height;
            }
            if (totalHeight + contentHeight > 160) {
                contentHeight = 160 - totalHeight;
            }
            demoWindowTop = 2 + ((160 - (totalHeight + contentHeight)) >> 1);
            int dy = (demoWindowTop + Renderer.metrics[0]) + 2;
            graphics.setColor(0xB22221);
            graphics.fillRect(0, dy - 2, 128, Renderer.metrics[1] + 2);
            Renderer.draw(1, graphics, 131, GameCanvas.centerX, dy, 17);
            if (demoImage != null) {
                demoImage.draw(graphics, GameCanvas.centerX, (dy += Renderer.metrics[1] + (demoImage.height >> 3)), 17);
                dy += demoImage.height + (demoImage.height >> 3);
            } else {
                dy += Renderer.metrics[1];
            }
            int chunkSize = contentHeight + Renderer.measure(1, 139, 128);
            graphics.setColor(0x7E7D7B);
            graphics.fillRect(0, dy, 128, chunkSize);
            graphics.setColor(0xB22221);
            graphics.fillRect(0, dy + chunkSize, 128, 4);
            dy += contentHeight >> 1;
            Renderer.draw(1, graphics, 139, GameCanvas.centerX, dy, 128, 17);
            Game.drawSoftKeys(graphics, 3);
        } else if (state == DEMO_MENU_WEBSITE_INTRO || state == DEMO_MENU_WEBSITE_URL) {
            int contentHeight;
            if (demoLevel == DEMO_MENU_INFO) {
                contentHeight = Renderer.measure(1, 134, 128);
            } else {
                if (textLines == null)
                    textLines = Game.wrapText(Game.texts[140] + "\n\n" + demoUrl, 128, 1);
                contentHeight = Renderer.metrics[1] * textLines.length;
            }
            // Here chunkSize is the padding, two line steps, and the text height is in
            // contentHeight.
            int chunkSize = Renderer.metrics[1] << 1;
            int totalHeight;
            if (demoImage != null) {
                totalHeight = (4 + Renderer.metrics[0] + 6 + (demoImage.height >> 2) + demoImage.height + (Renderer.metrics[1] << 1) + contentHeight);
            } else {
                totalHeight = (4 + Renderer.metrics[0] + 6 + 2 + (Renderer.metrics[1] << 1) + contentHeight);
            }
            if (totalHeight + chunkSize > 160) {
                chunkSize = 160 - totalHeight;
            }
            boolean needsScrolling = false;
            // A negative padding means the text alone does not fit. Scrolling mode pins the window
            // to the top and lets the box fill the rest of the screen.
            if (chunkSize < 0) {
                chunkSize = 0;
                needsScrolling = true;
            }
            demoWindowTop = 2 + ((160 - (totalHeight + chunkSize)) >> 1);
            if (needsScrolling)
                demoWindowTop = 2;
            int dy = demoWindowTop + Renderer.metrics[0] + 2;
            graphics.setColor(0xB22221);
            graphics.fillRect(0, dy - 2, 128, Renderer.metrics[1] + 2);
            Renderer.draw(1, graphics, 135, GameCanvas.centerX, dy, 17);
            if (demoImage != null) {
                demoImage.draw(graphics, GameCanvas.centerX, (dy += Renderer.metrics[1] + (demoImage.height >> 3)), 17);
                dy += demoImage.height + (demoImage.height >> 3);
            } else {
                dy += Renderer.metrics[1];
            }
            int boxHeight = chunkSize + contentHeight;
            if (needsScrolling)
                boxHeight = 160 - dy - 4 - 2 - Renderer.metrics[1];
            graphics.setColor(0x7E7D7B);
            graphics.fillRect(0, dy, 128, boxHeight);
            graphics.setColor(0xB22221);
            graphics.fillRect(0, dy + boxHeight, 128, 4);
            dy += chunkSize >> 1;
            // The label shows text 138 on the URL screen and text 42 on the intro screen.
            int softKey = state == DEMO_MENU_WEBSITE_URL ? 138 : 42;
            if (demoLevel == DEMO_MENU_INFO) {
                Renderer.draw(1, graphics, 134, GameCanvas.centerX, dy, 128, 17);
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, and Game.flipped swaps the
                // sides of the two labels.
                Renderer.draw(2, graphics, Game.flipped ? softKey : 137, 1, 160, 36);
                Renderer.draw(2, graphics, Game.flipped ? 137 : softKey, 127, 160, 40);
            } else {
                if (!needsScrolling)
                    Renderer.draw(1, graphics, Game.texts[140] + "\n\n" + demoUrl, GameCanvas.centerX, dy, 128, 17);
                else {
                    graphics.setClip(0, dy, 128, boxHeight);
                    if (textLines == null)
                        textLines = Game.wrapText(Game.texts[140] + "\n\n" + demoUrl, 128, 1);
                    // This clamp turns the initial 160 into the box height, so the text enters
                    // from the bottom of the box.
                    if (scrollOffset > boxHeight)
                        scrollOffset = boxHeight;
                    // Moves up one pixel per frame and restarts at the bottom once the text is
                    // fully above the top. With 5 lines of 10 and a box of 40, it goes from 40
                    // down to -50, then wraps back to 40.
                    scrollOffset = scrollOffset - 1 < -Renderer.metrics[1] * textLines.length ? boxHeight : scrollOffset - 1;
                    Renderer.draw(2, graphics, textLines, GameCanvas.centerX, (dy + scrollOffset), 17);
                    // Restores the full-screen clip so that the later soft key and header drawing
                    // is not cut off.
                    graphics.setClip(0, 0, 128, 160);
                }
                Renderer.draw(2, graphics, softKey, Game.flipped ? 127 : 1, 160, Game.flipped ? 40 : 36);
            }
        }
        // The header strip spans one pixel above the window top to one pixel below the header
        // line, using demoWindowTop from whichever branch ran, or 0.
        graphics.setColor(0x7E7D7B);
        graphics.fillRect(0, demoWindowTop - 1, 128, Renderer.metrics[0] + 2);
        Renderer.draw(0, graphics, 1, GameCanvas.centerX, demoWindowTop, 17);
    }

}
