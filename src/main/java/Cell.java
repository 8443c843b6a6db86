//A cell of a cut scene: its transition kind and variant and its panels
final class Cell
{
    /**
     * kind is the high nibble of the cell's transitions byte, variant the low nibble.
     */
    byte kind;
    byte variant;
    Panel[] panels;
}
