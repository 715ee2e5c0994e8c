package unnamed;

import java.util.Vector;

/**
 * The records of one .db file: a line each, fields split by '|', field 0 the id.
 */
public final class Database {
    final Vector records = new Vector();

    Database(String text) {
        String[] lines = GameUtil.split(text, '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            if (line.length() > 0) {
                records.addElement(GameUtil.split(line, '|'));
            }
        }
    }
}
