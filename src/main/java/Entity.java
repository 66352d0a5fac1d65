/**
 * A thing on the track that RaceScreen ranks, collides, projects and sorts into its sectors. World
 * coordinates are fixed point with 10 fraction bits.
 */
public abstract class Entity {

    /**
     * The race being run.
     */
    public static RaceScreen screen;
    public int worldX;
    public int worldY;
    public int worldZ;
    public int segment;
    public boolean enabled = true;
    /**
     * Set by RaceScreen.updateRace each frame from the camera.
     */
    public int depth;
    public int screenX;
    public int screenY;

    /**
     * Wraps a segment index onto the track's trackLength - 1 segments.
     */
    public static int wrapTrackIndex(int index) {
        int count = screen.trackLength - 1;
        return (index % count + count) % count;
    }

    /**
     * Clears what only holds for one frame.
     */
    public abstract void clearFrame();

    public abstract void collide(Racer racer);

    /**
     * Picks the image row for the depth RaceScreen projected.
     */
    public abstract void sortIntoRow();

    public abstract void reset();
}
