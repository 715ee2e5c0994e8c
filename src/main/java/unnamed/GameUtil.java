/*
 * Static helpers shared by the scenes: splitting and wrapping text, random numbers, loading .db
 * files and finding records, and setting the menu cursor. One Random serves every caller.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameUtil {
    public static boolean sayEnabled = true;
    public static boolean deadEnabled = true;
    public static boolean minusEnabled = true;
    public static boolean configLoaded;
    public static int[] menuKeyCodes = new int[10];
    private static final Random random = new Random();

    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Empty parts are kept: "a||b" gives a, an empty string, and b, while empty text gives one
        // empty string.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int random(int n) {
        // n must be positive, as Random.nextInt requires.
        return random.nextInt(n);
    }

    /**
     * From low to high, both included.
     */
    public static int randomInt(int low, int high) {
        // randomInt(3, 5) is 3 + random(3), so the result is 3, 4 or 5.
        return low + random(high - low + 1);
    }

    public static Database loadDatabase(String path) {
        return new Database(ResourceLoader.readText(path));
    }

    public static String[] findRecord(Database db, String id) {
        for (int i = 0; i < db.records.size(); ++i) {
            String[] fields = (String[]) db.records.elementAt(i);
            // The first record whose field 0 equals id wins; the method returns null when none
            // does.
            if (fields[0].equals(id)) {
                return fields;
            }
        }
        return null;
    }

    /**
     * Breaks the text where a line would pass its width (the first line firstWidth, the others
     * width) and at every "/n" or "/m".
     */
    public static void wrapText(String text, Font font, int firstWidth, int width, Vector lines) {
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int limit = firstWidth;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // A marker forces a break, and its two characters are skipped: ++i below passes the
            // first one and the loop's own step passes the second.
            boolean forced = text.startsWith("/n", i) || text.startsWith("/m", i);
            int charWidth = forced ? 0 : font.charWidth(c);
            // Requiring a non-empty line means a character wider than the limit sits alone on a
            // line instead of leaving an empty line before it.
            if (forced || (line.length() > 0 && lineWidth + charWidth > limit)) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                // Only the first line uses firstWidth.
                limit = width;
                if (forced) {
                    ++i;
                    continue;
                }
            }
            line.append(c);
            lineWidth += charWidth;
        }
        // A trailing marker adds no empty last line, though two markers in a row still give an
        // empty line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
    }

    public static void wrapText(String text, int width, Vector lines) {
        // Uses the shared text font, with one width for every line.
        wrapText(text, GameCanvas.textFont, width, width, lines);
    }

    public static void drawWrapped(String text, int x, int y, int width, int anchor, int color) {
        Vector lines = new Vector();
        wrapText(text, width, lines);
        for (int i = 0; i < lines.size(); ++i) {
            // Lines are spaced one font height plus one pixel apart.
            ResourceLoader.drawText((String) lines.elementAt(i), x,
                    y + i * (GameCanvas.fontHeight + 1), anchor, color, 2001);
        }
    }

    public static int maxTextWidth(String[] texts) {
        int max = 0;
        for (int i = 0; i < texts.length; ++i) {
            max = Math.max(max, GameCanvas.textFont.stringWidth(texts[i]));
        }
        return max;
    }

    public static void clearScript(Script script) {
        script.variables.clear();
    }

    public static void resetMenuState() {
        MenuScene.cursor = 0;
    }

    public static void restoreMenuState(Integer state) {
        MenuScene.cursor = state.intValue();
    }
}
