final class TextStyle
{
	boolean bold = false;
	boolean italic = false;
	boolean underlined = false;
	boolean shadowed = false;
	int indent = 0;
	int foregroundColor = 0xFFFFFF;
	int backgroundColor = 0xFFFFFF;
	int spacing = 0;
	byte alignment = 0;
	byte decoration = 0;
	String fontName = null;
}
