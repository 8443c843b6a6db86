/**
 * Caches game objects in front of ImageCache. getObject keeps a single slot (its arrays have
 * length one) holding an animated sprite or image entry, matched by key, type and parameter. On a
 * miss, the slot with the lowest lastUsed value is released and refilled, taking its priority from
 * the presets. getHandle keeps three font entries matched by name and color and reuses them
 * round-robin, with use counts that releaseHandle lowers. Building a pool turns on
 * Sprite.cacheEnabled for sprites built afterwards.
 */
public final class ResourcePool 
{
	private Object [] cachedObjects;
	private short [] cachedTypes;
	private int [] cachedKeys;
	private int [] cachedParams;
	/**
	 * Eviction priority per slot: the lowest value is evicted first, and -1 marks a failed load.
	 */
	private byte [] lastUsed;
	private byte victimSlot = -1;
	private byte minSlot;
	/**
	 * Preset key and type pairs whose priority is given to a freshly loaded slot.
	 */
	private short [] presetIds;
	private byte [] presetTypes;
	private byte [] presetPriorities;
	private CacheEntry [] cachedHandles;
	private String [] cachedNames;
	private byte [] refCounts;
	private short [] cachedIds;
	private int [] cachedColors;
	private byte nextSlot = 0;
	private static byte poolSize = 3;
	public static ResourcePool instance;

	public ResourcePool ()
	{
		cachedObjects = new Object [1];
		cachedTypes = new short [1];
		cachedKeys = new int [1];
		lastUsed = new byte [1];
		cachedParams = new int [1];
		cachedHandles = new CacheEntry [ResourcePool.poolSize];
		cachedColors = new int [ResourcePool.poolSize];
		cachedNames = new String [ResourcePool.poolSize];
		refCounts = new byte [ResourcePool.poolSize];
		cachedIds = new short [ResourcePool.poolSize];
		Sprite.cacheEnabled = true;
	}

	/**
	 * presetTypes must be at least as long as presetIds, since getObject reads both at the same
	 * index; the priorities start at zero.
	 */
	public final void setPresets (short [] presetIds, byte [] presetTypesParam)
	{
		this.presetIds = presetIds;
		this.presetTypes = presetTypesParam;
		
		this.presetPriorities = new byte [presetIds.length];
	}

	/**
	 * Returns the object stored for key, type and paramIndex, loading it into the evicted slot on
	 * a miss. Returns null when the type is neither 0 (sprite) nor 1 (image), or when nothing
	 * could be loaded.
	 */
	public final Object getObject (int key, byte type, int paramIndex)
	{
		Object result;
		result = null;
		short i;
		for (i = 0; i < this.cachedKeys.length; i++)
		{
			if (key == this.cachedKeys [i]
					&& type == this.cachedTypes [i]
					&& this.cachedParams [i] == paramIndex)
			{
				result = this.cachedObjects[i];
				break;
			}
		}
		
		if (result == null)
		{
			// minSlot scans for the lowest lastUsed, with ties keeping the earlier slot, and is
			// reset to 0 after each choice.
			for (byte j = 0; j < this.cachedObjects.length; j++)
			{
				if (this.lastUsed [j] < this.lastUsed [this.minSlot])
				{
					this.minSlot = j;
				}
			}
			
			this.victimSlot = this.minSlot;
			this.minSlot = 0;
			
			if (this.cachedObjects [this.victimSlot] != null)
			{
				if (this.cachedObjects [this.victimSlot] instanceof AnimatedSprite)
				{
					// A sprite with the same key is reused by switching its sequence to paramIndex
					// instead of being reloaded.
					if (type == 0 && this.cachedKeys [this.victimSlot] == key)
					{
						AnimatedSprite sprite;
						sprite = (AnimatedSprite) this.cachedObjects [this.victimSlot];
						
						sprite.setSequence (paramIndex, false, false);
						sprite.advanceFrame ();
						
						this.cachedObjects [this.victimSlot] = sprite;
						this.cachedParams [this.victimSlot] = paramIndex;
						this.cachedTypes [this.victimSlot] = type;

						return (this.cachedObjects [this.victimSlot]);
					}
					else
					{
						// Other sprites are released, and the result of their release replaces
						// them in the slot.
						this.cachedObjects [this.victimSlot] = ((AnimatedSprite) this.cachedObjects [this.victimSlot]).release ();
					}
				}
				else
				{
					// Image slots hold cache entries; ImageCache.release returns null, which
					// clears the slot.
					int index;
					index = ((CacheEntry) this.cachedObjects [this.victimSlot]).index;
					
					this.cachedObjects [this.victimSlot] = ImageCache.release (index);
				}
			}
			
			switch (type)
			{
				case 0:
					this.cachedObjects [this.victimSlot] = new AnimatedSprite ((short) key);
					
					if (this.cachedObjects [this.victimSlot] != null)
					{
						((AnimatedSprite) this.cachedObjects [this.victimSlot]).setSequence (paramIndex, false, false);
					}
					
					break;
				case 1:
					this.cachedObjects [this.victimSlot] = ImageCache.loadCached (key, type);
					break;
				default:
					break;
			}
			
			if (this.cachedObjects [this.victimSlot] != null)
			{
				this.cachedKeys [this.victimSlot] = key;
				this.cachedTypes [this.victimSlot] = type;
				this.lastUsed [this.victimSlot] = (byte) 0;
				
				// A matching preset key and type pair gives the slot its preset priority instead
				// of 0.
				if (this.presetIds != null)
				{
					for (int n = 0; n < this.presetIds.length; n++)
					{
						if (this.presetIds [n] == key && this.presetTypes [n] == type)
						{
							this.lastUsed [this.victimSlot] = this.presetPriorities [n];
							
							break;
						}
					}
				}
				
				this.cachedParams [this.victimSlot] = paramIndex;
				
				return (this.cachedObjects [this.victimSlot]);
			}
			
			// A failed load leaves the slot unmatched with priority -1, so it is the first one
			// evicted next time.
			this.cachedKeys [this.victimSlot] = (int) -1;
			this.cachedTypes [this.victimSlot] = (short) -1;
			this.lastUsed [this.victimSlot] = (byte) -1;

			return (null);
		}
		
		return (result);
	}
	
