package unnamed;

/**
 * Anything drawn with a sprite: the items and the map's characters.
 */
public class Entity {
    public Sprite sprite;
    public short itemId;
    public int width;
    public int offset;
    public int group;

    public Entity(Sprite sprite) {
        this.sprite = sprite;
    }

    public void setFrame(int frame) {
        if (sprite != null) {
            sprite.setFrame(frame);
        }
    }
}
