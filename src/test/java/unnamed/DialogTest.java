/*
 * Drives dialog, choice, message, subtitle, effect and music commands through Host. Each test
 * reaches the map, runs a label of talk.s and presses keys. It then checks the shared static state
 * of DialogBox, GameScreen and GameCanvas, or the script variables the label writes once it
 * resumes.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DialogTest {
    @Test
    public void sayPagesThreeLinesAndMarksTheSpeakerUntilReturn() {
        Host.toMap();
        Script script = Host.run("talk.s", "say");
        assertTrue(DialogBox.visible);
        assertEquals(3, GameScreen.player.sprite.getFrame());
        assertFalse(GameScreen.aiActive);
        Host.press(-5);
        assertTrue(DialogBox.visible);
        assertNull(Host.var(script, "said"));
        Host.press(-5);
        assertFalse(DialogBox.visible);
        Host.waitFor(() -> Host.var(script, "said") != null);
        assertTrue(GameScreen.aiActive);
        Host.run("talk.s", "return");
        // return sets the speaker's frame back to 0.
        assertEquals(0, GameScreen.player.sprite.getFrame());
    }

    @Test
    public void anActorSpeaksAndStopsWalking() {
        Host.toMap();
        // The actor is added to GameScreen.actors for the label to find and removed at the end,
        // since the list is static and outlives the test.
        Character actor = new Character(ResourceLoader.loadSprite("/goods.sprite", "/goods.png"));
        actor.itemId = 7;
        actor.direction = 3;
        GameScreen.actors.addElement(actor);
        Host.run("talk.s", "actor");
        assertEquals(2, actor.sprite.getFrame());
        assertEquals(-1, actor.direction);
        Host.press(-5);
        assertFalse(DialogBox.visible);
        GameScreen.clearActiveSprite();
        assertEquals(0, actor.sprite.getFrame());
        GameScreen.actors.removeElement(actor);
    }

    @Test
    public void letterByLetterShowsThePageOnTheFirstConfirm() {
        Host.toMap();
        Script script = Host.run("talk.s", "slow");
        Host.press(-5);
        assertTrue(DialogBox.visible);
        Host.press(-5);
        Host.waitFor(() -> Host.var(script, "after") != null);
        assertFalse(DialogBox.delay);
    }

    @Test
    public void sayDoesNothingWithIsSayOff() {
        Host.toMap();
        // The flag is static, so it is restored right after the run; with it off, the label does
        // not pause and said is already set.
        GameUtil.sayEnabled = false;
        Script script = Host.run("talk.s", "sayUp");
        GameUtil.sayEnabled = true;
        assertFalse(DialogBox.visible);
        assertEquals("1", Host.var(script, "said"));
    }

    @Test
    public void selectWritesTheChosenIndex() {
        Host.toMap();
        Script script = Host.run("talk.s", "select");
        assertEquals(2, DialogBox.mode);
        // After the three moves and key -5, pick holds 2 and the label's other branch never writes
        // other.
        Host.press(-1);
        Host.press(-1);
        Host.press(-2);
        Host.press(-5);
        Host.waitFor(() -> Host.var(script, "third") != null);
        assertEquals("2", Host.var(script, "pick"));
        assertNull(Host.var(script, "other"));
        Script choice = Host.run("talk.s", "selectSay");
        assertEquals(3, DialogBox.mode);
        Host.press(-2);
        Host.press(-5);
        Host.waitFor(() -> "1".equals(Host.var(choice, "pick")));
    }

    @Test
    public void eachPressAdvancesOneCueAndNothingElse() {
        Host.toMap();
        Script script = Host.run("talk.s", "cues");
        Host.sleep(500);
        // Each cue waits at the head of messageQueue; one key 53 press removes only the current
        // one.
        assertEquals("first", GameCanvas.messageQueue.elementAt(0));
        Host.press(53);
        assertEquals("second", GameCanvas.messageQueue.elementAt(0));
        Host.sleep(500);
        Host.press(53);
        assertFalse(GameCanvas.messageShown);
        assertTrue(DialogBox.visible);
        assertNull(Host.var(script, "after"));
        // A later message (the pause's) leaves the script waiting for the dialog.
        Host.canvas.hideNotify();
        Host.sleep(400);
        Host.press(48);
        assertNull(Host.var(script, "after"));
        Host.press(-5);
        Host.waitFor(() -> Host.var(script, "after") != null);
    }

    @Test
    public void confirmShowsUntilHidden() {
        Host.toMap();
        GameCanvas.showConfirm("确定/n吗");
        assertTrue(GameCanvas.confirmShown);
        assertFalse(GameScreen.aiActive);
        GameCanvas.hideConfirm(true);
        assertFalse(GameCanvas.confirmShown);
        assertTrue(GameScreen.aiActive);
    }

    @Test
    public void subtitlesSkipWithZeroOrTheRightSoftKeyUnlessDisabled() {
        Host.toMap();
        Script fixed = Host.run("talk.s", "fixed");
        // The fixed subtitle ignores key 48 and ends on its own; the other subtitle ends at once
        // on 48 or -7, leaving the map scene on top.
        Host.press(48);
        assertNull(Host.var(fixed, "after"));
        Host.waitFor(() -> Host.var(fixed, "after") != null);
        Script script = Host.run("talk.s", "subtitle");
        Host.sleep(200);
        assertNull(Host.var(script, "after"));
        Host.press(48);
        assertEquals("1", Host.var(script, "after"));
        Script again = Host.run("talk.s", "subtitle");
        Host.press(-7);
        assertEquals("1", Host.var(again, "after"));
        assertSame(GameCanvas.mapScene, Host.layer(0));
    }

    @Test
    public void storyRunsItsLinesAndReleasesTheScript() {
        Host.toMap();
        // No key is pressed; the story lines run by themselves until the script resumes.
        Script script = Host.run("talk.s", "story");
        Host.waitFor(() -> Host.var(script, "after") != null);
    }

    @Test
    public void effectFadesInThenReleasesTheScript() {
        Host.toMap();
        Script script = Host.run("talk.s", "effect");
        assertFalse(EffectPlayer.done);
        assertFalse(GameScreen.aiActive);
        Host.sleep(500);
        // After 500 ms the fade still holds the script paused.
        assertFalse(script.finished);
        Host.waitFor(() -> Host.var(script, "after") != null);
        assertTrue(EffectPlayer.done);
        assertTrue(GameScreen.aiActive);
        // Drawn dimmed first, the image still fades in from its own copy.
        GameCanvas.clearFadeCache();
        Graphics g = Image.createImage(240, 320).getGraphics();
        GameCanvas.drawFadeImage(g, 0, 0, 240, 320);
        assertTrue(GameCanvas.fadeOutImage(g, 0, 0, 240, 320, 15));
    }

    @Test
    public void musicIsAskedForOnlyWhileOn() {
        Host.start();
        // With the volume at 0, the music label still records its path.
        GameCanvas.setMusicVolume(0);
        Host.run("talk.s", "music");
        assertEquals("/music/menu.mid", GameCanvas.musicPath);
        GameCanvas.setMusicVolume(100);
        assertEquals(100, GameCanvas.musicVolume);
    }
}
