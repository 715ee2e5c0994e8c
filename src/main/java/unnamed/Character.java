package unnamed;

/**
 * A figure on the map. Directions are 0 up, 1 down, 2 left, 3 right; direction is -1 while it
 * stands still.
 */
public class Character extends Entity {
    public int x;
    public int y;
    public int facing = 1;
    public int direction = -1;

    public Character(Sprite sprite) {
        super(sprite);
    }

    /**
     * Called once a dialog it spoke is confirmed: it stops and turns toward other, if given.
     */
    public void interact(Object other) {
        direction = -1;
        if (other instanceof Character) {
            int dx = ((Character) other).x - x;
            int dy = ((Character) other).y - y;
            if (Math.abs(dx) > Math.abs(dy)) {
                facing = dx < 0 ? 2 : 3;
            } else {
                facing = dy < 0 ? 0 : 1;
            }
        }
    }
}
