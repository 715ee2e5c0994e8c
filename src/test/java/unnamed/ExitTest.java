/*
 * Checks both ways out: the exit label of rules.s, and the menu's second item, confirmed after
 * Host.restart starts a new MIDlet.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

public class ExitTest {
    @Test
    public void menuExitAndGameExitEndTheMidlet() {
        Host.toMap();
        Host.run("rules.s", "exit");
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != BeginMidlet.instance());
        Host.restart();
        Host.run("menu.s", "menu");
        MenuScene.cursor = 1;
        Host.press(-5);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != BeginMidlet.instance());
    }
}
