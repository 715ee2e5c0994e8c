package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import basic.BeginMidlet;

/**
 * Starts basic.BeginMidlet once in MicroEmulator's Headless host and drives its GameCanvas:
 * scripts from the tests' resources and keys; the host paints each frame.
 */
final class Host {
    static GameCanvas canvas;

    static synchronized GameCanvas start() {
        if (canvas == null) {
            restart();
        }
        return canvas;
    }

    /** Starts the MIDlet anew, as the host does after it ended. */
    static void restart() {
        GameCanvas old = canvas;
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "basic.BeginMidlet" });
        waitFor(() -> GameCanvas.getInstance() != old);
        canvas = GameCanvas.getInstance();
        if (BeginMidlet.paused) {
            // Hidden when the last run ended: a key resumes it.
            sleep(500);
            press(48);
        }
    }

    /** Starts the game and goes through the logos and the menu to the map. */
    static GameCanvas toMap() {
        start();
        if (!GameCanvas.containsLayer(GameCanvas.mapScene)) {
            waitFor(() -> layer(0) instanceof LogoScene && LogoScene.logoType == 3);
            press(-6);
            waitFor(() -> layer(0) instanceof MenuScene);
            MenuScene.cursor = 0;
            press(-5);
            waitFor(() -> layer(0) == GameCanvas.mapScene);
        }
        return canvas;
    }

    static Object layer(int index) {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("layers");
            field.setAccessible(true);
            java.util.Vector layers = (java.util.Vector) field.get(null);
            return layers.size() > index ? layers.elementAt(index) : null;
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Runs a label of a test script the way the game runs begin.s. */
    static Script run(String file, String label) {
        Script script = ResourceLoader.loadScript("/" + file, start());
        script.executeLabel(label);
        return script;
    }

    static String var(Script script, String name) {
        return (String) script.variables.get(name);
    }

    /** Holds the key for three frames, so the game loop sees it. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(250);
        canvas.keyReleased(keyCode);
        sleep(100);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            throw new AssertionError(error);
        }
    }
}
