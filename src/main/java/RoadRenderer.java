import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Runs and paints the road of a race: creates and moves the racers, keeps the traffic of the
 * checkpoint run, and draws the background, the road strips from the projected track, the cars far
 * to near and the effects. The camera projection is RaceScreen's: focal factor 85 around x 64 and
 * horizon y 102.
 */
public final class RoadRenderer {

    /**
     * Every segment is 16 units long, in 10-bit fixed point.
     */
    static final int SEGMENT_LENGTH = 16384;
    /**
     * Car images by depth row, nearest first.
     */
    private static Sprite[] carImages;
    public Effect ambientEffect;
    /**
     * The heading the camera takes at each track point.
     */
    int[] headings;
    private Racer[] cars = new Racer[0];
    private Racer[] traffic = new Racer[0];
    private int projectedX;
    private int projectedY;

    public Racer createRacer(int car, boolean isPlayer) {
        Racer racer = new Racer(car, isPlayer);
        racer.startOrder = this.cars.length;
        this.cars = append(this.cars, racer);
        return racer;
    }

    private static Racer[] append(Racer[] list, Racer racer) {
        Racer[] grown = new Racer[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = racer;
        return grown;
    }

    /**
     * Makes RaceScreen.defaultRacerCount cars of traffic, at half a rival's speed in a lane 9 units
     * left or right of the centre line, in cars other than the player's where there are enough.
     * beginFrame spreads them evenly along the road for each countdown. Traffic is not ranked.
     */
    public void spawnRacers(int playerCar, boolean ranked) {
        boolean[] taken = new boolean[GameCanvas.gearRatios.length];
        taken[playerCar] = true;
        for (int index = 0; index < RaceScreen.defaultRacerCount; ++index) {
            int car = RaceScreen.pickFreeSlot(taken);
            taken[car] = true;
            Racer racer = new Racer(car, false);
            racer.resetAi();
            racer.aiSpeed /= 2;
            racer.aiLane = Game.randomInt(2) == 0 ? -9 : 9;
            this.traffic = append(this.traffic, racer);
        }
    }

    /**
     * The rest of a level file: a count of colour sets, then per set four ints: grass, kerb, road
     * and lane line. Segments take the sets in turn, three segments each.
     */
    public void readSegments(DataInputStream stream) throws IOException {
        int[][] palette = new int[stream.readByte()][4];
        for (int set = 0; set < palette.length; ++set) {
            for (int part = 0; part < 4; ++part) {
                palette[set][part] = stream.readInt();
            }
        }
        Entity.screen.segmentPalette = palette;
    }

    /**
     * Works out the heading at each track point and the bend of each segment, in degrees.
     */
    public void loadSegments(int level, int mode) {
        RaceScreen race = Entity.screen;
        int[][] points = race.trackPoints;
        int count = race.trackLength;
        this.headings = new int[count];
        for (int index = 0; index < count - 1; ++index) {
            this.headings[index] = (RaceScreen.angleBetween(points[index + 1][0], points[index + 1][1],
                    points[index][0], points[index][1]) + 180) % 360;
        }
        boolean circuit = (GameCanvas.levelFlags[level] & 16) != 0;
        this.headings[count - 1] = this.headings[circuit ? 0 : count - 2];
        race.segmentBends = new int[count];
        for (int index = 0; index < count - 1; ++index) {
            race.segmentBends[index] = (this.headings[index + 1] - this.headings[index] + 540) % 360 - 180;
        }
    }

    public static void loadTrackImages(int level) throws IOException {
        carImages = new Sprite[4];
        for (int row = 0; row < carImages.length; ++row) {
            carImages[row] = new Sprite("car" + row + ".png");
        }
    }

    /**
     * Moves every racer one frame once the countdown is over (the player by the held keys until
     * the finish), and the traffic, then puts the camera behind the player. During the countdown
     * the traffic waits at its places, evenly spread, in a fresh race as in a reset one.
     */
    public void beginFrame() {
        RaceScreen race = Entity.screen;
        if (race.state == 1) {
            for (int index = 0; index < this.traffic.length; ++index) {
                this.traffic[index].place((index + 1) * (race.trackLength - 2) / (this.traffic.length + 1), this.traffic[index].aiLane);
            }
        } else {
            for (int index = 0; index < this.cars.length; ++index) {
                Racer racer = this.cars[index];
                if (racer.active && racer.enabled) {
                    racer.move(race.state == 3 ? 0 : Game.keys);
                }
            }
            for (int index = 0; index < this.traffic.length; ++index) {
                Racer racer = this.traffic[index];
                racer.move(0);
                if (racer.speedMag == 0) {
                    racer.place(0, racer.trackPos);
                }
                race.player.collide(racer);
            }
        }
        if (this.ambientEffect != null && race.player.speedMag > 0) {
            this.ambientEffect.update();
        }
        Game.updateCamera();
    }

    public static void resetFrame() {
        RaceScreen.markerIndex = -1;
    }

    /**
     * Shows the marker of the first flagged track point up to eight ahead of the player (its flag
     * less one), past the line on a circuit, and projects the traffic.
     */
    public void prepareObjects() {
        RaceScreen race = Entity.screen;
        boolean circuit = (GameCanvas.levelFlags[RaceScreen.currentLevel] & 16) != 0;
        for (int ahead = 1; ahead <= 8; ++ahead) {
            int index = circuit ? Entity.wrapTrackIndex(race.player.segment + ahead) : race.player.segment + ahead;
            if (index >= 0 && index < race.trackLength && race.trackFlags[index] != 0) {
                RaceScreen.markerIndex = race.trackFlags[index] - 1;
                break;
            }
        }
        for (int index = 0; index < this.traffic.length; ++index) {
            Racer racer = this.traffic[index];
            int ahead = racer.segment - race.trackPosition;
            if (circuit) {
                ahead = Entity.wrapTrackIndex(ahead);
            }
            // Only cars up to 30 segments ahead are projected, which keeps the products in range.
            racer.depth = ahead >= 0 && ahead < 30 ? this.project(racer.worldX, racer.worldZ) : 0;
            racer.screenX = this.projectedX;
            racer.screenY = this.projectedY;
            racer.sortIntoRow();
        }
    }

    /**
     * The depth of a world point from the camera, with its screen place in projectedX and
     * projectedY when it is in front.
     */
    private int project(int x, int z) {
        RaceScreen race = Entity.screen;
        int dx = x - race.positionX;
        int dz = race.positionZ - z;
        int sideways = dx * RaceScreen.cosDegrees(race.heading) - dz * RaceScreen.sinDegrees(race.heading) >> 10;
        int depth = dx * RaceScreen.sinDegrees(race.heading) + dz * RaceScreen.cosDegrees(race.heading) >> 10;
        if (depth > 0) {
            this.projectedX = sideways * 85 / depth + 64;
            this.projectedY = race.positionY * 85 / depth + 102;
        }
        return depth;
    }

    public void draw(Graphics g) {
        RaceScreen race = Entity.screen;
        race.paintBackground(g);
        this.drawRoad(g, race);
        for (int index = 0; index < this.traffic.length; ++index) {
            if (this.traffic[index].depth > 36864) {
                drawCar(g, this.traffic[index]);
            }
        }
        for (int sector = race.sectorObjects.length - 1; sector >= 0; --sector) {
            for (int slot = 0; slot < race.sectorCounts[sector]; ++slot) {
                Racer racer = (Racer) race.sectorObjects[sector][slot];
                if (racer.visible) {
                    drawCar(g, racer);
                }
            }
        }
        for (int index = 0; index < this.traffic.length; ++index) {
            if (this.traffic[index].depth <= 36864) {
                drawCar(g, this.traffic[index]);
            }
        }
        if (this.ambientEffect != null) {
            this.ambientEffect.x = race.player.screenX;
            this.ambientEffect.y = race.player.screenY;
            this.ambientEffect.draw(g);
        }
        for (int index = 0; index < race.effectCount; ++index) {
            race.effects[index].draw(g);
        }
    }

    /**
     * Far to near, each segment up to 30 ahead of the camera: grass across the screen, then the
     * kerbs, the road and, on every other set, the lane line, each a trapezoid between the two
     * projected edges.
     */
    private void drawRoad(Graphics g, RaceScreen race) {
        boolean circuit = (GameCanvas.levelFlags[RaceScreen.currentLevel] & 16) != 0;
        int farX = 0;
        int farY = 0;
        int farWidth = 0;
        boolean hasFar = false;
        for (int ahead = 30; ahead >= 0; --ahead) {
            int index = race.trackPosition + ahead;
            if (circuit) {
                index = Entity.wrapTrackIndex(index);
            } else if (index > race.trackLength - 1) {
                continue;
            }
            int depth = this.project(race.trackPoints[index][0], race.trackPoints[index][1]);
            if (depth < 4096) {
                break;
            }
            int x = this.projectedX;
            int y = this.projectedY;
            int width = race.trackWidths[index] * 87040 / depth;
            if (hasFar && y > farY) {
                int[] colors = race.segmentPalette[index / 3 % race.segmentPalette.length];
                g.setColor(colors[0]);
                g.fillRect(0, farY, 128, y - farY);
                g.setColor(colors[1]);
                GameCanvas.fillWedge(g, farX - farWidth * 9 / 8, farX + farWidth * 9 / 8, farY, x - width * 9 / 8, x + width * 9 / 8, y);
                g.setColor(colors[2]);
                GameCanvas.fillWedge(g, farX - farWidth, farX + farWidth, farY, x - width, x + width, y);
                if (index / 3 % 2 == 0) {
                    g.setColor(colors[3]);
                    GameCanvas.fillWedge(g, farX - farWidth / 24, farX + farWidth / 24, farY, x - width / 24, x + width / 24, y);
                }
            }
            farX = x;
            farY = y;
            farWidth = width;
            hasFar = true;
        }
    }

    private static void drawCar(Graphics g, Racer racer) {
        if (racer.depth >= 12288) {
            carImages[racer.row].draw(g, racer.screenX, racer.screenY, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void release() {
        carImages = null;
        this.cars = new Racer[0];
        this.traffic = new Racer[0];
        this.ambientEffect = null;
    }

    /**
     * The colour with each channel scaled by part / whole.
     */
    public static int blendColor(int color, int part, int whole) {
        int red = (color >> 16 & 255) * part / whole;
        int green = (color >> 8 & 255) * part / whole;
        int blue = (color & 255) * part / whole;
        return red << 16 | green << 8 | blue;
    }
}
