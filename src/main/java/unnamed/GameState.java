/*
 * Runs the note menu and the buy menu over the bag, the equipment and the gold kept in GameItem.
 * mode (0 none, 1 note, 2 buy), inMenu and pendingNote are static and shared, while the cursor and
 * the goods list belong to the instance. setup fills the goods and selects buy mode, reset opens
 * the menu with the cursor at 0, and tick turns keys into moves, purchases, equipment swaps or
 * owner.onSceneResult calls: 0 to leave the note menu, 16 to leave the buy menu, and 1 once the
 * main-menu question is confirmed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The note menu (mode 1: bag, gold, equipment, stats) and the buy menu (mode 2). Keys in the note
 * menu: 5/fire uses (kind 2) or equips the chosen item, or takes off the chosen equipment; * drops,
 * # sorts the bag, the left soft key asks to go to the main menu, the right one goes back.
 */
public final class GameState extends BaseCanvas {
    public static int mode;
    public static boolean inMenu;
    public static String pendingNote;
    // The equipment slot of each item kind, -1 where it is not worn.
    private static final int[] slotOfKind = { 0, 1, -1, -1, -1, -1, -1, 2, 3 };
    private int cursor;
    private GameItem[] goods;

    public GameState(int w, int h, GameCallback owner) {
        setSize(w, h);
        this.owner = owner;
    }

    /**
     * For an item that did not fit in the bag: it goes to the depot, and the note tells of it.
     */
    public static void addItem(GameItem item) {
        // When addToTemp returns false, no note is set.
        if (GameItem.addToTemp(item)) {
            pendingNote = "物品栏已满," + item.getLabel() + "放入仓库";
        }
    }

    public static void reload() {
        mode = 0;
        inMenu = false;
    }

    public static void refresh() {
        mode = 1;
    }

    public static void redraw() {
        // The note shows once and is then cleared, so a later call does not repeat it.
        if (pendingNote != null) {
            GameCanvas.showMessage(pendingNote, 2000, 300);
            pendingNote = null;
        }
    }

    public void reset() {
        setState(1);
        cursor = 0;
        inMenu = true;
    }

    public void setup(int kind, int count, int firstId) {
        mode = 2;
        goods = new GameItem[count];
        for (int i = 0; i < count; ++i) {
            // Goods are numbered from firstId: firstId 100 and count 3 give ids 100, 101 and 102,
            // each with count 0. The cursor is not reset here.
            goods[i] = GameItem.create(kind, firstId + i, 0);
        }
    }

    public void close() {
        inMenu = false;
    }

    public void dismiss() {
        close();
        mode = 0;
        setState(0);
    }

    public void draw(Graphics g) {
        int x = (GameCanvas.screenWidth - width) / 2;
        int y = (GameCanvas.screenHeight - height) / 2;
        int line = GameCanvas.fontHeight + 1;
        ResourceLoader.drawPanel((byte) 1, x, y, width, height, true, 20, 3158064, 1000);
        ResourceLoader.drawText((mode == 2 ? "商店 " : "物品 ") + "金钱:" + GameItem.gold, x + 4, y + 2,
                20, 16776960, 1001);
        int rows = rowCount();
        // Seven rows show, with the cursor fourth where possible: 12 rows and cursor 10 give first
        // = max(0, min(7, 5)) = 5.
        int first = Math.max(0, Math.min(cursor - 3, rows - 7));
        for (int i = first; i < Math.min(rows, first + 7); ++i) {
            int top = y + 4 + (i - first + 1) * line;
            if (i == cursor) {
                ResourceLoader.drawPanel((byte) 1, x + 2, top, width - 4, line, true, 20, 8413184, 1001);
            }
            ResourceLoader.drawText(rowText(i), x + 4, top, 20, 16777215, 1002);
        }
        if (mode != 2) {
            Monster p = GameScreen.player;
            // The stats sit on rows 9 and 10, below the seven list rows.
            ResourceLoader.drawText("生命" + p.health + "/" + p.maxHealth + " 魔法" + p.magic + "/"
                    + p.maxMagic, x + 4, y + 4 + 9 * line, 20, 16777215, 1001);
            ResourceLoader.drawText("阶" + p.rank + " 攻" + p.attackBase + " 魔" + p.magicBase + " 力"
                    + p.attack + " 防" + p.defense + " 气" + p.mana, x + 4, y + 4 + 10 * line, 20,
                    16777215, 1001);
        }
        ResourceLoader.drawText(mode == 2 ? "" : "菜单", x + 2, y + height - 2, 36, 16777215, 1001);
        ResourceLoader.drawText("返回", x + width - 2, y + height - 2, 40, 16777215, 1001);
    }

