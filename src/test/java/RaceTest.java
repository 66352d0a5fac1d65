/*
 * Checks the race on a large device: the countdown lights and their length, fire skipping the
 * intro, the player's keys and the following camera, rivals ranked by progress, and the circuit
 * start marker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("emulator/large.xml", "emulator/game.jad");
    }

    @Test
    public void theCountdownLightsComeOnOneByOneThenTheRaceRuns() {
        Emulator.frames(1);
        Game.startGame();
        RaceScreen race = RaceScreen.instance;
        int frames = 0;
        int litAtMinusOne = 0;
        int litAtMinusSixteen = 0;
        // The accelerator is held through the countdown, yet the player's time stays 0 until the
        // race runs.
        while (race.state == 1 && frames < 200) {
            Game.keys = 1;
            Game.nextFrame();
            ++frames;
            if (race.phaseTimer == -1) {
                litAtMinusOne = countLights(Emulator.paint());
            } else if (race.phaseTimer == -16) {
                litAtMinusSixteen = countLights(Emulator.paint());
            }
        }
        Game.keys = 0;
        assertEquals("66 down to -60, 14 jumping to 13", 125, frames);
        assertEquals(1, litAtMinusOne);
        assertEquals(2, litAtMinusSixteen);
        assertEquals(0, race.state);
        assertEquals("the player did not move before the start", 0, race.player.time);
    }

    @Test
    public void fireSkipsTheIntroToTheLights() {
        Game.startGame();
        Emulator.tap(16);
        // Fire jumps phaseTimer straight to 13, past the intro.
        assertEquals(13, RaceScreen.instance.phaseTimer);
    }

    @Test
    public void thePlayerDrivesTheKeysAndTheCameraFollows() throws Exception {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 0, 0);
        Racer player = race.player;
        Emulator.driveUntil(-1, 60);
        assertTrue(player.segment > 10);
        assertTrue(player.speedMag > 9000);
        assertEquals("top gear on the HUD", 5, Emulator.get(RaceScreen.class, "gearIndex", race));
        assertEquals(player.heading, race.heading);
        // Shifting by 10 bits drops the 1024ths: the camera sits about 36 units from the car, 36
        // squared being 1296, within 80.
        int dx = (player.worldX - race.positionX) >> 10;
        int dz = (player.worldZ - race.positionZ) >> 10;
        assertEquals(36 * 36, dx * dx + dz * dz, 80);
        // The camera's track index is two segments behind the player, wrapped round the track.
        assertEquals(Entity.wrapTrackIndex(player.segment - 2), race.trackPosition);
        // 36864 is 36 << 10, the same gap in the fixed-point scale that driveUntil uses for the
        // nearest depth.
        assertEquals(36864, player.depth);
        assertEquals(64, player.screenX);
        assertEquals(player, race.sectorObjects[1][0]);

        int trackPos = player.trackPos;
        // Accelerator plus key 4, which driveUntil also uses to steer towards a smaller trackPos.
        Game.keys = 1 | 4;
        Emulator.frames(3);
        Game.keys = 0;
        assertTrue("left moves the car left", player.trackPos < trackPos);

        Game.keys = 2;
        Emulator.frames(40);
        assertTrue("down brakes, then reverses", player.speedMag < 0);
        Game.keys = 0;
    }

    @Test
    public void rivalsDriveByThemselvesAndAreRankedByProgress() throws Exception {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 3, 3);
        Emulator.driveUntil(-1, 100);
        Racer[] racers = (Racer[]) Emulator.get(RaceScreen.class, "racers", race);
        // Indexed by rank 1 to 4; slot 0 stays unused.
        boolean[] ranks = new boolean[5];
        for (int index = 0; index < racers.length; ++index) {
            Racer racer = racers[index];
            assertEquals("over the line from the grid", 1, racer.lap);
            ranks[racer.rank] = true;
            for (int other = 0; other < racers.length; ++other) {
                // Being further along the track always means a better, smaller rank.
                if (racers[other].segment > racer.segment) {
                    assertTrue(racers[other].rank < racer.rank);
                }
            }
        }
        assertTrue(ranks[1] && ranks[2] && ranks[3] && ranks[4]);
    }

    @Test
    public void onACircuitTheMarkerPastTheLineShowsBeforeIt() {
        RaceScreen race = Emulator.race(3, 3, 4);
        assertEquals(16, GameCanvas.levelFlags[3] & 16);
        assertEquals(race.trackLength - 2, race.player.segment);
        // On a circuit the grid is two segments before the line, and the marker index is the one
        // just before trackFlags[0].
        assertEquals(race.trackFlags[0] - 1, RaceScreen.markerIndex);
    }

    private static int countLights(int[] rgb) {
        int lit = 0;
        for (int light = 0; light < 4; ++light) {
            // the inner ring of each light, with the panel down at top 32
            if (Emulator.pixel(rgb, 31 + new int[]{9, 27, 45, 63}[light] - 10 + 6, 41) == 16724787) {
                ++lit;
            }
        }
        return lit;
    }
}
