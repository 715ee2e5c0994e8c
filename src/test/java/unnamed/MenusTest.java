/*
 * Drives the game with key presses on the Host canvas and checks the scene on layer 0, the
 * player's stats, and the bag, depot and gold. Each test starts on the map after menus.s's setup
 * label and a one-second sleep. LEFT_SOFT opens the note scene, RIGHT_SOFT goes back or on to the
 * depot, and FIRE acts on the selected row. The sleeps give the game loop time to take the input,
 * so results depend on the timing between presses.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {
    // Device key codes: arrows, fire, soft keys, * and #.
    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Before
    public void mapWithItems() {
        Host.toMap();
        Host.run("menus.s", "setup");
        Host.sleep(1000);
    }

    /**
     * Joins attack base, magic base, mana, level and move speed into one string, so a whole set of
     * stats can be compared before and after equipping.
     */
    private static String stats() {
        Monster p = GameScreen.player;
        return p.attackBase + " " + p.magicBase + " " + p.mana + " " + p.level + " " + p.moveSpeed;
    }

    @Test
    public void mapWaitsThenWalksAndOpensTheMenus() {
        // Right after setup the map ignores a press and x stays the same. Only after 800 ms does a
        // RIGHT held for 400 ms move the player.
        Host.run("menus.s", "setup");
        int x = GameScreen.player.x;
        Host.press(RIGHT);
        assertEquals(x, GameScreen.player.x);
        Host.sleep(800);
        Host.canvas.keyPressed(RIGHT);
        Host.sleep(400);
        Host.canvas.keyReleased(RIGHT);
        Host.sleep(200);
        assertTrue(GameScreen.player.x > x);
        assertEquals(-1, GameScreen.player.direction);
        // The soft keys go in a cycle. LEFT_SOFT opens noteScene in mode 1, and RIGHT_SOFT goes to
        // the map, then to a DepotScene, then back to the map, where the AI is active again.
        Host.press(LEFT_SOFT);
        assertSame(GameCanvas.noteScene, Host.layer(0));
        assertEquals(1, GameState.mode);
        Host.press(RIGHT_SOFT);
        assertSame(GameCanvas.mapScene, Host.layer(0));
        Host.press(RIGHT_SOFT);
        assertTrue(Host.layer(0) instanceof DepotScene);
        Host.press(RIGHT_SOFT);
        assertSame(GameCanvas.mapScene, Host.layer(0));
        assertTrue(GameScreen.aiActive);
    }

    @Test
    public void useHealsWithAPopupAndRemovesOne() {
        // Health drops by 60, then using bag row 0 brings it to 90 and magic to 50. The first
        // popup records 50, and taking the only item empties the slot.
        GameScreen.player.changeHealth(-60);
        Host.press(LEFT_SOFT);
        Host.press(FIRE);
        assertEquals(90, GameScreen.player.health);
        assertEquals(50, GameScreen.player.magic);
        assertEquals(50, ((int[]) GameScreen.player.popups.elementAt(0))[0]);
        assertNull(GameItem.bag[0]);
    }

    @Test
    public void equipRefusesTooLowARankAndUnequipPutsTheStatsBack() {
        String before = stats();
        Host.press(LEFT_SOFT);
        // Row 2 holds an item the player's rank is too low for, so FIRE leaves the stats
        // unchanged, the item stays in the bag and nothing is equipped.
        Host.press(DOWN);
        Host.press(DOWN);
        Host.press(FIRE);
        assertEquals(before, stats());
        assertEquals(0, GameItem.bag[2].kind);
        assertNull(GameItem.equipped[0]);
        // Row 1 can be equipped, which sets the stats to "15 12 13 1 2" and empties bag[1].
        Host.press(UP);
        Host.press(FIRE);
        assertEquals("15 12 13 1 2", stats());
        assertNull(GameItem.bag[1]);
        // Equipment slot 1 comes after the bag's 18 rows.
        for (int i = 0; i < 5; ++i) {
            Host.press(UP);
        }
        Host.press(FIRE);
        assertEquals(before, stats());
        assertNull(GameItem.equipped[0]);
        // Unequipping returns the item to the bag, so countItems(0, 1) reads 1.
        assertEquals(0, GameItem.countItems(0, 1) - 1);
    }

    @Test
    public void dropSortBackAndBackToTheMainMenu() {
        Host.press(LEFT_SOFT);
        // 42 is the * key and drops the item in slot 0. 35 is the # key and sorts, which moves the
        // kind-0 item into slot 0.
        Host.press(42);
        assertNull(GameItem.bag[0]);
        Host.press(35);
        assertEquals(0, GameItem.bag[0].kind);
        Host.press(RIGHT_SOFT);
        assertSame(GameCanvas.mapScene, Host.layer(0));
        // After the note label, LEFT_SOFT raises a confirm and RIGHT_SOFT dismisses it, staying on
        // noteScene. Two more LEFT_SOFT presses reach a MenuScene.
        Host.run("menus.s", "note");
        Host.press(LEFT_SOFT);
        assertTrue(GameCanvas.confirmShown);
        Host.press(RIGHT_SOFT);
        assertFalse(GameCanvas.confirmShown);
        assertSame(GameCanvas.noteScene, Host.layer(0));
        Host.press(LEFT_SOFT);
        Host.press(LEFT_SOFT);
        assertTrue(Host.layer(0) instanceof MenuScene);
    }

    @Test
    public void buyTakesThePriceOrSaysMoneyIsShort() {
        Script script = Host.run("menus.s", "buy");
        // FIRE buys the first row and leaves 80 gold. Two FIREs on the third row spend that 80 for
        // one (2, 3) item. A further FIRE changes nothing and queues 金钱不足.
        Host.press(FIRE);
        assertEquals(80, GameItem.gold);
        assertEquals(1, GameItem.countItems(2, 1));
        Host.press(DOWN);
        Host.press(DOWN);
        Host.press(FIRE);
        Host.press(FIRE);
        assertEquals(0, GameItem.gold);
        assertEquals(1, GameItem.countItems(2, 3));
        Host.press(FIRE);
        assertEquals(1, GameItem.countItems(2, 3));
        assertTrue(GameCanvas.messageQueue.contains("金钱不足"));
        // The script waits while the shop is open, so after stays unset until RIGHT_SOFT closes
        // the shop and waitFor sees the script resume.
        assertNull(Host.var(script, "after"));
        Host.press(RIGHT_SOFT);
        Host.waitFor(() -> Host.var(script, "after") != null);
        assertSame(GameCanvas.mapScene, Host.layer(0));
    }

    @Test
    public void depotMovesAStackAndKeepsTheGold() {
        // From the map, RIGHT_SOFT opens the depot and FIRE on the fourth row moves all 100 gold
        // into it. RIGHT switches sides and FIRE brings the gold back, leaving depot slot 0 empty.
        Host.press(RIGHT_SOFT);
        Host.press(DOWN);
        Host.press(DOWN);
        Host.press(DOWN);
        Host.press(FIRE);
        assertEquals(0, GameItem.gold);
        assertEquals(100, GameItem.tempGold);
        Host.press(RIGHT);
        Host.press(FIRE);
        assertEquals(100, GameItem.gold);
        assertEquals(0, GameItem.tempGold);
        assertNull(GameItem.tempBag[0]);
        Host.press(RIGHT_SOFT);
        assertSame(GameCanvas.mapScene, Host.layer(0));
    }
}
