/**
 * The campaign: the cups of GameCanvas.courses played course by course. The current course is
 * courses[cupIndex][courseIndex]; RaceScreen moves it on when a race is won.
 */
public final class Campaign {

    public static int cupIndex;
    public static int courseIndex;
    /**
     * Set when a won race moved the campaign on, until the race ends.
     */
    public static boolean advancing;
    /**
     * The grid entries (RaceScreen.selectedIndex) that put the player in rival 1's and rival 2's
     * place: cupOrder in elimination races, trophyOrder in races against three rivals.
     */
    public static final int[] cupOrder = {1, 2};
    public static final int[] trophyOrder = {1, 2};
    /**
     * The course the next race starts, and its background: Game.startGame makes them
     * RaceScreen.currentLevel and backgroundIndex, so a finishing race keeps its own until then.
     */
    static int level;
    static int background;

    /**
     * Back to the first course of the first cup.
     */
    static void reset() {
        cupIndex = 0;
        courseIndex = 0;
        advancing = false;
        clearSelection();
        selectCourse(GameCanvas.courses[0][0], false);
    }

    public static void setCurrent(int level, boolean fromMenu) {
        Campaign.level = level;
    }

    public static void loadCourse(int background, boolean fromMenu) {
        Campaign.background = background;
    }

    /**
     * Makes the level the next race's, with its background.
     */
    public static void selectCourse(int level, boolean fromMenu) {
        setCurrent(level, fromMenu);
        loadCourse(GameCanvas.courseIds[level], fromMenu);
    }

    public static boolean isUnlocked(int level) {
        return GameCanvas.enabled[level];
    }

    public static void clearSelection() {
        RaceScreen.selectedIndex = 0;
    }

    /**
     * The campaign's result would go to a results screen, which this game does not have.
     */
    public static void showResult(int cup, int course, int place, int textId) {
    }

    public static void endRace() {
        advancing = false;
    }

    /**
     * 300 starts the race of the course the campaign is on; 400 restarts the campaign from its first
     * course through the start flow.
     */
    public static void showScreen(int screen) {
        if (screen == 400) {
            Game.begin();
        } else {
            Game.startGame();
        }
    }
}
