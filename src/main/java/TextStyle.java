/**
 * Holds text drawing settings: font name, weight, and an optional shadow with its offset,
 * background and frame, each with its own color.
 */
final class TextStyle
{
	boolean bold = false;
	boolean hasShadow = false;
	boolean hasBackground = false;
	boolean hasFrame = false;
	int color = 0;
	int shadowColor = 0xFFFFFF;
	int backgroundColor = 0xFFFFFF;
	int frameColor = 0;
	byte shadowDx = 0;
	byte shadowDy = 0;
	String fontName = null;
}
