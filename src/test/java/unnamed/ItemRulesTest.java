/*
 * Checks GameItem's bag rules on a fresh bag: gold stacking up to maxStack, kinds 2 and 3 stacking
 * to 99, removing, expanding and sorting. It also covers the per-kind records and the effects of
 * using and equipping items on a Monster.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ItemRulesTest {
    @Before
    public void emptyBags() {
        Host.start();
        GameItem.maxStack = 9999;
        GameItem.bagCapacity = 0;
        GameItem.initBags();
    }

    /**
     * Renders the bag as words: - for an empty slot, the count for gold (kind 4), kind:id x
     * quantity otherwise, with trailing empty slots cut off.
     */
    private static String stacks() {
        StringBuilder text = new StringBuilder();
        for (GameItem item : GameItem.bag) {
            text.append(item == null ? "-" : item.kind == 4 ? "" + item.count : item.kind + ":" + item.itemId + "x" + item.quantity).append(' ');
        }
        return text.toString().trim().replaceAll("( -)+$", "");
    }

    @Test
    public void goldStacks() {
        assertTrue(GameItem.addGold(25000));
        // 25000 fills two 9999 stacks and leaves 25000 - 19998 = 5002 in a third.
        assertEquals("9999 9999 5002", stacks());
        // Topping up the partial stack carries the excess to a new one.
        GameItem.addGold(5000);
        // 5002 + 4997 makes 9999, and the other 3 start a fourth stack.
        assertEquals("9999 9999 9999 3", stacks());
        assertEquals(3, GameItem.partialGold);
        // A spend takes whole stacks first, then the leftover.
        assertTrue(GameItem.addGold(-15000));
        // From 30000, the remaining 15000 sits as 5001 + 9999, with the first slot emptied and the
        // partial stack now 5001.
        assertEquals("- 5001 9999", stacks());
        assertEquals(5001, GameItem.partialGold);
        assertEquals(15000, GameItem.gold);
        // An overspend fails with gold unchanged, and adding 0 also returns false.
        assertFalse(GameItem.addGold(-15001));
        assertEquals(15000, GameItem.gold);
        assertFalse(GameItem.addGold(0));
    }

    @Test
    public void kindsTwoAndThreeStackTo99() {
        for (int i = 0; i < 100; ++i) {
            GameItem.addToBag(GameItem.create(2, 1, 0));
        }
        GameItem.addToBag(GameItem.create(3, 1, 0));
        GameItem.addToBag(GameItem.create(0, 1, 0));
        GameItem.addToBag(GameItem.create(0, 1, 0));
        // 100 units become 99 + 1, while each kind 0 item takes its own slot; countItems adds over
        // all stacks.
        assertEquals("2:1x99 2:1x1 3:1x1 0:1x1 0:1x1", stacks());
        assertEquals(100, GameItem.countItems(2, 1));
        assertEquals(2, GameItem.countItems(0, 1));
    }

    @Test
    public void removingTakesOneFromTheFirstMatch() {
        GameItem.addToBag(GameItem.create(2, 1, 0));
        GameItem.addToBag(GameItem.create(2, 1, 0));
        GameItem.addGold(500);
        GameItem.addToBag(GameItem.create(0, 1, 0));
        GameItem.removeItem(2, 1);
        // One unit came off the first kind 2 stack; the next removeItem empties that slot and the
        // last finds nothing to remove.
        assertEquals("2:1x1 500 0:1x1", stacks());
        GameItem.removeOne(1);
        assertEquals(0, GameItem.gold);
        assertEquals(0, GameItem.partialGold);
        GameItem.removeItem(2, 1);
        GameItem.removeItem(2, 1);
        assertEquals("- - 0:1x1", stacks());
    }

    @Test
    public void expandBagKeepsTheSlots() {
        GameItem.bag[17] = GameItem.create(0, 1, 0);
        GameItem.expandBag(2);
        assertEquals(30, GameItem.bag.length);
        assertEquals(0, GameItem.bag[17].kind);
        // 30 slots with one filled leave 29 empty, and 29 - 17 = 12.
        assertEquals(12, GameItem.countEmptySlots() - 17);
    }

    @Test
    public void sortPutsKindsHighestFirstGoldAfterAndIdsAscending() {
        GameItem.bag[0] = GameItem.create(0, 2, 0);
        GameItem.bag[2] = GameItem.create(2, 1, 0);
        GameItem.addGold(100);
        GameItem.bag[5] = GameItem.create(0, 1, 0);
        GameItem.sortBag();
        // Kind 2 comes before kind 0, ids ascend within a kind and gold comes last, with the gaps
        // closed.
        assertEquals("2:1x1 0:1x1 0:2x1 100", stacks());
    }

    @Test
    public void eachKindLoadsItsRecord() {
        assertEquals("铁剑:普通的铁剑", GameItem.create(0, 1, 0).getLabel());
        assertEquals(50, GameItem.create(0, 1, 0).count);
        assertEquals(5, GameItem.create(0, 1, 0).bonuses[0]);
        assertEquals(20, GameItem.create(1, 1, 0).health);
        assertEquals(12, GameItem.create(2, 4, 0).effectId);
        assertEquals("信件:交给村长的信", GameItem.create(3, 1, 0).getLabel());
        assertEquals("金钱700", GameItem.create(4, 0, 700).getLabel());
        assertEquals("可以增加物品栏数量", GameItem.create(5, 0, 0).getLabel());
        assertEquals("任务信息", GameItem.create(6, 0, 0).getLabel());
        assertEquals(15, GameItem.create(7, 1, 0).health);
        assertEquals(3, GameItem.create(8, 1, 0).defense);
        assertEquals(14, GameItem.create(8, 1, 0).sprite.getFrame());
    }

    @Test
    public void useItemEffects() {
        Monster player = new Monster(null);
        player.changeHealth(-80);
        player.changeMana(-40);
        assertTrue(GameItem.useItem(player, GameItem.create(2, 1, 0)));
        // The player starts at 100 health and 50 mana; after -80 and -40, the item lifts 20 and 10
        // to 30 and 40.
        assertEquals(30, player.health);
        assertEquals(40, player.magic);
        assertEquals(30, ((int[]) player.popups.lastElement())[0]);
        GameItem.useItem(player, GameItem.create(2, 3, 0));
        assertEquals(100, player.health);
        assertEquals(50, player.magic);
        GameItem.useItem(player, GameItem.create(2, 4, 0));
        int change = ((int[]) player.popups.lastElement())[0];
        // The kind 2, id 4 item either restores to 100 or takes 30, and the sign of the last popup
        // tells which.
        assertEquals(change > 0 ? 100 : 70, player.health);
        Game.bonusActive = false;
        GameItem.useItem(player, GameItem.create(2, 5, 0));
        assertTrue(Game.bonusActive);
        assertFalse(GameItem.useItem(player, null));
    }

    @Test
    public void buffEquipmentRaisesAndRestores() {
        Monster player = new Monster(null);
        assertTrue(GameItem.equip(player, 1, GameItem.create(1, 1, 0)));
        assertEquals(110, player.maxHealth);
        assertEquals(30, player.attack);
        assertTrue(GameItem.equip(player, 1, null));
        // Taking the item off restores maxHealth and attack exactly.
        assertEquals(100, player.maxHealth);
        assertEquals(10, player.attack);
    }
}
