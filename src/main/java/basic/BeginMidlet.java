package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameItem;

/**
 * The MIDlet the host starts. The game thread acts on the pending flags.
 */
public class BeginMidlet extends MIDlet {
    public static boolean paused;
    public static boolean pendingDestroy;
    public static boolean pendingPause;
    private static BeginMidlet midlet;
    private GameCanvas canvas;

    public BeginMidlet() {
        midlet = this;
    }

    public static BeginMidlet instance() {
        return midlet;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        } else {
            // Resumed: the music that the pause released starts again.
            GameCanvas.setMusicVolume(GameCanvas.musicVolume);
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    protected void pauseApp() {
        pendingPause = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopMusic(true);
    }

    public static void exitApp() {
        pendingDestroy = true;
    }

    public static void releaseResources() {
        GameItem.clearDbCache();
        GameCanvas.clearFadeCache();
        pendingPause = false;
    }

    public void exit() {
        // The host may outlive the MIDlet, so the game thread must not ask again.
        pendingDestroy = false;
        destroyApp(true);
        notifyDestroyed();
    }
}
