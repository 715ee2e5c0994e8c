/*
 * Runs the map scene: each frame update walks the player and the actors by their direction, ages
 * the player's popups and the HUD lines, and counts down pendingCount, while tick turns held keys
 * into the player's direction or opens a menu. The player, the actors, the HUD vectors and the
 * speaker are static, so menus and scripts reach them without the instance. saveSettings and
 * loadSettings keep bag room, stack size and multiples in a single record store record.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The map: the player and the actors, the HUD lines and the player's popups. The arrows walk the
 * player, the left soft key opens the note menu and the right one the depot.
 */
public final class GameScreen extends BaseCanvas {
    public static Monster player;
    public static Vector actors = new Vector();
    // False while a menu, dialog or effect holds the input.
    public static boolean aiActive;
    // Frames left for each HUD line.
    public static Vector counters = new Vector();
    public static Vector hudMessages = new Vector();
    public static byte[] slotType = new byte[4];
    public static byte[] animDelays = new byte[4];
    public static int chapter;
    private static Character speaker;
    /**
     * Four pixels a frame, indexed by direction: direction 2 moves x by -4 and direction 1 moves y
     * by +4.
     */
    private static final int[] stepX = { 0, 0, -4, 4 };
    private static final int[] stepY = { -4, 4, 0, 0 };
    // Frames after showMap before the map takes keys.
    public int pendingCount;

    public GameScreen(int w, int h) {
        setSize(w, h);
        reset();
    }

    public void reset() {
        // A new player replaces the old one, its popups included, and is placed at the centre of
        // the scene size set just before.
        player = new Monster(ResourceLoader.loadSprite("/goods.sprite", "/goods.png"));
        player.x = width / 2;
        player.y = height / 2;
        setState(1);
        aiActive = true;
    }

    /**
     * Linear search by itemId: the first match wins and null means none. Every element must be an
     * Entity.
     */
    public static Object findObjectById(int id, Vector list) {
        for (int i = 0; i < list.size(); ++i) {
            if (((Entity) list.elementAt(i)).itemId == id) {
                return list.elementAt(i);
            }
        }
        return null;
    }

    /**
     * The speaker (0 the player, else an actor) shows frame avatar until clearActiveSprite.
     */
    public static void faceSpeaker(int id, int avatar) {
        // The previous speaker goes back to frame 0 first, so only one character shows an avatar
        // at a time.
        clearActiveSprite();
        // An id not found among the actors leaves speaker null, and no frame changes.
        speaker = id == 0 ? player : (Character) findObjectById(id, actors);
        if (speaker != null) {
            speaker.setFrame(avatar);
        }
    }

    public static void clearActiveSprite() {
        if (speaker != null) {
            speaker.setFrame(0);
            speaker = null;
        }
    }

    public static void stopActors() {
        player.direction = -1;
        for (int i = 0; i < actors.size(); ++i) {
            ((Character) actors.elementAt(i)).direction = -1;
        }
    }

    public static void shutdown() {
        aiActive = false;
        stopActors();
    }

    public static void onEvent(GameItem item, boolean gained) {
        if (gained) {
            // Only gains add a line; it and its 30-frame counter go in at the same index of the
            // two vectors.
            hudMessages.addElement("获得" + item.name);
            counters.addElement(new Integer(30));
        }
    }

    public void draw(Graphics g) {
        ResourceLoader.drawPanel((byte) 1, 0, 0, width, height, true, 20, 2113568, 0);
        for (int i = 0; i < actors.size(); ++i) {
            drawCharacter((Character) actors.elementAt(i));
        }
        drawCharacter(player);
        for (int i = 0; i < player.popups.size(); ++i) {
            // popup[0] is the amount and popup[1] its frames left; the text rises as they run out:
            // 12 left draws it 20 above the player, 6 left 32 above. Negative amounts carry their
            // own minus sign.
            int[] popup = (int[]) player.popups.elementAt(i);
            ResourceLoader.drawText((popup[0] > 0 ? "+" : "") + popup[0], player.x,
                    player.y - 20 - (12 - popup[1]) * 2, 33, popup[0] < 0 ? 16711680 : 65280, 20);
        }
        for (int i = 0; i < hudMessages.size(); ++i) {
            ResourceLoader.drawText((String) hudMessages.elementAt(i), 4,
                    4 + i * (GameCanvas.fontHeight + 1), 20, 16777215, 20);
        }
    }

