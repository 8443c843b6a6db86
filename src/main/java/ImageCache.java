/*
 * Keeps loaded game resources (images, fonts, sprites, arrays and raw readers) in a fixed table of
 * 600 reference-counted entries, so repeated loads of the same key share one object. Slots 0–399
 * are addressed by hashing the key, and slots 400–599 are overflow slots handed out from a
 * two-ended free stack: anonymous entries come from one end and colliding keyed entries from the
 * other. loadCached and loadById decode records from up to three open pack files kept by openPack,
 * and release frees an entry when its count drops to zero. initialize must run first, since it
 * creates every entry object.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
	/**
	 * Slots 0–399 are hash slots and 400–599 are overflow slots; a slot whose key is 0xFFFF is
	 * empty.
	 */
	private static CacheEntry [] entries = new CacheEntry [600];
	private static int [] entryKeys = new int [600];
	/**
	 * Overflow slot numbers used as a stack from both ends: freeTop pops downward for keyed
	 * collisions, and freeTail pops upward for keys whose low 16 bits are 0xFFFD or above. After
	 * initialize, index 0 holds 599 and index 199 holds 400, so the two ends meet in the middle.
	 */
	private static short [] freeSlots = new short [200];
	private static short freeTop;
	private static short freeTail;
	/**
	 * Percent of ids loaded so far by loadArray, computed from loadedCount and totalCount.
	 */
	private static byte loadPercent = 100;
	private static int totalCount;
	private static int loadedCount;
	/**
	 * Entries loaded by loadArray, in id order, waiting for pollPending.
	 */
	private static Vector pendingEntries = new Vector ();
	private static Vector pendingArrays = new Vector ();
	/**
	 * Up to three open pack readers, the pack index each one holds, and a use count that openPack
	 * uses to pick which reader to replace.
	 */
	private static DataReader [] sources = new DataReader [3];
	private static byte [] sourceIds = new byte [3];
	private static short [] sourceCounts = new short [3];
	
	/**
	 * Stores data under key with a reference count of 1 and returns its entry. The hash slot is
	 * used unless it is taken; keys 0xFFFE and 0xFFFD always go to an overflow slot.
	 */
	private static CacheEntry putEntry (Object data, int key)
	{
		short slot;
		slot = hash (key);

		if (entries [slot].index != -1 || key == 0xFFFE || key == 0xFFFD)
		{
			// Anonymous keys take slots from the tail end (599, 598, ...) and keyed collisions
			// take them from the top end (400, 401, ...).
			if ((key & 0xFFFF) >= 0xFFFD)
			{
				slot = freeSlots [freeTail++];
			}
			else
			{
				slot = freeSlots [freeTop--];
			}
		}

		entries [slot].index = slot;
		entries [slot].data = data;
		entries [slot].refCount = 1;
		entryKeys [slot] = key;

		return (entries [slot]);
	}
	
	/**
	 * Returns the slot holding key, or -1. The hash slot is checked first, then the overflow slots
	 * from 599 down to 400; array entries (0xFFFE) are never looked up.
	 */
	private static short findSlot (int key)
	{
		short slot;

		slot = hash (key);

		if (key != 0xFFFE)
		{
			if (entryKeys [slot] == key)
			{
				return (slot);
			}

			for (slot = 599; slot >= 400; slot--)
			{
				if (entryKeys [slot] == key)
				{
					return (slot);
				}
			}
		}

		return ((short) -1);
	}
	
	/**
	 * Folds the low 10 bits, the next 6 bits and the high 16 bits into a slot below 400; for
	 * example, key 0x00050403 gives 3 + 1 + 5 = 9.
	 */
	private static final short hash (int key) { return ((short) (((key & 0x3FF) + (key >> 10 & 0x3F) + (key >> 16)) % 400)); }

	private static CacheEntry getEntry (int index)
	{
		if (index >= 600 || index < 0)
		{
			return (null);
		}

		return (entries [index]);
	}
	
	/**
	 * Drops one reference to the entry at index and always returns null, which callers assign back
	 * to clear their own reference. An entry that is already empty is left alone.
	 */
	public static final CacheEntry release (int index)
	{
		CacheEntry entry;
		
		if ((entry = entries [index]).data == null)
		{
			return (null);
		}
		
		// An array entry holds entry indexes written by loadArray, so each release of it also
		// releases every element once.
		if (index >= 400 && entryKeys [index] == 0xFFFE)
		{
			int [] arr;
			
			arr = (int []) entry.data;
			
			for (int i = arr.length - 1; i >= 0; --i)
			{
				release (arr [i]);
			}
		}
		
		// At zero the slot is marked empty, and an overflow slot is pushed back onto the end of
		// the free stack it was taken from, chosen again by its key.
		if (--entry.refCount <= 0)
		{
			int key;

			key = entryKeys [index] & 0xFFFF;
			entryKeys [index] = 0xFFFF;
			entry.data = null;
			entry.index = -1;

			if (index >= 400)
			{
				if (key >= 0xFFFD)
				{
					freeSlots [--freeTail] = (short) index;
				}
				else
				{
					freeSlots [++freeTop] = (short) index;
				}
			}
		}

		return (null);
	}
	
	/**
	 * Resets the counters, reader slots and free stack and creates a fresh entry for every slot;
	 * earlier entries are dropped, not released.
	 */
	public static final void initialize ()
	{
		totalCount = 0;
		loadedCount = 0;
		freeTop = 199;
		freeTail = 0;

		{
			short i;
			
			for (i = 599; i >= 0; --i)
			{
				entries [i] = new CacheEntry ();
				entryKeys [i] = 0xFFFF;
			}

			for (i = 199; i >= 0; --i)
			{
				freeSlots [i] = (short) (600 - i - 1);
			}
		
			for (i = 0; i < 3; ++i)
			{
				sources [i] = null;
				sourceCounts [i] = (short) -1;
				sourceIds [i] = (byte) -1;
			}
		}

		return;
	}

	/**
	 * Removes and returns the oldest entry queued by loadArray, or null when the queue is empty.
	 */
	public static final CacheEntry pollPending ()
	{
		CacheEntry entry;

		entry = null;

		if (pendingEntries != null)
		{
			if (pendingEntries.size () == 0)
			{
				return (null);
			}

			entry = (CacheEntry) pendingEntries.firstElement ();
			pendingEntries.removeElementAt (0);
		}

		return (entry);
	}
	
	/**
	 * Stores a copy of the id array as an array entry and loads each id through loadCached. Each
	 * loaded entry is queued for pollPending in id order, and its slot index replaces the id in
	 * the copy, so releasing the array entry frees them all.
	 */
	public static final CacheEntry loadArray (int [] data)
	{
		CacheEntry arrayEntry;
		CacheEntry entry;
		int [] element;
		
		arrayEntry = putEntry (new int [data.length], 0xFFFE);
		System.arraycopy (data, 0, (int [])arrayEntry.data, 0, data.length);

		// The running totals drive loadPercent; for example, after initialize with 4 ids, the
		// third load gives 100 * 3 / 4 = 75.
		totalCount += data.length;

		pendingArrays.addElement (arrayEntry.data);

		while (pendingArrays.size () != 0)
		{
			element = (int []) pendingArrays.firstElement ();
			pendingArrays.removeElementAt (0);
			pendingArrays.ensureCapacity (pendingArrays.size () + element.length);
			{
				for (int i = 0; i < element.length; i++)
				{
					entry = loadCached (element [i], 0x7E);
					loadedCount++;

					pendingEntries.addElement (entry);

					element [i] = entry.index;

					loadPercent = (byte) (100 * loadedCount / totalCount);
				}
			}
		}

		// Once loading reaches 100 percent, totalCount starts again from zero for the next call.
		if (loadPercent == 100)
		{
			totalCount = 0;
		}

		return (arrayEntry);
	}
	
	/**
	 * Reads the file at path and stores one new anonymous entry per call, decoded by type: 1 makes
	 * an image, 3 a font, and 5, 0x7E and 0x7F an array, while types 7, 8, 0xA, 0xB and 0x7D store
	 * the reader itself. Any other type returns null and stores nothing.
	 */
	public static final CacheEntry loadResource (String path, int type)
	{
		CacheEntry entry;
		DataReader data;
		
		data = new DataReader (path);
		entry = null;

		switch (type)
		{
			case 1:
			{
				Image image;
				
				image = Image.createImage (data.readAll (), data.base, data.readLength ());
				entry = putEntry (image, 0xFFFD);
				break;
			}

			case 3:
			{
				Font font;
				font = new Font (data);
				entry = putEntry (font, 0xFFFD);
				break;
			}

			case 5:
			case 0x7E:
			case 0x7F:
			{
				entry = putEntry (data.readArray (), 0xFFFD);
				break;
			}

			case 0x7:
			case 0x8:
			case 0xA:
			case 0xB:
			case 0x7D:
			{
				entry = putEntry (data, 0xFFFD);
				break;
			}

			default:
			{
				return (null);
			}
		}

		return (entry);
	}
	
	/**
	 * Loads a resource whose key may carry a palette id in its high 16 bits; bits 10–15 pick the
	 * pack and the low 10 bits pick the record. For example, 0x00020C05 is palette 2, pack 3,
	 * record 5. Keys with no high bits go straight to loadById.
	 */
	public static final CacheEntry loadCached (int key, int type)
	{
		CacheEntry entry;
		Object data;
		DataReader source;
		data = null;

		if ((key & 0xffff0000) == 0)
		{
			return (loadById ((short) key, type));
		}
		
		// For types 0x7E and 0x7F, the real type is the record's first byte.
		if (type == 0x7F || type == 0x7E)
		{
			// the pack reader is kept as the data unless an image replaces it below
			source = openPack ((byte) ((key & 0xffff) >> 10), (short) ((key & 0xffff) & 0x3ff));
			data = source;
			type = source.readByte ();
		}

		switch (type)
		{
			case 1:
			{
				DataReader image;
				CacheEntry palette;
				byte [] paletteData;
				// A type 1 record is reopened with its type byte skipped, and the palette record
				// is copied over its bytes from offset 41 before decoding; the palette entry is
				// released once the image exists.
				image = openPack ((byte) ((key & 0xffff) >> 10), (short) ((key & 0xffff) & 0x3ff));
				palette = loadById ((short) (key >> 16), 6);
				paletteData = (byte [])palette.data;
				image.base++;
				image.seek (0);
				byte [] imageData;
				imageData = image.readBytes (0, 0, (String)null);
				System.arraycopy (paletteData, 0, imageData, 41, paletteData.length);
				data = Image.createImage (imageData, 0, imageData.length);
				release (palette.index);
				break;
			}
		}

		// Nothing was decoded here, so the record is loaded by its low 16 bits alone.
		if (data == null)
		{
			return (loadById ((short) key, type));
		}

		// If the full key is already stored, the stored entry gains a reference and the newly
		// decoded data is dropped.
		short index;
		if ((index = findSlot (key)) == -1)
		{
			entry = putEntry (data, key);
		}
		else
		{
			entry = getEntry (index);
			entry.refCount++;
		}
		
		return (entry);
	}
	
	/**
	 * Returns the entry for key, loading and decoding its pack record on first use and adding a
	 * reference on later calls.
	 */
	public static final CacheEntry loadById (short key, int type)
	{
		CacheEntry entry;
		Object data;
		DataReader source;
		data = null;
		byte packIndex;
		short subIndex;
		short resourceId;
		int flag;
		if ((findSlot (key)) == -1)
		{
			Runtime.getRuntime ().gc ();
			Runtime.getRuntime ().freeMemory ();

			{
				int entryType;
				resourceId = key;
				packIndex = (byte) (key >> 10);
				subIndex = (short) (key & 0x3FF);
				entryType = type;
				source = null;
				flag = 0;

				if (entryType != 3)
				{
					source = openPack (packIndex, subIndex);

					// The record's first byte is its type and base++ skips it; type 9 marks a
					// redirect whose real type is the next byte. Outside type 0x7E requests, a
					// stored type 0x7F is read as an array (5).
					if (entryType == 0x7E)
					{
						entryType = source.readByte ();
						source.base++;
						if (entryType == 9)
						{
							entryType = source.readByte ();
							flag = 1;
						}
					}
					else
					{
						entryType = source.readByte ();
						source.base++;
						if (entryType == 0x7F)
						{
							entryType = 5;
						}
						if (entryType == 9)
						{
							entryType = source.readByte ();
							flag = 1;
						}
					}

					if (flag != 0)
					{
						// the record points to another record of the same pack
						resourceId = source.readShort ();
						source.base = 0;
						// Only the low 10 bits of the redirect id pick the record; the whole id is
						// what a Sprite receives below.
						source = openSubSource (source, (short) (resourceId & 0x3FF));
						source.base++;
						source.seek (0);
					}
				}

				// Builds the object by type; a type with no case leaves data null.
				switch (entryType)
				{
					case 0x1:
					{
						byte [] imageData;

						imageData = source.readAll ();
						data = Image.createImage (imageData,source.position, source.readLength ());
						break;
					}

					case 0x3:
					{
						data = new Font (source);
						break;
					}

					case 0x4:
					{
						data = new Sprite (source, resourceId);
						break;
					}

					case 0x7:
					case 0x8:
					case 0xA:
					case 0xB:
					case 0x7D:
					{
						data = new DataReader (source, 0, source.readLength ());
						break;
					}

					case 0x5:
					case 0x6:
					{
						data = source.readArray ();
						break;
					}

					case 0x7E:
					{
						data = source.readAll ();
						break;
					}
				}
			}

			Runtime.getRuntime ().gc ();
			Runtime.getRuntime ().freeMemory ();

			entry = putEntry (data, key);
		}
		else
		{
			entry = getEntry (findSlot (key));
			entry.refCount++;

			// A shared sprite also takes a reference on its frame entries through retain, so each
			// owner can release them.
			switch (type)
			{
				case 4:
				{
					((Sprite) entry.data).retain ();
					break;
				}
			}
		}

		return (entry);
	}
	
	/**
	 * Registers an object as a new anonymous entry with one reference; each call makes a separate
	 * entry.
	 */
	public static final CacheEntry addObject (Object data)
	{
		return (putEntry (data, 0xFFFD));
	}

	/**
	 * Returns a reader for record subIndex of pack file "<index>.pak", reusing an open pack reader
	 * when one holds that index. On a miss, the slot with the smallest use count is replaced, with
	 * ties going to the lowest slot: counts {5, 2, 2} pick slot 1. Use counts only grow.
	 */
	private static final DataReader openPack (byte index, short subIndex)
	{
		DataReader dataReader;
		int i;
		dataReader = null;

		for (i = 0; i < 3; i++)
		{
			if (sourceIds [i] == index)
			{
				dataReader = sources [i];
				sourceCounts [i]++;
				break;
			}
		}
		
		if (dataReader == null)
		{
			i = 0;
			
			for (int j = 2; j >= 0; j--)
			{
				if (sourceCounts [j] <= sourceCounts [i])
				{
					i = j;
				}
			}
			
			sources [i] = new DataReader (new StringBuffer ().append (index).append (".pak").toString ());
			sourceIds [i] = index;
			sourceCounts [i] = 1;

			dataReader = sources [i];
		}

		return (openSubSource (dataReader, subIndex));
	}

	/**
	 * Reads the table entry for index (4 bytes per entry after a 2-byte header) as an offset and a
	 * length, and returns a reader over that range of the same bytes. For example, index 5 seeks
	 * to 22.
	 */
	public static final DataReader openSubSource (DataReader source, short index)
	{
		int offset;
		int length;
		source.seek ((index << 2) + 2);
		offset = source.readOffset ();
		length = source.readOffset ();
		return (new DataReader (source.readAll (), offset, length));
	}

	/**
	 * Reads the next short and restores the position, so the stream is left where it was.
	 */
	public static final int peekShort (DataReader source)
	{
		int position;
	    position = source.getPosition ();
        short peeked;
		peeked = source.readShort ();
		source.seek (position);
		return (peeked);
	}

	/**
	 * Decodes every byte from position to limit as one image, using a blank image if decoding
	 * throws. Position always advances past those bytes, so the next image can be read.
	 */
	public static final CacheEntry loadImageFromStream (DataReader source)
	{
		Image image;
		image = null;
		int length = source.limit - source.position;
		
		try
		{
			image = Image.createImage (source.data, source.position, length);
		}
		catch (Exception e)
		{
			image = TextRenderer.createBlankImage (1);
		}

		source.position += length;
		return (putEntry (image, 0xFFFD));
	}
	
}
