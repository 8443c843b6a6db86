//Maintains position and other information till the entry is read
final class Slot
{
    byte   kind = 0;
    /**
     * 0 ends the chain; otherwise the position of the next entry.
     */
    short  next = 0;
    short  position = 0;
    byte   level = 0;
    byte   number = 0;

    public Slot()
    {

    }
}
