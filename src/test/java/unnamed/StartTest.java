/*
 * Starts the MIDlet under MicroEmulator through Host and checks startup into the map, the
 * script-language rules, logo scenes, key-state bits, and pausing and resuming. Some tests begin
 * with Host.start and others with Host.toMap. Effects that happen on the game thread are polled
 * for with Host.waitFor instead of being asserted at once.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

public class StartTest {
    @Test
    public void startShowsLogosThenMenuThenMap() {
        GameCanvas canvas = Host.start();
        // The display switches to the canvas only after start returns, so the test polls until the
        // canvas is current.
        Host.waitFor(() -> Display.getDisplay(BeginMidlet.instance()).getCurrent() == canvas);
        Host.toMap();
        // 是 to the music question, the logo scene gone with its images, begin.s's start label run.
        assertEquals(100, GameCanvas.musicVolume);
        assertNull(LogoScene.logoImage);
        assertEquals("/music/menu.mid", GameCanvas.musicPath);
        assertSame(GameCanvas.mapScene, Host.layer(0));
        assertNull(Host.layer(1));
        assertTrue(GameItem.bag.length >= 18);
    }

    @Test
    public void scriptRules() {
        // skipped and never stay unset, showing the lines that would set them are not run, while
        // the lines around them set one, three, bool and num and queue "a b c".
        Script script = Host.run("rules.s", "rules");
        assertEquals("1", Host.var(script, "one"));
        assertNull(Host.var(script, "skipped"));
        assertEquals("3", Host.var(script, "three"));
        assertEquals("false", Host.var(script, "bool"));
        assertNull(Host.var(script, "never"));
        assertEquals("99999", Host.var(script, "num"));
        assertTrue(GameCanvas.messageQueue.contains("a b c"));
    }

    @Test
    public void pausedScriptGoesOnWhenReleased() {
        // The wait label stops on a message, so run returns with the script unfinished and after
        // still unset.
        Script script = Host.run("rules.s", "wait");
        assertFalse(script.finished);
        assertNull(Host.var(script, "after"));
        // The message times out after 300 ms, which releases the script; clearScript then drops $after.
        Host.waitFor(() -> script.finished && !SceneManager.waiting.contains(script));
        assertTrue(script.variables.isEmpty());
    }

    @Test
    public void eachLogoLetsTheScriptGoOn() {
        Host.toMap();
        // The logo steps set image, sprite and frames in turn, then logoType becomes 3. music
        // stays unset until -7, the right soft key, answers the music prompt.
        Script script = Host.run("rules.s", "logos");
        LogoScene logo = (LogoScene) Host.layer(0);
        assertEquals(3, logo.bgColor1);
        Host.waitFor(() -> Host.var(script, "image") != null);
        Host.waitFor(() -> Host.var(script, "sprite") != null);
        Host.waitFor(() -> Host.var(script, "frames") != null);
        Host.waitFor(() -> LogoScene.logoType == 3);
        assertNull(Host.var(script, "music"));
        Host.press(-7);
        Host.waitFor(() -> Host.var(script, "music") != null);
        // That answer sets the volume to 0, removes the logo layer and releases its frames. The
        // volume is set back to 100 so later tests keep the music on.
        assertEquals(0, GameCanvas.musicVolume);
        assertFalse(GameCanvas.containsLayer(logo));
        assertNull(LogoScene.logoFrames);
        GameCanvas.setMusicVolume(100);
    }

    @Test
    public void keysSetTheirBits() {
        GameCanvas canvas = Host.start();
        // 53 is the 5 key. The first press sets bit 131136 without repeatKey, keyState reads 1
        // after release, and a second press reports a repeat.
        canvas.keyPressed(53);
        assertTrue(KeyInput.isDown(131136));
        assertFalse(GameCanvas.repeatKey);
        canvas.keyReleased(53);
        assertEquals(1, KeyInput.keyState);
        canvas.keyPressed(53);
        assertTrue(GameCanvas.repeatKey);
        canvas.keyReleased(53);
    }

    @Test
    public void hidingPausesUntilAKeyAfterAFewFrames() {
        GameCanvas canvas = Host.toMap();
        canvas.hideNotify();
        assertTrue(BeginMidlet.paused);
        assertTrue(GameCanvas.messageQueue.contains("暂停"));
        // The key that came with the pause does not end it.
        canvas.keyPressed(48);
        Host.sleep(100);
        canvas.keyReleased(48);
        assertTrue(BeginMidlet.paused);
        // After a further 400 ms, a new press of the 0 key ends the pause and removes the message.
        Host.sleep(400);
        Host.press(48);
        assertFalse(BeginMidlet.paused);
        assertFalse(GameCanvas.messageQueue.contains("暂停"));
    }

    @Test
    public void pauseAppReleasesCachesOnceAndStartAppResumes() throws Exception {
        GameCanvas canvas = Host.start();
        // pauseApp swaps the physic db object once, when the pending pause clears. A later sleep
        // shows it is not swapped again, and startApp keeps the same canvas instance.
        Object db = GameItem.getPhysicDb();
        MIDletBridge.getMIDletAccess(BeginMidlet.instance()).pauseApp();
        Host.waitFor(() -> !BeginMidlet.pendingPause);
        assertNotSame(db, GameItem.getPhysicDb());
        db = GameItem.getPhysicDb();
        Host.sleep(300);
        assertSame(db, GameItem.getPhysicDb());
        MIDletBridge.getMIDletAccess(BeginMidlet.instance()).startApp();
        assertSame(canvas, GameCanvas.getInstance());
    }
}
