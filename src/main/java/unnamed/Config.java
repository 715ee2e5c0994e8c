/*
 * Parses key=value text into a table and reads integers from it, with a default for absent keys.
 */
package unnamed;

import java.util.Hashtable;

/**
 * key=value lines.
 */
public final class Config {
    private final Hashtable values = new Hashtable();

    Config(String text) {
        String[] lines = GameUtil.split(text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            int split = lines[i].indexOf('=');
            // split > 0 skips lines with no '=' or an empty key; a repeated key keeps its last
            // value.
            if (split > 0) {
                values.put(lines[i].substring(0, split).trim(), lines[i].substring(split + 1).trim());
            }
        }
    }

    public int getInt(String key, int defaultValue) {
        String value = (String) values.get(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
