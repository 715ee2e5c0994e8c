/*
 * Drives the game's single full-screen canvas: a background thread runs a fixed-rate loop, scenes
 * are stacked as layers, and script opcodes are carried out as game actions. The constructor reads
 * key codes from the config, registers the scenes with SceneManager, and runs the begin script
 * from its "main" label. Each pass of run() starts any queued MIDI track, handles pause, ticks
 * SceneManager and the layers, advances queued messages and the dialog box, then calls repaint()
 * and sleeps for the rest of the frame. paint() draws layers from the back to the front, then adds
 * the message box, the confirm panel, the scrolling subtitles, the dialog, the effect and the
 * pause overlay. An opcode that has to wait sets its script's finished flag to false and keeps the
 * script in a field; onSceneResult, paint or advanceMessage later sets the flag back to true.
 * lockInput and unlockInput form a pair that saves and restores GameScreen.aiActive around every
 * modal view.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Almost all state is static and shared through the instance field. The class also serves as the
 * Runnable for the loop thread and receives executeCommand and onSceneResult calls.
 */
public final class GameCanvas extends Canvas implements Runnable, GameCallback {
    /**
     * Target frame length in milliseconds. run() sleeps frameMillis - elapsed - 2 ms, and the
     * showMap opcode sets it back to 80.
     */
    private static short frameMillis = 80;
    /**
     * Measured work time of the last frame, kept between calls only so it can be reused when the
     * sleep length is computed.
     */
    private static long frameElapsed;
    private static long sleepMillis;
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /**
     * Both font metrics are filled in by the static initializer at the end of the class, after
     * textFont exists.
     */
    public static final byte fontHeight;
    /**
     * Width of one wide glyph. showMessage multiplies it by the character count to estimate how
     * many wrapped lines a message needs.
     */
    public static final byte wideCharWidth;
    /**
     * startThread creates this thread at most once.
     */
    private static Thread gameThread;
    /**
     * Set to a fixed 240 x 320 in the constructor, whatever the real display size is. All layout
     * below uses these values.
     */
    public static short screenWidth;
    public static short screenHeight;
    private static GameCanvas instance;
    /**
     * Layer stack with the top layer at index 0. pushLayer inserts at 0, and paint walks from the
     * last index down, so index 0 is drawn last and appears on top.
     */
    private static Vector layers;
    private static LogoScene logoScene;
    private static MenuScene menuScene;
    private static DialogBox dialogBox;
    private static EffectPlayer effectPlayer;
    public static GameScreen mapScene;
    public static GameState noteScene;
    private static DepotScene depotScene;
    private static SceneManager sceneManager;
    /**
     * Script waiting on the say or select dialog. onSceneResult for scene 1301 releases it.
     */
    private static Script currentScript;
    /**
     * Script waiting on an effect. It is released in paint when EffectPlayer.done is set, or on
     * scene result 1501.
     */
    private static Script effectScript;
    /**
     * Script waiting on the logo sequence. Scene results 1001 and 1002 release it.
     */
    private static Script logoScript;
    /**
     * Script waiting on the buy menu. Only note-scene result code 16 releases it.
     */
    private static Script buyScript;
    private static TempScene tempScene;
    private static BoxType eventScene;
    /**
     * Last value returned by the select dialog. The getSelect opcode writes it back into the
     * script.
     */
    private static short selectedIndex;
    /**
     * Receives the wrapped lines produced by showText.
     */
    private static Vector fontBuffer = new Vector();
    /**
     * Cached ARGB pixels of image 140, shared by fadeOutImage and drawFadeImage. clearFadeCache
     * drops the cache so the next call reloads it.
     */
    private static int[] fadeImagePixels;
    private static int[] fadeBuffer = null;
    private static boolean drawing = false;
    private static int maxIdleTicks = 200;
    static boolean subtitleActive = false;
    /**
     * When true, a full-screen panel is drawn behind the subtitles.
     */
    private static boolean skipVisible = true;
    /**
     * When true, the skip keys are ignored and the skip hint is not drawn.
     */
    static boolean skipDisabled;
    /**
     * Script held while subtitles play. It is marked finished and dropped when the subtitle
     * sequence ends.
     */
    private static Script pendingScript;
    /**
     * Animated sprite whose frame number doubles as the page counter in setStart and setOver
     * sequences.
     */
    private static Sprite scroller;
    private static Vector subtitleLines;
    /**
     * Text of each subtitle page. lineIndex selects which page is currently scrolling.
     */
    private static String[] scriptLines;
    /**
     * Y of the first subtitle line. paint lowers it by scrollSpeed on every frame, so the text
     * moves up.
     */
    private short scrollY;
    /**
     * Height of the clip window that subtitle text is drawn into, starting at subtitleTop.
     */
    private short clipHeight;
    /**
     * Single-page mode set by the subtitles opcode: the sequence ends as soon as the text has
     * scrolled out.
     */
    private static boolean instantSubtitle;
    private byte scrollSpeed = 2;
    /**
     * White (0xFFFFFF). Only white subtitles get the fade near the top edge.
     */
    private int subtitleColor = 16777215;
    /**
     * Top of the subtitle clip window. paint parks it at -1000 while waiting for the next page.
     */
    private short subtitleTop;
    private byte lineIndex;
    /**
     * The scroller frame number at which a multi-page sequence ends.
     */
    private byte lastLineIndex;
    /**
     * Created on the loop thread in run(), never at the place where playMusic is called.
     */
    private static Player midiPlayer;
    public static String musicPath = "";
    /**
     * Set by playMusic and by setMusicVolume. The next pass of run() builds and starts a player
     * from musicPath, but only while musicVolume is nonzero.
     */
    private static boolean musicPending = false;
    /**
     * 0 means muted: setMusicVolume(0) closes the player and run() will not create a new one.
     */
    public static byte musicVolume;
    private static VolumeControl volumeControl;
    /**
     * Passed to Player.setLoopCount. playMusic always stores -1, which MMAPI treats as looping
     * without end.
     */
    private static byte loopCount;
    public static boolean keysEnabled = true;
    public static boolean savedAiActive;
    /**
     * Set by clearLayers so that paint stops walking a layer vector that has just been replaced.
     */
    private static boolean interruptPaint = false;
    private static boolean hasSpeaker;
    /**
     * Actor id of the current speaker. 0 stands for GameScreen.player; any other id is looked up
     * in GameScreen.actors.
     */
    private static short dialogSpeaker;
    /**
     * The inventory arrays and gold values that saveProp swaps out and revertProp puts back.
     */
    private GameItem[] savedProps;
    private GameItem[] savedSlots;
    private GameItem[] savedStock;
    private int savedMoney;
    private int savedTempGold;
    private int savedPartialGold;
    private int savedTempPartialGold;
    /**
     * A toCue script suspended until advanceMessage moves the message queue on.
     */
    private static Script pendingCue;
    private static SkinLoader uiSkin;
    /**
     * Holds pairs: the text at index 2k and its pixel height, as a decimal string, at 2k+1. Every
     * add and read below keeps to this layout.
     */
    public static Vector messageQueue = new Vector();
    /**
     * Index of the pair being shown. The entry at messageIndex << 1 is the text and the entry
     * after it is the height.
     */
    private static byte messageIndex;
    public static boolean messageShown;
    /**
     * The message box is 176 px wide. showMessage centres it, so messageX is (240 - 176) / 2 = 32.
     */
    private static short messageWidth = 176;
    private static short messageY = 0;
    private static short messageX = 0;
    private int messageColor = 16777215;
    /**
     * Time the current message appeared. tickMessageTimer measures both its auto-advance timeout
     * and its key delay from here.
     */
    private static long messageStartTime;
    private static int messageTimeout;
    /**
     * Set from showMessage's idleTicks. tickMessageTimer compares it with milliseconds, while
     * run() counts it down once per frame during pause.
     */
    private static int idleCountdown;
    public static boolean confirmShown;
    public static boolean inputLocked = false;
    private static String confirmText;
    /**
     * Pixel height of the wrapped confirm text, computed in showConfirm.
     */
    private static short confirmHeight;
    /**
     * Key repeat detection: keyPressed flags a press as a repeat when it matches lastKey. run()
     * sets lastKey to 0 after keyHoldLimit frames without a press, so at 80 ms frames a repeat
     * must come within about 400 ms.
     */
    private static int lastKey = -1;
    private static int keyHoldCounter;
    private static int keyHoldLimit = 5;
    public static boolean repeatKey;

