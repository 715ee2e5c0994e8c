/*
 * Holds the player's stats. Health and mana change only through the clamping methods. The upgrade
 * methods raise a maximum or a stat without touching current values, which the next change then
 * clamps.
 */
package unnamed;

import java.util.Vector;

/**
 * The player: the stats equipment changes, and health and mana kept within their maxima.
 */
public class Monster extends Character {
    public static int comboLevel;
    public int rank = 1;
    public int attackBase = 10;
    public int magicBase = 10;
    public int attack = 10;
    public int mana = 10;
    public int defense = 5;
    public byte level;
    public int moveSpeed;
    int health = 100;
    int maxHealth = 100;
    int magic = 50;
    int maxMagic = 50;
    // Each entry is {value, frames left}.
    final Vector popups = new Vector();

    public Monster(Sprite sprite) {
        super(sprite);
    }

    public void changeHealth(int value) {
        // Clamps to 0..maxHealth: 20 health with +200 and maxHealth 100 gives 100, with -80 gives
        // 0.
        health = Math.max(0, Math.min(maxHealth, health + value));
    }

    public void changeMana(int value) {
        magic = Math.max(0, Math.min(maxMagic, magic + value));
    }

    public void addHealthUpgrade(int value) {
        maxHealth += value;
    }

    public void addManaUpgrade(int value) {
        maxMagic += value;
    }

    public void addAttackUpgrade(int value) {
        attack += value;
    }

    public void addDefenseUpgrade(int value) {
        defense += value;
    }

    public void addPopup(int value, boolean flag) {
        // Each popup starts with 12 frames left.
        popups.addElement(new int[] { value, 12 });
    }
}
