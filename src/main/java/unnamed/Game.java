package unnamed;

public final class Game {
    // Set by item effect 13.
    public static boolean bonusActive;
}
