/*
 * Runs a small state machine for a screen built from two stored settings. init reads a mode and a
 * link string, loads an optional image and picks the option list, while enter jumps straight to
 * the text page. update turns key bits from Game.keyPressed into state changes, either opening the
 * link through GameCanvas.runTextCommand or leaving with Game.resume, and render lays out each
 * state in a 176 by 205 area. All state is static and shared by these methods, and update and
 * render rely on init having run, since optionIds and demoText are only set there. States 1 to 4
 * are the option list, a confirmation page and two variants of the text page.
 */
import javax.microedition.lcdui.Graphics;

public final class DemoScreen {

    /**
     * 状态: 1=选项列表, 2=确认, 3/4=说明页 (4 返回时回到选项列表)
     */
    private static int state;
    /**
     * 演示链接地址
     */
    private static String demoText;
    /**
     * 演示图片
     */
    private static Sprite demoImage;
    /**
     * 演示模式 (0=无)
     */
    private static int demoLevel;
    /**
     * 选项文字索引
     */
    private static int[] optionIds;
    /**
     * 当前选项
     */
    private static int selection;

    /**
     * Starting position of the scrolling text, 205 being the height of the drawing area; enter and
     * the option that opens the text page reset it, and render clamps it to the visible window
     * before counting it down.
     */
    private static int scrollOffset = 205;
    /**
     * 说明文字的折行结果
     */
    private static String[] wrappedLines;

