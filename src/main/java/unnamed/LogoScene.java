/*
 * Draws one of three logo kinds over a full-screen background made from the colour fields,
 * advances it in update and, for the music question, reads keys in tick. Script commands fill the
 * static logo fields and sceneId. Once the logo has run or the question is answered, report passes
 * the old sceneId to owner. After that, updates and ticks do nothing until the next logo is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the logo that a script command set up on the background colour, then reports
 * (sceneId, 0, 0) once; sceneId is 0 while no logo waits for its end.
 */
public final class LogoScene extends BaseCanvas {
    public static int logoType;
    public static Image logoImage;
    public static Sprite logoSprite;
    public static Image[] logoFrames;
    public static short logoX;
    public static short logoY;
    public static short logoArg;
    public static byte logoMaxFrame;
    public short bgColor1;
    public short bgColor2;
    public short bgColor3;
    private int ticks;

    public LogoScene(int w, int h) {
        setSize(w, h);
        state = 1;
    }

    public void draw(Graphics g) {
        // bgColor3 is the red byte and bgColor1 the blue one; the background at depth 0 lies under
        // the logo at depth 1.
        ResourceLoader.drawPanel((byte) 1, 0, 0, width, height, true, 20,
                bgColor3 << 16 | bgColor2 << 8 | bgColor1, 0);
        if (logoType == 1) {
            Image image = logoImage;
            if (logoFrames != null) {
                // Frames spread evenly over logoArg ticks, then hold on the last: 4 frames,
                // logoArg 40 and ticks 15 give 15*4/40 = 1.
                image = logoFrames[Math.min(ticks * logoFrames.length / logoArg, logoFrames.length - 1)];
            }
            if (image != null) {
                ResourceLoader.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        logoX - image.getWidth() / 2, logoY - image.getHeight() / 2, 1);
            }
        } else if (logoType == 2) {
            logoSprite.draw(logoX, logoY, 1, null);
        } else if (logoType == 3) {
            ResourceLoader.drawText("开启音乐?", width / 2, height / 2, 65, 16777215, 1);
            ResourceLoader.drawText("是", 2, height - 2, 36, 16777215, 1);
            ResourceLoader.drawText("否", width - 2, height - 2, 40, 16777215, 1);
        }
    }

    public void update() {
        if (sceneId == 0 || logoType == 3) {
            return;
        }
        ++ticks;
        // Each frame's cells play through before the frame steps up, until logoMaxFrame; a type
        // other than 1 or 2 reports on its first counted update.
        if (logoType == 2) {
            if (!logoSprite.isFinished()) {
                logoSprite.advance();
                return;
            }
            if (logoSprite.getFrame() < logoMaxFrame) {
                logoSprite.setFrame(logoSprite.getFrame() + 1);
                return;
            }
        } else if (logoType == 1 && ticks < logoArg) {
            return;
        }
        report();
    }

    /**
     * The music question: the left soft key turns music on, the right one off.
     */
    public void tick() {
        if (sceneId != 0 && logoType == 3) {
            if (KeyInput.isDown(262144)) {
                GameCanvas.setMusicVolume(100);
                report();
            } else if (KeyInput.isDown(524288)) {
                GameCanvas.setMusicVolume(0);
                report();
            }
        }
    }

    private void report() {
        int id = sceneId;
        // Cleared before the callback, so no later update or tick reports this logo a second time.
        sceneId = 0;
        ticks = 0;
        KeyInput.keyState = 0;
        owner.onSceneResult(id, 0, 0);
    }
}
