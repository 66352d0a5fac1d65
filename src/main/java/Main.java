import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game once and shows its canvas whenever the application starts.
 */
public final class Main extends MIDlet {

    public static MIDlet midlet;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            new Game();
        }
        Display.getDisplay(this).setCurrent(Game.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
