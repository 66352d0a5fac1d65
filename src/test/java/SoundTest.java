/*
 * Checks SoundPlayer's priorities, which sound index is kept for restarting, and that
 * runCommand(2, 0) restarts only that sound. It also checks that hiding the canvas pauses the race
 * and silences it until fire, and that the soft keys swap when flipped. The player and current
 * sound are read by reflection from SoundPlayer's statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("emulator/large.xml", "emulator/game.jad");
    }

    private static Object player() throws Exception {
        return Emulator.get(SoundPlayer.class, "player", null);
    }

    private static int current() throws Exception {
        return (Integer) Emulator.get(SoundPlayer.class, "currentSound", null);
    }

    @Test
    public void aHigherPrioritySoundPlayingIsNotCutOffAndAnEqualOrLowerOneIsReplaced() throws Exception {
        SoundPlayer.play(0);
        Object first = player();
        assertEquals("sound 0 is remembered", 0, Game.soundIndex);
        // Sound 5 does not cut in over 0: the player object and current sound stay the same.
        SoundPlayer.play(5);
        assertSame(first, player());
        assertEquals(0, current());
        // Replaying 0 over itself builds a new player.
        SoundPlayer.play(0);
        assertNotSame(first, player());

        SoundPlayer.stop();
        SoundPlayer.play(5);
        SoundPlayer.play(6);
        assertEquals(6, current());
        // Sound 6 is not kept in soundIndex, which reads -1, and sound 1 cannot replace 6.
        assertEquals(-1, Game.soundIndex);
        SoundPlayer.play(1);
        assertEquals(6, current());
    }

    @Test
    public void eachFrameRestartsOnlyTheRememberedSound() throws Exception {
        SoundPlayer.play(0);
        SoundPlayer.stop();
        assertEquals(1, GameCanvas.runCommand(2, 0));
        assertEquals(0, current());
        assertTrue(player() != null);

        SoundPlayer.stop();
        // With index 12 remembered, the command returns 1 yet no player is made.
        Game.soundIndex = 12;
        assertEquals(1, GameCanvas.runCommand(2, 0));
        assertNull(player());
    }

    @Test
    public void hidingPausesTheRaceAndStopsTheSoundAndFireResumesIt() throws Exception {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 0, 0);
        // Sampled before pausing, to show that the overlay changes this pixel.
        int bar = Emulator.pixel(Emulator.paint(), 45, 21);
        SoundPlayer.play(0);
        Game.canvas.hideNotify();
        Emulator.frames(1);
        assertNull(player());
        Game.canvas.showNotify();
        // Showing again does not resume; ten accelerated frames leave the clock unchanged until
        // fire.
        assertTrue("showNotify leaves the game paused", Game.paused);
        int time = race.player.time;
        Game.keys = 1;
        Emulator.frames(10);
        Game.keys = 0;
        assertEquals("the race is frozen", time, race.player.time);
        assertNotEquals("the pause overlay dims the race", bar, Emulator.pixel(Emulator.paint(), 45, 21));
        Emulator.tap(16);
        assertFalse(Game.paused);
        Emulator.frames(1);
        // Exactly one tick after resuming.
        assertEquals(time + 1, race.player.time);
    }

    @Test
    public void theSoftKeysSwapWhenFlipped() {
        assertEquals(64, Game.canvas.mapKey(-21));
        assertEquals(128, Game.canvas.mapKey(-22));
        // Flipped swaps which soft-key code maps to 64 and which to 128.
        Game.flipped = true;
        assertEquals(128, Game.canvas.mapKey(-21));
        assertEquals(64, Game.canvas.mapKey(-22));
        Game.flipped = false;
    }
}