	/**
	 * Returns the font entry for name and color and adds a use count. name must not be null, since
	 * equals is called on it.
	 */
	public final Object getHandle (String name, int color, boolean useCache)
	{
		byte slotIndex;
		boolean found;
		slotIndex = (byte) -1;
		found = false;
		
		for (byte i = 0; i < ResourcePool.poolSize && found == false; ++i)
		{
			if (name.equals (cachedNames [i]) && cachedColors [i] == color)
			{
				slotIndex = i;
				found = true;
			}
		}
		
		if (slotIndex != (byte) -1)
		{
			// A hit moves the round-robin pointer past the matched slot.
			nextSlot = (byte) ((slotIndex + 1) % ResourcePool.poolSize);
			
			((Font) (cachedHandles [slotIndex]).data).cacheEnabled = useCache;
			
			refCounts [slotIndex]++;
			
			return (cachedHandles[slotIndex]);
		}
		
		slotIndex = nextSlot;
		
		// On a miss, the next slot in turn is replaced; with a pool size of 3, slot 2 is followed
		// by slot 0.
		nextSlot = (byte) ((nextSlot + 1) % ResourcePool.poolSize);

		int r;
		int g;
		int b;
		
		// Splits 0xRRGGBB into 0–255 channels; 0x336699 gives 51, 102 and 153.
		r = color >> 16 & 0xFF;
		g = color >> 8 & 0xFF;
		b = color & 0xFF;
		Font.setCache (useCache);
		Font.setColor (r, g, b);

		// The replaced font entry is released whatever its use count.
		if (cachedHandles[slotIndex] != null)
		{
			ImageCache.release (cachedHandles [slotIndex].index);
		}
		
		cachedNames [slotIndex] = name;
		cachedHandles [slotIndex] = ImageCache.loadResource (name, 3);
		((Font) (cachedHandles [slotIndex]).data).cacheEnabled = useCache;
		
		cachedColors [slotIndex] = color;
		// The entry index is the id that releaseHandle matches on.
		cachedIds [slotIndex] = cachedHandles [slotIndex].index;
		refCounts [slotIndex]++;
		
		return (cachedHandles [slotIndex]);
	}

	/**
	 * Lowers the use count of the first slot holding id, never below zero, and returns whether a
	 * slot matched; the font entry itself stays cached.
	 */
	public final boolean releaseHandle (short id)
	{
		byte slotIndex;
		slotIndex = 0;
		for (; slotIndex < ResourcePool.poolSize; slotIndex++)
		{
			if (cachedIds [slotIndex] == id)
			{
				if (refCounts [slotIndex] > 0)
				{
					--refCounts [slotIndex];
				}

				return (true);
			}
		}
		
		return (false);
	}

	/**
	 * Zeroes the use counts only; the fonts stay loaded.
	 */
	public final void resetRefCounts ()
	{
		for (int i = 0; i < this.refCounts.length; i++)
		{
			this.refCounts [i] = (byte) 0;
		}
	}

	// releases the sprites and images kept in the pool
	public final void releaseAll ()
	{
		for (int i = 0; i < this.cachedObjects.length; i++)
		{
			if (this.cachedObjects [i] instanceof AnimatedSprite)
			{
				((AnimatedSprite) this.cachedObjects [i]).release ();
			}
			else if (this.cachedObjects [i] != null)
			{
				ImageCache.release (((CacheEntry) this.cachedObjects [i]).index);
			}

			// Setting keys and types to -1 keeps an emptied slot from matching.
			this.cachedObjects [i] = null;
			this.cachedKeys [i] = -1;
			this.cachedTypes [i] = -1;
		}
	}

	public static byte getPoolSize ()
	{
		return (poolSize);
	}
}
