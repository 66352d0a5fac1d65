/**
 * A car: the player, a rival or a car of traffic. It drives along the track's segments at
 * speedMag fixed-point units a frame (12288 shows as 200 on the HUD), trackPos units right of the
 * centre line.
 */
public class Racer extends Entity {

    public int trackPos;
    public int speedMag;
    public int lap;
    /**
     * Frames since the race started; the player's stop at the finish.
     */
    public int time;
    /**
     * The frames each lap took, the first lap first.
     */
    public int[] sectorTimes = new int[4];
    public int rank = 1;
    public int startOrder;
    /**
     * Bit 512: close behind the racer ahead. Bit 4096: pulling away at the start. Cleared each
     * frame.
     */
    public int flags;
    /**
     * How far apart sideways two racers still count as in line.
     */
    public int proximity = 8;
    public boolean active = true;
    public boolean visible = true;
    /**
     * The car's gear ratios, first gear first.
     */
    public final int[] gearRatios;
    /**
     * Fixed-point units into the segment.
     */
    int distance;
    int heading;
    /**
     * The car image for the depth: 0 nearest, 3 farthest.
     */
    int row;
    /**
     * The speed and lane a car that is not the player keeps.
     */
    int aiSpeed;
    int aiLane;
    private final boolean driven;
    private final int topSpeed;
    private int lapStart;

    /**
     * A racer in car car, driven by the keys when driven is set, else by itself.
     */
    public Racer(int car, boolean driven) {
        this.gearRatios = GameCanvas.gearRatios[car];
        this.topSpeed = GameCanvas.topSpeeds[car] * 12288 / 200;
        this.driven = driven;
    }

    /**
     * The speedMag at the car's top speed.
     */
    public int baseSpeed() {
        return this.topSpeed;
    }

    public void place(int segment, int trackPos) {
        this.segment = segment;
        this.trackPos = trackPos;
        this.distance = 0;
        this.speedMag = 0;
        this.locate();
    }

    public void brake() {
        this.speedMag = 0;
    }

    public void reset() {
        this.enabled = true;
        this.active = true;
        this.visible = true;
        this.lap = 0;
        this.time = 0;
        this.lapStart = 0;
        this.flags = 0;
        this.speedMag = 0;
        for (int index = 0; index < this.sectorTimes.length; ++index) {
            this.sectorTimes[index] = 0;
        }
    }

    /**
     * A car that drives itself aims at 80 to 91 percent of its top speed, in a lane of its own.
     */
    public void resetAi() {
        this.aiSpeed = this.topSpeed * (80 + Game.randomInt(12)) / 100;
        this.aiLane = Game.randomInt(25) - 12;
    }

    public void clearFrame() {
        this.flags = 0;
    }

    public void sortIntoRow() {
        this.row = this.depth < 49152 ? 0 : this.depth < 98304 ? 1 : this.depth < 196608 ? 2 : 3;
    }

    /**
     * Two cars that overlap slow the one behind to three quarters of the speed of the one ahead and
     * push both apart sideways.
     */
    public void collide(Racer other) {
        int gap = (other.segment - this.segment) * RoadRenderer.SEGMENT_LENGTH + other.distance - this.distance;
        if (Math.abs(gap) < 6144 && Math.abs(other.trackPos - this.trackPos) < this.proximity) {
            Racer behind = gap > 0 ? this : other;
            Racer ahead = gap > 0 ? other : this;
            if (behind.speedMag > ahead.speedMag * 3 / 4) {
                behind.speedMag = ahead.speedMag * 3 / 4;
            }
            int push = this.trackPos < other.trackPos ? 2 : -2;
            this.trackPos -= push;
            other.trackPos += push;
        }
    }

