/*
 * Runs one race. loadRace reads a track's segment points from a level stream, builds the racers
 * for the current ranking mode and passes the rest of the stream to the road renderer. resetRace
 * then places everyone and runs one update. Each frame, updateRace ranks racers, resolves
 * collisions and files nearby objects into depth-sorted sector rows. It also moves the state field
 * between intro (1), racing (0), a lap wait (2), finish countdown (3) and flash (4). paintFrame,
 * paintHud and paintBackground draw from that shared state, using static fixed-point helpers and
 * degree tables built by the constructor, which also publishes this screen as Entity.screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen {
    /**
     * Gates only the marker sprite in paintHud during racing; the last-index bookkeeping runs even
     * when this is false.
     */
    public static boolean showMarkers = true;
    /**
     * Fixed capacity of 200, filled from index 0 up to objectCount. addRacer appends racers here
     * too, so racers are projected and collided like any other object.
     */
    private Entity[] trackObjects = new Entity[200];
    private int objectCount;
    /**
     * Number of filled entries per row of sectorObjects. updateRace zeroes every count before it
     * re-inserts objects, so rows never carry entries from one frame to the next.
     */
    public byte[] sectorCounts;
    /**
     * Row n holds objects about n+1 segments ahead of trackPosition, with the first two segments
     * sharing row 0. Each row is ordered from largest depth to smallest.
     */
    public Entity[][] sectorObjects;
    public Racer player;
    public boolean transitioning;

    /**
     * Starts empty and grows by one slot per addRacer call. loadRace adds the player first, so
     * index 0 is the player and any rivals added by loadRace follow at 1 to 3.
     */
    private Racer[] racers = new Racer[0];
    /**
     * Distance to the racer ranked directly ahead of the player, or -1. That racer must be in the
     * player's segment (or the one Entity.wrapTrackIndex gives for it) and within 48 << 10.
     */
    private int nearbyRacerDistance;
    public int preStartTimer;
    /**
     * Frame countdown shared by three phases: resetRace sets 67 for the intro, the start lights
     * use it from 14 down to -60, and beginFinish sets 45 for the finish delay.
     */
    public int phaseTimer;
    public boolean showIntro;
    private boolean flashing;
    /**
     * Race phase: 1 during intro and lights, 0 while racing (the only phase that checks finishes
     * and samples speed), 2 until the player's lap turns positive, 3 in the finish countdown, 4
     * during the flash.
     */
    public int state;
    /**
     * Display speed, recomputed each update as |speedMag| * 200 / 12288; a speedMag of 12288 shows
     * 200.
     */
    private int speed;
    public int trackLength;
    /**
     * Per segment, the x and z world coordinates read from the level stream.
     */
    public int[][] trackPoints;
    public short[] trackWidths;
    /**
     * Loaded from one byte scaled by 180 / 240. paintMinimap divides it by 3 to get the half-width
     * of the road strip it draws.
     */
    public short[] trackAngles;
    public byte[] trackFlags;
    public Effect backgroundLayer;
    public Effect trackLayer;
    public Effect skyLayer;
    public Effect shadowLayer;
    public Effect[] effects;
    public int effectCount;
    /**
     * Both loaded fields at -1 mean nothing is loaded. loadRace compares them, and the loaded car,
     * with the request to choose between a full reload and a plain reset.
     */
    private int loadedLevel = -1;
    private int loadedMode = -1;
    public static int raceMode;
    public static int currentLevel = 0;
    public static int rankingMode;
    public static int selectedIndex = 0;
    public int lapCount = 0;

    private boolean[] usedSlots;

    public static int selectedCar;
    private int loadedCar;
    private Racer lastRacer;
    /**
     * The player's base speed times its last gear ratio, set on load; updateTargetSpeed shifts
     * gears against it.
     */
    private int topSpeed;
    private int targetSpeed;
    private int collisionCount;
    private boolean accelerating;
    /**
     * Current gear, 0-based; the HUD shows gearIndex + 1 while speedMag is positive.
     */
    private int gearIndex;
    public static int playerRank;
    public static int bestTime;
    /**
     * Smallest positive entry of the player's sectorTimes at the finish; entry 0 seeds it even
     * when zero. Set to -1 by a checkpoint-mode reset.
     */
    private static int minLapTime;
    private static int peakSpeed;
    public static int averageSpeed;
    private int speedSum;
    private int speedSamples;
    public static int defaultRacerCount = 9;

    static RoadRenderer roadRenderer;
    static RaceScreen instance;
    private static Sprite hudImage;
    private static int lastHudTick = 0;
    /**
     * Split timing for the progress bar. [1] and [0] hold the leader's time when its marker sits
     * on the ticks at y 68 and 101, and [2] holds the player's difference shown beside the marker.
     */
    private static int[] timeDeltas = {0, 0, 0};
    /**
     * Whether the split at tick 101 ([0]) and at tick 68 ([1]) has been shown. Both are cleared
     * when the intro ends, so each split shows once per race.
     */
    private static boolean[] deltaShown = {false, false};
    /**
     * Frames left to show the split text. It is set to 30 when a split is taken and falls each
     * time paintPositionMarker draws the player's marker; new splits are taken only while it is 0
     * or less.
     */
    private static int deltaTimer;
    /**
     * Last accepted bar position for the player. resetRace sets it to 134, the bar's bottom, and
     * both paintHud and updateRace move it through getRacerScreenY.
     */
    private int lastPlayerY;
    /**
     * Index into markers of the sprite drawn over the road during racing, or -1 for none. paintHud
     * compares it with lastMarkerIndex so its command fires only on a change.
     */
    static int markerIndex;
    private static int lastMarkerIndex;
    private static Sprite[] markers;

    public int positionX;
    public int positionY;
    public int positionZ;
    public int cameraTilt;
    public int heading;
    public int trackPosition;
    public int startOrder = -1;
    public int raceProgress;
    /**
     * Pixels subtracted from the horizon line, one entry per background index.
     */
    private static byte[] horizonOffsets = {5, 0, 0, 0, 0, 0};
    private Sprite farBackground;
    private Sprite midBackground;
    private Sprite nearBackground;
    public static int backgroundIndex;
    /**
     * X offsets of the four start lamps from the panel's left edge at x 31.
     */
    private static int[] gridLightOffsets = {9, 27, 45, 63};
    private static Sprite startLightImage;
    private static int[] lightBackColors = {0, 6446429, 7696496, 4012602};
    private static int[] lightColorsOff = {1775640, 3748916, 6446429};
    private static int[] lightColorsOn = {11469571, 12850196, 16724787};
    private static int[] lightColorsGo = {3773192, 4434698, 7733033};
    public byte[][] segmentData;
    public int[][] segmentPalette;
    public int[] segmentOffsets;
    public int[] segmentSpeeds;
    public int[] segmentBends;
    public int[] segmentHeights;
    public int[] segmentTextures;
    public int[] laneData;
    public short[] laneWidths;
    /**
     * Sine of each whole degree 0 to 359, scaled by 1024, so entry 90 holds about 1024 and entry
     * 270 about -1024.
     */
    private static short[] sinTable;
    /**
     * A 20 by 20 grid of whole-degree angles from 0 to 90, indexed row * 20 + column as
     * buildAngleTable fills it.
     */
    private static byte[] angleTable;
    /**
     * Fraction bits used by fixedDivide, fixedMultiply and fixedSqrt. The static block sets 13,
     * but the constructor's buildAngleTable leaves it at 10, so the fixedSqrt call in updateRace
     * works in the 10-bit scale.
     */
    private static int fixedPointBits;
    private static int fixedMask;
    private static int fixedHalfTurn;
    private static int timeScale;
    private static int fixedOne;
    private static int fixedPi;
    private static int fixedCoefA;
    private static int fixedCoefB;
    private static int fixedCoefC;
    private static int fixedCoefD;
    private static final int[] atanSeries;
    private static int[] scaledAtanSeries;
    private static final int[] polyCoefficients;
    private static int[] scaledPolyCoefficients;
    /**
     * Frames left in checkpoint mode. It falls while racing, grows at each checkpoint, and at 0
     * ends the race through beginFinish(true).
     */
    private static int checkpointTimer;
    /**
     * Checkpoints passed, from 0 to 4. Its value after the increment picks the bonus from
     * checkpointTimes, whose entry 0 is the starting time.
     */
    private static int checkpointIndex;
    public static int levelIndex;
    public static boolean playerWon;
    private static Sprite cachedImageA;
    private static Sprite cachedImageB;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static byte[] particleSign;
    private static boolean particlesInit;
    private int flashTimer;
    private int resultCode;

    /**
     * Builds the degree tables, which leaves fixed-point precision at 10 bits, then publishes this
     * screen through instance and Entity.screen before anything is loaded.
     */
    public RaceScreen(Game game) {
        buildSinTable();
        buildAngleTable();
        instance = this;
        Entity.screen = this;
    }

    public final void paintFrame(Graphics graphics) {
        Game.clearScreen(graphics, 0);
        // The road is clipped to y 24 to 143, between the top and bottom HUD bands.
        graphics.setClip(0, 24, 128, 120);

        // Any exception from the road renderer is dropped, so a failed road draw leaves that area
        // cleared and the HUD still draws.
        try {
            roadRenderer.draw(graphics);
        } catch (Exception e) {
        }

        this.paintHud(graphics);
        if (this.state == 4) {
            // The value 255 - |flashTimer * 10| goes into the top byte over a fixed color. It is
            // 55 at flashTimer 20, 255 at 0 and 55 again at -20, so the overlay peaks halfway
            // through.
            GameCanvas.fillRectAlpha(graphics, 0, 0, 128, 160, 255 - Math.abs(this.flashTimer * 10) << 24 | 16777215);
            --this.flashTimer;
            // triggerFlash starts the timer at 20 and it falls by one per paint. When it reaches
            // -21, after 41 paints, racing state 0 resumes.
            if (this.flashTimer != 0 && this.flashTimer < -20) {
                this.state = 0;
            }
        }

    }

    /**
     * Draws the whole HUD on the full 128x160 clip: time and laps on top, speed and gear at the
     * bottom, then the checkpoint countdown or the progress bar depending on ranking mode.
     * Markers, start lights and finish text follow as the state requires.
     */
    public final void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(9580326);
        graphics.fillRect(1, 1, 126, 10);
        graphics.setColor(3419172);
        graphics.fillRect(1, 13, 126, 10);
        Renderer.draw(1, graphics, 88, 6, 2, 20);
        Renderer.draw(1, graphics, 89, 122, 2, 24);
        // player.time counts frames at 15 per second, so * 1000 / 15 gives milliseconds; 45 frames
        // shows 0:03.00.
        Renderer.draw(1, graphics, "" + formatTimeValue(this.player.time * 1000 / 15, true, false), 6, 19, 6);
        String lapText = "-/-";
        // Only lap levels (level flag 16) show laps. A lap past lapCount still shows lapCount and
        // lap 0 shows a dash, so lap 4 of 3 reads 3/3.
        if ((GameCanvas.levelFlags[currentLevel] & 16) != 0) {
            lapText = (Math.min(this.player.lap, this.lapCount) == 0 ? "-" : "" + Math.min(this.player.lap, this.lapCount))
                    + "/" + this.lapCount;
        }

        Renderer.draw(1, graphics, lapText, 122, 19, 10);
        hudImage.draw(graphics, 64, 14, 3);
        this.paintMinimap(graphics, 64, 14);
        // Forward motion shows gearIndex + 1, a standstill shows 0, and a negative speedMag shows
        // nothing.
        String gearText = "";
        if (this.player.speedMag > 0) {
            gearText = gearText + (this.gearIndex >= 0 ? this.gearIndex + 1 : 1);
        } else if (this.player.speedMag >= 0) {
            gearText = gearText + 0;
        }

        graphics.setColor(0);
        graphics.fillRect(0, 144, 128, 16);
        graphics.setColor(16777215);
        graphics.drawLine(1, 145, 126, 145);
        graphics.drawLine(1, 158, 126, 158);
        graphics.drawLine(1, 145, 1, 158);
        graphics.drawLine(126, 145, 126, 158);
        graphics.setColor(3419172);
        graphics.fillRect(3, 147, 63, 10);
        graphics.setColor(9580326);
        graphics.fillRect(63, 147, 63, 10);
        Renderer.draw(1, graphics, "" + this.speed + Game.texts[117], 112, 148, 24);
        Renderer.draw(1, graphics, gearText, 122, 148, 24);
        if (rankingMode == 0) {
            // Ranking mode 0 also shows the level number, levelIndex + 1, at half of centerX.
            Renderer.draw(1, graphics, Game.texts[71] + (levelIndex + 1), GameCanvas.centerX >> 1, 148, 17);
        }

        if (this.state == 0) {
            Game.drawOverlay(graphics, 20);
        }

        // Checkpoint mode shows only its countdown. Every other mode draws the progress bar from y
        // 134 at the start to y 35 at the end, 99 pixels tall.
        if (rankingMode == 0) {
            Renderer.draw(2, graphics, "" + checkpointTimer, 5, 30, 20);
        } else {
            // Backing for the progress bar, covering x 4 to 8 and y 35 to 134.
            GameCanvas.fillRectAlpha(graphics, 4, 35, 5, 100, -2141234341);
            int markerY = this.getRacerScreenY(this.player);
            graphics.setColor(12632256);
            // Above the marker the bar takes the first color; below it, the second color shows
            // only once the player's lap is positive.
            if (markerY > 35) {
                graphics.drawLine(5, 35, 5, markerY);
            }

            graphics.setColor(15663104);
            if (markerY <= 134 && this.player.lap > 0) {
                graphics.drawLine(5, markerY, 5, 134);
            }

            // Ticks at y 35, 68, 101 and 134 split the bar into three 33-pixel parts. A tick
            // switches color once the marker is at or above it.
            for (int tick = 0; tick < 4; ++tick) {
                if (markerY <= 35 + tick * 33 && this.player.lap > 0) {
                    graphics.setColor(15663104);
                } else {
                    graphics.setColor(12632256);
                }

                graphics.drawLine(6, 35 + tick * 33, 8, 35 + tick * 33);
            }

            this.paintPositionMarker(graphics, markerY, 0);
            // The total shown after the rank starts from the racer count. In mode 2, each hidden
            // rival lowers it by one.
            int racerTotal = this.racers.length;
            if (rankingMode == 1) {
                this.paintPositionMarker(graphics, this.getRacerScreenY(this.racers[1]), 1);
            } else if (rankingMode == 2) {
                for (int rival = 0; rival < 3; ++rival) {
                    if (!this.racers[rival + 1].visible) {
                        --racerTotal;
                    }
                }
            }

            // Lap levels always show rank over total. Sprints show it here only in state 3, since
            // during the race it appears beside the split.
            if ((GameCanvas.levelFlags[currentLevel] & 16) != 0) {
                Renderer.draw(1, graphics, Game.texts[87] + this.player.rank + "/" + racerTotal, 12, 148, 20);
            } else if (this.state == 3) {
                Renderer.draw(1, graphics, Game.texts[87] + this.player.rank + "/" + racerTotal, 16, 148, 20);
            }
        }

        // During racing the current marker sprite is drawn. Its command fires only when the index
        // differs from the last frame and is 3 or less, using 12 or 13 by parity.
        if (this.state == 0) {
            if (showMarkers && markerIndex != -1) {
                markers[markerIndex].draw(graphics, 64, 40, 17);
                if (lastMarkerIndex != markerIndex && markerIndex <= 3) {
                    GameCanvas.runCommand(3, 12 + markerIndex % 2);
                }
            }

            lastMarkerIndex = markerIndex;
        }

        if (this.flashing) {
            this.paintStartLights(graphics, 0);
        }

        // Finish output appears only in state 3 with screen mode 100. Mode 3 shows Renderer entry
        // 73 or 72 by playerWon; other modes show entry 92 above entry 92 + playerRank.
        if (this.state == 3 && Game.screenMode == 100) {
            if (raceMode == 3) {
                if (playerWon) {
                    Renderer.draw(2, graphics, 73, GameCanvas.centerX, GameCanvas.centerY, 3);
                    return;
                }

                Renderer.draw(2, graphics, 72, GameCanvas.centerX, GameCanvas.centerY, 3);
                return;
            }

            Renderer.draw(2, graphics, 92, GameCanvas.centerX, GameCanvas.centerY - Renderer.metrics[2], 3);
            Renderer.draw(2, graphics, 92 + playerRank, GameCanvas.centerX, GameCanvas.centerY, 3);
        }

    }

    /**
     * kind 0 draws the player's left-pointing arrow at x 10 to 13, plus the split while deltaTimer
     * is positive. Any other kind draws a smaller arrow at x 1 to 3 for a rival.
     */
    private void paintPositionMarker(Graphics graphics, int y, int kind) {
        if (kind == 0) {
            graphics.setColor(15663104);
            graphics.drawLine(10, y, 13, y - 3);
            graphics.drawLine(11, y, 13, y - 3 + 1);
            graphics.drawLine(12, y, 13, y - 3 + 2);
            graphics.drawLine(12, y, 13, y + 3 - 2);
            graphics.drawLine(11, y, 13, y + 3 - 1);
            graphics.drawLine(10, y, 13, y + 3);
            // Sprint levels add the rank over the full racer count; lap levels show only the
            // split.
            if (deltaTimer > 0) {
                String timeText;
                if ((GameCanvas.levelFlags[currentLevel] & 16) == 0) {
                    Renderer.draw(1, graphics, Game.texts[87] + this.player.rank + "/" + this.racers.length, 17, y, 36);
                    // A negative difference is negated and shown without a sign; a positive one
                    // gets a leading plus. For example, 30 frames reads +0:02.00.
                    if (timeDeltas[2] < 0) {
                        timeText = formatTimeValue(-timeDeltas[2] * 1000 / 15, true, false);
                        Renderer.draw(1, graphics, timeText, 17, y, 20);
                    } else {
                        timeText = formatTimeValue(timeDeltas[2] * 1000 / 15, true, false);
                        Renderer.draw(1, graphics, "+" + timeText, 17, y, 20);
                    }
                } else if (timeDeltas[2] < 0) {
                    timeText = formatTimeValue(-timeDeltas[2] * 1000 / 15, true, false);
                    Renderer.draw(1, graphics, timeText, 17, y, 6);
                } else {
                    timeText = formatTimeValue(timeDeltas[2] * 1000 / 15, true, false);
                    Renderer.draw(1, graphics, "+" + timeText, 17, y, 6);
                }

                // This countdown runs per paint call, not per update.
                --deltaTimer;
            }
        } else {
            graphics.setColor(63409);
            graphics.drawLine(3, y, 1, y - 2);
            graphics.drawLine(2, y, 1, y - 2 + 1);
            graphics.drawLine(2, y, 1, y + 2 - 1);
            graphics.drawLine(3, y, 1, y + 2);
        }

    }

    /**
     * Maps a racer's progress to a bar y from 134 at the start to 35 at the end. Sprints use the
     * segment alone, lap levels give each lap 99 / lapCount pixels, and lap 0 stays at the bottom.
     */
    private int getRacerScreenY(Racer racer) {
        int y;
        if ((GameCanvas.levelFlags[currentLevel] & 16) == 0) {
            // A sprint climbs the bar once, from 134 at segment 0 to near 35 at its end.
            y = 35 + 99 * ((this.trackLength - racer.segment) * 10 + 5) / (this.trackLength * 10);
        } else if (racer.lap > 0) {
            // With lapCount 3, trackLength 100, lap 1 and segment 50: 35 + 2 * 99 / 3 = 101, plus
            // max(33 * 505 / 1000, 1) = 16, so y is 117. The max keeps the in-lap share at least 1
            // pixel.
            y = 35 + (this.lapCount - racer.lap) * 99 / this.lapCount
                    + Math.max(99 / this.lapCount * ((this.trackLength - racer.segment) * 10 + 5) / (this.trackLength * 10), 1);
        } else {
            y = 134;
        }

        // Laps past lapCount push the first term below 35, so the result is clamped to the bar's
        // top.
        int clamped = Math.max(y, 35);
        if (racer == this.player) {
            // the player's marker only moves up, by at most 4 pixels per frame
            if (clamped > this.lastPlayerY || this.lastPlayerY - clamped > 4) {
                // A value more than 4 pixels above the last one is not approached step by step.
                // The marker holds until the computed value comes back within 4 of it.
                return this.lastPlayerY;
            }

            this.lastPlayerY = clamped;
        }

        return clamped;
    }

    /**
     * One simulation step, also run once by resetRace. It clears sector rows, ranks racers, finds
     * the close racer ahead, runs collisions and projects and files nearby objects. It then
     * advances the lights and the state machine, and while racing checks each ranking mode's
     * finish rule.
     */
    public final void updateRace() {
        for (int sector = 0; sector < this.sectorCounts.length; ++sector) {
            this.sectorCounts[sector] = 0;
        }

        roadRenderer.beginFrame();

        for (int index = 0; index < this.objectCount; ++index) {
            this.trackObjects[index].clearFrame();
        }

        RoadRenderer.resetFrame();
        // Ranks freeze once the finish starts (state 3). A rank is 1 plus the racers ahead: more
        // laps, or the same lap and a farther segment, or the same segment and a lower startOrder.
        // So lap 2 segment 10 beats lap 1 segment 90.
        if (this.state != 3) {
            for (int index = 0; index < this.racers.length; ++index) {
                Racer racer = this.racers[index];
                racer.rank = 1;

                for (int otherIndex = 0; otherIndex < this.racers.length; ++otherIndex) {
                    if (index != otherIndex) {
                        Racer other = this.racers[otherIndex];
                        if (other.lap > racer.lap || other.lap == racer.lap
                                && (other.segment > racer.segment || other.segment == racer.segment && other.startOrder < racer.startOrder)) {
                            ++racer.rank;
                        }
                    }
                }
            }
        }

        // distance to the racer directly ahead, or -1 when none is close
        int gap = -1;
        // Only the racer ranked one place better than the player counts. It must also be in the
        // same or wrapped segment, with a trackPos gap within the player's proximity.
        for (int index = 0; index < this.racers.length; ++index) {
            Racer other = this.racers[index];
            if (other != this.player && other.rank == this.player.rank - 1
                    && (other.segment == this.player.segment || other.segment == Entity.wrapTrackIndex(this.player.segment))
                    && Math.abs(other.trackPos - this.player.trackPos) <= this.player.proximity) {
                int dx = this.player.worldX - other.worldX;
                int dz = this.player.worldZ - other.worldZ;
                // dx * (dx >> 10) approximates dx squared in the 10-bit scale while keeping the
                // product 1024 times smaller than dx * dx. fixedSqrt, working in 10 bits here,
                // then returns the distance in dx's units.
                int distance = fixedSqrt(dx * (dx >> 10) + dz * (dz >> 10));
                // 49152 is 48 << 10. The first racer found within it is taken and the search
                // stops.
                if (distance <= 49152) {
                    gap = distance;
                    break;
                }
            }
        }

        this.nearbyRacerDistance = gap;
        if (this.nearbyRacerDistance != -1) {
            // This method only sets flag 512; it does not clear it when no racer is close.
            this.player.flags |= 512;
        }

        // Each enabled, active racer pair collides once, since the inner loop starts after the
        // outer index. Every enabled non-racer object collides with each such racer.
        for (int index = 0; index < this.racers.length; ++index) {
            Racer racer = this.racers[index];
            if (racer.enabled && racer.active) {
                for (int otherIndex = index + 1; otherIndex < this.racers.length; ++otherIndex) {
                    Racer other = this.racers[otherIndex];
                    if (other.enabled && other.active) {
                        racer.collide(other);
                    }
                }

                for (int objectIndex = 0; objectIndex < this.objectCount; ++objectIndex) {
                    Entity object = this.trackObjects[objectIndex];
                    if (!(object instanceof Racer) && object.enabled) {
                        object.collide(racer);
                    }
                }
            }
        }

        roadRenderer.prepareObjects();

        // Projects every object in the 30-segment window ahead of trackPosition into screen space
        // and files it into its sector row.
        for (int index = 0; index < this.objectCount; ++index) {
            Entity object = this.trackObjects[index];
            // The first test catches objects past the track's wrap point. With trackLength 100 and
            // trackPosition 95, an object at segment 20 gives 20 + 4 = 24, under 30.
            if (object.segment + (Entity.screen.trackLength - 1 - Entity.screen.trackPosition) < 30
                    || object.segment < Entity.screen.trackPosition + 30 && object.segment >= Entity.screen.trackPosition) {
                int dx = object.worldX - Entity.screen.positionX;
                int dz = Entity.screen.positionZ - object.worldZ;
                int sideways = dx * cosDegrees(Entity.screen.heading) - dz * sinDegrees(Entity.screen.heading) >> 10;
                // The player's car gets a constant depth of 36 << 10, so it always projects at the
                // same scale.
                if (object == Entity.screen.player) {
                    object.depth = 36864;
                } else {
                    object.depth = dx * sinDegrees(Entity.screen.heading) + dz * cosDegrees(Entity.screen.heading) >> 10;
                    // Depth is clamped to 1024 (1.0 in the 10-bit scale), so objects level with or
                    // behind the camera never divide by zero or flip sign.
                    if (object.depth < 1024) {
                        object.depth = 1024;
                    }
                }

                int dy = Entity.screen.positionY - object.worldY;
                // Perspective divide with factor 85, centered at x 64 and y 102. A sideways offset
                // of 10240 at depth 10240 lands 85 pixels right of center.
                object.screenX = sideways * 85 / object.depth + 64;
                object.screenY = dy * 85 / object.depth + 102;
                // Segment distance ahead, wrapped by trackLength - 1, then shifted down one and
                // clamped. With trackPosition 10, segment 12 goes to row 1 and segments 10 and 11
                // both go to row 0; rows 0 to 28 are the only ones the window can fill.
                int sector = object.segment - Entity.screen.trackPosition;
                if (sector < 0) {
                    sector += Entity.screen.trackLength - 1;
                }

                if (--sector < 0) {
                    sector = 0;
                }

                // insert into the sector, keeping the farthest objects first
                RaceScreen screen = Entity.screen;
                byte count = screen.sectorCounts[sector];
                int slot = 0;
                // Finds the first entry with a smaller depth than the new object. Equal depths
                // keep their insertion order, so the row stays sorted from largest depth down.
                while (slot < count && object.depth <= screen.sectorObjects[sector][slot].depth) {
                    ++slot;
                }

                // A middle insertion first shifts the tail one slot right; otherwise the object is
                // appended.
                if (slot < count) {
                    System.arraycopy(screen.sectorObjects[sector], slot, screen.sectorObjects[sector], slot + 1, count - slot);
                    screen.sectorObjects[sector][slot] = object;
                    screen.sectorCounts[sector]++;
                } else {
                    screen.sectorObjects[sector][screen.sectorCounts[sector]++] = object;
                }

                object.sortIntoRow();
            }
        }

        // While the lights run, command (3, 2) fires at phaseTimer 0, -15 and -30, and command (3,
        // 3) fires at -45.
        if (this.flashing) {
            if (this.phaseTimer % 15 == 0) {
                if (this.phaseTimer == -45) {
                    GameCanvas.runCommand(3, 3);
                } else if (this.phaseTimer < 1) {
                    GameCanvas.runCommand(3, 2);
                }
            }

            // The light sequence ends when the timer drops to -60, and in state 1 that same value
            // starts the race just below.
            if (--this.phaseTimer <= -60) {
                this.flashing = false;
            }
        }

        // At phaseTimer 14 this only zeroes preStartTimer and trims one frame. Key 16 jumps from
        // anywhere in the intro straight to 13, so the lights start almost at once.
        if (this.state == 1) {
            if (this.phaseTimer == 14 || Game.keyPressed(16)) {
                this.preStartTimer = 0;
                if (this.phaseTimer > 13) {
                    this.phaseTimer = 13;
                }
            }

            // Racing begins when the lights finish. The split flags are cleared so this race shows
            // both splits again.
            if (this.phaseTimer == -60) {
                this.showIntro = false;
                this.state = 0;
                deltaShown[0] = false;
                deltaShown[1] = false;
            }
        } else if (this.state == 2) {
            // State 2 hands over to racing and clears transitioning once the player's lap becomes
            // positive.
            if (this.player.lap > 0) {
                this.transitioning = false;
                this.state = 0;
            }
        } else if (this.state == 3 && --this.phaseTimer == 0) {
            // After the 45-frame finish delay the screen leaves the race and returns at once, so
            // nothing else runs this frame.
            if (raceMode == 0) {
                // In raceMode 0, ending the last course of the last cup with playerWon false shows
                // a result and goes to screen 400. Every other ending calls Campaign.endRace and
                // goes to screen 300.
                if (currentLevel == GameCanvas.courses[GameCanvas.courses.length - 1][GameCanvas.courses[GameCanvas.courses.length - 1].length - 1] && !playerWon) {
                    Campaign.clearSelection();
                    Campaign.showResult(0, 1, 1, 6);
                    Campaign.showScreen(400);
                    return;
                }

                Campaign.endRace();
                Campaign.showScreen(300);
                return;
            }

            Campaign.endRace();
            Campaign.showScreen(300);
            return;
        }

        this.speed = Math.abs(this.player.speedMag * 200 / 12288);
        if (this.state == 0) {
            // Mode 1 compares total progress, lap * trackLength + segment. Once the racer ahead
            // passes lapCount, the race ends: beginFinish(false) when the player is ahead,
            // beginFinish(true) when the rival is.
            if (rankingMode == 1) {
                Racer rival = this.racers[1];
                if (this.player.lap * this.trackLength + this.player.segment > rival.lap * this.trackLength + rival.segment) {
                    if (this.player.lap > this.lapCount) {
                        this.beginFinish(false);
                    }
                } else if (rival.lap > this.lapCount) {
                    this.beginFinish(true);
                }
            } else if (rankingMode == 2) {
                // Mode 2 removes the worst-ranked visible racer during laps 1 to lapCount.
                // trailing starts as racers[0], the player, and becomes the worst-ranked of the
                // player and the visible rivals; runnerUp is the worst-ranked of the rest.
                if (this.player.lap > 0 && this.player.lap <= this.lapCount) {
                    Racer trailing = this.racers[0];
                    Racer runnerUp = this.racers[0];
                    int remaining = this.racers.length;

                    for (int rival = 0; rival < 3; ++rival) {
                        Racer other = this.racers[rival + 1];
                        if (!other.visible) {
                            --remaining;
                        } else if (other.rank > trailing.rank) {
                            trailing = other;
                        }
                    }

                    for (int rival = 0; rival < 3; ++rival) {
                        Racer other = this.racers[rival + 1];
                        if (other.visible && other != trailing) {
                            if (trailing == runnerUp) {
                                runnerUp = other;
                            }

                            if (other.rank > runnerUp.rank) {
                                runnerUp = other;
                            }
                        }
                    }

                    // A trailing racer a full lap behind runnerUp goes out at once. If that racer
                    // is the player, beginFinish(true) is called; a rival is hidden and disabled
                    // instead.
                    if (runnerUp.lap > trailing.lap) {
                        if (trailing == this.player) {
                            this.beginFinish(true);
                        } else {
                            trailing.visible = false;
                            trailing.enabled = false;
                        }
                    } else if (runnerUp.lap == trailing.lap && remaining + trailing.lap > this.racers.length + 1) {
                        // On the same lap, a racer goes out while remaining + lap exceeds the
                        // racer count + 1. With 4 racers, lap 2 cuts the field to 3 and lap 3 cuts
                        // it to 2, one per lap.
                        if (trailing == this.player) {
                            this.beginFinish(true);
                        } else {
                            trailing.visible = false;
                            trailing.enabled = false;
                        }
                    }
                } else if (this.player.lap == 0) {
                    // Before the player's first lap counts, the race ends with beginFinish(true)
                    // once all three rivals have reached lap 2.
                    boolean allAhead = true;

                    for (int rival = 0; rival < 3; ++rival) {
                        if (this.racers[rival + 1].lap < 2) {
                            allAhead = false;
                            break;
                        }
                    }

                    if (allAhead) {
                        this.beginFinish(true);
                    }
                }
            } else if (rankingMode == 0) {
                // The checkpoint timer pauses while bit 1 of Game.flags is set. At zero the race
                // ends; otherwise landing exactly on the next checkpoint segment adds its bonus,
                // for up to four checkpoints.
                if (checkpointTimer > 0 && (Game.flags & 1) == 0) {
                    --checkpointTimer;
                }

                if (checkpointTimer <= 0) {
                    this.beginFinish(true);
                } else if (checkpointIndex < 4 && this.player.segment == GameCanvas.checkpointDistances[levelIndex][checkpointIndex]) {
                    ++checkpointIndex;
                    checkpointTimer += GameCanvas.checkpointTimes[levelIndex][checkpointIndex];
                    GameCanvas.runCommand(3, 5);
                }
            } else if (deltaTimer <= 0) {
                // Other modes take splits at the bar's middle ticks. The leader's time is stored
                // when its marker is exactly on y 68 or 101, then the player's difference when the
                // player first lands on the same tick. Only racers 0 to 3 are searched for the
                // leader.
                for (int index = 0; index < 4; ++index) {
                    Racer leader = this.racers[index];
                    if (leader.rank != 1) {
                        continue;
                    }

                    int leaderY = this.getRacerScreenY(leader);
                    if (leaderY == 68) {
                        timeDeltas[1] = leader.time;
                    } else if (leaderY == 101) {
                        timeDeltas[0] = leader.time;
                    }
                    break;
                }

                int playerY = this.getRacerScreenY(this.player);
                if (!deltaShown[1] && playerY == 68) {
                    timeDeltas[2] = this.player.time - timeDeltas[1];
                    deltaTimer = 30;
                    deltaShown[1] = true;
                } else if (!deltaShown[0] && playerY == 101) {
                    timeDeltas[2] = this.player.time - timeDeltas[0];
                    deltaTimer = 30;
                    deltaShown[0] = true;
                }

                // A zero difference, including the starting value before any split, is replaced by
                // the negated player time.
                if (timeDeltas[2] == 0) {
                    timeDeltas[2] = -this.player.time;
                }
            }

            // Peak and average speed are sampled only while racing; beginFinish divides speedSum
            // by speedSamples to get averageSpeed.
            if (this.speed > peakSpeed) {
                peakSpeed = this.speed;
            }

            this.speedSum += this.speed;
            ++this.speedSamples;
            // Finish detection for every mode except 1, which handles its own. Sprints end at
            // segment trackLength - 2 and a negative segment starts the flash instead; lap levels
            // end when the lap passes lapCount.
            if (this.lapCount > 0 && rankingMode != 1) {
                if ((GameCanvas.levelFlags[currentLevel] & 16) == 0) {
                    // A sprint ends on its last segment, trackLength - 2.
                    if (this.player.segment >= this.trackLength - 2) {
                        this.finishRace();
                        return;
                    }

                    if (this.player.segment < 0) {
                        this.triggerFlash(0);
                        return;
                    }
                } else if (this.player.lap >= this.lapCount + 1) {
                    this.finishRace();
                }
            }
        }

    }

    /**
     * Paints three parallax layers and the ground fill below the horizon. Spans of 128, 256 and
     * 512 pixels per full turn make the far, mid and near layers scroll progressively faster as
     * heading changes.
     */
    public final void paintBackground(Graphics graphics) {
        this.paintScrollingLayer(graphics, this.farBackground, 24, 128);
        int skyColor = GameCanvas.skyColors[backgroundIndex];
        // The horizon follows camera height: ((positionY >> 10) - 105) >> 2 is added to 131 and
        // the background's offset subtracted. At 105 the horizon sits at 131 minus the offset, and
        // each further 4 units moves it one pixel down the screen.
        int horizon = 131 + ((this.positionY >> 10) - 15 - 90 >> 2) - horizonOffsets[backgroundIndex];
        graphics.setColor(RoadRenderer.blendColor(skyColor, 480, 640));
        int farBottom = 24 + this.farBackground.height;
        graphics.fillRect(0, horizon, 128, 144 - horizon);
        // The mid layer's bottom sits on the horizon line.
        if (this.midBackground != null) {
            this.paintScrollingLayer(graphics, this.midBackground, horizon - this.midBackground.height, 256);
        }

        // The near layer is bottom-aligned with the far layer and is skipped for background 3 even
        // when loaded.
        if (this.nearBackground != null && backgroundIndex != 3) {
            this.paintScrollingLayer(graphics, this.nearBackground, farBottom - this.nearBackground.height, 512);
        }

    }

    /**
     * Shows the start panel once phaseTimer is below 15. It slides the panel down, draws four dark
     * lamps, lights them by style and switches all to the go colors from -44; in mode 3 it also
     * slides the level text across.
     */
    private void paintStartLights(Graphics graphics, int style) {
        if (startLightImage != null && this.phaseTimer < 15) {
            int bottom = 32 + startLightImage.height;
            // The panel top moves 10 pixels per frame until it rests at 32. With a 19-pixel image,
            // phaseTimer 14 gives top -9, 10 gives 31 and 9 gives 32.
            int top = 32 - (bottom - (15 - this.phaseTimer) * 10 > 0 ? bottom - (15 - this.phaseTimer) * 10 : 0);
            startLightImage.drawAt(graphics, 31 - startLightImage.tileWidth, top);
            startLightImage.drawTransformed(graphics, 96, top, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 20);

            // Three shaded rows frame the top (rows 0 to 2) and bottom (rows 18 to 16), leaving
            // rows 3 to 15 for the lamp fill.
            for (int row = 0; row < 3; ++row) {
                graphics.setColor(lightBackColors[row]);
                graphics.drawLine(31, top + row, 96, top + row);
                graphics.drawLine(31, top + 19 - row - 1, 96, top + 19 - row - 1);
            }

            graphics.setColor(lightBackColors[3]);
            graphics.fillRect(31, top + 3, 65, 13);

            for (int light = 0; light < gridLightOffsets.length; ++light) {
                paintLightRow(graphics, 31 + gridLightOffsets[light] - startLightImage.tileWidth, top + 3, 6, lightColorsOff);
            }

            // Integer division truncates toward zero. step is 0 for phaseTimer 14 to -14, -1 for
            // -15 to -29, -2 for -30 to -44 and -3 for -45 to -59; style 0 lights 1 - step lamps
            // from the left once the timer reaches 0.
            int step = this.phaseTimer / 15;
            switch (style) {
                case 0:
                    if (this.phaseTimer <= 0) {
                        for (int light = 0; light < 1 - step; ++light) {
                            paintLightRow(graphics, 31 + gridLightOffsets[light] - startLightImage.tileWidth, top + 3, 6, lightColorsOn);
                        }
                    }
                    break;
                case 1:
                    // Style 1 lights all four lamps while step is 0 to -3 and |phaseTimer % 15| is
                    // under 3.
                    if (step <= 0 && step > -4 && Math.abs(this.phaseTimer % 15) < 3) {
                        for (int light = 0; light < gridLightOffsets.length; ++light) {
                            paintLightRow(graphics, 31 + gridLightOffsets[light] - startLightImage.tileWidth, top + 3, 6, lightColorsOn);
                        }
                    }
                    break;
                default:
                    break;
            }

            if (this.phaseTimer <= -44) {
                for (int light = 0; light < gridLightOffsets.length; ++light) {
                    paintLightRow(graphics, 31 + gridLightOffsets[light] - startLightImage.tileWidth, top + 3, 6, lightColorsGo);
                }
            }

            // In mode 3, the text x is -phaseTimer * 4 while above -15 (from -56 at 14 to 56 at
            // -14). It is centered from -15 to -30, then -(phaseTimer + 15) * 4 from -31 on (64,
            // 68, and so on).
            if (raceMode == 3) {
                int textX = GameCanvas.centerX;
                if (this.phaseTimer > -15) {
                    textX = -this.phaseTimer << 2;
                } else if (this.phaseTimer < -30) {
                    textX = -(this.phaseTimer + 15) << 2;
                }

                Renderer.draw(2, graphics, Game.texts[71] + (levelIndex + 1), textX, GameCanvas.centerY, 17);
            }
        }
    }

    /**
     * Draws one lamp as three concentric filled circles, outer color first. Each circle is inset
     * one pixel more, so the diameters are 12, 10 and 8.
     */
    private static void paintLightRow(Graphics graphics, int x, int y, int size, int[] colors) {
        for (int ring = 0; ring < colors.length; ++ring) {
            graphics.setColor(colors[ring]);
            graphics.fillArc(x + ring, y + ring, 6 - ring << 1, 6 - ring << 1, 0, 360);
        }

    }

    /**
     * Tiles a layer horizontally with an offset tied to heading. The span, rounded up to whole
     * tiles, stands for 360 degrees, so scale is pixels per degree in 10-bit fixed point.
     */
    private void paintScrollingLayer(Graphics graphics, Sprite layer, int y, int span) {
        int tiles = span / layer.tileWidth;
        if (span % layer.tileWidth != 0) {
            ++tiles;
        }

        int total = tiles * layer.tileWidth;
        int scale = (total << 10) / 360;

        // With span 128 and 64-pixel tiles, scale is 128 * 1024 / 360 = 364. Heading 90 gives 364
        // * 90 >> 10 = 31, so tiles land at x -31, 33 and 97.
        for (int x = -(scale * this.heading >> 10) % layer.tileWidth; x < 128; x += layer.tileWidth) {
            layer.drawAt(graphics, x, y);
        }

    }

    /**
     * Reloads only when level, ranking mode or car changed. Otherwise the loaded track is
     * reused and only reset.
     */
    public final void loadRace() throws IOException {
        int level = currentLevel;
        int mode = rankingMode;
        if (this.loadedLevel == level && this.loadedMode == mode && this.loadedCar == selectedCar) {
            this.resetRace();
        } else {
            // An earlier load is released first; unloadRace also sets both loaded fields back to
            // -1.
            if (this.loadedLevel != -1 || this.loadedMode != -1) {
                this.unloadRace();
            }

            Game.collectGarbage();
            roadRenderer = new RoadRenderer();
            Game.collectGarbage();
            hudImage = new Sprite(131075);
            startLightImage = new Sprite(131087);
            Game.collectGarbage();
            markers = new Sprite(262157).split(8);
            Game.collectGarbage();
            // The level stream starts with a short segment count. Each segment then gives two ints
            // for x and z and three unsigned bytes for angle, width and flags, and the renderer
            // reads the rest of the same stream.
            DataInputStream stream = new DataInputStream(ResourceLoader.open("L" + level));
            this.trackLength = stream.readShort();
            this.trackPoints = new int[this.trackLength][2];
            this.trackWidths = new short[this.trackLength];
            this.trackAngles = new short[this.trackLength];
            this.trackFlags = new byte[this.trackLength];

            for (int index = 0; index < this.trackLength; ++index) {
                this.trackPoints[index][0] = stream.readInt();
                this.trackPoints[index][1] = stream.readInt();
                // A byte from 0 to 255 scaled by 180 / 240: 240 becomes 180 and 255 becomes 191.
                this.trackAngles[index] = (short) (stream.read() * 180 / 240);
                // Width byte shifted left by 7, then divided by 320; 255 gives 32640 / 320 = 102.
                this.trackWidths[index] = (short) ((stream.read() << 7) / 320);
                this.trackFlags[index] = (byte) stream.read();
            }

            roadRenderer.readSegments(stream);
            stream.close();
            Game.collectGarbage();
            roadRenderer.loadSegments(currentLevel, mode);
            Game.collectGarbage();
            // Lap levels race three laps in every mode except checkpoint mode 0; everything else
            // is a single lap.
            if (mode != 0 && (GameCanvas.levelFlags[currentLevel] & 16) != 0) {
                this.lapCount = 3;
            } else {
                this.lapCount = 1;
            }

            this.usedSlots = new boolean[8];

            for (int index = 0; index < this.usedSlots.length; ++index) {
                this.usedSlots[index] = false;
            }

            this.loadedCar = selectedCar;
            // The player is created and added before any rival, which makes racers[0] the player
            // as the mode 2 ranking code expects.
            this.player = roadRenderer.createRacer(selectedCar, true);
            this.addRacer(this.player);
            Game.collectGarbage();
            // Modes 2, 3 and 5 add three rivals and mode 1 adds one, each picked independently by
            // pickRivalCar. Mode 0 leaves racer creation to the renderer's spawnRacers.
            if (mode == 2) {
                for (int index = 0; index < 3; ++index) {
                    int racerId = pickRivalCar(level);
                    this.addRacer(roadRenderer.createRacer(racerId, false));
                }
            } else if (mode == 1) {
                int racerId = pickRivalCar(level);
                this.addRacer(roadRenderer.createRacer(racerId, false));
            } else if (mode == 0) {
                roadRenderer.spawnRacers(selectedCar, false);
            } else if (mode == 3 || mode == 5) {
                for (int index = 0; index < 3; ++index) {
                    int racerId = pickRivalCar(level);
                    this.addRacer(roadRenderer.createRacer(racerId, false));
                }
            }

            roadRenderer.ambientEffect = createEffect("tmpad", 1);
            Game.collectGarbage();

            // Every racer other than the player gets its AI reset and takes the player's proximity
            // value.
            for (int index = 0; index < this.racers.length; ++index) {
                Racer racer = this.racers[index];
                if (racer != this.player) {
                    racer.resetAi();
                    racer.proximity = this.player.proximity;
                }
            }

            Game.waitFrame();
            Game.collectGarbage();
            RoadRenderer.loadTrackImages(level);
            Game.waitFrame();
            Game.collectGarbage();
            // A failure on the far layer is not caught here. The mid layer may be missing, and the
            // near layer is tried only for backgrounds 1 and 3; either failure leaves that field
            // unset.
            this.farBackground = new Sprite("bg" + backgroundIndex + "_0.png");

            try {
                this.midBackground = new Sprite("bg" + backgroundIndex + "_1.png");
            } catch (Exception e) {
            }

            try {
                if (backgroundIndex == 1 || backgroundIndex == 3) {
                    this.nearBackground = new Sprite("bg" + backgroundIndex + "_2.png");
                }
            } catch (Exception e) {
            }

            Game.collectGarbage();
            // Forty counts but 30 rows of 7 entries. Only rows 0 to 28 can be filled, given the
            // 30-segment window in updateRace.
            this.sectorCounts = new byte[40];
            this.sectorObjects = new Entity[30][7];
            if ((GameCanvas.levelFlags[currentLevel] & 1) != 0) {
                loadCachedImages();
            }

            // Uses the last entry of gearRatios, so topSpeed is the car's speed in its top gear.
            this.topSpeed = this.player.baseSpeed() * this.player.gearRatios[this.player.gearRatios.length - 1];
            this.loadedLevel = level;
            this.loadedMode = mode;
            Game.collectGarbage();
            // Sixty effect slots, matching the cap in addEffect and the last-slot case in
            // removeFinishedEffects.
            this.effects = new Effect[60];
            this.resetRace();
        }

        ResourceLoader.endLoad();
    }

    /**
     * Sine and cosine accumulators start at 0 and 1024 * 57. Each index adds cosine / 57 to sine
     * and subtracts sine / 57 from cosine, a small rotation per step, so sine / 57 traces about
     * 1024 times the sine. Only 0 to 90 are stepped; the rest follow by symmetry.
     */
    private static void buildSinTable() {
        sinTable = new short[360];
        int cosine = 1024 * 57;
        int sine = 0;

        int degree;
        for (degree = 0; degree <= 90; ++degree) {
            int value = sine / 57;
            sinTable[degree] = (short) value;
            cosine -= value;
            sine += cosine / 57;
        }

        // Indices 91 to 180 mirror 89 down to 0, so index 180 copies entry 0.
        for (degree = 1; degree <= 90; ++degree) {
            sinTable[degree + 90] = sinTable[90 - degree];
        }

        // Indices 181 to 359 are the negatives of 1 to 179.
        for (degree = 1; degree < 180; ++degree) {
            sinTable[degree + 180] = (short) (-sinTable[degree]);
        }

    }

    /**
     * Normalizes into 0 to 359 before the lookup: 400 becomes 40 and -90 becomes 270, so
     * sinDegrees(-90) reads sinTable[270], about -1024.
     */
    public static int sinDegrees(int degrees) {
        if (degrees >= 360) {
            degrees %= 360;
        } else if (degrees < 0) {
            if (degrees < -360) {
                degrees %= 360;
            }

            degrees += 360;
        }

        return sinTable[degrees];
    }

    /**
     * Uses cos x = sin(x + 90) with the same normalization; cosDegrees(0) reads sinTable[90],
     * about 1024.
     */
    public static int cosDegrees(int degrees) {
        degrees += 90;
        if (degrees >= 360) {
            degrees %= 360;
        } else if (degrees < 0) {
            if (degrees < -360) {
                degrees %= 360;
            }

            degrees += 360;
        }

        return sinTable[degrees];
    }

    // precomputes arctangent angles for a 20x20 grid of direction ratios
    private static void buildAngleTable() {
        // Switches to 10 fraction bits for this table and leaves it there, so later fixedSqrt
        // calls also use 10 bits.
        setPrecision(10);
        angleTable = new byte[400];
        int index = 0;

        for (int row = 0; row < 20; ++row) {
            for (int column = 0; column < 20; ++column) {
                // Row and column give the ratio (row + 1) / (column + 1) in 10-bit fixed point.
                // ratio / sqrt(1 + ratio squared) is the sine of the ratio's angle, which the
                // arcsine step below turns back into an angle.
                int ratio = (row + 1 << 10) / (column + 1);
                int value = fixedDivide(ratio, fixedSqrt(fixedOne + fixedMultiply(ratio, ratio)));
                boolean negative = false;
                if (value < 0) {
                    negative = true;
                    value = -value;
                }

                // Arcsine is taken as fixedPi / 2 minus sqrt(1 - v) times a cubic in v, using the
                // constants set by setPrecision. The sign is restored afterwards.
                int root = fixedSqrt(fixedOne - value);
                int poly = fixedMultiply(fixedMultiply(fixedMultiply(fixedCoefA, value) + fixedCoefB, value) - fixedCoefC, value) + fixedCoefD;
                int angle = fixedPi / 2 - fixedMultiply(root, poly);
                if (negative) {
                    angle = -angle;
                }

                // Multiplying by fixedHalfTurn (180 / fixedPi) gives degrees in 10-bit fixed
                // point, rounded by adding 5 before the fraction is dropped. Row 10, column 10
                // (ratio 1) stores 45.
                angleTable[index] = (byte) (fixedMultiply(angle, fixedHalfTurn) + 5 >> 10);
                ++index;
            }
        }

    }

    // rescales the 16.16 constants to the given number of fraction bits
    private static void setPrecision(int bits) {
        // Bits outside 0 to 13 are ignored and the previous precision stays. The constants carry
        // 16 fraction bits and are shifted right by 16 - bits; fixedPointBits must be set before
        // fixedHalfTurn because fixedDivide reads it.
        if (bits <= 13 && bits >= 0) {
            fixedPointBits = bits;
            fixedPi = 205887 >> 16 - bits;
            fixedOne = 1 << bits;
            fixedCoefA = -1228 >> 16 - bits;
            fixedCoefB = 4866 >> 16 - bits;
            fixedCoefC = 13901 >> 16 - bits;
            fixedCoefD = 102939 >> 16 - bits;

            for (int index = 0; index < atanSeries.length; ++index) {
                scaledAtanSeries[index] = atanSeries[index] >> 16 - bits;
            }

            for (int index = 0; index < polyCoefficients.length; ++index) {
                scaledPolyCoefficients[index] = polyCoefficients[index] >> 16 - bits;
            }

            fixedMask = fixedOne - 1;
            fixedHalfTurn = fixedDivide(180 << fixedPointBits, fixedPi);
        }
    }

    /**
     * Divides fixed-point numbers without a wider intermediate. Signs come off first; the dividend
     * shifts left until bit 30 is set and the divisor shifts right past its zero low bits. The
     * integer quotient is then shifted back by the remaining difference.
     */
    private static int fixedDivide(int dividend, int divisor) {
        if (dividend == 0) {
            return 0;
        } else if (divisor == 0) {
            // Division by zero returns the largest magnitude with the dividend's sign instead of
            // throwing.
            return dividend < 0 ? Integer.MIN_VALUE + 1 : Integer.MAX_VALUE;
        } else {
            boolean negativeDividend = false;
            boolean negativeDivisor = false;
            if (dividend < 0) {
                negativeDividend = true;
                dividend = -dividend;
            }

            if (divisor < 0) {
                negativeDivisor = true;
                divisor = -divisor;
            }

            int leadingZeros = 0;
            int trailingZeros = 0;

            for (; (dividend & 1 << 30 - leadingZeros) == 0; ++leadingZeros) {
            }

            for (; (divisor & 1 << trailingZeros) == 0; ++trailingZeros) {
            }

            // At 10 bits, 2048 / 1024: the dividend shifts left 19 to 1 << 30 and the divisor
            // right 10 to 1. The quotient then shifts right 19 back to 2048, which is 2.0.
            int shift = fixedPointBits - (leadingZeros + trailingZeros);
            int quotient = (dividend << leadingZeros) / (divisor >> trailingZeros);
            int result;
            if (shift > 0) {
                result = quotient << shift;
            } else {
                result = quotient >> -shift;
            }

            if (negativeDividend ^ negativeDivisor) {
                result = -result;
            }

            return result;
        }
    }

    /**
     * Multiplies fixed-point numbers by splitting each into whole and fraction parts and summing
     * four partial products, each far smaller than the full product. Signs are handled separately.
     */
    private static int fixedMultiply(int left, int right) {
        if (left != 0 && right != 0) {
            boolean negativeLeft = false;
            boolean negativeRight = false;
            if (left < 0) {
                negativeLeft = true;
                left = -left;
            }

            if (right < 0) {
                negativeRight = true;
                right = -right;
            }

            // At 10 bits, 1536 (1.5) times 2048 (2.0): whole by whole gives 2 << 10 = 2048 and
            // fraction by whole gives 512 * 2 = 1024. The other two terms are 0, for a total of
            // 3072 (3.0).
            int result = ((left >> fixedPointBits) * (right >> fixedPointBits) << fixedPointBits)
                    + (left & fixedMask) * (right >> fixedPointBits)
                    + (left >> fixedPointBits) * (right & fixedMask)
                    + ((left & fixedMask) * (right & fixedMask) >> fixedPointBits);
            if (negativeLeft ^ negativeRight) {
                result = -result;
            }

            return result;
        } else {
            return 0;
        }
    }

    /**
     * Newton's method in the current fixed-point scale, eight steps from (value + 1.0) / 2. At 10
     * bits, 4096 (4.0) starts at 2560, then goes to 2099, then 2048; a value of 0 halves 512 down
     * to 2.
     */
    public static int fixedSqrt(int value) {
        int estimate = value + fixedOne >> 1;

        for (int step = 0; step < 8; ++step) {
            estimate = estimate + fixedDivide(value, estimate) >> 1;
        }

        return estimate;
    }

    /**
     * Returns the angle, in whole degrees, of the vector from (x2, y2) to (x1, y1). Pure dy gives
     * 0 or 180 and pure dx gives 90 or 270; otherwise a quadrant base is added to an angleTable
     * entry chosen by how |dx| and |dy| split their sum. Equal points give 0.
     */
    public static int angleBetween(int x1, int y1, int x2, int y2) {
        boolean rightward = true;
        boolean downward = true;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx == 0) {
            return dy < 0 ? 180 : 0;
        } else if (dy == 0) {
            return dx < 0 ? 90 : 270;
        } else {
            if (dy < 0) {
                downward = false;
            }

            if (dx < 0) {
                rightward = false;
            }

            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            int sum = absX + absY;
            // column and row each fall in 0 to 19, because the other term is at least 1. dx -10
            // and dy 10 give 10 and 10, index 210, which holds 45.
            int column = absX * 20 / sum;
            int row = absY * 20 / sum;
            if (!rightward && downward) {
                return angleTable[column * 20 + row];
            } else if (!rightward) {
                return 90 + angleTable[row * 20 + column];
            } else {
                return !downward ? 180 + angleTable[column * 20 + row] : 270 + angleTable[row * 20 + column];
            }
        }
    }

    /**
     * Formats a frame count at 15 frames per second, or a placeholder for 0 and below; 150 frames
     * gives 0:10.00.
     */
    public static String formatLapTime(int frames, boolean withMinutes) {
        if (frames <= 0) {
            return "-:--.--";
        } else {
            return formatTimeValue(frames * 1000 / 15, true, false);
        }
    }

    /**
     * Called at the finish line. In raceMode 0, first place calls beginFinish(false) and advances
     * the campaign, and any other place calls beginFinish(true). Ranking mode 5 passes whether the
     * rank is worse than 1, and other modes pass false.
     */
    private void finishRace() {
        if (raceMode == 0) {
            if (this.player.rank == 1) {
                this.beginFinish(false);
                int nextLevel = GameCanvas.levelIds[currentLevel];
                // The campaign advances only when the next level is unlocked and the game is not
                // in demo mode. The course index rolls into the next cup, clamped at the last cup.
                if (Campaign.isUnlocked(nextLevel) && !DemoScreen.hasDemo()) {
                    Campaign.setCurrent(nextLevel, false);
                    Campaign.loadCourse(GameCanvas.courseIds[nextLevel], false);
                    Campaign.advancing = true;
                    Campaign.selectCourse(nextLevel, false);
                    if (Campaign.courseIndex + 1 < GameCanvas.courses[Campaign.cupIndex].length) {
                        ++Campaign.courseIndex;
                        return;
                    }

                    Campaign.courseIndex = 0;
                    // With three cups, cup 1 rolls to cup 2, and cup 2 stays at 2.
                    Campaign.cupIndex = ++Campaign.cupIndex < GameCanvas.courses.length - 1 ? Campaign.cupIndex : GameCanvas.courses.length - 1;
                }
                return;
            }

            this.beginFinish(true);
            return;
        }

        if (rankingMode == 5) {
            this.beginFinish(this.player.rank > 1);
            return;
        }

        this.beginFinish(false);
    }

    /**
     * Starts the 45-frame finish countdown. State 3 stops ranking and the racing checks, and the
     * rank, average speed, best sector time and total time are copied to statics.
     */
    private void beginFinish(boolean won) {
        this.state = 3;
        this.transitioning = true;
        playerWon = won;
        this.phaseTimer = 45;
        playerRank = this.player.rank;
        averageSpeed = this.speedSum / this.speedSamples;
        minLapTime = this.player.sectorTimes[0];

        for (int index = 1; index < this.player.sectorTimes.length; ++index) {
            if (minLapTime > this.player.sectorTimes[index] && this.player.sectorTimes[index] > 0) {
                minLapTime = this.player.sectorTimes[index];
            }
        }

        bestTime = this.player.time;
        if (won) {
            GameCanvas.runCommand(3, 7);
        } else {
            GameCanvas.runCommand(3, 6);
        }

        if (raceMode == 0) {
            // In campaign mode a negative stored time counts as no record. Lower times and higher
            // average speeds replace the stored values.
            if (GameCanvas.bestTimes[currentLevel] < 0 || GameCanvas.bestTimes[currentLevel] > bestTime) {
                GameCanvas.bestTimes[currentLevel] = bestTime;
            }

            if (GameCanvas.bestSpeeds[currentLevel] < averageSpeed) {
                GameCanvas.bestSpeeds[currentLevel] = averageSpeed;
            }
        }

    }

    /**
     * Restores a loaded race to its start without reloading. It clears counters, resets every
     * object and arms the 67-frame intro with lights in state 1. It then places racers by ranking
     * mode, updates the camera and runs updateRace once so the first frame shows everyone in
     * place.
     */
    public final void resetRace() {
        this.raceProgress = 0;
        this.accelerating = true;
        this.targetSpeed = 0;
        this.gearIndex = 0;
        this.lastRacer = null;
        markerIndex = -1;
        lastMarkerIndex = -1;
        this.lastPlayerY = 134;
        this.effectCount = 0;
        this.player.reset();

        for (int index = 0; index < this.objectCount; ++index) {
            this.trackObjects[index].reset();
        }

        this.phaseTimer = 67;
        this.showIntro = true;
        this.flashing = true;
        this.transitioning = false;
        this.state = 1;
        peakSpeed = 0;
        this.speedSum = 0;
        this.speedSamples = 0;
        this.speed = 0;
        this.collisionCount = 0;
        deltaTimer = 0;
        if (rankingMode == 0) {
            minLapTime = -1;
            // Checkpoint mode starts with entry 0 of the level's checkpoint times and puts the
            // player on lap 1.
            checkpointTimer = GameCanvas.checkpointTimes[levelIndex][0];
            checkpointIndex = 0;
            this.player.lap = 1;
        }

        // Mode 2 grid: the player starts at trackLength - 5 in lane 15, and rivals at trackLength
        // - 2 - index in alternating lanes -15 and 15. A rival matching selectedIndex in cupOrder
        // takes the player's slot, and the player takes its spot; at index 1 that is trackLength -
        // 3, lane 15.
        if (rankingMode == 2) {
            this.player.place(this.trackLength - 2 - 3, 15);

            for (int index = 0; index < 3; ++index) {
                Racer rival = this.racers[index + 1];
                if (index > 0 && selectedIndex == Campaign.cupOrder[index - 1]) {
                    rival.place(this.trackLength - 2 - 3, 15);
                    if ((index & 1) == 0) {
                        this.player.place(this.trackLength - 2 - index, -15);
                    } else {
                        this.player.place(this.trackLength - 2 - index, 15);
                    }
                } else if ((index & 1) == 0) {
                    rival.place(this.trackLength - 2 - index, -15);
                } else {
                    rival.place(this.trackLength - 2 - index, 15);
                }
            }
        } else if (rankingMode == 1) {
            Racer rival = this.racers[1];
            // The rival starts ahead at segment (levelIndex + 1) * 4, already on lap 1. With
            // levelIndex 2 it starts at 12, while the player starts at trackLength - 2.
            rival.place(levelIndex + 1 << 2, -15);
            rival.lap = 1;
            this.player.place(this.trackLength - 2, 15);
        } else if (this.state == 2) {
            this.player.place(this.trackLength - 15, 0);
            this.player.brake();
        } else if (rankingMode == 0) {
            this.player.place(0, 0);
        } else if (rankingMode != 3 && rankingMode != 5) {
            // Lap levels start the player at trackLength - 2 without setting lap here. Sprints
            // start at segment 0 on lap 1.
            if ((GameCanvas.levelFlags[currentLevel] & 16) != 0) {
                this.player.place(this.trackLength - 2, 0);
            } else {
                this.player.lap = 1;
                this.player.place(0, 0);
            }
        } else if ((GameCanvas.levelFlags[currentLevel] & 16) != 0) {
            // Modes 3 and 5 on lap levels use the same grid as mode 2, but match selectedIndex
            // against trophyOrder instead of cupOrder.
            this.player.place(this.trackLength - 2 - 3, 15);

            for (int index = 0; index < 3; ++index) {
                Racer rival = this.racers[index + 1];
                if (index > 0 && selectedIndex == Campaign.trophyOrder[index - 1]) {
                    rival.place(this.trackLength - 2 - 3, 15);
                    if ((index & 1) == 0) {
                        this.player.place(this.trackLength - 2 - index, -15);
                    } else {
                        this.player.place(this.trackLength - 2 - index, 15);
                    }
                } else if ((index & 1) == 0) {
                    rival.place(this.trackLength - 2 - index, -15);
                } else {
                    rival.place(this.trackLength - 2 - index, 15);
                }
            }
        } else {
            // Sprints in modes 3 and 5 park the three rivals inactive at segment 1 in alternating
            // lanes, with the player at segment 0; all start on lap 1.
            for (int index = 0; index < 3; ++index) {
                Racer rival = this.racers[index + 1];
                rival.active = false;
                rival.lap = 1;
                if ((index & 1) == 0) {
                    rival.place(1, -15);
                } else {
                    rival.place(1, 15);
                }
            }

            this.player.lap = 1;
            this.player.place(0, 0);
        }

        Game.updateCamera();
        this.updateRace();
    }

    /**
     * Drops every reference a full load creates, resets the loaded fields to -1 and releases the
     * renderer. loadRace must run again before the next update or paint, since the player and
     * renderer are null afterwards.
     */
    public final void unloadRace() {
        this.loadedLevel = -1;
        this.loadedMode = -1;
        this.trackPoints = null;
        this.trackWidths = null;
        this.trackAngles = null;
        this.trackFlags = null;
        startLightImage = null;
        this.backgroundLayer = null;
        this.skyLayer = null;
        this.trackLayer = null;
        this.shadowLayer = null;
        cachedImageB = null;
        cachedImageA = null;
        this.lastRacer = null;
        this.player = null;
        this.racers = new Racer[0];

        for (int index = 0; index < this.objectCount; ++index) {
            this.trackObjects[index] = null;
        }

        this.objectCount = 0;
        this.effects = null;
        this.effectCount = 0;
        this.segmentData = null;
        this.segmentHeights = null;
        this.segmentTextures = null;
        this.segmentSpeeds = null;
        this.segmentBends = null;
        this.farBackground = null;
        this.midBackground = null;
        this.nearBackground = null;
        this.sectorCounts = null;
        this.sectorObjects = null;
        this.effects = null;
        hudImage = null;

        for (int index = 0; index < markers.length; ++index) {
            markers[index] = null;
        }

        markers = null;
        this.usedSlots = null;
        roadRenderer.release();
        roadRenderer = null;
        this.laneData = null;
        this.laneWidths = null;
        Game.waitFrame();

        try {
            Thread.yield();
            Thread.sleep(100L);
        } catch (Exception e) {
        }

    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths as m:ss.hh, zero-padding seconds
     * and hundredths; 75430 gives 1:15.43. Without minutes, seconds still wrap at 60.
     */
    private static String formatTimeValue(int millis, boolean withMinutes, boolean unused) {
        int hundredths = millis / 10;
        int totalSeconds = hundredths / 100;
        int fraction = hundredths - totalSeconds * 100;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        StringBuffer buffer = new StringBuffer();
        if (withMinutes) {
            buffer.append(minutes);
            buffer.append(':');
        }

        if (seconds < 10) {
            buffer.append(0);
        }

        buffer.append(seconds);
        buffer.append('.');
        if (fraction < 10) {
            buffer.append(0);
        }

        buffer.append(fraction);
        return buffer.toString();
    }

    /**
     * Grows racers by copying into an array one longer, and also appends the racer to trackObjects
     * so it is ranked, collided and projected.
     */
    private void addRacer(Racer racer) {
        Racer[] grown = new Racer[this.racers.length + 1];
        System.arraycopy(this.racers, 0, grown, 0, this.racers.length);
        grown[this.racers.length] = racer;
        this.racers = grown;
        this.trackObjects[this.objectCount++] = racer;
    }

    /**
     * Mode 2 draws from the level index's lap order, mode 1 always uses that level's default
     * racer, and other modes draw from the level's racer pool. Each draw is independent, so the
     * same id can repeat.
     */
    private static int pickRivalCar(int level) {
        int racerId;
        if (rankingMode == 2) {
            int pick = Game.randomInt(GameCanvas.lapOrder[levelIndex].length);
            racerId = GameCanvas.lapOrder[levelIndex][pick];
        } else if (rankingMode == 1) {
            racerId = GameCanvas.defaultRacers[levelIndex];
        } else {
            int pick = Game.randomInt(GameCanvas.racerPool[level].length);
            racerId = GameCanvas.racerPool[level][pick];
        }

        return racerId;
    }

    /**
     * Seeks a free index by random draws over a shrinking range, also checking the range's last
     * slot each round. With {taken, free, taken}, a first draw of 0 checks slot 2 and moves on to
     * draw over 0 to 1. An empty array returns -1; with every slot taken, the final draw's index
     * is returned.
     */
    public static int pickFreeSlot(boolean[] taken) {
        int slot = -1;

        for (int remaining = taken.length; remaining > 0; --remaining) {
            slot = Game.randomInt(remaining);
            if (!taken[slot]) {
                break;
            }

            if (!taken[remaining - 1]) {
                slot = remaining - 1;
                break;
            }
        }

        return slot;
    }

    /**
     * Effects past the 60th are dropped without notice.
     */
    public final void addEffect(Effect effect) {
        if (this.effectCount < 60) {
            this.effects[this.effectCount++] = effect;
        }

    }

    /**
     * Derives the target speed from speedMag and the current gear ratio, shifting at most one gear
     * per call. It shifts up when the target exceeds topSpeed by more than 5%, and down when the
     * lower gear stays under topSpeed; with topSpeed 1000, 1060 shifts up and 1040 does not.
     */
    public final void updateTargetSpeed() {
        this.targetSpeed = this.player.speedMag * this.player.gearRatios[this.gearIndex];
        if (this.targetSpeed > this.topSpeed + this.topSpeed / 20) {
            if (this.gearIndex < this.player.gearRatios.length - 1) {
                ++this.gearIndex;
                this.targetSpeed = this.player.speedMag * this.player.gearRatios[this.gearIndex];
            }
        } else {
            int lowerGearSpeed;
            if (this.gearIndex >= 1
                    && (lowerGearSpeed = this.player.speedMag * this.player.gearRatios[this.gearIndex - 1]) < this.topSpeed) {
                this.targetSpeed = lowerGearSpeed;
                --this.gearIndex;
            }
        }

        // During the intro or launch the target becomes topSpeed, or topSpeed * (randomInt(5) +
        // 90) / 100 when it already equals topSpeed. Forward motion sets flag 4096, and the launch
        // ends once the geared target reaches 80% of topSpeed.
        if (this.showIntro || this.accelerating) {
            if (this.player.speedMag > 0) {
                this.player.flags |= 4096;
                if (this.targetSpeed >= this.topSpeed * 80 / 100) {
                    this.accelerating = false;
                }
            }

            if (this.targetSpeed == this.topSpeed) {
                this.targetSpeed = this.topSpeed * (Game.randomInt(5) + 90) / 100;
                return;
            }

            this.targetSpeed = this.topSpeed;
        }

    }

    /**
     * Updates each effect once and removes finished, removable ones. Walking backwards means
     * entries shifted left by a removal were already updated, so none is skipped or updated twice.
     */
    public final void removeFinishedEffects() {
        for (int index = this.effectCount - 1; index >= 0; --index) {
            Effect effect = this.effects[index];
            effect.update();
            if (effect.done && effect.removable) {
                this.effects[index] = null;

                for (int shift = index; shift < this.effectCount; ++shift) {
                    // In a full array the last slot has no successor, so it is cleared instead of
                    // reading index 60.
                    if (shift == 59) {
                        this.effects[shift] = null;
                    } else {
                        this.effects[shift] = this.effects[shift + 1];
                    }
                }

                --this.effectCount;
            }
        }

    }

    /**
     * Loads an effect by name; a nonzero mode first resets every part. Any exception returns null,
     * so callers such as loadRace can receive null.
     */
    public static Effect createEffect(String name, int mode) {
        try {
            Effect effect = new Effect(name, mode);
            if (mode != 0) {
                for (int index = 0; index < effect.parts.length; ++index) {
                    effect.parts[index].reset();
                }
            }

            return effect;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws a 21-pixel square map centered on the player. It shows the road from 15 segments ahead
     * to 6 behind as filled quads between consecutive segment edges, visible active rivals in that
     * window as dots, a strip at segment 0 and the player's triangle.
     */
    private void paintMinimap(Graphics graphics, int centerX, int centerY) {
        graphics.setClip(54, 4, 21, 21);
        int markLeftX = -1;
        int markLeftY = -1;
        int markRightX = -1;
        int markRightY = -1;
        int markAngle = 0;
        int firstSegment = this.trackPosition + 15;
        int lastSegment = this.trackPosition - 6;
        // Sprints clamp the window to segments 0 to trackLength - 2. Lap levels let it run past
        // either end and wrap the index.
        if ((GameCanvas.levelFlags[currentLevel] & 16) == 0) {
            firstSegment = firstSegment >= this.trackLength - 2 ? this.trackLength - 2 : firstSegment;
            lastSegment = lastSegment < 0 ? 0 : lastSegment;
        }

        int prevLeftX = 0;
        int prevLeftY = 0;
        int prevRightX = 0;
        int prevRightY = 0;
        // nextIndex holds the previously visited, farther segment, so each segment's direction is
        // taken toward the one beyond it.
        int nextIndex = firstSegment + 1;
        if (nextIndex >= this.trackLength) {
            nextIndex -= this.trackLength;
        }

        for (int segment = firstSegment; segment >= lastSegment; --segment) {
            int index = segment;
            if (segment < 0) {
                index = this.trackLength + index;
            } else if (index >= this.trackLength) {
                index -= this.trackLength;
            }

            int pointX = this.trackPoints[index][0];
            int pointZ = this.trackPoints[index][1];
            // The stored angle value divided by 3 gives the half-width. Each edge point is offset
            // by it along cos and sin of the direction, which are scaled by 1024.
            int halfWidth = this.trackAngles[index] / 3;
            int angle = angleBetween(this.trackPoints[nextIndex][0], this.trackPoints[nextIndex][1], pointX, pointZ);
            int offsetX = halfWidth * cosDegrees(angle);
            int offsetZ = halfWidth * sinDegrees(angle);
            int leftX = pointX - offsetX;
            int leftZ = pointZ - offsetZ;
            int rightX = pointX + offsetX;
            int rightZ = pointZ + offsetZ;
            int relLeftX = leftX - this.player.worldX;
            int relLeftZ = this.player.worldZ - leftZ;
            int relRightX = rightX - this.player.worldX;
            int relRightZ = this.player.worldZ - rightZ;
            int cos = cosDegrees(this.heading);
            int sin = sinDegrees(this.heading);
            int rotLeftX = relLeftX * cos - relLeftZ * sin >> 10;
            int rotLeftZ = relLeftX * sin + relLeftZ * cos >> 10;
            int rotRightX = relRightX * cos - relRightZ * sin >> 10;
            int rotRightZ = relRightX * sin + relRightZ * cos >> 10;
            // After rotating by heading, offsets are divided by 16 * 1024 and placed with the
            // player at x 64, y 19. Positive rotated z, which updateRace also treats as depth,
            // goes up the screen.
            int screenLeftX = (rotLeftX >> 4 >> 10) + 64;
            int screenLeftY = 19 - (rotLeftZ >> 4 >> 10);
            int screenRightX = (rotRightX >> 4 >> 10) + 64;
            int screenRightY = 19 - (rotRightZ >> 4 >> 10);
            // The first, farthest segment only seeds the previous edge; each later one fills the
            // quad between its edge and that one.
            if (segment != firstSegment) {
                graphics.setColor(16777215);
                GameCanvas.fillDoubleTriangle(graphics, screenLeftX, screenLeftY, screenRightX, screenRightY, prevLeftX, prevLeftY, prevRightX, prevRightY);
            }

            nextIndex = index;
            prevLeftX = screenLeftX;
            prevLeftY = screenLeftY;
            prevRightX = screenRightX;
            prevRightY = screenRightY;
            // Segment 0's edge is kept for the start strip, with its angle taken relative to
            // heading.
            if (index == 0) {
                markLeftX = screenLeftX;
                markLeftY = screenLeftY;
                markRightX = screenRightX;
                markRightY = screenRightY;
                markAngle = angle - this.heading;
            }
        }

        for (int index = 0; index < this.racers.length; ++index) {
            Racer racer = this.racers[index];
            if (racer != this.player && racer.visible && racer.active) {
                // The rival window wraps by trackLength - 1. With trackLength 101 and
                // trackPosition 2 it runs from 96 around to 17, so segment 98 is shown and segment
                // 50 is not.
                int fromSegment = this.trackPosition - 6;
                if (fromSegment < 0) {
                    fromSegment += this.trackLength - 1;
                }

                int toSegment = this.trackPosition + 15;
                if (toSegment >= this.trackLength - 1) {
                    toSegment -= this.trackLength - 1;
                }

                int racerSegment = racer.segment;
                boolean inView;
                if (fromSegment > toSegment) {
                    inView = !(racerSegment < fromSegment && racerSegment > toSegment);
                } else {
                    inView = racerSegment >= fromSegment && racerSegment <= toSegment;
                }

                if (inView) {
                    int dx = racer.worldX - this.player.worldX;
                    int dz = this.player.worldZ - racer.worldZ;
                    int rotX = dx * cosDegrees(this.heading) - dz * sinDegrees(this.heading) >> 10;
                    int rotZ = dx * sinDegrees(this.heading) + dz * cosDegrees(this.heading) >> 10;
                    int dotX = (rotX / 16 >> 10) + 64;
                    int dotY = 19 - (rotZ / 16 >> 10);
                    graphics.setColor(8421504 + index * 328965);
                    graphics.fillArc(dotX - 3, dotY - 3, 6, 6, 0, 360);
                }
            }
        }

        // The start strip is two pixels deep, offset from segment 0's edge along the kept angle.
        if (markLeftX != -1) {
            int back = 2 * cosDegrees(markAngle) >> 10;
            int side = 2 * sinDegrees(markAngle) >> 10;
            graphics.setColor(16711680);
            GameCanvas.fillDoubleTriangle(graphics, markLeftX + side, markLeftY - back, markRightX + side, markRightY - back, markLeftX, markLeftY, markRightX, markRightY);
        }

        graphics.setColor(16750618);
        GameCanvas.fillTriangle(graphics, 64, 15, 60, 23, 68, 23);
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Loads both images; the first exception stops loading without notice.
     */
    private static void loadCachedImages() {
        try {
            (cachedImageA = new Sprite(-1)).load();
            (cachedImageB = new Sprite(-1)).load();
        } catch (Exception e) {
        }

    }

    /**
     * The first call only seeds 40 particles with java.util.Random and draws nothing. Each later
     * call moves every particle 4 pixels down and sideways by its speed, wraps it into the box and
     * draws it in a random color.
     */
    public static void drawParticles(Graphics graphics, int x, int y, int width, int height) {
        Random random = new Random();
        if (!particlesInit) {
            for (int index = 0; index < 40; ++index) {
                // Random.nextInt() % 100 lies in -99 to 99, so start positions can be negative;
                // with width 128, -50 maps to -64.
                particleX[index] = random.nextInt() % 100 * width / 100;
                particleY[index] = random.nextInt() % 100 * height / 100;
                particleSpeed[index] = random.nextInt() % 2;
                particleSign[index] = (byte) (random.nextInt() % 2);
            }

            particlesInit = true;
        } else {
            for (int index = 0; index < 40; ++index) {
                particleX[index] += particleSpeed[index];
                particleY[index] += 4;
                // Adding the size before % folds values down to -size into 0 to size - 1. With
                // height 100, y 98 moves to 102 and wraps to 2, and -46 becomes 54.
                particleY[index] = (particleY[index] + height) % height;
                particleX[index] = (particleX[index] + width) % width;
                graphics.setColor(Game.randomInt(255), Game.randomInt(255), Game.randomInt(255));
                graphics.drawRect(x + particleX[index], y + particleY[index], 1, 1);
            }
        }

    }

    /**
     * Starts the flash: paintFrame fades the overlay from flashTimer 20 and then returns the race
     * to state 0.
     */
    public final void triggerFlash(int result) {
        this.state = 4;
        this.flashTimer = 20;
        this.resultCode = result;
    }

    static {
        fixedPointBits = 0;
        fixedMask = 0;
        scaledAtanSeries = new int[(atanSeries = new int[]{43690, 26214, 18724, 14563, 11916, 10036, 9698}).length];
        scaledPolyCoefficients = new int[(polyCoefficients = new int[]{10922, -182, 4}).length];
        // timeScale ends as 10 to the fourth power, 10000.
        timeScale = 1;

        for (int digit = 0; digit < 4; ++digit) {
            timeScale *= 10;
        }

        // Starts at 13 fraction bits, which also fills the scaled series; the constructor's
        // buildAngleTable later switches to 10.
        setPrecision(13);
        particleX = new int[100];
        particleY = new int[100];
        particleSpeed = new int[100];
        particleSign = new byte[100];
        particlesInit = false;
    }
}
