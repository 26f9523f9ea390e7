import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. On the first start it creates the one {@link GameScreen}, shows it and starts its
 * thread; later starts (after a pause) keep the same screen and thread.
 */
public class AppHost extends MIDlet {
    /** The running MIDlet. GameScreen sets it to null when the player quits. */
    static AppHost instance;
    /** The one GameScreen. ItemGrid and Fighter reach the screen through it. */
    static GameScreen battle;

    /**
     * Creates the screen the first time only, makes it current and starts its endless run loop.
     */
    protected void startApp() {
        if (battle != null) {
            return;
        }
        instance = this;
        battle = new GameScreen();
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(battle);
        new Thread(battle).start();
    }

    /** Nothing to do; GameScreen handles hideNotify and showNotify itself. */
    protected void pauseApp() {
    }

    /**
     * Nothing to release. Declared without a throws clause, because GameScreen calls it outside
     * any try block and then calls notifyDestroyed itself.
     */
    protected void destroyApp(boolean unconditional) {
    }
}
