/*
 * Parses a script once into non-blank, non-comment lines and a label table, then runs from a label
 * with resume. resume handles goto and if itself and hands every other opcode to the callback. The
 * callback reads its arguments through readString, readInt and readBool, and stores results with
 * writeInt and writeBool, all walking the current line's argument list. When a command clears
 * finished, resume parks the script in SceneManager.waiting with next at the following line.
 * SceneManager calls resume again once finished is true.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A .s file: "#name" lines start labels, every other line is an opcode and its arguments, split by
 * spaces ("..." keeps spaces). Only goto and if are handled here; the rest go to the callback.
 */
public final class Script {
    public boolean finished = true;
    final Hashtable variables = new Hashtable();
    private final GameCallback callback;
    private final Vector lines = new Vector();
    private final Hashtable labels = new Hashtable();
    private int next = -1;
    private Vector args;
    private int argIndex;

    Script(String text, GameCallback callback) {
        this.callback = callback;
        String[] all = GameUtil.split(text, '\n');
        for (int i = 0; i < all.length; ++i) {
            String line = all[i].trim();
            if (line.length() == 0 || line.startsWith("//")) {
                continue;
            }
            if (line.charAt(0) == '#') {
                // Label lines stay in lines, so the label maps to its own index and jump starts
                // one past it; a repeated name keeps the last position.
                labels.put(line.substring(1), new Integer(lines.size()));
            }
            lines.addElement(line);
        }
    }

    public void executeLabel(String name) {
        jump(name);
        resume();
    }

    /**
     * Runs until the next label, the end of the file, or a command that clears finished; a paused
     * script waits in SceneManager until finished is set again.
     */
    void resume() {
        while (next >= 0 && next < lines.size()) {
            String line = (String) lines.elementAt(next++);
            // Reaching another label ends the run, so a label's block never falls into the next
            // one.
            if (line.charAt(0) == '#') {
                break;
            }
            args = split(line);
            argIndex = 1;
            String opcode = (String) args.elementAt(0);
            if (opcode.equals("goto")) {
                jump(readString());
            } else if (opcode.equals("if")) {
                String value = readString();
                // Plain string equality: with pick set to "2", "if $pick 2 done" jumps to done,
                // otherwise the next line runs.
                if (value.equals(readString())) {
                    jump(readString());
                }
            } else {
                callback.executeCommand(this, opcode);
                if (!finished) {
                    SceneManager.waiting.addElement(this);
                    return;
                }
            }
        }
        next = -1;
    }

    private void jump(String label) {
        Integer line = (Integer) labels.get(label);
        // An unknown label sets next to -1, which ends resume or makes executeLabel do nothing.
        next = line == null ? -1 : line.intValue() + 1;
    }

    private static Vector split(String line) {
        Vector words = new Vector();
        StringBuffer word = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            // Runs of spaces outside quotes separate words; quotes toggle and are dropped, so say
            // "a b" c gives say, a b, c, and "" gives an empty word.
            if (c == ' ' && !quoted) {
                if (word != null) {
                    words.addElement(word.toString());
                    word = null;
                }
                continue;
            }
            if (word == null) {
                word = new StringBuffer();
            }
            if (c == '"') {
                quoted = !quoted;
            } else {
                word.append(c);
            }
        }
        if (word != null) {
            words.addElement(word.toString());
        }
        return words;
    }

    /**
     * "$name" gives the variable's value; an unset variable reads as 0.
     */
    public String readString() {
        String arg = (String) args.elementAt(argIndex++);
        if (arg.startsWith("$")) {
            String value = (String) variables.get(arg.substring(1));
            return value == null ? "0" : value;
        }
        return arg;
    }

    public int readInt() {
        return Integer.parseInt(readString());
    }

    public boolean readBool() {
        String value = readString();
        return value.equals("true") || value.equals("1");
    }

    public void writeInt(int value) {
        variables.put(variableName(), String.valueOf(value));
    }

    public void writeBool(boolean value) {
        variables.put(variableName(), value ? "true" : "false");
    }

    private String variableName() {
        String arg = (String) args.elementAt(argIndex++);
        return arg.startsWith("$") ? arg.substring(1) : arg;
    }
}
