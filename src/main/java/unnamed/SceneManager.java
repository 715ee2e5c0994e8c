package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SceneManager {
    private static SceneManager instance;
    // Scripts paused by a command, in the order they paused.
    static final Vector waiting = new Vector();
    private final Hashtable scenes = new Hashtable();

    public static SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    public void addScene(Object scene, String name) {
        scenes.put(name, scene);
    }

    /**
     * Called each frame: every paused script whose finished flag is set again runs on.
     */
    public static void tick() {
        Script[] scripts = new Script[waiting.size()];
        waiting.copyInto(scripts);
        for (int i = 0; i < scripts.length; ++i) {
            if (scripts[i].finished) {
                waiting.removeElement(scripts[i]);
                scripts[i].resume();
            }
        }
    }
}
