/*
 * Builds inventory items from per-kind database records and keeps the shared static inventory: the
 * bag, a temporary bag, the equipped slots and gold totals. create and load read one record by
 * kind and id, parse its columns into fields and attach a sprite frame. addToBag, addToTemp and
 * addCopy route items into an array, but gold items of kind 4 go to changeGold, which stores the
 * amount as stacks capped at maxStack and tracks the incomplete stack size. equip takes the
 * previous slot's stat changes off a Monster before applying the new item's. initBags resets every
 * array and gold counter, and sortBag reorders the bag in place.
 */
package unnamed;

public final class GameItem
  extends Entity
{
  /**
   * Selects the record layout in load: 0 weapon, 1 recovery, 2 physic, 3 mission, 4 gold, 5 and 6
   * description only, 7 head, 8 shoes; sortBag also orders by it.
   */
  public byte kind = 0;
  public byte frame;
  public byte slot;
  public Sprite attribute;
  public String name;
  public short price;
  public short effectId;
  private short requiredLevel;
  /**
   * For gold, the amount held in this stack; for database items, the record's column value halved
   * by load.
   */
  public int count;
  public short duration;
  /**
   * Two values read from one comma-separated column; equip adds them to attackBase and magicBase.
   */
  public short[] bonuses = new short[2];
  public short attackSpeed;
  public short range;
  private short energy;
  public short defense;
  public short health;
  
  private byte buffType;
  private short buffValue;
  private String description = "";
  
  private short effectValue;
  private short secondaryValue;
  public static short bagCapacity = 0;
  public static byte slotIncrement = 6;
  public static short tempCapacity = 18;
  
  public static GameItem[] tempBag = new GameItem[18];
  /**
   * Starts with bagCapacity + slotIncrement = 6 slots while bagCapacity itself stays 0; initBags
   * and expandBag replace the array.
   */
  public static GameItem[] bag = new GameItem[bagCapacity + slotIncrement];
  
  public static byte equipSlots = 4;
  
  public static GameItem[] equipped = new GameItem[4];
  public static byte expMultiple = 1;
  public static byte moneyMultiple = 1;
  public static byte dropMultiple = 1;
  
  public static boolean debugMode;
  
  public static boolean loaded;
  
  public static int maxStack = 9999;
  
  /**
   * Sum of all gold stacks in the bag; changeGold keeps it at or above zero.
   */
  public static int gold;
  public static int maxGold = 999999;
  public static int tempGold;
  /**
   * Size of the one incomplete gold stack, 0 when every stack is full; tempPartialGold is the same
   * for tempBag.
   */
  public static int partialGold = 0;
  public static int tempPartialGold = 0;
  
  private static Database weaponDb;
  
  private static Database physicDb;
  private static Database recoveryDb;
  private static Database missionDb;
  private static Database headDb;
  private static Database shoesDb;
  public boolean selected;
  /**
   * Copies held in one slot; addItemTo raises it up to 99 for kinds 2 and 3, and removeOne clears
   * the slot when it reaches 0.
   */
  public byte quantity = 1;
  public boolean hasStats;
  /**
   * When set, equip changes no stats and useItem skips effects 8 to 10; effects 12 and 13 still
   * apply.
   */
  public static boolean disableEffects;
  
  public GameItem()
  {
    // No sprite yet; load attaches one, which is why playAnimation checks for null.
    super(null);
    this.width = 2;
    this.offset = -3;
    this.group = 4;
  }
  
  public static Database getPhysicDb()
  {
    // Read once and cached until clearDbCache; the other getters follow the same pattern.
    if (physicDb == null) {
      physicDb = GameUtil.loadDatabase("/gamedb/physic.db");
    }
    return physicDb;
  }
  
  public static Database getWeaponDb()
  {
    if (weaponDb == null) {
      weaponDb = GameUtil.loadDatabase("/gamedb/weapon.db");
    }
    return weaponDb;
  }
  
  public static Database getRecoveryDb()
  {
    if (recoveryDb == null) {
      recoveryDb = GameUtil.loadDatabase("/gamedb/recovery.db");
    }
    return recoveryDb;
  }
  
  public static Database getHeadDb()
  {
    if (headDb == null) {
      headDb = GameUtil.loadDatabase("/gamedb/head.db");
    }
    return headDb;
  }
  
  public static Database getShoesDb()
  {
    if (shoesDb == null) {
      shoesDb = GameUtil.loadDatabase("/gamedb/shoes.db");
    }
    return shoesDb;
  }
  
  /**
   * Every numeric column goes through Integer.parseInt, so a non-numeric field throws
   * NumberFormatException; kinds 4 to 6 read no database.
   */
  private void load(int type, int id, int amount)
  {
    this.kind = ((byte)type);
    this.itemId = ((short)id);
    switch (type) {
    case 0: 
      this.hasStats = true;
      String[] record = GameUtil.findRecord(getWeaponDb(), "" + id);
      this.name = record[1];
      this.price = ((short)Integer.parseInt(record[2]));
      this.requiredLevel = ((short)Integer.parseInt(record[3]));
      this.count = ((short)Integer.parseInt(record[4]));
      this.duration = ((short)Integer.parseInt(record[5]));
      
      String[] values = GameUtil.split(record[6], ',');
      // Takes exactly bonuses.length values, so a column with fewer than two entries throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < this.bonuses.length; i++) {
        this.bonuses[i] = ((short)Integer.parseInt(values[i]));
      }
      this.energy = ((short)Integer.parseInt(record[7]));
      this.description = record[8];
      this.frame = ((byte)Integer.parseInt(record[9]));
      
      this.attackSpeed = ((short)Integer.parseInt(record[11]));
      this.range = ((short)Integer.parseInt(record[12]));
      
      // Integer halving, e.g. a record value of 15 gives 7; kinds 1, 2, 7 and 8 do the same.
      this.count /= 2;
      break;
    case 1: 
      this.hasStats = true;
      record = GameUtil.findRecord(getRecoveryDb(), "" + id);
      this.name = record[1];
      this.price = ((short)Integer.parseInt(record[2]));
      this.requiredLevel = ((short)Integer.parseInt(record[3]));
      this.count = ((short)Integer.parseInt(record[4]));
      this.duration = ((short)Integer.parseInt(record[5]));
      this.health = ((short)Integer.parseInt(record[6]));
      this.description = record[7];
      this.frame = ((byte)Integer.parseInt(record[8]));
      this.buffType = ((byte)Integer.parseInt(record[9]));
      this.buffValue = ((short)Integer.parseInt(record[10]));
      
      this.count /= 2;
      break;
    case 2: 
      record = GameUtil.findRecord(getPhysicDb(), "" + id);
      this.name = record[1];
      this.price = ((short)Integer.parseInt(record[2]));
      this.effectId = ((short)Integer.parseInt(record[3]));
      // Parsed as a full int, so unlike the other kinds this count is not narrowed to short range.
      this.count = Integer.parseInt(record[4]);
      this.duration = ((short)Integer.parseInt(record[5]));
      this.description = record[6];
      this.effectValue = ((short)Integer.parseInt(record[7]));
      this.secondaryValue = ((short)Integer.parseInt(record[8]));
      this.frame = ((byte)Integer.parseInt(record[9]));
      
      this.count /= 2;
      break;
    case 3: 
      // Loaded inline rather than through a getter, but still cached and cleared by clearDbCache.
      if (missionDb == null) {
        missionDb = GameUtil.loadDatabase("/gamedb/mission.db");
      }
      record = GameUtil.findRecord(missionDb, "" + id);
      this.name = record[1];
      this.effectId = ((short)Integer.parseInt(record[2]));
      this.description = record[3];
      this.frame = ((byte)Integer.parseInt(record[4]));
      break;
    case 4: 
      this.count = amount;
      this.name = ("金钱" + this.count);
      this.description = "金钱";
      this.frame = 1;
      break;
    case 5: 
      this.description = "可以增加物品栏数量";
      this.frame = 19;
      break;
    case 6: 
      this.description = "任务信息";
      this.frame = 6;
      break;
    case 7: 
      this.hasStats = true;
      
      record = GameUtil.findRecord(getHeadDb(), "" + id);
      this.name = record[1];
      this.price = ((short)Integer.parseInt(record[2]));
      this.requiredLevel = ((short)Integer.parseInt(record[3]));
      this.count = ((short)Integer.parseInt(record[4]));
      this.duration = ((short)Integer.parseInt(record[5]));
      this.health = ((short)Integer.parseInt(record[6]));
      this.description = record[7];
      this.frame = ((byte)Integer.parseInt(record[8]));
      
      this.count /= 2;
      break;
    case 8: 
      this.hasStats = true;
      
      record = GameUtil.findRecord(getShoesDb(), "" + id);
      this.name = record[1];
      this.price = ((short)Integer.parseInt(record[2]));
      this.requiredLevel = ((short)Integer.parseInt(record[3]));
      this.count = ((short)Integer.parseInt(record[4]));
      this.duration = ((short)Integer.parseInt(record[5]));
      this.defense = ((short)Integer.parseInt(record[6]));
      this.health = ((short)Integer.parseInt(record[7]));
      this.description = record[8];
      this.frame = ((byte)Integer.parseInt(record[9]));
      
      this.count /= 2;
      
      break;
    default:
      break;
    }
    // Runs for every kind, including the default case, which keeps frame at 0.
    this.sprite = ResourceLoader.loadSprite("/goods.sprite", "/goods.png");
    setFrame(this.frame);
  }
  
  public static void clearDbCache()
  {
    // The next getter call or mission load rereads the file.
    weaponDb = null;
    physicDb = null;
    recoveryDb = null;
    missionDb = null;
    headDb = null;
    shoesDb = null;
  }
  
  public static boolean addToTemp(GameItem item)
  {
    return addItemTo(item, 1);
  }
  
  public static boolean addToBag(GameItem item)
  {
    return addItemTo(item, 0);
  }
  
  /**
   * The copy starts with quantity 1, whatever the source item's quantity.
   */
  public static boolean addCopy(GameItem item)
  {
    if (item == null) {
      return false;
    }
    GameItem copy = new GameItem();
    // Built from kind, id and the item's count, so a gold copy carries the same amount.
    copy.load(item.kind, item.itemId, item.count);
    return addItemTo(copy, 0);
  }
  
  public static boolean addGold(int amount)
  {
    return changeGold(amount, 0);
  }
  
  // Gold is stored as item stacks of at most maxStack; partial holds the size of the incomplete stack.
  private static boolean changeGold(int amount, int target)
  {
    // Zero is reported as failure and changes nothing.
    if (amount == 0) {
      return false;
    }
    int fullStacks = 0;
    GameItem[] items = null;
    int total = 0;
    int partial = 0;
    if (target == 0)
    {
      items = bag;
      total = gold;
      partial = partialGold;
    }
    else
    {
      items = tempBag;
      total = tempGold;
      partial = tempPartialGold;
    }
    // A withdrawal larger than the total is refused before any stack or total is touched.
    if ((total = total + amount) < 0) {
      return false;
    }
    if (target == 0) {
      gold = total;
    } else {
      tempGold = total;
    }
    // Java's % keeps the sign of amount, so -12000 with maxStack 9999 gives fullStacks 1 and
    // remainder -2001.
    fullStacks = Math.abs(amount) / maxStack;
    int remainder = amount % maxStack;
    int split = 0;
    for (int index = 0; (index < items.length) && ((fullStacks != 0) || (remainder != 0)); index++) {
      if (amount > 0)
      {
        if (items[index] == null)
        {
          if (fullStacks > 0)
          {
            items[index] = new GameItem();
            items[index].load(4, 0, maxStack);
            fullStacks--;
            // Stops once only full stacks were needed, leaving later slots untouched.
            if ((fullStacks <= 0) && (remainder == 0))
            {
              break;
            }
          }
          else
          {
            if (remainder > 0)
            {
              if (partial == 0)
              {
                items[index] = new GameItem();
                items[index].load(4, 0, remainder);
                partial = remainder;
                break;
              }
              // Partial stack 9000 plus remainder 2000: a new 1001 stack goes here, remainder
              // becomes 999 and split keeps partial at 1001 when the 9000 stack is later topped up
              // to 9999.
              if (remainder + partial > maxStack)
              {
                int overflow = remainder + partial - maxStack;
                items[index] = new GameItem();
                items[index].load(4, 0, overflow);
                remainder = maxStack - partial;
                partial = overflow;
                split = 1;
              }
            }
          }
        }
        else if ((remainder > 0) && (items[index].kind == 4) && (items[index].count < maxStack))
        {
          // Top-up example: 9000 + 2000 caps at 9999 and carries 1001 forward; with split 0,
          // partial drops to 0 so the next empty slot gets a fresh 1001 stack.
          items[index].count += remainder;
          if (items[index].count >= maxStack)
          {
            remainder = items[index].count - maxStack;
            items[index].count = maxStack;
            if (split == 0) {
              partial = 0;
            }
          }
          else
          {
            partial = items[index].count;
            remainder = 0;
          }
          items[index].name = ("金钱" + items[index].count);
        }
      }
      else if ((items[index] != null) && (items[index].kind == 4))
      {
        // Withdrawals delete whole full stacks first, then take the remainder from one.
        if (items[index].count == maxStack)
        {
          if (fullStacks > 0)
          {
            items[index] = null;
            fullStacks--;
            if ((fullStacks <= 0) && (remainder == 0))
            {
              break;
            }
          }
          else if (remainder < 0) {
            if ((partial == 0) || (partial == maxStack))
            {
              items[index].count += remainder;
              remainder = 0;
              partial = items[index].count;
            }
            else if (remainder < -partial)
            {
              items[index].count += remainder + partial;
              remainder = -partial;
              partial = items[index].count;
              split = 1;
            }
          }
        }
        else
        {
          // A non-full stack absorbs the remainder; if it goes to zero or below, the slot is
          // cleared and the negative excess carries to later stacks.
          items[index].count += remainder;
          if (items[index].count <= 0)
          {
            remainder = items[index].count;
            items[index] = null;
            if (split == 0) {
              partial = 0;
            }
            continue;
          }
          partial = items[index].count;
          remainder = 0;
        }
      }
    }
    // Written back only here, so the local partial is the working copy during the loop.
    if (target == 0) {
      partialGold = partial;
    } else {
      tempPartialGold = partial;
    }
    return true;
  }
  
  private static boolean addItemTo(GameItem item, int target)
  {
    if (item == null) {
      return false;
    }
    // Gold is merged into stacks by amount; the passed item object itself is never stored.
    if (item.kind == 4) {
      return changeGold(item.count, target);
    }
    GameItem[] items = null;
    if (target == 0) {
      items = bag;
    } else {
      items = tempBag;
    }
    // Physic and mission items share a slot by kind and id; a slot already at 99 is skipped in
    // favour of another match or a new slot.
    if ((item.kind == 2) || (item.kind == 3)) {
      for (int i = 0; i < items.length; i++) {
        if ((items[i] != null) && (items[i].kind == item.kind) && (items[i].itemId == item.itemId))
        {
          if (items[i].quantity < 99)
          {
            items[i].quantity = ((byte)(items[i].quantity + 1));
            return true;
          }
        }
      }
    }
    // Otherwise the first empty slot; false means the array is full.
    for (int j = 0; j < items.length; j++) {
      if (items[j] == null)
      {
        items[j] = item;
        return true;
      }
    }
    return false;
  }
  
  public static void removeOne(int index)
  {
    GameItem[] items = bag;
    if (items[index] != null)
    {
      // Taking a gold stack removes its whole count from gold, and a non-full stack was the
      // partial one, so partialGold resets.
      if(items[index].kind == 4)
      {
		  gold -= items[index].count; if(items[index].count != maxStack)
			  partialGold = 0;
	  }
      // Gold stacks have quantity 1, so they are always cleared here.
      items[index].quantity -= 1;
      if(items[index].quantity <= 0)
    	  items[index] = null;
    }
  }
  
  public static GameItem create(int type, int id, int amount)
  {
    GameItem item = new GameItem();
    item.load(type, id, amount);
    return item;
  }
  
  public final String getLabel()
  {
    // Gold reads as description plus amount, e.g. "金钱" + 500 gives "金钱500"; kinds 5 and 6 have no
    // name from load.
    if (this.kind == 4) {
      return this.description + this.count;
    }
    if ((this.kind == 5) || (this.kind == 6)) {
      return this.description;
    }
    return this.name + ":" + this.description;
  }
  
  public static boolean equip(Monster player, int index, GameItem item)
  {
    // Refused before the slot is touched, so a too-low rank leaves the current equipment in place.
    if ((item != null) && (player.rank < item.requiredLevel))
    {
    	return false;
    }
    // Undoes exactly what the add branch below applies for the current item.
    if ((equipped[index] != null) && (!disableEffects))
    {
      player.attackBase -= equipped[index].bonuses[0];
      player.magicBase -= equipped[index].bonuses[1];
      player.attack -= equipped[index].health;
      player.mana -= equipped[index].energy;
      player.defense -= equipped[index].defense;
      // Weapons set level and moveSpeed outright, so removal resets them to 0 rather than
      // subtracting.
      if (equipped[index].kind == 0)
      {
        player.level = 0;
        player.moveSpeed = 0;
      }
      switch (equipped[index].buffType)
      {
      case 1: 
        player.addHealthUpgrade(-equipped[index].buffValue);
        break;
      case 2: 
        player.addManaUpgrade(-equipped[index].buffValue);
        break;
      case 3: 
        player.addAttackUpgrade(-equipped[index].buffValue);
        break;
      case 4: 
        player.addDefenseUpgrade(-equipped[index].buffValue);
      }
    }
    // A null item unequips: the old effects are removed, the slot is emptied and the call returns
    // true.
    equipped[index] = item;
    if (item != null)
    {
      if (player.rank < equipped[index].requiredLevel)
      {
        return false;
      }
      if (!disableEffects)
      {
        player.attackBase += item.bonuses[0];
        player.magicBase += item.bonuses[1];
        player.attack += item.health;
        player.mana += item.energy;
        player.defense += item.defense;
        if (item.kind == 0)
        {
          player.level = ((byte)item.attackSpeed);
          player.moveSpeed = item.range;
        }
        switch (equipped[index].buffType)
        {
        case 1: 
          player.addHealthUpgrade(equipped[index].buffValue);
          break;
        case 2: 
          player.addManaUpgrade(equipped[index].buffValue);
          break;
        case 3: 
          player.addAttackUpgrade(equipped[index].buffValue);
          break;
        case 4: 
          player.addDefenseUpgrade(equipped[index].buffValue);
        }
      }
    }
    return true;
  }
  
  public static boolean useItem(Monster player, GameItem item)
  {
    if (item != null) {
      // Reads effectId from the item; the bag and quantity are left untouched, and unlisted effect
      // ids still return true.
      switch (item.effectId)
      {
      case 8: 
      case 9: 
      case 10: 
        if (!disableEffects)
        {
          player.changeHealth(item.effectValue);
          player.changeMana(item.secondaryValue);
          if ((item.effectId == 9) || (item.effectId == 10)) {
            player.addPopup(item.effectValue, false);
          } else if (item.effectId == 8) {
            player.addPopup(item.secondaryValue, false);
          }
        }
        break;
      case 12: 
        // Heals or harms by the same effectValue depending on GameUtil.random(100) being below 50.
        if (GameUtil.random(100) < 50)
        {
          player.changeHealth(item.effectValue);
          player.addPopup(item.effectValue, false);
        }
        else
        {
          player.changeHealth(-item.effectValue);
          player.addPopup(-item.effectValue, false);
        }
        break;
      case 13: 
        // Only sets the shared Game flag; nothing here clears it.
        Game.bonusActive = true;
        break;
      }
      return true;
    }
    System.out.println("使用空的物品");
    return false;
  }
  

  public static int countItems(int kind, int id)
  {
	  int total = 0;

	  for (int i = 0; i < bag.length; i++) 
	  {
		  // Sums quantity, so for gold it counts stacks, not the gold amount.
		  if ( (bag[i] != null) && (bag[i].kind == kind) && (bag[i].itemId == id) ) 
		  {
			  total += bag[i].quantity;
		  }
	  }
	  return total;
  }
  

  public static void expandBag(int rows)
  {
    GameItem[] oldBag = bag;
    // Grows by six slots per row, e.g. 24 with rows 1 becomes 30; existing items keep their
    // indexes.
    bagCapacity += 6 * rows;
    bag = new GameItem[bagCapacity];
    System.arraycopy(oldBag, 0, bag, 0, oldBag.length);
  }
  
  public static void initBags()
  {
    // Each call adds 18 to the current bagCapacity and drops all items and equipment without
    // reversing equip effects.
    slotIncrement = 18;
    bagCapacity = (short)(bagCapacity + slotIncrement);
    tempBag = new GameItem[tempCapacity];
    bag = new GameItem[bagCapacity];
    equipped = new GameItem[equipSlots];
    gold = 0;
    tempGold = 0;
    partialGold = 0;
    tempPartialGold = 0;
  }
  
  public static boolean isBagFull()
  {
    boolean full = true;
    // An empty array counts as full.
    for (int i = 0; i < bag.length; i++) {
      if (bag[i] == null)
      {
        full = false;
        break;
      }
    }
    return full;
  }
  
  public static int countEmptySlots()
  {
    int empty = 0;
    for (int j = 0; j < bag.length; j++) {
      if (bag[j] == null) {
        empty++;
      }
    }
    return empty;
  }
  

  /**
   * The third argument is ignored.
   */
  public void playAnimation(int x, int y, int unused)
  {
    if (this.sprite != null) {
      this.sprite.draw(x, y, 2000, null);
    }
  }
  
  public static void removeItem(int type, int id)
  {
	  // Removes one unit from the first matching slot only.
	  for(int i = 0; i < bag.length; i++)
	  {
		  if(bag[i] != null && bag[i].kind == type && bag[i].itemId == id)
		  {
			  removeOne(i);
			  return;
		  }
	  }
  }
  
  public static void sortBag()
  {
	  // Compaction: each item from the end moves into the first empty slot in front of it, packing
	  // items at the start.
	  for (int i = bag.length - 1; i >= 0; i--) 
	  {
		  if (bag[i] != null) 
		  {
			  for (int j = 0; j < i; j++)
			  {
				  if (bag[j] == null) 
				  {
					  bag[j] = bag[i];
					  bag[i] = null;
				  }
			  }
		  }
	  }
	  // Insertion sort over the packed items by kind, highest first, so kinds 5 to 8 come before
	  // gold and 0 to 3 after.
	  for (int i = 1; (i < bag.length) && (bag[i] != null) && (bag[(i - 1)] != null); i++) 
	  {
		  if (bag[i].kind > bag[(i - 1)].kind) 
		  {
			  GameItem item = bag[i];
			  int j = i - 1;
			  while ((j > -1) && (bag[j] != null) && (bag[j].kind < item.kind)) 
			  {
				  bag[(j + 1)] = bag[j];
				  j--;
			  }
			  bag[(j + 1)] = item;
		  }
	  }
	  
	  int k = 0;
	  int m = 0;
	  int n = 0;
	  // Finds k, the first non-gold index, and m, the items from k up to the first empty slot; a
	  // non-gold first item stops the scan with n at 0.
	  for (int j = 0; j < bag.length; j++) 
	  {
		  if ((bag[j] == null) || (j == bag.length - 1)) 
		  {
			  m = j - k;
			  break;
		  }
		  if (n != 0) continue; //金币后面直接跳过
		  if (bag[j].kind != 4) 
		  {
			  k = j;
			  if (j == 0) break;
			  n = 1;
		  } 
	  }
	  // Moves the leading gold stacks behind the other items.
	  if (n != 0) 
	  {
		  // Example: gold, gold, kind 2, kind 0, empty gives k 2 and m 2, producing kind 2, kind
		  // 0, gold, gold.
		  GameItem[] goldItems = new GameItem[k];
		  for (int i = 0; i < goldItems.length; i++) {
			  goldItems[i] = bag[i];
		  }
		  for (int i = 0; i < m; i++) {
			  bag[i] = bag[(k + i)];
		  }
		  for (int i = 0; i < goldItems.length; i++) {
			  bag[(m + i)] = goldItems[i];
		  }
	  }
	  
	  // Within each run of equal kind, insertion sort by itemId ascending, stopping at the first
	  // empty slot.
	  for (int j = 1; j < bag.length; j++) 
	  {
		  if ((bag[j] == null) || (bag[(j - 1)] == null)) break;
		  if ((bag[j].kind == bag[(j - 1)].kind) && (bag[j].itemId < bag[(j - 1)].itemId)) 
		  {
			  GameItem item = bag[j];
			  int i = j - 1;
			  while ((i > -1) && (bag[i] != null) && (bag[i].kind == item.kind) && (bag[i].itemId > item.itemId)) {
				  bag[(i + 1)] = bag[i];
				  i--;
			  }
			  bag[(i + 1)] = item;
		  }
	  }
  }
  
}
