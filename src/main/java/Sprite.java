/**
 * Parses one sprite record from a DataReader in a fixed order: a header naming its frame images, a
 * bounding box, key frames, points, per-frame field bytes and segments. Frame images either come
 * from ImageCache by id through loadArray and pollPending, or are decoded from images stored in
 * the record itself. The static cacheEnabled flag is captured at construction as cached. It
 * decides whether id frames are loaded here and how retain and releaseFrames count references.
 */
public final class Sprite 
{
	public short [] segmentData;
	public byte [] segmentCounts;
	public byte childCount;
	public byte [] segmentTypes;
	protected byte [][] segmentBytes;
	private short [] pointData;
	private byte [] frameTags;
	byte [][] frameBytes;
	public short [] keyFrames;
	boolean largeFrameIds = false;
	public static boolean cacheEnabled;
	protected boolean cached;
	
	static int keyFrameOffset;
	static int partFlags;
	static int sourceX;
	static int sourceY;
	static int partWidth;
	static int partHeight;
	static byte [] sharedBuffer;
	/**
	 * Indexes 0–3 are read from the record; indexes 4–7 hold the mirrored box -[2], -[3], -[0],
	 * -[1].
	 */
	protected short [] boundingBox = new short [8];
	static int partX;
	static int partY;
	static int transform;
	static boolean mirrorX;
	static boolean mirrorY;
	static boolean rotated;
	static int [] sharedIndices;
	
	
	private short deltaX;
	private short deltaY;
	public CacheEntry [] frameEntries;
	public int [] frameIds;
	private CacheEntry baseEntry;
	private int entryCount;
	private boolean usesExternalFrames;

	/**
	 * For an uncached sprite, adds a reference to every frame entry and to the array entry,
	 * matching what releaseFrames later drops through the array entry.
	 */
	public final void retain ()
	{
		if (cached == false)
		{
			for (int i = 0; i < this.frameEntries.length; i++)
			{
				this.frameEntries [i].refCount++;
			}
			
			if (this.baseEntry != null)
			{
				this.baseEntry.refCount++;
			}
		}
		
		return;
	}
	
	/**
	 * A cached sprite, or one without an array entry, releases each frame entry itself. Otherwise,
	 * releasing the array entry lets ImageCache release every frame index it holds.
	 */
	protected final void releaseFrames ()
	{
		if (cached || baseEntry == null)
		{
			int i;
			
			for (i = this.frameEntries.length - 1; i >= 0; --i)
			{
				if (this.frameEntries [i] != null)
				{
					ImageCache.release (this.frameEntries[i].index);
				}
			}
		}
		else
		{
			if (baseEntry != null)
			{
				ImageCache.release (this.baseEntry.index);
			}
		}
	}
	