    // Buy mode lists the goods; note mode the bag, then the equipment slots.
    private int rowCount() {
        return mode == 2 ? goods.length : GameItem.bag.length + GameItem.equipped.length;
    }

    private String rowText(int i) {
        if (mode == 2) {
            return goods[i].name + " " + goods[i].price;
        }
        GameItem[] bag = GameItem.bag;
        // Rows past the bag index the equipment: with a 10-slot bag, row 11 shows equipped[1]
        // labelled 装备2.
        GameItem item = i < bag.length ? bag[i] : GameItem.equipped[i - bag.length];
        String text = i < bag.length ? "" : "装备" + (i - bag.length + 1) + ":";
        if (item == null) {
            return text + "--";
        }
        return text + item.getLabel() + (item.quantity > 1 ? " x" + item.quantity : "");
    }

    public void tick() {
        // While the question shows, only the two soft keys act: the left one confirms and reports
        // 1, the right one just closes it.
        if (GameCanvas.confirmShown) {
            if (KeyInput.isDown(262144)) {
                GameCanvas.hideConfirm(false);
                owner.onSceneResult(sceneId, 1, 0);
            } else if (KeyInput.isDown(524288)) {
                GameCanvas.hideConfirm(false);
            }
        } else {
            int rows = rowCount();
            if (KeyInput.isDown(8192)) {
                cursor = (cursor + rows - 1) % rows;
            } else if (KeyInput.isDown(16384)) {
                cursor = (cursor + 1) % rows;
            } else if (KeyInput.isDown(524288)) {
                owner.onSceneResult(sceneId, mode == 2 ? 16 : 0, 0);
            } else if (KeyInput.isDown(131136)) {
                if (mode == 2) {
                    buy(goods[cursor]);
                } else {
                    choose();
                }
            } else if (mode != 2 && KeyInput.isDown(262144)) {
                GameCanvas.showConfirm("返回主菜单?");
            } else if (mode != 2 && KeyInput.isDown(2048) && cursor < GameItem.bag.length) {
                // Dropping works only on bag rows, never on the equipment rows.
                GameItem.removeOne(cursor);
            } else if (mode != 2 && KeyInput.isDown(4096)) {
                GameItem.sortBag();
            }
        }
        KeyInput.keyState = 0;
    }

    private static void buy(GameItem item) {
        // Gold is taken only after addToBag succeeds, so a full bag costs nothing.
        if (GameItem.gold < item.price) {
            GameCanvas.showMessage("金钱不足", 1500, 0);
        } else if (GameItem.addToBag(GameItem.create(item.kind, item.itemId, 0))) {
            GameItem.addGold(-item.price);
        }
    }

    private void choose() {
        Monster player = GameScreen.player;
        GameItem[] bag = GameItem.bag;
        if (cursor >= bag.length) {
            // Taking off needs a free bag slot; the slot is emptied before the item goes into the
            // bag.
            int slot = cursor - bag.length;
            GameItem worn = GameItem.equipped[slot];
            if (worn != null && !GameItem.isBagFull()) {
                GameItem.equip(player, slot, null);
                GameItem.addToBag(worn);
            }
            return;
        }
        GameItem item = bag[cursor];
        if (item == null) {
            return;
        }
        if (item.kind == 2) {
            GameItem.useItem(player, item);
            GameItem.removeOne(cursor);
        } else if (item.kind < slotOfKind.length && slotOfKind[item.kind] >= 0) {
            int slot = slotOfKind[item.kind];
            GameItem worn = GameItem.equipped[slot];
            // On success, the previously worn item, or null, takes the equipped item's bag slot,
            // so the two swap.
            if (GameItem.equip(player, slot, item)) {
                bag[cursor] = worn;
            }
        }
    }
}
