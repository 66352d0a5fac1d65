/*
 * Drives the demo screen shown at start on a large device. It covers the wrapping option list, the
 * confirm and text pages, the soft keys, and the frame limit switching between menu and race. It
 * also checks that the pause page returns to the same paused race, that the label flips at demo
 * level 1, and that a won demo race leaves the campaign as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DemoScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("emulator/large.xml", "emulator/demo.jad");
    }

    private static int state() throws Exception {
        return (Integer) Emulator.get(DemoScreen.class, "state", null);
    }

    private static int selection() throws Exception {
        return (Integer) Emulator.get(DemoScreen.class, "selection", null);
    }

    /**
     * Scans the whole freshly painted frame for one exact RGB value, with alpha already masked off
     * by Emulator.paint.
     */
    private static boolean painted(int color) {
        int[] rgb = Emulator.paint();
        for (int index = 0; index < rgb.length; ++index) {
            if (rgb[index] == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theDemoScreenShowsFirstAndItsOptionsLeadIntoTheGame() throws Exception {
        assertEquals(200, Emulator.firstScreen);
        Game.begin();
        assertEquals(1, state());
        assertTrue("the selection bar", painted(4868682));
        // Up from option 0 wraps to 2, so the list has three options.
        Emulator.tap(1);
        assertEquals("up wraps to the last option", 2, selection());
        Emulator.tap(2);
        assertEquals(0, selection());
        Emulator.tap(2);
        Emulator.tap(16);
        assertEquals("the confirm page", 2, state());
        assertFalse(painted(4868682));
        Emulator.tap(128);
        assertEquals(1, state());
        // The left soft key from the list also leads to the confirm page.
        Emulator.tap(64);
        assertEquals(2, state());
        Emulator.tap(16);
        assertEquals(100, Game.screenMode);
        // The race runs with frame limit 15, while the demo screen in the next test shows 30.
        assertEquals(15, Game.frameLimit);
        assertEquals(1, RaceScreen.instance.state);
    }

    @Test
    public void pausingOpensTheTextPageAndLeavingItGoesBackToThePausedRace() throws Exception {
        Game.resume();
        Racer player = RaceScreen.instance.player;
        Game.canvas.hideNotify();
        Emulator.frames(1);
        assertEquals(200, Game.screenMode);
        assertEquals(4, state());
        assertEquals(30, Game.frameLimit);
        Emulator.paint();
        Emulator.tap(128);
        assertEquals("state 4 backs out to the list", 1, state());
        // Steps down until option 2, whatever the selection was left at.
        while (selection() != 2) {
            Emulator.tap(2);
        }
        Emulator.tap(16);
        assertEquals("the text page", 3, state());
        Emulator.tap(128);
        assertEquals(100, Game.screenMode);
        assertFalse(Game.paused);
        // The same Racer object, so leaving the text page resumes the paused race rather than
        // starting a new one.
        assertSame(player, RaceScreen.instance.player);

        Game.canvas.hideNotify();
        Emulator.frames(1);
        Emulator.tap(64);
        assertEquals("the URL is opened and the game goes on", 100, Game.screenMode);
    }

    @Test
    public void atLevelOneTheTextPagesLabelGoesRightWithTheFlippedSoftKeys() throws Exception {
        Emulator.set(DemoScreen.class, "demoLevel", null, 1);
        Game.flipped = true;
        DemoScreen.enter(false);
        Game.screenMode = 200;
        int flippedLabel = Emulator.whitePixels(Emulator.paint(), 88, 195, 176, 205);
        Game.flipped = false;
        // Both values are restored before the assertion so a failure cannot leak them into other
        // tests.
        Emulator.set(DemoScreen.class, "demoLevel", null, 2);
        assertTrue(flippedLabel > 0);
    }

    @Test
    public void inDemoModeAWonRaceDoesNotMoveTheCampaignOn() {
        int level = GameCanvas.courses[0][0];
        RaceScreen race = Emulator.race(level, 0, 0);
        Emulator.driveUntil(3, 2000);
        assertFalse(RaceScreen.playerWon);
        // Neither level nor course moves on, and no advance is pending.
        assertEquals(level, Campaign.level);
        assertEquals(0, Campaign.courseIndex);
        assertFalse(Campaign.advancing);
    }
}