    /**
     * Later steps need earlier ones: loadConfig fills the key codes first, the scenes are then
     * registered by name, and the begin script runs last, once the scenes and instance are in
     * place.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        // Fills KeyInput.keyCodes and the GameUtil feature flags before any scene or script can
        // read them.
        loadConfig();

        // SceneManager is a singleton. Scenes are registered under string names, and the canvas
        // itself is registered as "main".
        sceneManager = SceneManager.getInstance();
        sceneManager.addScene(this, "main");
        tempScene = new TempScene();
        sceneManager.addScene(tempScene, "temp");
        mapScene = new GameScreen(screenWidth, screenHeight);
        sceneManager.addScene(mapScene, "map");
        (mapScene).sceneId = 1201;
        (mapScene).owner = this;
        eventScene = new BoxType();
        sceneManager.addScene(eventScene, "event");
        // Note and depot scenes take this canvas as a constructor argument. setSize then overrides
        // their size to 176 x 208 and 176 x 220.
        noteScene = new GameState(screenWidth, screenHeight, this);
        depotScene = new DepotScene(screenWidth, screenHeight, this);
        noteScene.setSize(176, 208);
        depotScene.setSize(176, 220);
        (noteScene).sceneId = 1701;
        (noteScene).owner = this;
        sceneManager.addScene(noteScene, "note");
        // The dialog box is never added to SceneManager or to the layer stack. paint and run drive
        // it directly whenever DialogBox.visible is set.
        dialogBox = new DialogBox(screenWidth, screenHeight);
        (dialogBox).sceneId = 1301;
        (dialogBox).owner = this;
        layers = new Vector();
        // instance is assigned before the begin script runs, so code reached from the script can
        // already get this canvas through getInstance.
        instance = this;
        loadSkin();

        // This canvas is passed to the loader, and the "main" label then runs inside the
        // constructor, before startThread has started the loop.
        Script script = ResourceLoader.loadScript("/gamess/begin.s", this);
        script.executeLabel("main");
        GameScreen.loadSettings();
    }

    /**
     * The number of key codes is read under key "0" with 20 as the default. A stored 0 is also
     * treated as 20. Codes are then read under "0", "1", … down from the last index.
     */
    private static void loadConfig() {
        Config config = ResourceLoader.openConfig("/config.ini");
        int keyCount = config.getInt("0", 20);
        int keyTotal = keyCount == 0 ? 20 : keyCount;
        KeyInput.keyCodes = new int[keyTotal];
        int i = keyTotal - 1;

        while (true) {
            if (i <= -1) {
                // Only a stored value of 1 (the default) turns a flag on; any other number turns
                // it off.
                GameUtil.sayEnabled = config.getInt("isSay", 1) == 1;
                GameUtil.deadEnabled = config.getInt("isDead", 1) == 1;
                GameUtil.minusEnabled = config.getInt("isMinus", 1) == 1;
                GameUtil.configLoaded = true;
                return;
            }

            // The loop also reads key "0" into keyCodes[0], so that slot holds the count. The
            // lookups in keyPressed and keyReleased stop before index 0, so that slot never
            // matches a key.
            KeyInput.keyCodes[i] = config.getInt("" + i, 0);
            --i;
        }
    }

    /**
     * Loads the shared frame skin used by messages and confirms, then fills menuKeyCodes: slots 0
     * to 2 get 58, 59 and 60, and slots 3 to 9 get the fixed values below.
     */
    private static void loadSkin() {
        uiSkin = new SkinLoader();
        uiSkin.load("/ui/k3.ini");
        uiSkin.borderSize = 3;

        for (int index = 0; index < 3; ++index) {
            GameUtil.menuKeyCodes[index] = index + 58;
        }

        GameUtil.menuKeyCodes[3] = 150;
        GameUtil.menuKeyCodes[4] = 151;
        GameUtil.menuKeyCodes[5] = 123;
        GameUtil.menuKeyCodes[6] = 122;
        GameUtil.menuKeyCodes[7] = 128;
        GameUtil.menuKeyCodes[8] = 126;
        GameUtil.menuKeyCodes[9] = 127;
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * A second call does nothing once gameThread is set, so the loop never runs twice.
     */
    public final void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Wraps the text to the screen width and appends the lines to fontBuffer.
     */
    public static void showText(String text) {
        GameUtil.wrapText(text, textFont, screenWidth, screenWidth, fontBuffer);
    }

    /**
     * Each frame starts from a black screen, so every layer must redraw all of its content.
     */
    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(textFont);

        // Goes from the back layer to the front one, so index 0 is drawn on top.
        for (int index = layers.size() - 1; index >= 0; --index) {
            BaseCanvas scene = (BaseCanvas) layers.elementAt(index);
            if (scene.visible) {
                scene.draw(g);
            }

            // clearLayers has replaced the vector, so the loop stops instead of indexing into the
            // new, empty one.
            if (interruptPaint) {
                interruptPaint = false;
                break;
            }
        }

        Graphics gfx = g;
        GameCanvas canvas = this;
        // Frame height is the stored text height plus 10 px for padding. Without a skin, a black
        // box one line tall plus 10 px is filled instead.
        if (messageShown && messageQueue.size() > 0) {
            if (uiSkin != null) {
                int textHeight = Integer.parseInt((String) messageQueue
                        .elementAt((messageIndex << 1) + 1));
                uiSkin.drawFrame(messageX, messageY, messageWidth, textHeight + 10, 2000);
            } else {
                gfx.setColor(0);
                gfx.fillRect(messageX, messageY, messageWidth, fontHeight + 10);
            }

            GameUtil.drawWrapped(
                    (String) messageQueue.elementAt(messageIndex << 1),
                    screenWidth / 2, messageY + 5, 170, 17, canvas.messageColor);
        }

        // The confirm panel shares its position with the message box and is drawn over it.
        drawConfirm();
        if (canvas.subtitleActive) {
            boolean ended = false;
            // A skip key ends the subtitles at once. keyState is cleared so the same press is not
            // seen again by a scene on the next frame.
            if (!skipDisabled && (KeyInput.isDown(2) || KeyInput.isDown(524288))) {
                ended = true;
                KeyInput.keyState = 0;
            }

            canvas.scrollY -= canvas.scrollSpeed;
            int lines = subtitleLines.size();
            // True once every line has scrolled above the window's first line. For example, with
            // fontHeight 16, 3 lines and subtitleTop 20, the sequence ends when scrollY + 48 < 36,
            // that is, when scrollY drops below -12.
            if (canvas.scrollY + fontHeight * lines < canvas.subtitleTop
                    + fontHeight) {
                if (instantSubtitle) {
                    ended = true;
                } else if (scroller.getFrame() == canvas.lastLineIndex) {
                    ended = true;
                } else {
                    // Parking the window at -1000 keeps the end test above false until
                    // initSubtitle sets new bounds.
                    canvas.subtitleTop = -1000;
                    canvas.lineIndex++;
                    if (canvas.lineIndex != 1) {
                        // Stepping the frame starts the scroller's transition frame. The block
                        // below loads the next page's text once that frame has finished playing.
                        scroller.setFrame(scroller.getFrame() + 1);
                    } else {
                        canvas.initSubtitle(canvas.lineIndex, scriptLines[canvas.lineIndex]);
                    }
                }
            }

            // Releases the waiting script before clearSubtitle, because clearSubtitle also nulls
            // pendingScript.
            if (ended) {
                if (pendingScript != null) {
                    pendingScript.finished = true;
                    pendingScript = null;
                }

                clearSubtitle();
            } else {
                if (skipVisible) {
                    ResourceLoader.drawPanel((byte) 1, 0, 0, screenWidth, screenHeight,
                            true, 20, 0, 2000);
                }

                // Page mode: the scroller picture is drawn in a panel above the text, with the
                // subtitle window set by initSubtitle in the lower half.
                if (canvas.lineIndex > 0 && scroller != null) {
                    ResourceLoader.drawPanel((byte) 1, screenWidth / 2,
                            screenHeight / 2 - 95, 160, 95, true, 17, 14007390, 2001);
                    scroller.advance();
                    scroller.draw(screenWidth / 2, screenHeight / 2 + 15, 2001, null);
                    // An odd frame that has finished playing moves the scroller on to the next
                    // frame and loads the text for lineIndex. A new page therefore appears only
                    // after its transition has played.
                    if (scroller.getFrame() % 2 == 1 && scroller.isFinished()) {
                        scroller.setFrame(scroller.getFrame() + 1);
                        canvas.initSubtitle(canvas.lineIndex, scriptLines[canvas.lineIndex]);
                    }
                }

                int totalLines = subtitleLines.size();
                // The fade band ends three line pitches below the window top. White lines above
                // this y are darkened.
                int fadeY = canvas.subtitleTop + (fontHeight + 1) * 3;

                for (int index = totalLines - 1; index >= 0; --index) {
                    String line = (String) subtitleLines.elementAt(index);
                    // Line pitch is fontHeight + 1, so line k sits k * (fontHeight + 1) px below
                    // scrollY.
                    int lineY = canvas.scrollY
                            + (fontHeight + 1) * index;
                    // Every 3 px above fadeY removes 0x111111 from white, capped at 15 steps. A
                    // line 45 px past the band is therefore drawn at 0x000000. Other colours are
                    // drawn unfaded on depth 1999.
                    if (canvas.subtitleColor == 16777215) {
                        // White lines darken as they scroll past the top edge
                        int color = lineY <= fadeY
                                ? canvas.subtitleColor - 1118481
                                * Math.min((fadeY - lineY) / 3, 15)
                                : canvas.subtitleColor;
                        // The last four numbers give the clip window: x 0, y subtitleTop, full
                        // width, height clipHeight.
                        ResourceLoader.drawText(line, screenWidth / 2,
                                lineY, 0, canvas.subtitleTop,
                                screenWidth, canvas.clipHeight, 17,
                                color, 2001);
                    } else {
                        ResourceLoader.drawText(line, screenWidth / 2,
                                lineY, 0, canvas.subtitleTop,
                                screenWidth, canvas.clipHeight, 17,
                                canvas.subtitleColor, 1999);
                    }
                }

                // The skip hint appears only when skipping is allowed, matching the key check at
                // the top of this block.
                if (!skipDisabled) {
                    ResourceLoader.drawText("0键跳过", screenWidth - 2,
                            screenHeight - 2, 40, 16777215, 2001);
                }
            }
        }

        // ResourceLoader draws are given explicit depths and flushed here. The dialog, effect and
        // pause overlay below are drawn straight onto g afterwards.
        ResourceLoader.flush(g);
        drawing = false;
        if (DialogBox.visible) {
            dialogBox.draw(g);
        }

        // Effects run only while the map scene's state is 1. Their update is done here in paint,
        // not in run().
        if (effectPlayer != null && !EffectPlayer.blocked
                && mapScene.state == 1) {
            effectPlayer.update();
            effectPlayer.draw(g);
            // When the effect is done, the waiting script is released and input is unlocked. The
            // player object is dropped only once its own finished flag is set.
            if (EffectPlayer.done) {
                if (effectScript != null) {
                    effectScript.finished = true;
                    effectScript = null;
                    unlockInput();
                }

                if (effectPlayer.finished) {
                    effectPlayer = null;
                }
            }
        }

        Graphics paused = g;
        if (BeginMidlet.paused) {
            paused.setColor(0);
            paused.fillRect(0, 0, screenWidth, screenHeight);
            paused.setColor(-1);
            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, and the text is raised half a line so
            // it is centred on the screen.
            paused.drawString("暂停", screenWidth / 2, screenHeight / 2
                    - fontHeight / 2, 17);
        }
    }

