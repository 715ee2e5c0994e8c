/*
 * Runs one full-screen effect until it ends or its deadline passes, whichever comes first. start
 * clears the fade cache and sets the deadline, update checks it each frame, and draw renders until
 * done. done is static and shared, while finished belongs to the instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Effect 0 fades image 140 in until it stops changing; effect 1 shows it dimmed. Either ends
 * after maxMillis at the latest.
 */
public final class EffectPlayer {
    public static boolean done = true;
    public static boolean blocked;
    public boolean finished = true;
    private int effectId;
    private long endTime;

    public void start(int id, int maxMillis) {
        GameCanvas.clearFadeCache();
        effectId = id;
        endTime = System.currentTimeMillis() + maxMillis;
        done = false;
        finished = false;
    }

    public void update() {
        if (System.currentTimeMillis() >= endTime) {
            stop();
        }
    }

    public void draw(Graphics g) {
        if (done) {
            return;
        }
        if (effectId != 0) {
            GameCanvas.drawFadeImage(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else if (!GameCanvas.fadeOutImage(g, 0, 0, GameCanvas.screenWidth,
                GameCanvas.screenHeight, 15)) {
            // Effect 0 ends as soon as fadeOutImage returns false.
            stop();
        }
    }

    private void stop() {
        done = true;
        finished = true;
    }
}
