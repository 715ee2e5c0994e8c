/*
 * Queues a border-coloured rectangle and, at the same depth and so drawn after it, a fill inset by
 * borderSize on each side: 100 by 40 with borderSize 1 gives a 98 by 38 fill.
 */
package unnamed;

/**
 * A box skin: "border" and "fill" colours from an .ini file.
 */
public final class SkinLoader {
    public int borderSize = 1;
    private int border = 16777215;
    private int fill;

    public void load(String iniPath) {
        Config config = ResourceLoader.openConfig(iniPath);
        border = config.getInt("border", border);
        fill = config.getInt("fill", fill);
    }

    public void drawFrame(int x, int y, int w, int h, int depth) {
        ResourceLoader.drawPanel((byte) 1, x, y, w, h, true, 20, border, depth);
        ResourceLoader.drawPanel((byte) 1, x + borderSize, y + borderSize, w - 2 * borderSize,
                h - 2 * borderSize, true, 20, fill, depth);
    }

    public void drawFrame(int x, int y, int w, int h) {
        drawFrame(x, y, w, h, 2000);
    }
}