	public Sprite (DataReader source,short id)
	{
		this.cached = Sprite.cacheEnabled;
		
		// The flag selects either frames by id (a count byte, then one short per id) or images
		// embedded after a table at the start of the record.
		usesExternalFrames = source.readFlag ();
		
		int start = 0;
		
		if (usesExternalFrames)
		{
			entryCount = source.readByte ();
			frameIds = new int [entryCount];
			frameEntries = new CacheEntry [entryCount];
			
			for (int i = 0; i < this.entryCount; i++)
			{
				this.frameIds [i] = source.readShort ();
			}
		}
		else
		{
			//peeks to keep current position unchanged
			int position = source.position;
			int count = source.readCount ();
			source.position = position;
			entryCount = (byte) count;
			frameEntries = new CacheEntry [entryCount];
			// start keeps the table position, so the images can be read after the body.
			start = source.position;

			int tableCount = source.readCount ();
			// Skips 4 bytes per table entry, converting the absolute position to one relative to
			// base, then jumps to the body at the offset read there; 3 entries skip 12 bytes.
			source.seek (source.position - source.base + (tableCount << 2));
			source.position = source.readOffset ();
		}

		this.format = source.readByte ();
		this.boundingBox [0] = source.readShort ();
		this.boundingBox [1] = source.readShort ();
		this.boundingBox [2] = source.readShort ();
		this.boundingBox [3] = source.readShort ();
		// The mirrored box negates and swaps the corners: for a box (-5, -10, 3, 0), the deltas
		// are 8 and 10 and entries 4–7 become (-3, 0, 5, 10).
		this.deltaX = (short) (this.boundingBox [2] - this.boundingBox [0]);
		this.deltaY = (short) (this.boundingBox [3] - this.boundingBox [1]);
		this.boundingBox [4] = (short) (-this.boundingBox [0] - this.deltaX);
		this.boundingBox [5] = (short) (-this.boundingBox [1] - this.deltaY);
		this.boundingBox [6] = (short) (-this.boundingBox [2] + this.deltaX);
		this.boundingBox [7] = (short) (-this.boundingBox [3] + this.deltaY);
		this.childCount = source.readByte ();
		
		int keyFrameCount;
		
		if ((keyFrameCount = source.readCount ()) > 254)
		{//will have too many keyframes for a single byte
			this.largeFrameIds = true;
		}
		
		final int keyFrameSize = 5;
		
		// Each key frame has five values. Two-byte values are high byte first, so bytes 0x01, 0x2C
		// give 300, and one-byte values are unsigned.
		this.keyFrames = new short [keyFrameCount * keyFrameSize];

		for (int i = 0; i < this.keyFrames.length; i++)
		{
			// format bit 1: key frame values are stored on two bytes
			if ((this.format & 1) != 0)
			{
				this.keyFrames [i] = (short)((source.readByte () << 8) | (source.readByte () & 0xFF));
			}
			else
			{
				this.keyFrames [i] = (short) (source.readByte () & 0xFF);
			}
		}

		final byte type = source.readByte ();
		boolean pointsExtended;
		// Point types 0 and 2 read a point count byte while the others use one point, and types 2
		// and 3 keep four shorts per point: type 2 with a count of 3 reads 12 shorts.
		pointsExtended = (type == (byte) 0  || type == (byte) 2);
		int pointCount = pointsExtended ? source.readByte () : 1;
		
		pointCount <<= (type == (byte) 3 || type == (byte) 2) ? 2 : 0;
		
		this.pointData = new short [pointCount];

		for (int i = 0; i < this.pointData.length; i++)
		{
			this.pointData [i] = source.readShort ();
		}

		final int frameTagSize = 1;
		final int boundingBoxSize = 4;
		
		
		int frameCount;
		frameCount = source.readCount ();

		this.frameTags = new byte [frameCount * frameTagSize];
		this.frameBytes = new byte [frameCount][];

		// bytes per field: 2 more with format bit 2, 1 more with large frame ids
		int frameSize = boundingBoxSize + ((this.format & 2) == 0 ? 0 : 2);
		frameSize += this.largeFrameIds ? 1 : 0;
		
	    // Tags are read only for point types 0 and 2. A frame with format & 2 set, more than 254
	    // key frames and 3 fields reads 3 × 7 = 21 bytes.
	    for (int i = 0; i < frameCount; i++)
		{
	    	if (pointsExtended)
			{
				this.frameTags [i] = source.readByte ();
			}

			byte fieldCount;
			
			fieldCount = source.readByte ();//reads field count

			this.frameBytes [i] = new byte [frameSize * fieldCount];
			source.readInto (this.frameBytes[i], frameSize * fieldCount);
		}

		
	    int segmentCount = source.readCount ();
	    this.segmentCounts = new byte [segmentCount];
	    this.segmentBytes = new byte [segmentCount][];
	    this.segmentTypes = new byte [segmentCount];
	    segmentData = new short [segmentCount << 2];
		
		// Each segment has an index count byte, two bytes per index, a type byte, and four shorts
		// stored at segmentData[i * 4].
		for (int i = 0; i < segmentCount; i++)
		{
			byte indexCount;
			indexCount = source.readByte ();
			this.segmentCounts [i] = indexCount;
			this.segmentBytes [i] = new byte [indexCount << 1];

			source.readInto (this.segmentBytes [i], indexCount << 1);
			this.segmentTypes [i] = source.readByte ();
			
			final int base = i << 2;
			
	        for (int j = 0; j < 4; j++)
			{
				this.segmentData [base + j] = source.readShort ();
			}
		}
	
		if (usesExternalFrames)
		{
			// Only an uncached sprite loads its id frames now. loadArray queues one entry per id
			// in order, so each pollPending gets the matching frame; a cached sprite leaves them
			// null here.
			if (!this.cached)
			{
				baseEntry = ImageCache.loadArray (frameIds);
				
				for (int i = 0; i < this.frameEntries.length; i++)
				{
					this.frameEntries [i] = ImageCache.pollPending ();
				}
			}
		}
		else
		{
			// Back at the table position, each embedded image is decoded into a new anonymous
			// entry, and one that fails to decode becomes a blank image.
			source.seek (start);
			
			for (int i = 0; i < this.frameEntries.length; ++i)
			{
				DataReader imageSource;
				imageSource = new DataReader (source, i);
				frameEntries [i] = (ImageCache.loadImageFromStream (imageSource));
			}
		}
	}

	/**
	 * Read as the first byte of the body; its bits set the key frame and frame field sizes used by
	 * the constructor.
	 */
	byte format;
}
