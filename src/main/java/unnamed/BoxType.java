package unnamed;

/**
 * Registered with the SceneManager by GameCanvas and reset by initGame; it holds no state.
 */
public final class BoxType {
    public static void reset() {
    }
}
