/*
 * Reads text, scripts, configs, images and sprites from the jar, and turns every draw call into a
 * Drawing entry kept in one depth-ordered queue. add inserts each entry after every entry of equal
 * or lower depth, so depth decides what covers what and same-depth calls stack in call order.
 * flush then paints the queue in order and empties it, so each frame has to queue everything
 * again. Image sizes are cached per id, so repeated size queries load each image only once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the jar's resources and keeps the draw queue that paint flushes once a frame, lowest depth
 * first and equal depths in the order they came.
 */
public final class ResourceLoader {
    /**
     * add and flush both lock the queue, so an entry added during a flush waits and lands in the
     * next frame.
     */
    private static final Vector queue = new Vector();
    private static final Hashtable imageSizes = new Hashtable();

    /**
     * One queued call: text draws a string, image draws a region of it, otherwise a filled or
     * outlined rectangle; clip, when set, limits only this entry.
     */
    private static final class Drawing {
        int depth;
        int x;
        int y;
        int width;
        int height;
        int anchor;
        int color;
        boolean filled;
        String text;
        int[] clip;
        Image image;
        int sourceX;
        int sourceY;
    }

    static String readText(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end, which ends the loop; the bytes are decoded as UTF-8 all
            // at once, so a multibyte character split across two 1024-byte reads still decodes.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException error) {
            return null;
        }
    }

    public static Script loadScript(String path, GameCallback callback) {
        return new Script(readText(path), callback);
    }

    public static Config openConfig(String path) {
        return new Config(readText(path));
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException error) {
            return null;
        }
    }

    public static Image loadImageById(int id) {
        return loadImage("/image/" + id + ".png");
    }

    public static int imageWidth(int id) {
        return imageSize(id)[0];
    }

    public static int imageHeight(int id) {
        return imageSize(id)[1];
    }

    // The effects ask for the size every frame, so it is read from the image once.
    private static int[] imageSize(int id) {
        int[] size = (int[]) imageSizes.get(new Integer(id));
        if (size == null) {
            Image image = loadImageById(id);
            size = new int[] { image.getWidth(), image.getHeight() };
            imageSizes.put(new Integer(id), size);
        }
        return size;
    }

    public static Sprite loadSprite(String spriteFile, String imageFile) {
        String text = readText(spriteFile);
        Image image = loadImage(imageFile);
        // Null when either the .sprite text or the image is missing.
        return text == null || image == null ? null : new Sprite(text, image);
    }

    private static void add(Drawing drawing) {
        synchronized (queue) {
            int index = queue.size();
            // Walks back over entries deeper than the new one: with depths 0, 1, 1, 3, a new
            // depth-1 entry stops at index 3, after both 1s and before the 3.
            while (index > 0 && ((Drawing) queue.elementAt(index - 1)).depth > drawing.depth) {
                --index;
            }
            queue.insertElementAt(drawing, index);
        }
    }

    private static Drawing text(String text, int x, int y, int anchor, int color, int depth) {
        // Text is a zero-size panel, so flush's anchor shift moves it by nothing and drawString
        // applies the anchor itself.
        Drawing drawing = panel(x, y, 0, 0, false, anchor, color, depth);
        drawing.text = text;
        return drawing;
    }

    private static Drawing panel(int x, int y, int w, int h, boolean filled, int anchor,
                                 int color, int depth) {
        Drawing drawing = new Drawing();
        drawing.x = x;
        drawing.y = y;
        drawing.width = w;
        drawing.height = h;
        drawing.filled = filled;
        drawing.anchor = anchor;
        drawing.color = color;
        drawing.depth = depth;
        return drawing;
    }

    public static void drawText(String text, int x, int y, int anchor, int color, int depth) {
        add(text(text, x, y, anchor, color, depth));
    }

    public static void drawText(String text, int x, int y, int clipX, int clipY, int clipW,
                                int clipH, int anchor, int color, int depth) {
        Drawing drawing = text(text, x, y, anchor, color, depth);
        drawing.clip = new int[] { clipX, clipY, clipW, clipH };
        add(drawing);
    }

    public static void drawPanel(byte type, int x, int y, int w, int h, boolean filled,
                                 int anchor, int color, int depth) {
        add(panel(x, y, w, h, filled, anchor, color, depth));
    }

    static void drawRegion(Image image, int sourceX, int sourceY, int w, int h, int x, int y,
                           int depth) {
        // Anchor 20 is TOP|LEFT, so callers centre the region themselves, as Sprite.draw and
        // LogoScene do.
        Drawing drawing = panel(x, y, w, h, false, 20, 0, depth);
        drawing.image = image;
        drawing.sourceX = sourceX;
        drawing.sourceY = sourceY;
        add(drawing);
    }

    public static void flush(Graphics g) {
        synchronized (queue) {
            for (int i = 0; i < queue.size(); ++i) {
                Drawing d = (Drawing) queue.elementAt(i);
                g.setColor(d.color);
                if (d.clip != null) {
                    g.setClip(d.clip[0], d.clip[1], d.clip[2], d.clip[3]);
                }
                int x = d.x;
                int y = d.y;
                // Converts the anchor to a top-left corner for rectangles and regions: a 100-wide
                // panel at x 120 with HCENTER starts at x 70.
                if ((d.anchor & Graphics.HCENTER) != 0) {
                    x -= d.width / 2;
                } else if ((d.anchor & Graphics.RIGHT) != 0) {
                    x -= d.width;
                }
                if ((d.anchor & Graphics.VCENTER) != 0) {
                    y -= d.height / 2;
                } else if ((d.anchor & Graphics.BOTTOM) != 0) {
                    y -= d.height;
                }
                if (d.text != null) {
                    // Strings keep their own position and anchor; anchor 0 is replaced by
                    // TOP|LEFT.
                    g.drawString(d.text, d.x, d.y, d.anchor == 0 ? 20 : d.anchor);
                } else if (d.image != null) {
                    g.drawRegion(d.image, d.sourceX, d.sourceY, d.width, d.height, 0, x, y, 20);
                } else if (d.filled) {
                    g.fillRect(x, y, d.width, d.height);
                } else {
                    g.drawRect(x, y, d.width, d.height);
                }
                // The clip is reset after every entry, so a clipped text never limits the entries
                // after it.
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            queue.removeAllElements();
        }
    }
}