    /**
     * The next fade call reloads image 140 and rebuilds whichever cache it needs.
     */
    public static void clearFadeCache() {
        fadeImagePixels = null;
        fadeBuffer = null;
    }

    /**
     * Each call raises every pixel's alpha by 15 until it reaches the source image's alpha, and
     * returns true while any pixel still changed. A fully opaque pixel takes 17 calls (0, 15, …
     * 255). The cache is shared with drawFadeImage; if that filled it alone, it is filled again
     * here from the image.
     */
    public static boolean fadeOutImage(Graphics g, int startX, int startY,
                                       int endX, int endY, int step) {
        // Either cache missing forces a full reload. fadeBuffer starts as a copy of the pixels
        // with every alpha set to 0.
        if (fadeImagePixels == null || fadeBuffer == null) {
            Image image = ResourceLoader.loadImageById(140);
            int w = image.getWidth();
            int h = image.getHeight();
            fadeImagePixels = new int[w * h];
            image.getRGB(fadeImagePixels, 0, w, 0, 0, w, h);
            fadeBuffer = new int[fadeImagePixels.length];
            System.arraycopy(fadeImagePixels, 0, fadeBuffer, 0,
                    fadeImagePixels.length);

            for (int index = 0; index < fadeImagePixels.length; ++index) {
                // The mask keeps the RGB bits and clears the alpha byte, so each pixel starts
                // fully transparent.
                fadeBuffer[index] &= 16777215;
            }
        }

        boolean changed = false;
        int width = ResourceLoader.imageWidth(140);
        int drawHeight = ResourceLoader.imageHeight(140);

        for (int index = 0; index < fadeImagePixels.length; ++index) {
            // The unsigned shift gives 0..255 even when the top bit makes the int negative, as it
            // does for opaque pixels.
            int alpha = (fadeBuffer[index] & -16777216) >>> 24;
            int targetAlpha = (fadeImagePixels[index] & -16777216) >>> 24;
            if (alpha < targetAlpha) {
                // Addition binds tighter than <<, so this is (alpha + 15) << 24. For example,
                // alpha 240 becomes 255 << 24.
                fadeBuffer[index] = (alpha + 15 << 24)
                        | (fadeBuffer[index] & 16777215);
                changed = true;
            }
        }

        if (fadeBuffer != null) {
            g.drawRGB(fadeBuffer, 0, width, startX, startY, width, drawHeight, true);
        }

        return changed;
    }

    /**
     * Fills the shared cache with the image's colours at a fixed alpha of 90, about 35 % opaque,
     * and draws it with alpha blending.
     */
    public static void drawFadeImage(Graphics g, int startX, int startY,
                                     int endX, int endY) {
        int width = ResourceLoader.imageWidth(140);
        int drawHeight = ResourceLoader.imageHeight(140);
        if (fadeImagePixels == null) {
            Image image = ResourceLoader.loadImageById(140);
            // The buffer is sized from ResourceLoader's dimensions for image 140, and the same
            // width is used as scan length when drawing.
            fadeImagePixels = new int[width * drawHeight];
            image.getRGB(fadeImagePixels, 0, width, 0, 0, width, drawHeight);

            for (int index = 0; index < fadeImagePixels.length; ++index) {
                fadeImagePixels[index] = (90 << 24)
                        | (fadeImagePixels[index] & 16777215);
            }
        }

        if (fadeImagePixels != null) {
            g.drawRGB(fadeImagePixels, 0, width, startX, startY, width, drawHeight,
                    true);
        }
    }

    /**
     * subtitleLines is null until the first initSubtitle, hence the check.
     */
    public static void clearSubtitle() {
        pendingScript = null;
        subtitleActive = false;
        instantSubtitle = false;
        scroller = null;
        if (subtitleLines != null) {
            subtitleLines.removeAllElements();
        }
    }

    /**
     * Line 0 scrolls through the full screen from near the bottom. Later lines use a window in the
     * lower half. On a 320 px screen, line 0 gives top 20, start 300 and clipHeight 280; later
     * lines give top 190, start 300 and clipHeight 110.
     */
    private void initSubtitle(int index, String text) {
        if (index == 0) {
            subtitleTop = 20;
            scrollY = (short) (screenHeight - 20);
            clipHeight = (short) (screenHeight - 40);
        } else {
            subtitleTop = (short) (screenHeight / 2 + 30);
            scrollY = (short) (screenHeight - 20);
            clipHeight = (short) (screenHeight / 2 - 50);
        }

        // A new vector on each page, so lines from the previous page never carry over.
        subtitleLines = new Vector();
        GameUtil.wrapText(text, screenWidth, subtitleLines);
    }

