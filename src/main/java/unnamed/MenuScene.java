/*
 * Draws the two-item menu centred below mid-screen and handles its keys. Either key in the first
 * mask steps the cursor down, wrapping after the last item. The other mask either starts the game
 * script or ends the MIDlet, depending on the cursor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import basic.BeginMidlet;

/**
 * The main menu: 开始游戏 runs startLabel of begin.s, 退出游戏 ends the MIDlet.
 */
public final class MenuScene extends BaseCanvas {
    public static String startLabel;
    static int cursor;
    public Integer savedState;
    private static final String[] items = { "开始游戏", "退出游戏" };

    public MenuScene(int w, int h) {
        setSize(w, h);
    }

    public void open() {
        setState(1);
        GameState.inMenu = true;
    }

    public void draw(Graphics g) {
        ResourceLoader.drawPanel((byte) 1, 0, 0, width, height, true, 20, 0, 0);
        for (int i = 0; i < items.length; ++i) {
            // Rows start at half height, fontHeight + 8 apart; the 100-wide highlight at depth 1
            // sits 2 pixels above its row, under the text at depth 2.
            int y = height / 2 + i * (GameCanvas.fontHeight + 8);
            if (i == cursor) {
                ResourceLoader.drawPanel((byte) 1, width / 2, y - 2, 100, GameCanvas.fontHeight + 4,
                        true, 17, 8421504, 1);
            }
            ResourceLoader.drawText(items[i], width / 2, y, 17, 16777215, 2);
        }
    }

    public void tick() {
        if (KeyInput.isDown(8192 | 16384)) {
            cursor = (cursor + 1) % items.length;
        } else if (KeyInput.isDown(131136)) {
            if (cursor == 0) {
                savedState = new Integer(cursor);
                owner.onSceneResult(sceneId, 0, 0);
                ResourceLoader.loadScript("/gamess/begin.s", owner).executeLabel(startLabel);
            } else {
                BeginMidlet.exitApp();
            }
        }
        KeyInput.keyState = 0;
    }
}
