//A drawing command of a cut scene panel: text, fill, gradient, stripes, sprite or image
final class Command
{
    /**
     * The high nibble of the command's first byte: 1 line, 2 text, 3 fill, 4 gradient, 5 stripes,
     * 6 rays, 8 image.
     */
    byte type;
    short resourceId;
    byte styleIndex;
    byte alignment;
    byte mode;
    short offsetX;
    short offsetY;
    byte direction;
    byte uneven;
    boolean mirrored;
    boolean flipped;
    byte rotation;
    int color;
    int altColor;
    byte param;
}
