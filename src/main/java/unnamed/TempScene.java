package unnamed;

/**
 * Registered with the SceneManager by GameCanvas; it has no job of its own.
 */
public final class TempScene {
}
