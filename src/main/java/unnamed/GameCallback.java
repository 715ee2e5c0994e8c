package unnamed;

/**
 * What scripts and scenes call back into; GameCanvas implements it.
 */
public interface GameCallback {
    void executeCommand(Script script, String opcode);

    void onSceneResult(int sceneId, int resultCode, int value);
}