    /**
     * A null or empty path is ignored and the current track keeps playing. Otherwise the old
     * player is stopped, deallocated and closed, and the new track only starts on the next pass of
     * run().
     */
    public static void playMusic(String path, int loops) {
        if (path != null && !path.equals("")) {
            if (midiPlayer != null) {
                try {
                    if (midiPlayer.getState() == Player.STARTED) {
                        midiPlayer.stop();
                    }

                    if (midiPlayer.getState() == Player.PREFETCHED) {
                        midiPlayer.deallocate();
                    }

                    // After close the player cannot be reused, so both references are cleared.
                    midiPlayer.close();
                    midiPlayer = null;
                    volumeControl = null;
                } catch (MediaException error) {
                    error.printStackTrace();
                }
            }

            musicPath = path;
            loopCount = -1;
            musicPending = true;
        }
    }

    /**
     * Restarts a player stopped by stopMusic(false). Exceptions are ignored, so a failed start
     * leaves the game silent.
     */
    private static void resumeMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.start();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Volume 0 closes the player. Setting it back to, say, 60 finds no volumeControl, so
     * musicPending is set and run() rebuilds the track from musicPath at level 60.
     */
    public static void setMusicVolume(int volume) {
        if (volume == 0) {
            musicVolume = 0;
            stopMusic(true);
        } else {
            musicVolume = (byte) volume;
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            } else {
                musicPending = true;
            }
        }
    }

    /**
     * With deallocate the player is released entirely; without it, it is only stopped so
     * resumeMusic can start it again.
     */
    public static void stopMusic(boolean deallocate) {
        try {
            if (midiPlayer != null) {
                if (deallocate) {
                    if (midiPlayer.getState() == Player.STARTED) {
                        midiPlayer.stop();
                    }

                    if (midiPlayer.getState() == Player.PREFETCHED) {
                        midiPlayer.deallocate();
                    }

                    midiPlayer.close();
                    midiPlayer = null;
                    volumeControl = null;
                } else {
                    midiPlayer.stop();
                }
            }
        } catch (Exception ignored) {
        }

        // Clearing the flag keeps a track that was queued but not yet created from starting after
        // a stop.
        musicPending = false;
    }

    /**
     * Runs until the process ends: there is no exit condition, and shutdown is handled through the
     * BeginMidlet flags at the bottom of the loop.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();

            try {
                if (musicPending && musicVolume != 0) {
                    // The flag is cleared before creation, so a missing or bad file fails once and
                    // is not retried every frame.
                    musicPending = false;
                    InputStream stream = this.getClass().getResourceAsStream(
                            musicPath);
                    midiPlayer = Manager.createPlayer(stream, "audio/midi");
                    // The player is moved through MMAPI's states in order (UNREALIZED, REALIZED,
                    // PREFETCHED), so start() has little work left.
                    if (midiPlayer.getState() == Player.UNREALIZED) {
                        midiPlayer.realize();
                    }

                    if (midiPlayer.getState() == Player.REALIZED) {
                        midiPlayer.prefetch();
                    }

                    midiPlayer.setLoopCount(loopCount);
                    // MMAPI resolves the short name "VolumeControl" in the
                    // javax.microedition.media.control package.
                    volumeControl = (VolumeControl) midiPlayer
                            .getControl("VolumeControl");
                    volumeControl.setLevel(musicVolume);
                    midiPlayer.start();
                }
            } catch (Exception ignored) {
            }

            if (BeginMidlet.paused) {
                // The countdown comes from pauseGame's showMessage(…, 5). It goes 4, 3, 2, 1, 0,
                // -1, so a key can only resume on the sixth paused frame, about 480 ms. The
                // decrement runs on every frame because it is the left operand.
                if (--idleCountdown < 0 && KeyInput.anyKeyPressed()) {
                    BeginMidlet.paused = false;
                    resumeMusic();
                    // Removes the pause message, and keyState is cleared so the resume key does
                    // not reach a scene.
                    advanceMessage();
                    KeyInput.keyState = 0;
                }
            } else {
                SceneManager.tick();
                // Layers only update while no effect is running.
                if (EffectPlayer.done) {
                    for (int index = layers.size() - 1; index >= 0; --index) {
                        BaseCanvas scene = (BaseCanvas) layers.elementAt(index);
                        if (scene.updating && scene.state == 1) {
                            scene.update();
                        }

                        // Only the top layer, index 0, gets tick(), and only while the dialog box
                        // is hidden.
                        if (index == 0 && scene.needsIdle && !DialogBox.visible) {
                            scene.tick();
                        }
                    }
                }

                if (messageShown) {
                    tickMessageTimer();
                }

                if (DialogBox.visible) {
                    dialogBox.update();
                    dialogBox.tick();
                }
            }

            // repaint() only requests a paint, so paint may run on another thread while the next
            // pass of this loop is already going.
            repaint();
            // Forgets the last key after keyHoldLimit frames, so a later press of the same key is
            // not flagged as a repeat.
            if (++keyHoldCounter >= keyHoldLimit) {
                lastKey = 0;
                keyHoldCounter = 0;
            }

            frameElapsed = System.currentTimeMillis() - frameStart;
            // For example, a frame that took 30 ms sleeps 80 - 30 - 2 = 48 ms. A frame that took
            // 80 ms or more does not sleep.
            if (frameElapsed < frameMillis) {
                try {
                    sleepMillis = frameMillis - frameElapsed - 2L;
                    if (sleepMillis < 0L) {
                        sleepMillis = 0L;
                    }

                    Thread.sleep(sleepMillis);
                } catch (InterruptedException error) {
                    error.printStackTrace();
                }
            }

            // The destroy request calls exit() first. Music is stopped and resources released only
            // if a pause request is pending at the same time.
            if (BeginMidlet.pendingDestroy) {
                if (BeginMidlet.pendingPause) {
                    Thread.yield();
                }

                BeginMidlet.instance().exit();
                if (BeginMidlet.pendingPause) {
                    stopMusic(true);
                    BeginMidlet.releaseResources();
                }
            } else if (BeginMidlet.pendingPause) {
                stopMusic(true);
                Thread.yield();
                BeginMidlet.releaseResources();
            }
        }
    }

    /**
     * Each press replaces the whole key state, so only one pressed key is held in keyState at a
     * time.
     */
    public final void keyPressed(int keyCode) {
        if (keysEnabled) {
            int key = keyCode;
            repeatKey = false;
            keyHoldCounter = 0;
            if (key == lastKey) {
                repeatKey = true;
            }

            lastKey = key;
            KeyInput.keyState = 0;

            // Each configured key code sets its own bit in the key state
            for (int index = KeyInput.keyCodes.length - 1; index > 0; --index) {
                if (KeyInput.keyCodes[index] == keyCode) {
                    // Bits wrap at 20, so a key at index 21 sets bit 1, the same bit as index 1.
                    KeyInput.keyState |= 1 << index % 20;
                    break;
                }
            }
        }
    }

    /**
     * Every release sets bit 0 whatever the key. Apart from releases, bit 0 is set only by a key
     * stored at index 20 or 40.
     */
    public final void keyReleased(int keyCode) {
        if (keysEnabled) {
            KeyInput.keyState |= 1;

            for (int index = KeyInput.keyCodes.length - 1; index > 0; --index) {
                if (KeyInput.keyCodes[index] == keyCode) {
                    KeyInput.keyState &= ~(1 << index % 20);
                    break;
                }
            }
        }
    }

    public final void showNotify() {
    }

    /**
     * The system hiding the canvas, for example on an incoming call, pauses the game through
     * pauseGame.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * A timeout of 0 turns off automatic advancing. The key check only passes once idleCountdown
     * milliseconds have passed since the message appeared, so a key held from before does not skip
     * it at once. The key is used up, so one press advances one message.
     */
    public static void tickMessageTimer() {
        if (messageTimeout != 0
                && System.currentTimeMillis() - messageStartTime >= messageTimeout) {
            // Resetting the start time gives the next queued message its own full timeout.
            messageStartTime = System.currentTimeMillis();
            advanceMessage();
        }

        if (System.currentTimeMillis() - messageStartTime >= idleCountdown
                && KeyInput.isDown(131136)) {
            messageStartTime = System.currentTimeMillis();
            advanceMessage();
            KeyInput.keyState = 0;
        }
    }

    public static void removeLayer(BaseCanvas scene) {
        layers.removeElement(scene);
    }

    /**
     * Moves the scene to the top. Removing it first keeps one scene from appearing twice in the
     * stack.
     */
    public static void pushLayer(BaseCanvas scene) {
        if (layers.contains(scene)) {
            layers.removeElement(scene);
        }

        layers.insertElementAt(scene, 0);
    }

    public static boolean containsLayer(BaseCanvas scene) {
        return layers.contains(scene);
    }

    /**
     * Input is locked before the note scene is pushed. Scene result 1701 removes it and unlocks.
     */
    public static void openNote() {
        noteScene.reset();
        GameState.mode = 1;
        lockInput();
        pushLayer(noteScene);
    }

    public static void openDepotMenu() {
        DepotScene scene = depotScene;
        scene.setState(1);
        scene.cursor = 0;
        scene.ready = true;
        // A new skin is loaded on each open. onSceneResult for scene 2010 drops it again.
        depotScene.skin = new SkinLoader();
        depotScene.skin.load("/ui/xtk.ini");
        DepotScene.page = 0;
        lockInput();
        pushLayer(depotScene);
    }

    public static void clearLayers() {
        // paint reads the layers field on each step, so after this swap its index can point past
        // the new, empty vector; interruptPaint makes it stop after the current layer.
        layers = new Vector();
        interruptPaint = true;
    }

    /**
     * Options are comma-separated. For example, three options with the widest 60 px and fontHeight
     * 16 give 76 x 20 items placed at x (240 - 76) / 2 = 82, y (320 - 60) / 2 = 130.
     */
    private static void showSelect(String text) {
        DialogBox.prepareSelect();
        String[] options = GameUtil.split(text, ',');
        dialogBox.setItemSize(GameUtil.maxTextWidth(options) + 16,
                Math.max(20, fontHeight + 2));
        dialogBox.setPosition((screenWidth - dialogBox.itemWidth) / 2,
                (screenHeight - dialogBox.itemHeight * options.length) / 2);
        DialogBox.setOptions(options);
        DialogBox.padding = 8;
        DialogBox.mode = 2;
    }

    /**
     * speakerId -1 means no speaker. Any other id turns that actor through GameScreen.faceSpeaker
     * and is remembered for the interact call in onSceneResult.
     */
    private static void showSayDialog(String text, int speakerId, int avatarId, boolean top) {
        if (speakerId != -1) {
            hasSpeaker = true;
            dialogSpeaker = (short) speakerId;
            GameScreen.faceSpeaker(dialogSpeaker, avatarId);
        } else {
            hasSpeaker = false;
        }

        DialogBox.prepareSay();
        // The next-page icon is loaded once and kept in the static field.
        if (DialogBox.nextIcon == null) {
            DialogBox.nextIcon = ResourceLoader.loadSprite("/ui/next.sprite", "/ui/next.png");
        }

        int boxY;
        if (top) {
            boxY = 5;
        } else {
            // Leaves a 5 px bottom margin. For example, with lineHeight 18 the box sits at y 320 -
            // 54 - 21 = 245 and is 70 px tall, ending at 315.
            boxY = screenHeight - DialogBox.lineHeight * 3 - 5 - 16;
        }

        dialogBox.setBounds(4, boxY, screenWidth - 8, DialogBox.lineHeight * 3 + 16, 3);
        dialogBox.setText(text);
        DialogBox.padding = 8;
        DialogBox.mode = 1;
        // Actors are stopped and input locked for as long as the dialog is open. Scene result 1301
        // unlocks it.
        GameScreen.stopActors();
        lockInput();
    }

    /**
     * Shuts down the map first. The menu scene is created lazily, and toMenu nulls it to force a
     * new one. clearLayers before pushLayer leaves the menu as the only layer.
     */
    public final void showMainMenu() {
        GameScreen.shutdown();
        if (menuScene == null) {
            menuScene = new MenuScene(screenWidth, screenHeight);
            (menuScene).sceneId = 1101;
            (menuScene).owner = this;
            sceneManager.addScene(menuScene, "menu");
        }

        if (menuScene.savedState == null) {
            GameUtil.resetMenuState();
        } else {
            GameUtil.restoreMenuState(menuScene.savedState);
        }

        playMusic("/music/menu.mid", -1);
        menuScene.open();
        clearLayers();
        pushLayer(menuScene);
    }

    /**
     * Dispatches on the id of the scene that finished. The ids set in the constructor are 1101
     * menu, 1201 map, 1301 dialog and 1701 note, and toLogo uses 1001. Logo opcodes may also read
     * another id from the script.
     */
    public final void onSceneResult(int sceneId, int resultCode, int value) {
        if (sceneId == 1001) {
            // 1001 only releases the logo script and keeps it referenced. 1002 also tears the logo
            // scene down and frees its images.
            if (logoScript != null) {
                logoScript.finished = true;
            }
        } else if (sceneId == 1002) {
            if (logoScript != null) {
                logoScript.finished = true;
                logoScript = null;
            }

            removeLayer(logoScene);
            LogoScene.logoImage = null;
            LogoScene.logoSprite = null;
            LogoScene.logoFrames = null;
            System.gc();
            logoScene = null;
        } else if (sceneId == 1101) {
            noteScene.close();
            if (resultCode == 0) {
                removeLayer(menuScene);
            }
        } else if (sceneId == 1301) {
            if (currentScript != null) {
                currentScript.finished = true;
            }

            // Result 1 from the dialog makes the remembered speaker interact. Speaker 0 is the
            // player, and other ids are looked up in GameScreen.actors. Any other result stores
            // value for getSelect.
            if (resultCode == 1) {
                if (hasSpeaker) {
                    if (dialogSpeaker == 0) {
                        GameScreen.player.interact(null);
                    } else {
                        Character sprite = (Character) GameScreen
                                .findObjectById(dialogSpeaker, GameScreen.actors);
                        if (sprite != null) {
                            sprite.interact(null);
                        }
                    }

                    hasSpeaker = false;
                }
            } else {
                selectedIndex = (short) value;
            }

            unlockInput();
            DialogBox.reset();
        } else if (sceneId == 1501) {
            if (effectScript != null) {
                effectScript.finished = true;
            }
        } else if (sceneId == 1701) {
            removeLayer(noteScene);
            noteScene.dismiss();
            // Result 1 returns to the main menu. Result 16 releases a toBuyMenu script that chose
            // to wait.
            if (resultCode == 1) {
                showMainMenu();
            } else if (resultCode == 16 && buyScript != null) {
                buyScript.finished = true;
                buyScript = null;
            }

            unlockInput();
        } else if (sceneId == 2010) {
            removeLayer(depotScene);
            depotScene.skin = null;
            if (resultCode == 1) {
                showMainMenu();
            }

            unlockInput();
        }
    }

    /**
     * Each opcode reads its arguments from the script in a fixed order, so reads must not be
     * reordered. Opcodes that wait for the player set script.finished to false and store the
     * script; the handlers above release it later.
     */
    public final void executeCommand(Script script, String opcode) {
        if (opcode.equals("print")) {
        } else if (opcode.equals("say")) {
            // With saying disabled by the config's isSay entry, the opcode returns before reading
            // its arguments or blocking.
            if (!GameUtil.sayEnabled) {
                return;
            }

            currentScript = script;
            script.finished = false;
            // Arguments in order: avatar id, speaker id, text.
            int avatarId = script.readInt();
            int speakerId = script.readInt();
            String text = script.readString();
            showSayDialog(text, speakerId, avatarId, false);
        } else if (opcode.equals("sayUp")) {
            if (!GameUtil.sayEnabled) {
                return;
            }

            currentScript = script;
            script.finished = false;
            int avatarId = script.readInt();
            int speakerId = script.readInt();
            String text = script.readString();
            showSayDialog(text, speakerId, avatarId, true);
        } else if (opcode.equals("sayHavePerson")) {
            boolean enabled = script.readBool();
            DialogBox.delay = enabled;
        } else if (opcode.equals("return")) {
            if (mapScene != null) {
                GameScreen.clearActiveSprite();
            }
        } else if (opcode.equals("showMap")) {
            // The map is pushed to the top and the frame length is reset to 80 ms.
            mapScene.pendingCount = 10;
            pushLayer(mapScene);
            frameMillis = 80;
        } else if (opcode.equals("toSelect")) {
            currentScript = script;
            script.finished = false;
            String selectText = script.readString();
            showSelect(selectText);
            lockInput();
        } else {
            // showSelect and showSayDialog each set their own mode, so mode 3 is assigned after
            // both calls. Input is locked by showSayDialog.
            if (opcode.equals("toSelectSay")) {
                currentScript = script;
                script.finished = false;
                String options = script.readString();
                String text = script.readString();
                showSelect(options);
                showSayDialog(text, -1, 0, false);
                DialogBox.mode = 3;
            } else if (opcode.equals("getSelect")) {
                script.writeInt(selectedIndex);
            } else if (opcode.equals("toEffect")) {
                effectScript = script;
                script.finished = false;
                int effectId = script.readInt();
                if (effectPlayer == null) {
                    effectPlayer = new EffectPlayer();
                }

                effectPlayer.start(effectId, 8000);
                lockInput();
            } else if (opcode.equals("clearScript")) {
                GameUtil.clearScript(script);
            } else {
                // Resets the map, settings, bags, combo level, slot arrays, notes, counters, HUD
                // messages, chapter and BoxType for a new game.
                if (opcode.equals("initGame")) {
                    mapScene.reset();
                    GameScreen.loadSettings();
                    GameItem.initBags();
                    Monster.comboLevel = 0;
                    GameScreen.slotType = new byte[4];
                    GameScreen.animDelays = new byte[4];
                    GameState.pendingNote = null;
                    GameState.reload();
                    GameScreen.counters.removeAllElements();
                    GameScreen.hudMessages.removeAllElements();
                    GameScreen.chapter = 0;
                    BoxType.reset();
                } else if (opcode.equals("addSpriteLogo")) {
                    logoScene.sceneId = script.readInt();
                    String imagePath = script.readString();
                    // The image path is read before the sprite path, but loadSprite takes the
                    // sprite path first.
                    Sprite sprite = ResourceLoader.loadSprite(script.readString(), imagePath);
                    LogoScene.logoSprite = sprite;
                    LogoScene.logoX = (short) (screenWidth / 2);
                    LogoScene.logoY = (short) (screenHeight / 2);
                    if (sprite != null) {
                        // logoMaxFrame is the index of the last frame, for example 3 for a
                        // four-frame sprite. A failed load sets logoType to 0.
                        LogoScene.logoMaxFrame = (byte) (sprite.getFrameCount() - 1);
                    }
                    LogoScene.logoType = 2;
                    if (sprite == null) {
                        LogoScene.logoType = 0;
                    }

                    script.finished = false;
                    logoScript = script;
                } else if (opcode.equals("addImageLogo")) {
                    logoScene.sceneId = script.readInt();
                    int frames = script.readInt();
                    Image image = ResourceLoader.loadImage(script.readString());
                    LogoScene.logoType = 1;
                    LogoScene.logoImage = image;
                    LogoScene.logoX = (short) (screenWidth / 2);
                    LogoScene.logoY = (short) (screenHeight / 2);
                    // The integer read before the image path is stored as logoArg. A failed image
                    // load sets logoType to 0.
                    LogoScene.logoArg = (short) frames;
                    if (image == null) {
                        LogoScene.logoType = 0;
                    }

                    script.finished = false;
                    logoScript = script;
                } else if (opcode.equals("addMusicLogo")) {
                    logoScene.sceneId = script.readInt();
                    LogoScene.logoType = 3;
                    script.finished = false;
                    logoScript = script;
                } else {
                    if (opcode.equals("setLogoBgColor")) {
                        // The three ints are read into bgColor3, then bgColor2, then bgColor1.
                        logoScene.bgColor3 = (short) script.readInt();
                        logoScene.bgColor2 = (short) script.readInt();
                        logoScene.bgColor1 = (short) script.readInt();
                        return;
                    }

                    // Loads /logo_1.png to /logo_4.png, fixes the scene id at 1001 and sets
                    // logoArg to 25.
                    if (opcode.equals("addG")) {
                        (logoScene).sceneId = 1001;
                        LogoScene.logoType = 1;
                        LogoScene.logoFrames = new Image[4];

                        for (int i = 0; i < LogoScene.logoFrames.length; ++i) {
                            LogoScene.logoFrames[i] = ResourceLoader.loadImage("/logo_"
                                    + (i + 1) + ".png");
                        }

                        LogoScene.logoArg = 25;
                        script.finished = false;
                        logoScript = script;
                    } else if (opcode.equals("toLogo")) {
                        logoScript = script;
                        // The logo scene is created once and reused until a 1002 result clears it.
                        if (logoScene == null) {
                            logoScene = new LogoScene(screenWidth, screenHeight);
                            (logoScene).sceneId = 1001;
                            (logoScene).owner = this;
                        }

                        pushLayer(logoScene);
                    } else if (opcode.equals("toMenu")) {
                        menuScene = null;
                        MenuScene.startLabel = script.readString();
                        showMainMenu();
                    } else if (opcode.equals("loadMusic")) {
                        playMusic(script.readString(), -1);
                    } else if (opcode.equals("gameExit")) {
                        BeginMidlet.exitApp();
                    } else if (opcode.equals("toCue")) {
                        boolean waitForDismiss = script.readBool();
                        int idleTicks = script.readInt();
                        int timeout = script.readInt();
                        String text = script.readString();
                        showMessage(text, timeout, idleTicks);
                        if (!waitForDismiss) {
                            script.finished = false;
                            pendingCue = script;
                        }
                    } else {
                        // Arguments: copies, amount, id, type. Each copy either joins the bag and
                        // fires GameScreen.onEvent, or goes to GameState.addItem. For example, 3
                        // copies with room for 2 write 2.
                        if (opcode.equals("gainProp")) {
                            int count = script.readInt();
                            int amount = script.readInt();
                            int id = script.readInt();
                            int type = script.readInt();
                            GameItem item = GameItem.create(type, id, amount);

                            int added = 0;
                            for (int n = 0; n < count; ++n) {
                                if (GameItem.addCopy(item)) {
                                    GameScreen.onEvent(item, true);
                                    ++added;
                                } else {
                                    GameState.addItem(item);
                                }
                            }

                            script.writeInt(added);
                        } else if (opcode.equals("removeProp")) {
                            int count = script.readInt();
                            int id = script.readInt();
                            int type = script.readInt();

                            for (int n = 0; n < count; ++n) {
                                GameItem.removeItem(type, id);
                            }
                        } else if (opcode.equals("addEquip")) {
                            script.readInt();
                            int amount = script.readInt();
                            int id = script.readInt();
                            int type = script.readInt();
                            GameItem item = GameItem.create(type, id, amount);
                            if (!GameItem.addToBag(item)) {
                                GameState.addItem(item);
                            }
                        } else if (opcode.equals("addMoney")) {
                            GameItem.addGold(script.readInt());
                        } else if (opcode.equals("minusMoney")) {
                            // Spending reuses addGold with a negated amount.
                            GameItem.addGold(-script.readInt());
                        } else if (opcode.equals("getMoney")) {
                            script.writeInt(GameItem.gold);
                        } else if (opcode.equals("bagIsFull")) {
                            script.writeBool(GameItem.isBagFull());
                        } else if (opcode.equals("getPropSurplus")) {
                            script.writeInt(GameItem.countEmptySlots());
                        } else if (opcode.equals("getPropNum")) {
                            int id = script.readInt();
                            // The id is read first and the type by the second read inside the
                            // call, giving countItems(type, id).
                            script.writeInt(GameItem.countItems(script.readInt(), id));
                        } else if (opcode.equals("randomNum")) {
                            int high = script.readInt();
                            // The high bound is read first and the low bound by the second read,
                            // giving randomInt(low, high).
                            script.writeInt(GameUtil.randomInt(script.readInt(), high));
                        } else if (opcode.equals("toBuyMenu")) {
                            // Arguments: flag, first id, count, kind. setup receives them as
                            // (kind, count, firstId). When the flag is false the script waits for
                            // note result 16.
                            boolean waitForClose = script.readBool();
                            int firstId = script.readInt();
                            int count = script.readInt();
                            int kind = script.readInt();
                            noteScene.reset();
                            noteScene.setup(kind, count, firstId);
                            lockInput();
                            pushLayer(noteScene);
                            if (!waitForClose) {
                                buyScript = script;
                                script.finished = false;
                            } else {
                                buyScript = null;
                            }
                        } else if (opcode.equals("toNoteMenu")) {
                            // Does nothing if the note scene is already in the stack, so a second
                            // call neither resets it nor locks input again.
                            if (!layers.contains(noteScene)) {
                                noteScene.reset();
                                GameState.refresh();
                                pushLayer(noteScene);
                                lockInput();
                            }
                        } else if (opcode.equals("addDepot")) {
                            int amount = script.readInt();
                            int id = script.readInt();
                            int type = script.readInt();
                            GameItem.addToTemp(GameItem.create(type, id, amount));
                        } else if (opcode.equals("isHaveEquip")) {
                            int id = script.readInt();
                            int kind = script.readInt();

                            // Writes true at the first equipped slot whose kind and item id both
                            // match, and returns, so exactly one boolean is written.
                            for (int slot = 0; slot < GameItem.equipped.length; ++slot) {
                                if (GameItem.equipped[slot] != null
                                        && GameItem.equipped[slot].kind == kind
                                        && GameItem.equipped[slot].itemId == id) {
                                    script.writeBool(true);
                                    return;
                                }
                            }

                            script.writeBool(false);
                        } else {
                            // Swaps in empty 18-slot bags and zero gold, and keeps the old arrays
                            // by reference until revertProp puts them back.
                            if (opcode.equals("saveProp")) {
                                GameItem.disableEffects = true;
                                savedProps = GameItem.bag;
                                savedSlots = GameItem.equipped;
                                savedStock = GameItem.tempBag;
                                savedMoney = GameItem.gold;
                                savedPartialGold = GameItem.partialGold;
                                savedTempGold = GameItem.tempGold;
                                savedTempPartialGold = GameItem.tempPartialGold;
                                GameItem.bag = new GameItem[18];
                                GameItem.equipped = new GameItem[GameItem.equipSlots];
                                GameItem.tempBag = new GameItem[18];
                                GameItem.gold = 0;
                                GameItem.partialGold = 0;
                                GameItem.tempGold = 0;
                                GameItem.tempPartialGold = 0;
                                return;
                            }

                            if (opcode.equals("revertProp")) {
                                GameItem.disableEffects = false;
                                GameItem.bag = savedProps;
                                GameItem.equipped = savedSlots;
                                GameItem.tempBag = savedStock;
                                GameItem.gold = savedMoney;
                                GameItem.partialGold = savedPartialGold;
                                GameItem.tempGold = savedTempGold;
                                GameItem.tempPartialGold = savedTempPartialGold;
                                savedProps = null;
                                savedSlots = null;
                                savedStock = null;
                                return;
                            }

                            if (opcode.equals("clearProp")) {
                                // Unlike saveProp, the new arrays are sized from the capacity
                                // fields and nothing is kept for restoring.
                                GameItem.tempBag = new GameItem[GameItem.tempCapacity];
                                GameItem.bag = new GameItem[GameItem.bagCapacity];
                                GameItem.equipped = new GameItem[GameItem.equipSlots];
                                GameItem.gold = 0;
                                GameItem.tempGold = 0;
                                GameItem.partialGold = 0;
                                GameItem.tempPartialGold = 0;
                                return;
                            }

                            if (opcode.equals("enlargeProp")) {
                                GameItem.expandBag(script.readInt());
                                GameScreen.saveSettings();
                            } else if (opcode.equals("addGameNum")) {
                                int rows = script.readInt();
                                // Each row adds 6 slots, so 2 rows raise slotIncrement by 12.
                                GameItem.slotIncrement += rows * 6;
                                GameItem.expandBag(rows);
                                GameScreen.saveSettings();
                            } else if (opcode.equals("setMoneyLimit")) {
                                // Items of kind 4 are removed from the bag and the gold total is
                                // cleared. The old total is then added again through addGold, so
                                // it is counted under the new maxStack.
                                GameItem.maxStack = script.readInt();

                                for (int i = 0; i < GameItem.bag.length; ++i) {
                                    if (GameItem.bag[i] != null && GameItem.bag[i].kind == 4) {
                                        GameItem.bag[i] = null;
                                    }
                                }

                                int amount = GameItem.gold;
                                GameItem.gold = 0;
                                GameItem.partialGold = 0;
                                GameItem.addGold(amount);
                                GameScreen.saveSettings();
                            } else if (opcode.equals("getMoneyLimit")) {
                                script.writeInt(GameItem.maxStack);
                            } else {
                                if (opcode.equals("setStart")) {
                                    // Arguments: page count, the pages themselves, the image path,
                                    // the sprite path. Pages are stored from the last index down,
                                    // so the first string read fills scriptLines[count - 1].
                                    int count = script.readInt();
                                    scriptLines = new String[count];

                                    for (int i = count - 1; i >= 0; --i) {
                                        scriptLines[i] = script.readString();
                                    }

                                    String imagePath = script.readString();
                                    scroller = ResourceLoader.loadSprite(script.readString(),
                                            imagePath);
                                    // Pages start at index 1, and the sequence ends when the
                                    // scroller reaches frame 4. Skipping is allowed.
                                    lastLineIndex = 4;
                                    lineIndex = 1;
                                    initSubtitle(lineIndex, scriptLines[lineIndex]);
                                    subtitleActive = true;
                                    skipDisabled = false;
                                    pendingScript = script;
                                    script.finished = false;
                                } else if (opcode.equals("subtitles")) {
                                    scriptLines = new String[1];
                                    scriptLines[0] = script.readString();
                                    // The colour is a hex string, for example "FFFFFF" → 16777215,
                                    // which turns on the white fade.
                                    subtitleColor = Integer.parseInt(script.readString(), 16);
                                    boolean immediate = script.readBool();
                                    // With the flag false, the script waits until the subtitle
                                    // ends. With it true, the script continues while the text
                                    // scrolls.
                                    if (!immediate) {
                                        pendingScript = script;
                                        script.finished = false;
                                    }

                                    scrollSpeed = (byte) script.readInt();
                                    skipDisabled = script.readBool();
                                    skipVisible = script.readBool();
                                    lineIndex = 0;
                                    initSubtitle(0, scriptLines[0]);
                                    subtitleActive = true;
                                    // Single page: paint ends the sequence as soon as this text
                                    // has scrolled out.
                                    instantSubtitle = true;
                                } else if (opcode.equals("setOver")) {
                                    int count = script.readInt();
                                    scriptLines = new String[count];

                                    for (int i = count - 1; i >= 0; --i) {
                                        scriptLines[i] = script.readString();
                                    }

                                    String imagePath = script.readString();
                                    scroller = ResourceLoader.loadSprite(script.readString(),
                                            imagePath);
                                    // Starts the scroller at frame 6 and ends one frame before its
                                    // last index. Skipping is disabled.
                                    scroller.setFrame(6);
                                    lastLineIndex = (byte) (scroller.getLastIndex() - 1);
                                    skipDisabled = true;
                                    lineIndex = 1;
                                    initSubtitle(lineIndex, scriptLines[lineIndex]);
                                    subtitleActive = true;
                                    pendingScript = script;
                                    script.finished = false;
                                } else if (opcode.equals("gridNum")) {
                                    // Rows of six slots, for example 18 slots → 3.
                                    script.writeInt(GameItem.bagCapacity / 6);
                                } else if (opcode.equals("getGameNum")) {
                                    script.writeInt(GameItem.slotIncrement / 6);
                                } else if (opcode.equals("setMoneyMultiple")) {
                                    // The cast to byte wraps values above 127.
                                    GameItem.moneyMultiple = (byte) script.readInt();
                                    GameScreen.saveSettings();
                                } else if (opcode.equals("setExpMultiple")) {
                                    GameItem.expMultiple = (byte) script.readInt();
                                    GameScreen.saveSettings();
                                } else if (opcode.equals("getMoneyMultiple")) {
                                    script.writeInt(GameItem.moneyMultiple);
                                } else if (opcode.equals("getExpMultiple")) {
                                    script.writeInt(GameItem.expMultiple);
                                } else if (opcode.equals("setDropMultiple")) {
                                    GameItem.dropMultiple = (byte) script.readInt();
                                    GameScreen.saveSettings();
                                } else if (opcode.equals("getDropMultiple")) {
                                    script.writeInt(GameItem.dropMultiple);
                                } else if (opcode.equals("getMoneyMax")) {
                                    script.writeInt(GameItem.maxGold);
                                } else {
                                    if (opcode.equals("getMinMoney")) {
                                        script.writeInt(GameItem.partialGold);
                                        return;
                                    }

                                    if (opcode.equals("getNum")) {
                                        // Always reports 99999.
                                        script.writeInt(99999);
                                        return;
                                    }

                                    if (opcode.equals("initSkillButton")) {
                                        if (GameState.pendingNote != null) {
                                            GameState.redraw();
                                            return;
                                        }
                                    } else {
                                        if (opcode.equals("getModel")) {
                                            return;
                                        }

                                        if (opcode.equals("getChannel")) {
                                            // Both opcodes return constant answers, 1 and false.
                                            script.writeInt(1);
                                        } else if (opcode.equals("isChuMo")) {
                                            script.writeBool(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void showMessage(String text, int timeout, int idleTicks) {
        // Skips a message equal to the last one queued; that text sits at size - 2 because the
        // pair's height follows it.
        if (messageQueue.size() > 1
                && messageQueue.elementAt(messageQueue.size() - 2).equals(text)) {
            return;
        }

        messageShown = true;
        String message = text;
        // Every message box is placed 24 px above the screen centre, centred horizontally.
        messageY = (short) (screenHeight / 2 - 24);
        messageX = (short) ((screenWidth - messageWidth) / 2);
        if (uiSkin == null) {
            uiSkin = new SkinLoader();
            uiSkin.load("/ui/k3.ini");
            uiSkin.borderSize = 3;
        }

        messageQueue.addElement(message);
        int textWidth = wideCharWidth * message.length();
        // Line count is the ceiling of estimated width / 170. For example, 20 glyphs at 12 px give
        // 240 px → 2 lines, and with fontHeight 16 the stored height is 34.
        int totalHeight = (textWidth / 170 + (textWidth % 170 == 0 ? 0 : 1))
                * (fontHeight + 1);
        messageQueue.addElement("" + totalHeight);
        // Timing is reset for the whole queue, not kept per message.
        messageStartTime = System.currentTimeMillis();
        messageTimeout = timeout;
        idleCountdown = idleTicks;
    }

    /**
     * After the last pair is shown the queue is emptied and hidden. A cue script waiting in
     * pendingCue is released on the next advance.
     */
    private static void advanceMessage() {
        // For example, with 4 entries (2 messages) the index goes 0 → 1 to show the second, and
        // then 1 → 2 reaches the count and clears the queue.
        if (++messageIndex >= messageQueue.size() / 2) {
            messageShown = false;
            messageIndex = 0;
            messageQueue.removeAllElements();
        }

        if (pendingCue != null) {
            pendingCue.finished = true;
            pendingCue = null;
        }
    }

    /**
     * Locks do not nest: a second lock keeps the first saved aiActive, and one unlockInput
     * restores it.
     */
    public static void lockInput() {
        if (!inputLocked) {
            savedAiActive = GameScreen.aiActive;
            GameScreen.aiActive = false;
            inputLocked = true;
        }
    }

    private static void unlockInput() {
        if (inputLocked) {
            GameScreen.aiActive = savedAiActive;
            inputLocked = false;
        }
    }

    /**
     * Uses the same position and skin as showMessage. The height is counted here so drawConfirm
     * can size its panel.
     */
    public static void showConfirm(String text) {
        messageY = (short) (screenHeight / 2 - 24);
        messageX = (short) ((screenWidth - messageWidth) / 2);
        if (uiSkin == null) {
            uiSkin = new SkinLoader();
            uiSkin.load("/ui/k3.ini");
            uiSkin.borderSize = 3;
        }

        confirmText = text;
        int width = 170;
        String source = text;
        int totalLength = source.length();
        int lineCount = 0;
        int lineWidth = 0;

        // Counts the wrapped lines; "/n" and "/m" force a line break
        for (int index = 0; index < totalLength; ++index) {
            if (index < totalLength - 2) {
                if (source.substring(index, index + 2).equals("/n")) {
                    // Skips the two-character marker. The running width restarts from the width of
                    // one character two places after the marker.
                    index += 2;
                    if (index < totalLength - 3) {
                        lineWidth = textFont
                                .stringWidth(source.substring(index + 2, index + 3));
                    }

                    ++lineCount;
                }

                if (source.startsWith("/m", index)) {
                    index += 2;
                    if (index < totalLength - 3) {
                        lineWidth = textFont
                                .stringWidth(source.substring(index + 2, index + 3));
                    }

                    ++lineCount;
                }
            }

            if (index < totalLength - 1) {
                lineWidth += textFont.stringWidth(source.substring(index,
                        index + 1));
            }

            // Width has reached 170 px: a new line starts, measured from the current character.
            if (lineWidth >= width) {
                if (index < totalLength - 1) {
                    lineWidth = textFont.stringWidth(source.substring(index,
                            index + 1));
                }

                ++lineCount;
            }

            // The last character always closes one more line, so a short text with no markers
            // counts 1 line, a height of fontHeight + 1.
            if (index == totalLength - 1) {
                ++lineCount;
                break;
            }
        }

        confirmHeight = (short) (lineCount * (fontHeight + 1));
        confirmShown = true;
        lockInput();
    }

    /**
     * With restoreInput false, the lock taken by showConfirm stays on, and the caller must unlock
     * later.
     */
    public static void hideConfirm(boolean restoreInput) {
        confirmShown = false;
        confirmText = null;
        if (restoreInput) {
            unlockInput();
        }
    }

    public static void drawConfirm() {
        if (confirmShown) {
            // Text height plus 10 px padding plus a button row of fontHeight + 4. The two button
            // labels are drawn at the bottom corners.
            int panelHeight = confirmHeight + 10 + fontHeight + 4;
            if (uiSkin != null) {
                uiSkin.drawFrame(messageX, messageY, messageWidth, panelHeight);
            }

            GameUtil.drawWrapped(confirmText, screenWidth / 2, messageY + 5, 170,
                    17, 16777215);
            ResourceLoader.drawText("确定", messageX + 5, messageY + panelHeight
                            - 3, 36,
                    16777215, 2000);
            ResourceLoader.drawText("取消", messageX + messageWidth - 5,
                    messageY + panelHeight - 3, 40, 16777215, 2000);
        }
    }

    public static void pauseGame() {
        // Ignored in menus or when already paused. The queue is emptied so the pause message is
        // shown alone, with no auto-advance and a 5-frame key delay. Music is only stopped, so
        // resumeMusic can restart it.
        if (!GameState.inMenu && !BeginMidlet.paused) {
            BeginMidlet.paused = true;
            messageIndex = 0;
            messageQueue.removeAllElements();
            KeyInput.keyState = 0;
            showMessage("暂停", 0, 5);
            stopMusic(false);
        }
    }

    static {
        // Both metrics are cast to byte.
        fontHeight = (byte) textFont.getHeight();
        wideCharWidth = (byte) textFont.stringWidth("宽");
    }
}
