/*
 * Shows a text box, an option list, or both, and reports through owner.onSceneResult. The text
 * lines, page, reveal count, options and choice are static, so every instance shares one dialog,
 * while each instance keeps its own geometry. A dialog starts with prepareSay or prepareSelect;
 * setBounds must come before setText, whose wrap width depends on it; update advances the letter
 * reveal each frame and tick acts on the keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Mode 1 says a text three lines a page and reports (sceneId, 1, 0) after the last page; mode 2
 * lists options and reports (sceneId, 0, index); mode 3 does both, the options answering.
 */
public final class DialogBox extends BaseCanvas {
    public static boolean visible;
    public static int mode;
    public static int padding = 8;
    public static int lineHeight = 16;
    public static Sprite nextIcon;
    // Letter by letter: one more letter shows each frame.
    public static boolean delay;
    private static String[] options;
    private static int choice;
    private static final Vector lines = new Vector();
    private static int page;
    private static int shown;
    public int itemWidth;
    public int itemHeight;
    private int itemX;
    private int itemY;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public DialogBox(int w, int h) {
        setSize(w, h);
    }

    public static void prepareSay() {
        visible = true;
        page = 0;
        shown = 0;
    }

    public static void prepareSelect() {
        visible = true;
        choice = 0;
    }

    public static void setOptions(String[] texts) {
        options = texts;
    }

    public static void reset() {
        visible = false;
        mode = 0;
        options = null;
        lines.removeAllElements();
    }

    public void setItemSize(int w, int h) {
        itemWidth = w;
        itemHeight = h;
    }

    public void setPosition(int x, int y) {
        itemX = x;
        itemY = y;
    }

    public void setBounds(int x, int y, int w, int h, int border) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
    }

    /**
     * Lines wrap to the box width less the padding on both sides: a 200-wide box with padding 8
     * wraps at 184.
     */
    public void setText(String text) {
        lines.removeAllElements();
        GameUtil.wrapText(text, boxWidth - 2 * padding, lines);
    }

    /**
     * Counts the letters on the current page of at most three lines; tick compares shown with it
     * to tell whether the page is fully revealed.
     */
    private static int pageLetters() {
        int letters = 0;
        for (int i = page * 3; i < Math.min(lines.size(), page * 3 + 3); ++i) {
            letters += ((String) lines.elementAt(i)).length();
        }
        return letters;
    }

    public void draw(Graphics g) {
        if (mode != 2) {
            g.setColor(0);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(16777215);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            // left is the letter budget: with shown 10 and lines of 6 and 8 letters, the first
            // line shows whole, the second only 4 letters, and the loop stops at 0.
            int left = delay ? shown : Integer.MAX_VALUE;
            for (int i = page * 3; i < Math.min(lines.size(), page * 3 + 3) && left > 0; ++i) {
                String line = (String) lines.elementAt(i);
                line = line.substring(0, Math.min(line.length(), left));
                left -= line.length();
                g.drawString(line, boxX + padding, boxY + padding + (i - page * 3) * lineHeight, 20);
            }
            if (nextIcon != null) {
                nextIcon.draw(boxX + boxWidth - padding, boxY + boxHeight - padding, 0, g);
            }
        }
        // Mode 3 draws both the text box and the options; mode 2 draws only the options.
        if (mode != 1 && options != null) {
            for (int i = 0; i < options.length; ++i) {
                int y = itemY + i * itemHeight;
                g.setColor(i == choice ? 8413184 : 3158064);
                g.fillRect(itemX, y, itemWidth, itemHeight);
                g.setColor(16777215);
                g.drawString(options[i], itemX + itemWidth / 2, y + 2, 17);
            }
        }
    }

    public void update() {
        // shown keeps rising past the page's letters; draw caps each line at its own length.
        ++shown;
        if (nextIcon != null) {
            nextIcon.advance();
        }
    }

    public void tick() {
        // While options exist outside mode 1, the confirm key picks an option instead of paging
        // the text.
        if (mode != 1 && options != null) {
            if (KeyInput.isDown(8192)) {
                choice = (choice + options.length - 1) % options.length;
            } else if (KeyInput.isDown(16384)) {
                choice = (choice + 1) % options.length;
            } else if (KeyInput.isDown(131136)) {
                owner.onSceneResult(sceneId, 0, choice);
            }
        } else if (KeyInput.isDown(131136)) {
            // One confirm press finishes revealing the page and the next turns it, or reports on
            // the last page: with 7 lines, page 2 gives 2*3+3 = 9, not below 7, so it reports.
            if (delay && shown < pageLetters()) {
                shown = pageLetters();
            } else if (page * 3 + 3 < lines.size()) {
                ++page;
                shown = 0;
            } else {
                owner.onSceneResult(sceneId, 1, 0);
            }
        }
        // Cleared so the same press is not handled again on the next frame.
        KeyInput.keyState = 0;
    }
}