    /**
     * 读取 demo 配置
     *
     * @param mode 未使用
     */
    public static void init(int mode) {
        // Each call restarts at the option list, whatever state was left before.
        state = 1;
        demoLevel = Game.readIntSetting("ms-demoMode");
        // Once a link string has been read it is kept across later calls, so the setting is only
        // read while the field is still null.
        if (demoText == null) {
            demoText = Game.readSetting("ms-demoUrl");
        }
        // Without a link the mode is forced to 0, so hasDemo returns false and no image is loaded.
        if (demoText == null) {
            demoLevel = 0;
        }
        // Level 2 offers three entries (open link, confirmation page, text page, as update handles
        // them) and level 1 offers two (confirmation page, text page); any other nonzero level
        // leaves optionIds as it was.
        if (demoLevel == 2) {
            optionIds = new int[]{132, 133, 136};
        } else if (demoLevel == 1) {
            optionIds = new int[]{133, 136};
        }
        if (demoLevel != 0) {
            // A failed load is swallowed and leaves demoImage unchanged; render checks it for null
            // before reserving space for it.
            try {
                demoImage = new Sprite(ResourceLoader.open("demo.png"));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 进入 demo 说明页并设置起始状态
     *
     * @param paused true 时进入状态 4 (返回时回到选项列表), 否则进入状态 3
     */
    public static void enter(boolean paused) {
        Game.frameLimit = 30;
        // A true argument gives state 4, whose back key returns to the option list; state 3 leaves
        // the screen through Game.resume instead.
        state = paused ? 4 : 3;
        scrollOffset = 205;
        // The page text is text 140, a blank line, then the link, wrapped to the 176-pixel width;
        // render uses these lines for the level-1 height and for compact scrolling, and builds
        // them itself when enter has not run.
        wrappedLines = Game.wrapText(
                new StringBuffer()
                        .append(Game.texts[140])
                        .append("\n\n")
                        .append(demoText)
                        .toString(),
                176, 2);
    }

    public static void drawTitle(Graphics g) {
        // Anchor 17 is Graphics.TOP combined with HCENTER, the same anchor used for most centred
        // drawing in render.
        Renderer.draw(0, g, 131, GameCanvas.centerX, GameCanvas.centerY, 17);
    }

    public static boolean hasDemo() {
        return demoLevel != 0;
    }

    /**
     * Demo 屏幕每帧逻辑更新, 处理各状态下的按键
     */
    public static void update() {
        // Keys are the bit values produced by GameCanvas.mapKey: 16 for the 5 key or fire, 64 and
        // 128 for the two soft-key codes, 1 and 2 for up and down.
        if (DemoScreen.state == 1) {
            if (Game.keyPressed(16) || Game.keyPressed(64)) {
                if (demoLevel == 2) {
                    if (selection == 0) {
                        try {
                            // Exceptions from the platform request are dropped, and Game.resume
                            // runs either way.
                            GameCanvas.runTextCommand(0, demoText);
                        } catch (Exception ignored) {
                        }
                        Game.resume();
                        return;
                    }
                    if (selection == 1) {
                        DemoScreen.state = 2;
                        return;
                    }
                    // The last level-2 option enters state 3, not 4, so backing out of the text
                    // page calls Game.resume rather than returning to this list; scrollOffset is
                    // reset so the scroll starts from the bottom again.
                    DemoScreen.state = 3;
                    scrollOffset = 205;
                    return;
                }
                // At level 1 the first entry opens the confirmation page and the second the text
                // page.
                if (selection == 0) {
                    DemoScreen.state = 2;
                    return;
                }
                DemoScreen.state = 3;
                scrollOffset = 205;
                return;
            }
            if (Game.keyPressed(1)) {
                // Adding length minus one before the modulo keeps the index non-negative: with
                // three options, 0 becomes (0 + 2) % 3 = 2.
                selection = (selection + optionIds.length - 1) % optionIds.length;
                return;
            }
            if (Game.keyPressed(2)) {
                // Moving down wraps the other way: with three options, 2 becomes (2 + 1) % 3 = 0.
                selection = (selection + 1) % optionIds.length;
            }
        } else if (DemoScreen.state == 2) {
            // Confirming here only calls Game.resume; no link is opened from this page, and key
            // 128 goes back to the list.
            if (Game.keyPressed(16) || Game.keyPressed(64)) {
                Game.resume();
                return;
            }
            if (Game.keyPressed(128)) {
                DemoScreen.state = 1;
            }
        } else if (DemoScreen.state == 3 || DemoScreen.state == 4) {
            // At level 2 key 64 opens the link and 128 backs out; at level 1 there is no link
            // action and key 64 is the only way back.
            if (demoLevel == 2) {
                if (Game.keyPressed(64)) {
                    try {
                        GameCanvas.runTextCommand(0, demoText);
                    } catch (Exception ignored) {
                    }
                    Game.resume();
                    return;
                }
                if (Game.keyPressed(128)) {
                    if (DemoScreen.state == 4) {
                        DemoScreen.state = 1;
                    } else {
                        Game.resume();
                    }
                    return;
                }
            } else if (Game.keyPressed(64)) {
                if (DemoScreen.state == 4) {
                    DemoScreen.state = 1;
                } else {
                    Game.resume();
                }
                return;
            }
        }
    }

    public static void render(Graphics g) {
        // bgTop is where the header band is drawn after the branch; it stays 0 when state matches
        // none of the cases.
        int bgTop = 0;
        Game.clearScreen(g, 12171444);

        if (DemoScreen.state == 1) {
            // Renderer.metrics[2] serves as the line height throughout; the spare gap starts at
            // two lines.
            int gap = Renderer.metrics[2] << 1;
            int blockHeight = 0;
            if (demoImage != null && demoImage.image != null) {
                // The block adds the header, the image with an eighth of its height above and
                // below (the quarter term), and one line plus two per option; with a 14-pixel line
                // and three options that part is 14 * 7 = 98.
                blockHeight = 4 + Renderer.metrics[0] + 6
                        + (demoImage.height >> 2) + demoImage.height
                        + Renderer.metrics[2] * ((optionIds.length << 1) + 1)
                        + Game.menuStyles[0].height;
            } else {
                blockHeight = 4 + Renderer.metrics[0] + 6 + 2
                        + Renderer.metrics[2] * ((optionIds.length << 1) + 1)
                        + Game.menuStyles[0].height;
            }
            // Shrinking the gap keeps the block inside 205 pixels; in states 1 and 2 the gap is
            // not floored at zero the way state 3 floors it.
            if (blockHeight + gap > 205) {
                gap = 205 - blockHeight;
            }
            // Half of what is left goes above the block: a block plus gap of 185 leaves 20, so pad
            // is 10 and drawing starts at y = 12.
            int pad = (205 - (blockHeight + gap)) >> 1;
            int y = 2 + pad;
            bgTop = y;
            y += Renderer.metrics[0];
            y += 2;
            g.setColor(11674145);
            // The band starts two pixels above the title line to cover the two pixels added to y
            // just before.
            g.fillRect(0, y - 2, 176, Renderer.metrics[2] + 2);
            Renderer.draw(2, g, 131, GameCanvas.centerX, y, 17);
            y += Renderer.metrics[2];
            if (demoImage != null && demoImage.image != null) {
                y += demoImage.height >> 3;
                demoImage.draw(g, GameCanvas.centerX, y, 17);
                y += demoImage.height + (demoImage.height >> 3);
            }
            // Each option takes two lines, and a 4-pixel strip is drawn under the list.
            int listHeight = gap + (Renderer.metrics[2] << 1) * optionIds.length;
            g.setColor(8289659);
            g.fillRect(0, y, 176, listHeight);
            g.setColor(11674145);
            g.fillRect(0, y + listHeight, 176, 4);
            // The first row sits half the gap and half a line below the list top: a 28-pixel gap
            // and 14-pixel line move y by 21.
            y += (gap + Renderer.metrics[2]) >> 1;
            g.setColor(4868682);
            // The highlight is two lines tall and starts half a line above the selected row, so
            // the row text sits in its middle.
            g.fillRect(0, y + selection * (Renderer.metrics[2] << 1)
                    - (Renderer.metrics[2] >> 1), 176, Renderer.metrics[2] << 1);
            for (int i = 0; i < optionIds.length; i++) {
                Renderer.draw(2, g, optionIds[i], GameCanvas.centerX,
                        y + i * (Renderer.metrics[2] << 1), 17);
            }
            Game.drawSoftKeys(g, 2);
        } else if (DemoScreen.state == 2) {
            // The confirmation page has no rows; its gap starts at four lines and its body is text
            // 139 measured at width 176.
            int gap = Renderer.metrics[2] << 2;
            int blockHeight = 0;
            if (demoImage != null) {
                blockHeight = 4 + Renderer.metrics[0] + 6
                        + (demoImage.height >> 2) + demoImage.height
                        + Renderer.metrics[2]
                        + Renderer.measure(2, 139, 176)
                        + Game.menuStyles[0].height;
            } else {
                blockHeight = 4 + Renderer.metrics[0] + 6 + 2
                        + Renderer.metrics[2]
                        + Renderer.measure(2, 139, 176)
                        + Game.menuStyles[0].height;
            }
            if (blockHeight + gap > 205) {
                gap = 205 - blockHeight;
            }
            int pad = (205 - (blockHeight + gap)) >> 1;
            int y = 2 + pad;
            bgTop = y;
            y += Renderer.metrics[0];
            y += 2;
            g.setColor(11674145);
            g.fillRect(0, y - 2, 176, Renderer.metrics[2] + 2);
            Renderer.draw(2, g, 131, GameCanvas.centerX, y, 17);
            y += Renderer.metrics[2];
            if (demoImage != null) {
                y += demoImage.height >> 3;
                demoImage.draw(g, GameCanvas.centerX, y, 17);
                y += demoImage.height + (demoImage.height >> 3);
            }
            int listHeight = gap + Renderer.measure(2, 139, 176);
            g.setColor(8289659);
            g.fillRect(0, y, 176, listHeight);
            g.setColor(11674145);
            g.fillRect(0, y + listHeight, 176, 4);
            // The text starts half the gap down: two lines, or less where the gap was clamped.
            y += gap >> 1;
            Renderer.draw(2, g, 139, GameCanvas.centerX, y, 176, 17);
            Game.drawSoftKeys(g, 3);
        } else if (DemoScreen.state == 3 || DemoScreen.state == 4) {
            int demoH;
            if (demoLevel == 2) {
                // Level 2 shows fixed text 134; otherwise the height comes from the wrapped page
                // text, wrapped here when enter never ran.
                demoH = Renderer.measure(2, 134, 176);
            } else {
                if (wrappedLines == null) {
                    wrappedLines = Game.wrapText(
                            new StringBuffer()
                                    .append(Game.texts[140])
                                    .append("\n\n")
                                    .append(demoText)
                                    .toString(),
                            176, 2);
                }
                demoH = Renderer.metrics[2] * wrappedLines.length;
            }
            int gap = Renderer.metrics[2] << 1;
            int blockHeight = 0;
            if (demoImage != null) {
                blockHeight = 4 + Renderer.metrics[0] + 6
                        + (demoImage.height >> 2) + demoImage.height
                        + (Renderer.metrics[2] << 1)
                        + demoH;
            } else {
                blockHeight = 4 + Renderer.metrics[0] + 6 + 2
                        + (Renderer.metrics[2] << 1)
                        + demoH;
            }
            if (blockHeight + gap > 205) {
                gap = 205 - blockHeight;
            }
            boolean compact = false;
            // A negative gap means the content is taller than the area even with no gap; compact
            // then sets the gap to 0 and starts at the top rather than centring.
            if (gap < 0) {
                compact = true;
                gap = 0;
            }
            int pad = (205 - (blockHeight + gap)) >> 1;
            int y = 2 + pad;
            if (compact) {
                y = 2;
            }
            bgTop = y;
            y += Renderer.metrics[0];
            y += 2;
            g.setColor(11674145);
            g.fillRect(0, y - 2, 176, Renderer.metrics[2] + 2);
            Renderer.draw(2, g, 135, GameCanvas.centerX, y, 17);
            y += Renderer.metrics[2];
            if (demoImage != null) {
                y += demoImage.height >> 3;
                demoImage.draw(g, GameCanvas.centerX, y, 17);
                y += demoImage.height + (demoImage.height >> 3);
            }
            int listHeight = gap + demoH;
            if (compact) {
                // In compact mode the text window runs from y to just above the 4-pixel strip, 2
                // pixels and one line kept for the soft-key label at the bottom edge.
                listHeight = 205 - y - 4 - 2 - Renderer.metrics[2];
            }
            g.setColor(8289659);
            g.fillRect(0, y, 176, listHeight);
            g.setColor(11674145);
            g.fillRect(0, y + listHeight, 176, 4);
            y += gap >> 1;
            // State 4 labels its key with text 138 and state 3 with 42, matching update, where
            // state 4 returns to the list and state 3 calls Game.resume.
            int softKeyId = DemoScreen.state == 4 ? 138 : 42;
            if (demoLevel == 2) {
                Renderer.draw(2, g, 134, GameCanvas.centerX, y, 176, 17);
                // Anchors 36 and 40 are BOTTOM with LEFT and BOTTOM with RIGHT, so the labels sit
                // in the bottom corners; flipped swaps the corners, as mapKey swaps the two
                // soft-key bits.
                Renderer.draw(2, g, Game.flipped ? softKeyId : 137, 1, 205, 36);
                Renderer.draw(2, g, Game.flipped ? 137 : softKeyId, 175, 205, 40);
            } else {
                if (!compact) {
                    // Outside compact mode the whole string is drawn wrapped at width 176, so
                    // wrappedLines is not used for drawing here.
                    Renderer.draw(2, g,
                            new StringBuffer()
                                    .append(Game.texts[140])
                                    .append("\n\n")
                                    .append(demoText)
                                    .toString(),
                            GameCanvas.centerX, y, 176, 17);
                } else {
                    // 文字过长时在裁剪区域内循环向上滚动
                    g.setClip(0, y, 176, listHeight);
                    if (wrappedLines == null) {
                        wrappedLines = Game.wrapText(
                                new StringBuffer()
                                        .append(Game.texts[140])
                                        .append("\n\n")
                                        .append(demoText)
                                        .toString(),
                                176, 2);
                    }
                    // The offset is clamped so the text never starts below the window, then moves
                    // up one pixel per render call; once the last line is above the window top it
                    // restarts at the bottom. With a 100-pixel window and 10 lines of 14 pixels it
                    // counts down from 100 to -140, and the next call draws it at 100 again.
                    if (scrollOffset > listHeight) {
                        scrollOffset = listHeight;
                    }
                    scrollOffset -= 1;
                    if (scrollOffset < -(Renderer.metrics[2] * wrappedLines.length)) {
                        scrollOffset = listHeight;
                    }
                    Renderer.draw(2, g, wrappedLines, GameCanvas.centerX,
                            scrollOffset + y, 17);
                    // The clip is restored to the full area so the label and header drawn after it
                    // are not cut off.
                    g.setClip(0, 0, 176, 205);
                }
                // Level 1 has a single label, placed bottom-left or, when flipped, bottom-right.
                Renderer.draw(2, g, softKeyId, Game.flipped ? 175 : 1, 205, Game.flipped ? 40 : 36);
            }
        }

        // The header band and text 1 are drawn last, over whatever each state placed at bgTop.
        g.setColor(8289659);
        g.fillRect(0, bgTop - 1, 176, Renderer.metrics[0] + 2);
        Renderer.draw(0, g, 1, GameCanvas.centerX, bgTop, 17);
    }
}
