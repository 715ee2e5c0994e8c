package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames from a .sprite file: a line a frame, each cell an "x,y,w,h" group cut from the image.
 */
public final class Sprite {
    private final Image image;
    private final Vector frames = new Vector();
    private int frame;
    private int cell;

    Sprite(String text, Image image) {
        this.image = image;
        String[] lines = GameUtil.split(text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() == 0) {
                continue;
            }
            String[] cells = GameUtil.split(line, ' ');
            int[] rects = new int[cells.length * 4];
            for (int c = 0; c < cells.length; ++c) {
                String[] values = GameUtil.split(cells[c], ',');
                for (int v = 0; v < 4; ++v) {
                    rects[c * 4 + v] = Integer.parseInt(values[v]);
                }
            }
            frames.addElement(rects);
        }
    }

    public void setFrame(int index) {
        frame = index;
        cell = 0;
    }

    public int getFrame() {
        return frame;
    }

    /**
     * Steps to the frame's next cell, back to the first after the last.
     */
    public void advance() {
        cell = (cell + 1) % cellCount();
    }

    public boolean isFinished() {
        return cell == cellCount() - 1;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getLastIndex() {
        return frames.size() - 1;
    }

    private int cellCount() {
        return ((int[]) frames.elementAt(frame)).length / 4;
    }

    /**
     * Centres the current cell on x, y: queued at depth, or drawn at once when g is given.
     */
    public void draw(int x, int y, int depth, Graphics g) {
        int[] rects = (int[]) frames.elementAt(frame);
        int i = cell * 4;
        int left = x - rects[i + 2] / 2;
        int top = y - rects[i + 3] / 2;
        if (g == null) {
            ResourceLoader.drawRegion(image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3],
                    left, top, depth);
        } else {
            g.drawRegion(image, rects[i], rects[i + 1], rects[i + 2], rects[i + 3], 0, left, top, 20);
        }
    }
}