    /**
     * One frame of driving. The player accelerates with up or fire, brakes and then reverses with
     * down, steers with left and right, and is carried outwards in bends. Off the road the car
     * slows to half its top speed.
     */
    void move(int keys) {
        RaceScreen race = Entity.screen;
        if (this.driven) {
            if ((keys & 17) != 0) {
                this.speedMag += this.topSpeed / 45;
            } else if ((keys & 2) != 0) {
                this.speedMag -= this.topSpeed / 20;
            } else {
                this.speedMag -= this.speedMag / 30;
            }
            if (this.speedMag != 0) {
                this.trackPos += ((keys & 8) != 0 ? 2 : 0) - ((keys & 4) != 0 ? 2 : 0);
                this.trackPos -= race.segmentBends[Math.max(this.segment, 0)] * this.speedMag / 49152;
            }
        } else {
            this.speedMag = Math.min(this.aiSpeed, this.speedMag + this.topSpeed / 45);
            this.trackPos += this.aiLane > this.trackPos ? 1 : this.aiLane < this.trackPos ? -1 : 0;
        }
        int halfWidth = race.trackWidths[Math.max(this.segment, 0)];
        this.speedMag = Math.max(-this.topSpeed / 4, Math.min(this.speedMag, this.topSpeed));
        if (Math.abs(this.trackPos) > halfWidth && Math.abs(this.speedMag) > this.topSpeed / 2) {
            this.speedMag -= this.speedMag / 8;
        }
        this.trackPos = Math.max(-halfWidth - 6, Math.min(this.trackPos, halfWidth + 6));
        // The player's clock stops when the finish sequence starts.
        if (!this.driven || race.state != 3) {
            ++this.time;
        }
        this.advance();
    }

    /**
     * Moves speedMag along the track. On a circuit, passing the last segment starts segment 0 and
     * the next lap, recording the lap's time. A sprint stops at the end of its last segment, and
     * backwards at one segment before the start (segment -1).
     */
    private void advance() {
        RaceScreen race = Entity.screen;
        boolean circuit = (GameCanvas.levelFlags[RaceScreen.currentLevel] & 16) != 0;
        this.distance += this.speedMag;
        while (this.distance >= RoadRenderer.SEGMENT_LENGTH) {
            if (!circuit && this.segment >= race.trackLength - 2) {
                this.distance = RoadRenderer.SEGMENT_LENGTH;
                this.speedMag = 0;
                break;
            }
            this.distance -= RoadRenderer.SEGMENT_LENGTH;
            if (++this.segment == race.trackLength - 1 && circuit) {
                this.segment = 0;
                if (this.lap >= 1 && this.lap <= this.sectorTimes.length) {
                    this.sectorTimes[this.lap - 1] = this.time - this.lapStart;
                }
                this.lapStart = this.time;
                ++this.lap;
            }
        }
        while (this.distance < 0) {
            if (!circuit && this.segment < 0) {
                this.distance = 0;
                this.speedMag = 0;
                break;
            }
            this.distance += RoadRenderer.SEGMENT_LENGTH;
            if (--this.segment < 0 && circuit) {
                this.segment = race.trackLength - 2;
                --this.lap;
            }
        }
        this.locate();
    }

    /**
     * The world position and heading from the segment, the distance into it and trackPos. Segment
     * -1 continues segment 0 backwards.
     */
    void locate() {
        int[][] points = Entity.screen.trackPoints;
        int[] headings = RaceScreen.roadRenderer.headings;
        int base = Math.max(this.segment, 0);
        int into = this.distance - (base - this.segment) * RoadRenderer.SEGMENT_LENGTH;
        int[] from = points[base];
        int[] to = points[base + 1];
        int turn = (headings[base + 1] - headings[base] + 540) % 360 - 180;
        this.heading = (headings[base] + turn * into / RoadRenderer.SEGMENT_LENGTH + 360) % 360;
        this.worldX = from[0] + (to[0] - from[0]) * into / RoadRenderer.SEGMENT_LENGTH
                + this.trackPos * RaceScreen.cosDegrees(this.heading);
        this.worldZ = from[1] + (to[1] - from[1]) * into / RoadRenderer.SEGMENT_LENGTH
                + this.trackPos * RaceScreen.sinDegrees(this.heading);
    }
}
