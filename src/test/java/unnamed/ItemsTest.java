/*
 * Runs labels of the items.s script through Host and checks both the script variables they leave
 * and the static GameItem, GameState, GameScreen and GameCanvas state they change. Before each
 * test the bag capacity and stack limit are set and stored with GameScreen.saveSettings, and only
 * then does the init label run, so every test starts from the same bag. Host.var returns script
 * variables as text, so script results are compared as strings, while direct field checks compare
 * ints.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ItemsTest {
    @Before
    public void newGame() {
        Host.toMap();
        // No bought room and the base money limit, saved as the game keeps its settings.
        GameItem.bagCapacity = GameItem.slotIncrement;
        GameItem.maxStack = 9999;
        GameScreen.saveSettings();
        // init runs after the save, so it reads the capacity and stack limit stored just above.
        Host.run("items.s", "init");
    }

    /**
     * Adds up the counts of the bag slots whose kind is 4, the stacks the gold tests compare with
     * money. Null slots are skipped, so an empty bag gives 0.
     */
    private static int goldInBag() {
        int total = 0;
        for (int i = 0; i < GameItem.bag.length; ++i) {
            if (GameItem.bag[i] != null && GameItem.bag[i].kind == 4) {
                total += GameItem.bag[i].count;
            }
        }
        return total;
    }

    @Test
    public void gainingAndLosingItems() {
        Script script = Host.run("items.s", "gain");
        assertEquals("2", Host.var(script, "got"));
        assertEquals("2", Host.var(script, "num"));
        assertEquals("false", Host.var(script, "full"));
        assertEquals("17", Host.var(script, "free"));
        assertEquals("false", Host.var(script, "worn"));
        assertEquals("1", Host.var(script, "left"));
        // Slot 1 holding a kind-0 item and the HUD line show that the gain landed in the bag and
        // was announced.
        assertEquals(0, GameItem.bag[1].kind);
        assertTrue(GameScreen.hudMessages.contains("获得大还丹"));
    }

    @Test
    public void whatDoesNotFitGoesToTheDepotWithANote() {
        // With the bag full, the extra weapons go to tempBag, where 6 slots stay empty. The
        // overflow notice goes to the shown message queue, not to pendingNote.
        Script script = Host.run("items.s", "full");
        assertEquals("18", Host.var(script, "weapons"));
        assertEquals(6, countEmpty(GameItem.tempBag));
        assertNull(GameState.pendingNote);
        assertTrue(GameCanvas.messageShown);
        assertTrue(GameCanvas.messageQueue.contains("物品栏已满,铁剑:普通的铁剑放入仓库"));
    }

    /**
     * Counts the null entries, so an array of n empty slots returns n.
     */
    private static int countEmpty(GameItem[] items) {
        int empty = 0;
        for (int i = 0; i < items.length; ++i) {
            empty += items[i] == null ? 1 : 0;
        }
        return empty;
    }

    @Test
    public void goldIsHeldAsStacksThatAddUp() {
        // money reads 25000, and refused still reads 25000 after a gain that did not fit. gained
        // is 500 more (25500), and spent is 10000 less (15500), which goldInBag confirms by
        // summing the kind-4 stacks.
        Script script = Host.run("items.s", "gold");
        assertEquals("25000", Host.var(script, "money"));
        assertEquals("5002", Host.var(script, "partial"));
        assertEquals("25000", Host.var(script, "refused"));
        assertEquals("1", Host.var(script, "coins"));
        assertEquals("25500", Host.var(script, "gained"));
        assertEquals("15500", Host.var(script, "spent"));
        assertEquals(15500, goldInBag());
        assertEquals("999999", Host.var(script, "max"));
    }

    @Test
    public void moneyLimitRedistributesTheStacks() {
        // With a 10000 limit, 25000 gold ends with a 5000 stack, consistent with 10000 + 10000 +
        // 5000. The bag sum still equals GameItem.gold.
        Script script = Host.run("items.s", "limit");
        assertEquals("10000", Host.var(script, "limit"));
        assertEquals("5000", Host.var(script, "partial"));
        assertEquals(25000, goldInBag());
        assertEquals(25000, GameItem.gold);
    }

    @Test
    public void bagSizeAndSettingsAreKeptAcrossInitGame() {
        Script script = Host.run("items.s", "bag");
        assertEquals("4", Host.var(script, "grid"));
        assertEquals("5", Host.var(script, "games"));
        assertEquals("6", Host.var(script, "grown"));
        script = Host.run("items.s", "settings");
        assertEquals("3", Host.var(script, "money"));
        assertEquals("4", Host.var(script, "exp"));
        assertEquals("5", Host.var(script, "drop"));
        // What the RecordStore keeps comes back when the game loads its settings.
        GameItem.moneyMultiple = 1;
        GameItem.dropMultiple = 1;
        GameScreen.loadSettings();
        assertEquals(3, GameItem.moneyMultiple);
        assertEquals(5, GameItem.dropMultiple);
        // init is run twice and grid stays 4 both times, so a repeated init neither grows nor
        // resets the bag size.
        script = Host.run("items.s", "init");
        assertEquals("4", Host.var(script, "grid"));
        script = Host.run("items.s", "init");
        assertEquals("4", Host.var(script, "grid"));
    }

    @Test
    public void depotTakesItemsAndGold() {
        // The depot label leaves a kind-8 item in depot slot 0 and a 700 stack in slot 1, and
        // tempGold matches that stack's count.
        Host.run("items.s", "depot");
        assertEquals(8, GameItem.tempBag[0].kind);
        assertEquals(700, GameItem.tempGold);
        assertEquals(700, GameItem.tempBag[1].count);
    }

    @Test
    public void saveRevertAndClear() {
        Script script = Host.run("items.s", "save");
        assertEquals("50", Host.var(script, "saved"));
        assertEquals("100", Host.var(script, "back"));
        assertEquals("0", Host.var(script, "cleared"));
        // After the save, revert and clear steps, the bag array length matches bagCapacity again.
        assertEquals(GameItem.bagCapacity, GameItem.bag.length);
    }

    @Test
    public void fixedAnswers() {
        Script script = Host.run("items.s", "answers");
        assertEquals("99999", Host.var(script, "num"));
        assertEquals("1", Host.var(script, "channel"));
        assertEquals("false", Host.var(script, "touch"));
    }
}