    private static void drawCharacter(Character character) {
        if (character.sprite != null) {
            character.sprite.draw(character.x, character.y, 10, null);
        } else {
            ResourceLoader.drawPanel((byte) 1, character.x, character.y, 16, 16, true, 3,
                    8421631, 10);
        }
    }

    public void update() {
        if (pendingCount > 0) {
            --pendingCount;
        }
        walk(player);
        for (int i = 0; i < actors.size(); ++i) {
            walk((Character) actors.elementAt(i));
        }
        // Walks backwards, so removing an element does not skip the next one.
        for (int i = player.popups.size() - 1; i >= 0; --i) {
            int[] popup = (int[]) player.popups.elementAt(i);
            if (--popup[1] <= 0) {
                player.popups.removeElementAt(i);
            }
        }
        for (int i = counters.size() - 1; i >= 0; --i) {
            int left = ((Integer) counters.elementAt(i)).intValue() - 1;
            if (left <= 0) {
                // Both vectors lose the same index, which keeps each message paired with its
                // counter.
                counters.removeElementAt(i);
                hudMessages.removeElementAt(i);
            } else {
                counters.setElementAt(new Integer(left), i);
            }
        }
    }

    private void walk(Character character) {
        int direction = character.direction;
        if (direction >= 0) {
            character.facing = direction;
            // Positions are clamped to 0..width and 0..height: x 2 walking left becomes max(0, -2)
            // = 0.
            character.x = Math.max(0, Math.min(width, character.x + stepX[direction]));
            character.y = Math.max(0, Math.min(height, character.y + stepY[direction]));
        }
    }

    public void tick() {
        // No keys act while pendingCount runs or the input is held elsewhere; player.direction
        // keeps its last value until stopActors runs.
        if (pendingCount > 0 || !aiActive) {
            return;
        }
        if (KeyInput.isDown(262144)) {
            // keyState is cleared first so the menu that opens does not take the same press.
            KeyInput.keyState = 0;
            GameCanvas.openNote();
        } else if (KeyInput.isDown(524288)
                && (!GameCanvas.subtitleActive || GameCanvas.skipDisabled)) {
            // While a subtitle that may be skipped runs, GameCanvas.paint takes F2 to skip it
            KeyInput.keyState = 0;
            GameCanvas.openDepotMenu();
        } else {
            // The first held mask in this order wins; with none held the player stops.
            player.direction = KeyInput.isDown(8192) ? 0 : KeyInput.isDown(16384) ? 1
                    : KeyInput.isDown(32768) ? 2 : KeyInput.isDown(65536) ? 3 : -1;
        }
    }

    /**
     * One record: the bought bag room, maxStack, money, exp and drop multiples.
     */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Only the bought room is stored: a capacity of 30 with a slotIncrement of 20 writes
            // 10.
            out.writeShort(GameItem.bagCapacity - GameItem.slotIncrement);
            out.writeInt(GameItem.maxStack);
            out.writeByte(GameItem.moneyMultiple);
            out.writeByte(GameItem.expMultiple);
            out.writeByte(GameItem.dropMultiple);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Puts the bought room back into bagCapacity (0 when nothing was saved), so initBags adds the
     * base slots to it once.
     */
    public static void loadSettings() {
        int room = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Fields are read in the order saveSettings writes them: a short, an int, then
                // three bytes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                room = in.readShort();
                GameItem.maxStack = in.readInt();
                GameItem.moneyMultiple = in.readByte();
                GameItem.expMultiple = in.readByte();
                GameItem.dropMultiple = in.readByte();
            }
            store.closeRecordStore();
        } catch (Exception error) {
            error.printStackTrace();
        }
        // Runs after a failure too, so a missing record or an error before the first field leaves
        // 0.
        GameItem.bagCapacity = (short) room;
    }
}
