/*
 * Boots the demo build on a small-screen device and walks the demo menu shown before any race. It
 * covers the list, info and website pages, a scrolling long text, the flipped soft-key label and
 * leaving for the race, then checks that pausing a race reopens the website page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class DemoMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so both tests share the game it starts.
        Emulator.start("emulator/small.xml", "src/test/resources/demo1.jad");
    }

    private static int state() throws Exception {
        return (Integer) Emulator.get(DemoMenu.class, "state", null);
    }

    @Test
    public void onANarrowScreenTheDemoMenuShowsFirstAndItsPagesWork() throws Exception {
        assertEquals(64, GameCanvas.centerX);
        assertEquals(200, Emulator.firstScreen);
        Game.begin();
        assertEquals(1, state());
        Emulator.paint();
        // Two downs from the first item come back to it.
        Emulator.tap(2);
        Emulator.tap(2);
        assertEquals("down wraps to the first item", 0, Emulator.get(DemoMenu.class, "selection", null));
        Emulator.tap(16);
        assertEquals("the info page", 2, state());
        Emulator.paint();
        Emulator.tap(128);
        assertEquals(1, state());
        Emulator.tap(2);
        Emulator.tap(64);
        assertEquals("the website page", 3, state());

        Game.texts[140] = "A text much longer than the screen is tall, so that it has to scroll "
                + "up through its box line by line, which takes a good many words to reach "
                + "on a screen of one hundred and sixty pixels with the small font in use.";
        // Rebuilds the page so the replaced text at index 140 is laid out again before painting.
        DemoMenu.reset(true);
        Emulator.paint();
        int offset = (Integer) Emulator.get(DemoMenu.class, "scrollOffset", null);
        // Scrolling advances on paint, not on nextFrame, so two paints move the offset by exactly
        // one.
        Emulator.paint();
        assertEquals("the long text scrolls up a pixel a frame", offset - 1, Emulator.get(DemoMenu.class, "scrollOffset", null));

        Game.flipped = true;
        int flippedLabel = Emulator.whitePixels(Emulator.paint(), 64, 150, 128, 160);
        // Flipped is cleared before asserting so a failure does not leave the soft keys swapped
        // for later checks.
        Game.flipped = false;
        assertTrue("flipped, the soft-key label stands on the right", flippedLabel > 0);

        Emulator.tap(64);
        assertEquals(100, Game.screenMode);
        assertEquals(1, RaceScreen.instance.state);
    }

    @Test
    public void pausingOpensTheWebsitePageWhoseLeftSoftKeyRestartsTheRace() throws Exception {
        Game.resume();
        Game.canvas.hideNotify();
        Emulator.frames(1);
        assertEquals(200, Game.screenMode);
        assertEquals(3, state());
        Emulator.paint();
        Emulator.tap(64);
        assertEquals("the left soft key starts the race", 100, Game.screenMode);
        assertTrue(RaceScreen.instance.showIntro);
    }
}
