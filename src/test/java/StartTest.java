/*
 * Starts the emulator once, then checks that without a demo the first course's race starts and
 * that sampled pixels of a painted frame have the expected colours.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("emulator/large.xml", "emulator/game.jad");
    }

    @Test
    public void withoutTheDemoTheRaceOfTheFirstCourseStartsAndIsPainted() {
        assertFalse(DemoScreen.hasDemo());
        assertEquals(100, Game.screenMode);
        assertEquals(15, Game.frameLimit);
        assertEquals(GameCanvas.courses[0][0], RaceScreen.currentLevel);
        assertEquals(1, RaceScreen.instance.state);
        int[] rgb = Emulator.paint();
        assertEquals("top HUD bar", 9580326, Emulator.pixel(rgb, 45, 5));
        assertEquals("player's car", 0xC81E1E, Emulator.pixel(rgb, 64, 125));
        int road = Emulator.pixel(rgb, 50, 140);
        // Either of two greys passes, so the road check does not depend on which shade lands at
        // that pixel.
        assertEquals("road", true, road == 0x585858 || road == 0x505050);
    }
}
