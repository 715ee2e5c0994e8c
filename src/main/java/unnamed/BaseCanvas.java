package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of GameCanvas.layers. state is 0 idle, 1 running: update() runs each frame while
 * running, tick() (keys) only for the top layer.
 */
public class BaseCanvas {
    public int sceneId;
    public GameCallback owner;
    public int state;
    public boolean visible = true;
    public boolean updating = true;
    public boolean needsIdle = true;
    protected int width;
    protected int height;

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setState(int s) {
        state = s;
    }

    public void draw(Graphics g) {
    }

    public void update() {
    }

    public void tick() {
    }
}
