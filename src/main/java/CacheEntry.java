/**
 * Mutable holder pairing an object with a short index, initially -1, and a short counter.
 */
public final class CacheEntry
{
	public short index = -1;
	public Object data;
	public short refCount;
}
