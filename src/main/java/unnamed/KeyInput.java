package unnamed;

/**
 * keyCodes[i] is the device key code of index i in config.ini; keyState has bit i set while that
 * key is held, and bit 0 after a release.
 */
public final class KeyInput {
    public static int[] keyCodes = new int[20];
    public static int keyState;

    public static boolean isDown(int mask) {
        return (keyState & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return (keyState & ~1) != 0;
    }
}
