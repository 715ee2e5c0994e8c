/*
 * Lets the player move items, one of the chosen stack at a time, between the bag (GameItem.bag,
 * gold) and the depot (GameItem.tempBag, tempGold). page is static, so the screen reopens on the
 * page it was left on, and the cursor restarts at 0 whenever the page flips. skin must be set
 * before draw is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Page 0 the bag, page 1 the depot (left/right switch); 5/fire moves one of the chosen stack
 * across, gold with its count; the right soft key goes back.
 */
public final class DepotScene extends BaseCanvas {
    public static int page;
    public int cursor;
    public boolean ready;
    public SkinLoader skin;

    public DepotScene(int w, int h, GameCallback owner) {
        setSize(w, h);
        sceneId = 2010;
        this.owner = owner;
    }

    public void draw(Graphics g) {
        int x = (GameCanvas.screenWidth - width) / 2;
        int y = (GameCanvas.screenHeight - height) / 2;
        int line = GameCanvas.fontHeight + 1;
        skin.drawFrame(x, y, width, height, 1000);
        GameItem[] items = page == 0 ? GameItem.bag : GameItem.tempBag;
        ResourceLoader.drawText((page == 0 ? "背包 金钱:" + GameItem.gold : "仓库 金钱:"
                + GameItem.tempGold), x + 6, y + 4, 20, 16776960, 1001);
        // Ten rows show, with the cursor kept fourth from the top where possible: 20 items and
        // cursor 15 give first = max(0, min(11, 10)) = 10, so rows 10 to 19 show.
        int first = Math.max(0, Math.min(cursor - 4, items.length - 10));
        for (int i = first; i < Math.min(items.length, first + 10); ++i) {
            int top = y + 6 + (i - first + 1) * line;
            if (i == cursor) {
                ResourceLoader.drawPanel((byte) 1, x + 4, top, width - 8, line, true, 20, 8413184, 1001);
            }
            GameItem item = items[i];
            ResourceLoader.drawText(item == null ? "--" : item.getLabel()
                    + (item.quantity > 1 ? " x" + item.quantity : ""), x + 6, top, 20, 16777215, 1002);
        }
        ResourceLoader.drawText("返回", x + width - 4, y + height - 4, 40, 16777215, 1001);
    }

    public void tick() {
        GameItem[] items = page == 0 ? GameItem.bag : GameItem.tempBag;
        if (KeyInput.isDown(8192)) {
            cursor = (cursor + items.length - 1) % items.length;
        } else if (KeyInput.isDown(16384)) {
            cursor = (cursor + 1) % items.length;
        } else if (KeyInput.isDown(32768 | 65536)) {
            // Either of the two masks flips the page; the cursor restarts at 0 because the other
            // array may be shorter.
            page = 1 - page;
            cursor = 0;
        } else if (KeyInput.isDown(524288)) {
            owner.onSceneResult(sceneId, 0, 0);
        } else if (KeyInput.isDown(131136) && items[cursor] != null) {
            move(items[cursor]);
        }
        // Cleared so that one press acts only once.
        KeyInput.keyState = 0;
    }

    private void move(GameItem item) {
        // The copy carries kind, id and count, so the receiving side gets one unit of the chosen
        // stack.
        GameItem copy = GameItem.create(item.kind, item.itemId, item.count);
        if (page == 0) {
            if (GameItem.addToTemp(copy)) {
                GameItem.removeOne(cursor);
            }
        } else if (GameItem.addToBag(copy)) {
            // Kind 4 is gold: its count leaves tempGold, and a count other than maxStack also
            // zeroes tempPartialGold.
            if (item.kind == 4) {
                GameItem.tempGold -= item.count;
                if (item.count != GameItem.maxStack) {
                    GameItem.tempPartialGold = 0;
                }
            }
            // The depot slot empties once its last unit has gone to the bag.
            item.quantity -= 1;
            if (item.quantity <= 0) {
                GameItem.tempBag[cursor] = null;
            }
        }
    }
}
