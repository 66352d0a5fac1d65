/*
 * Checks race outcomes against the campaign on a large device. A finished checkpoint run sets
 * records and moves to the next cup, a timeout replays the same course with traffic reset, and the
 * final course wraps back to the first. It also covers the duel, elimination, mode-five,
 * solo-circuit and sprint rules. Emulator.race picks course and modes and runs the countdown,
 * driveUntil drives to state 3, and frames then advance the result screen into the next race. As
 * these tests read it, playerWon is false after a finished race and true after a timeout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("emulator/large.xml", "emulator/game.jad");
    }

    /**
     * Each test starts from a reset campaign with stored times of -1 and speeds of 0, so a finish
     * can be compared straight with the stored record.
     */
    @Before
    public void firstCourseWithoutRecords() {
        Campaign.reset();
        for (int level = 0; level < GameCanvas.bestTimes.length; ++level) {
            GameCanvas.bestTimes[level] = -1;
            GameCanvas.bestSpeeds[level] = 0;
        }
    }

    @Test
    public void aWonCheckpointRunKeepsTheRecordsAndTheNextRaceTakesTheNextCup() throws Exception {
        int level = GameCanvas.courses[2][1];
        Campaign.cupIndex = 2;
        Campaign.courseIndex = 1;
        RaceScreen race = Emulator.race(level, 0, 0);
        assertEquals("no rivals, only traffic", 1, race.player.rank);
        Emulator.driveUntil(3, 2000);
        assertEquals(3, race.state);
        assertEquals(4, Emulator.get(RaceScreen.class, "checkpointIndex", null));
        assertFalse(RaceScreen.playerWon);
        assertEquals(1, RaceScreen.playerRank);
        assertEquals(RaceScreen.bestTime, GameCanvas.bestTimes[level]);
        assertEquals(RaceScreen.averageSpeed, GameCanvas.bestSpeeds[level]);
        assertTrue(RaceScreen.averageSpeed > 100);
        // The campaign moves on at the finish already: cup 3, course 0, with advancing set until
        // the next race loads.
        assertEquals(3, Campaign.cupIndex);
        assertEquals(0, Campaign.courseIndex);
        assertTrue(Campaign.advancing);

        // For 44 frames the result screen still shows the finished course and its stopped clock;
        // the 45th frame loads courses[3][0] and clears advancing.
        Emulator.frames(44);
        assertEquals("the finish shows the finished course", level, RaceScreen.currentLevel);
        assertEquals("and a stopped clock", RaceScreen.bestTime, race.player.time);
        Emulator.frames(1);
        assertEquals("the next course's race is on", 1, race.state);
        assertEquals(GameCanvas.courses[3][0], Emulator.get(RaceScreen.class, "loadedLevel", race));
        assertFalse(Campaign.advancing);
    }

    @Test
    public void runningOutOfTimeLosesAndTheSameCourseRunsAgainFromTheStart() throws Exception {
        int level = GameCanvas.courses[0][0];
        RaceScreen race = Emulator.race(level, 0, 0);
        int[] traffic = trafficSegments();
        int frames = 0;
        while (race.state == 0 && frames < 400) {
            Emulator.frames(1);
            ++frames;
        }
        // With no keys held, the race leaves state 0 after 160 frames, give or take 2.
        assertEquals("the 160-frame clock", 160, frames, 2);
        assertTrue(RaceScreen.playerWon);
        // 45 frames after the timeout, the same course and course index are running again in state
        // 1.
        Emulator.frames(45);
        assertEquals(1, race.state);
        assertEquals(level, RaceScreen.currentLevel);
        assertEquals(0, Campaign.courseIndex);
        assertArrayEquals("the traffic is back in its places", traffic, trafficSegments());
    }

    private static int[] trafficSegments() throws Exception {
        // Reads the private traffic array of the shared static road renderer and keeps each car's
        // segment.
        Racer[] traffic = (Racer[]) Emulator.get(RoadRenderer.class, "traffic", RaceScreen.roadRenderer);
        int[] segments = new int[traffic.length];
        for (int index = 0; index < traffic.length; ++index) {
            segments[index] = traffic[index].segment;
        }
        return segments;
    }

    @Test
    public void winningTheFinalCourseRestartsTheCampaign() throws Exception {
        int last = GameCanvas.courses[3][0];
        // With cup 3 set, winning courses[3][0] keeps currentLevel until the 45-frame result wait
        // ends; then cup 0 and its first course start in screen mode 100.
        Campaign.cupIndex = 3;
        RaceScreen race = Emulator.race(last, 0, 0);
        Emulator.driveUntil(3, 2000);
        assertFalse(RaceScreen.playerWon);
        assertEquals("the next level is locked", last, RaceScreen.currentLevel);
        Emulator.frames(45);
        assertEquals(GameCanvas.courses[0][0], RaceScreen.currentLevel);
        assertEquals(0, Campaign.cupIndex);
        assertEquals(100, Game.screenMode);
        assertEquals(1, race.state);
    }

    @Test
    public void theDuelEndsWhenTheOneAheadHasDoneTheLaps() throws Exception {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 3, 1);
        // Race mode 3 gives three laps, so lap 4 at the end means the third was completed.
        assertEquals(3, race.lapCount);
        Emulator.driveUntil(3, 3000);
        Emulator.paint();
        assertEquals(3, race.state);
        assertFalse("the player finished first", RaceScreen.playerWon);
        assertEquals(4, race.player.lap);
    }

    @Test
    public void eliminationDropsTheLastRacersUntilThePlayerFinishes() throws Exception {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 3, 2);
        Racer[] racers = (Racer[]) Emulator.get(RaceScreen.class, "racers", race);
        // Every racer but index 0 gets the same fixed aiSpeed and lane.
        for (int index = 1; index < racers.length; ++index) {
            racers[index].aiSpeed = 9000;
            racers[index].aiLane = -12;
        }
        Emulator.driveUntil(3, 3000);
        Emulator.paint();
        int out = 0;
        // An eliminated racer is both hidden and disabled; two are out by the time the player
        // finishes.
        for (int index = 1; index < racers.length; ++index) {
            if (!racers[index].visible) {
                assertFalse(racers[index].enabled);
                ++out;
            }
        }
        assertEquals(3, race.state);
        assertEquals(2, out);
        assertFalse(RaceScreen.playerWon);
    }

    @Test
    public void inModeFiveAnyPlaceBelowFirstCountsAsLost() {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 3, 5);
        Emulator.driveUntil(3, 3000);
        assertEquals(3, race.state);
        // In ranking mode 5, playerWon reads true exactly when the final rank is below first.
        assertEquals(RaceScreen.playerRank > 1, RaceScreen.playerWon);
        assertTrue(race.player.sectorTimes[2] > 0);
    }

    @Test
    public void aloneOnACircuitEachCrossingCountsALapAndItsTime() {
        RaceScreen race = Emulator.race(GameCanvas.courses[0][0], 3, 4);
        Racer player = race.player;
        // The solo circuit grid is two segments before the line, so the first crossing makes lap 1
        // at segment 0.
        assertEquals(race.trackLength - 2, player.segment);
        while (player.lap == 0) {
            Emulator.driveUntil(-1, 1);
        }
        assertEquals("crossing the line starts lap 1", 0, player.segment);
        int frames = 0;
        while (player.lap == 1) {
            // Counts single driven frames over all of lap 1 to compare with its sector time,
            // within one frame.
            frames += Emulator.driveUntil(-1, 1);
        }
        assertEquals(frames, player.sectorTimes[0], 1);
        Emulator.driveUntil(3, 3000);
        assertEquals(4, player.lap);
        assertFalse(RaceScreen.playerWon);
    }

    @Test
    public void aSprintEndsAtItsLastSegmentAndReversingOffItsStartFlashes() throws Exception {
        int sprint = 0;
        // Level 0 lacks flag 16, which the circuit level 3 in RaceTest has.
        assertEquals(0, GameCanvas.levelFlags[sprint] & 16);
        RaceScreen race = Emulator.race(sprint, 3, 4);
        // Key 2 reverses off the start to segment -1, which sets state 4, a flash that ends after
        // 41 paints; the flash runs on paint.
        Game.keys = 2;
        while (race.state == 0) {
            Emulator.frames(1);
        }
        Game.keys = 0;
        assertEquals(-1, race.player.segment);
        assertEquals(4, race.state);
        for (int frame = 0; frame < 41; ++frame) {
            Emulator.paint();
        }
        assertEquals("the flash is over", 0, race.state);
        while (race.player.segment < 0 || race.state != 0) {
            Emulator.driveUntil(-1, 1);
            Emulator.paint();
        }

        // Starting bound for the marker's y, which may only stay or fall each frame as the player
        // nears the end.
        int lastY = 135;
        while (race.state == 0) {
            Emulator.driveUntil(-1, 1);
            Emulator.paint();
            int y = (Integer) Emulator.get(RaceScreen.class, "lastPlayerY", race);
            assertTrue("the marker climbs the progress bar", y <= lastY);
            lastY = y;
            if (race.state == 0) {
                assertTrue(race.player.segment < race.trackLength - 2);
            }
        }
        assertTrue(lastY < 40);
        assertEquals(3, race.state);
        // The run ends at segment trackLength - 2 without counting a fourth lap.
        assertEquals(race.trackLength - 2, race.player.segment);
        assertNotEquals(4, race.player.lap);
    }
}
