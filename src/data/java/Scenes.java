import java.util.List;

// The scene table (resource 26624) as Navigator reads it: 12 shorts (the first position of each level:
// cut scenes stand before the first, battles from it on), then the scenes linked in story order.
// A scene is its kind, the position of the next scene and its number; a battle adds its nine setup bytes
// (mode, skill, pass level, four characters, backdrop, stage), read together with the number.
// The last scene has no link: a 0 then its number. scenes.txt: "number cut" or "number battle nine bytes".
final class Scenes
{
    static void build(List<String> lines)
    {
        int count = lines.size();
        int[] sizes = new int[count];
        boolean[] battle = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            battle[i] = lines.get(i).split("\\s+")[1].equals("battle");
            sizes[i] = (i == count - 1 ? 2 : 4) + (battle[i] ? 9 : 0);
        }
        // positions: the cut scenes first, then the battles
        int[] positions = new int[count];
        int position = 0;
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; i < count; i++)
            {
                if (battle[i] == (pass == 1))
                {
                    positions[i] = position;
                    position += sizes[i];
                }
            }
        }
        int firstBattle = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++)
        {
            if (battle[i])
            {
                firstBattle = Math.min(firstBattle, positions[i]);
            }
        }
        int[] levels = new int[12];
        java.util.Arrays.fill(levels, firstBattle);
        byte[] data = new byte[24 + position];
        System.arraycopy(DataBuilder.shorts(levels), 0, data, 0, 24);
        for (int i = 0; i < count; i++)
        {
            String[] fields = lines.get(i).split("\\s+");
            int at = 24 + positions[i];
            if (i < count - 1)
            {
                data[at++] = 1;
                data[at++] = (byte) (positions[i + 1] >> 8);
                data[at++] = (byte) positions[i + 1];
            }
            else
            {
                data[at++] = 0;
            }
            data[at++] = (byte) Integer.parseInt(fields[0]);
            for (int f = 2; f < fields.length; f++)
            {
                data[at++] = (byte) Integer.parseInt(fields[f]);
            }
        }
        DataBuilder.put(26624, 11, data);
    }
}
