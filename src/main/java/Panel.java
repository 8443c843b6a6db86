//A rectangle of a cut scene cell and the drawing commands run in it
final class Panel
{
    short x;
    short y;
    short right;
    short bottom;
    boolean hasBorder;
    int borderColor;
    byte commandCount;
    Command[] commands;

    int getWidth()
    {
        return right - x;
    }

    int getHeight()
    {
        return bottom - y;
    }
}
