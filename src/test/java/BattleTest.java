import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The tutorial (main menu -> Tutorial: command 13, level 62) played on the device, and the rules it rests on.
class BattleTest
{
    // the device keys of the directions 0 up, 1 left, 2 down, 3 right (the cells 0-3, BattleCanvas.keyCodes)
    static final int[] KEYS = {Device.UP, Device.LEFT, Device.DOWN, Device.RIGHT};

    // taps the arrow of each lit word on its beat, holds the last arrow of the first turn into its bracket and
    // lets the rhyming cell go in the middle of the bracket: the heat rises and the battle ranks
    @Test
    void tutorialPlayedByKeysScores() throws Exception
    {
        BattleCanvas battle = startTutorial();
        int held = 0;
        // The test gives up after 200 seconds, and the asserts then fail.
        long end = System.currentTimeMillis() + 200000;
        while (BattleCanvas.state != 9 && System.currentTimeMillis() < end)
        {
            if (BattleCanvas.state == 2 && battle.turn == 0 && battle.findZoneEnd(battle.markerPosition) != -1 && !battle.noMoreHits)
            {
                int zone = battle.findZone(battle.markerPosition);
                // 0x800 >> zone - 1 is the bit of the zone's lane (zone 1 is 0x800, zone 2 0x400);
                // taps wait until a fifth of the beat has passed.
                if (zone > 0 && battle.isMarkedAt(battle.markerPosition, (byte) 0) && (battle.laneBits & 0x800 >> zone - 1) != 0
                        && battle.elapsed % battle.beatPeriod > battle.beatPeriod / 5)
                {
                    Screen.canvas.keyPressed(KEYS[battle.getLaneBits(zone)]);
                    // The key is held for 60 ms, so a 40 ms frame sees it down before it is let
                    // go.
                    Thread.sleep(60);
                    Screen.canvas.keyReleased(KEYS[battle.getLaneBits(zone)]);
                }
            }
            else if (BattleCanvas.state == 2 && held == 0 && battle.zoneStartTime != -1 && battle.lastPressTime == -1)
            {
                // The first turn holds its target lane's key, later turns the key of the rhyme's
                // cell.
                held = battle.turn == 0 ? KEYS[battle.getLaneBits(battle.getTargetLane())] : KEYS[best(battle)];
                Screen.canvas.keyPressed(held);
            }
            else if (held != 0 && battle.markerPosition > battle.zoneStart && battle.markerPosition < battle.zoneEnd
                    && (battle.turn == 0 || Math.abs(battle.zoneCenterX - battle.hitX) <= battle.rangeWidth / 10))
            {
                Screen.canvas.keyReleased(held);
                held = 0;
            }
            Thread.sleep(10);
        }
        // State 9 is the results.
        assertEquals(9, BattleCanvas.state);
        assertTrue(battle.levelHeat > 25, "heat " + battle.levelHeat);
        assertTrue(battle.getRank() < 5);
        leaveResults();
    }

    // nothing pressed: every sung turn costs heat, the battle ends below its pass level
    @Test
    void tutorialWithoutInputRanksFive() throws Exception
    {
        BattleCanvas battle = startTutorial();
        Device.until(() -> BattleCanvas.state == 9, 200000);
        assertTrue(battle.levelHeat < battle.heatLimit);
        assertEquals(5, battle.getRank());
        leaveResults();
    }

    // the four lanes of a turn have the four directions; each is taken once and matches its own key only
    @Test
    void lanesTakeTheirOwnDirectionOnce() throws Exception
    {
        // the device first: BattleCanvas takes the size of its screen when the class loads
        Device.start();
        BattleCanvas battle = new BattleCanvas();
        battle.laneBits = BattleCanvas.generateLaneBits(0, 4, 4);
        int directions = 0;
        for (int lane = 1; lane <= 4; lane++)
        {
            int direction = battle.getLaneBits(lane);
            // There is one bit per direction, and 15 means all four were seen.
            directions |= 1 << direction;
            assertTrue((Boolean) Device.call(battle, "takeBit", new Class<?>[] {int.class}, lane));
            assertFalse((Boolean) Device.call(battle, "takeBit", new Class<?>[] {int.class}, lane));
            assertTrue((Boolean) Device.call(battle, "checkLane", new Class<?>[] {short.class, int.class}, battle.keyCodes[direction], lane));
            // The next direction's key must not match.
            assertFalse((Boolean) Device.call(battle, "checkLane", new Class<?>[] {short.class, int.class}, battle.keyCodes[(direction + 1) % 4], lane));
        }
        assertEquals(15, directions);
    }

    // a sung turn costs 8 heat; the best word on time wins it back with its bonus, rating and the hold
    @Test
    void aTurnCostsHeatAndARhymeWinsItBack() throws Exception
    {
        Device.start();
        BattleCanvas battle = new BattleCanvas();
        battle.roundKind = 1;
        battle.turn = 1;
        battle.levelHeat = 25;
        Device.call(battle, "updateScore", new Class<?>[0]);
        // 25 - 8 = 17, and the miss is counted.
        assertEquals(17, battle.levelHeat);
        assertEquals(1, battle.misses);
        battle.hitOk = true;
        battle.bonus = 8;
        battle.hitRating = 4;
        battle.lifeLevel = 100;
        Device.call(battle, "updateScore", new Class<?>[0]);
        // 17 - 8, then bonus 8, rating 4 and 4 more: 25.
        assertEquals(17 - 8 + 8 + 4 + 4, battle.levelHeat);
        assertEquals(1, battle.greatBonuses);
        assertEquals(1, battle.perfects);
    }

    // the cell of the turn's rhyme (key level 3)
    static int best(BattleCanvas battle)
    {
        int cell = 0;
        // The search stops at the first cell whose key level is 3.
        while (battle.getKeyLevel(battle.turn, battle.keyCodes[cell], false) != 3)
        {
            cell++;
        }
        return cell;
    }

    // from the main menu to the first turn: Tutorial, the loaded battle, its caption, its countdown
    static BattleCanvas startTutorial() throws Exception
    {
        Device.start();
        String[] items = Device.menu().split("\\|");
        // This moves down until the Tutorial entry is selected.
        while (!items[Device.selected()].equals("Tutorial"))
        {
            Device.press(Device.DOWN);
        }
        Device.press(Device.FIRE);
        Device.await(13, 5000);
        // loaded: the first rows are up
        Device.until(() -> BattleCanvas.state == 1 && ScreenUtil.getProgress() == -1, 20000);
        BattleCanvas battle = BattleHud.battle;
        assertEquals(62, battle.battleId);
        Device.press(Device.FIRE);
        Device.until(() -> battle.pager != null, 5000);
        // The caption page names the battle and its pass level.
        assertTrue(new String(battle.pager.paragraphs[0]).startsWith("Battle 28\nPass at 20%"));
        Device.press(Device.FIRE);
        // State 6, then 2: the countdown, then the first turn.
        Device.until(() -> BattleCanvas.state == 6, 5000);
        Device.until(() -> BattleCanvas.state == 2, 5000);
        return battle;
    }

    // the two pages of the results (Fire goes on once they are drawn), then the main menu
    static void leaveResults() throws Exception
    {
        // Fire is pressed up to 25 times while the results show; presses before the pages are
        // drawn do nothing.
        for (int i = 0; BattleCanvas.state == 9 && i < 25; i++)
        {
            Device.press(Device.FIRE);
        }
        // State 10 follows the results.
        assertEquals(10, BattleCanvas.state);
        Device.press(Device.FIRE);
        Device.await(4, 5000);
    }
}
