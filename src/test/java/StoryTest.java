import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

// New game and the story's scenes in order, played by keys.
class StoryTest
{
    // New game runs the tutorial, then scene 1 (a cut scene, Fire through its cells), scene 2 (a battle, won by
    // the cheat sequence), the after-battle menu, Go on, scene 3; the progress is saved as it goes
    @Test
    void newGameGoesFromTheTutorialThroughACutSceneAndABattle() throws Exception
    {
        Device.start();
        Object[] saved = save();
        try
        {
            Device.choose("New game");
            Device.await(13, 5000);
            winBattle();
            assertScene(1, false);
            stepThroughCutScene();
            assertScene(2, true);
            winBattle();
            Device.await(-5, 10000);
            Thread.sleep(1100);
            assertEquals("Go on|Retry|Main menu", Device.menu());
            Device.choose("Go on");
            assertScene(3, false);
            assertEquals((byte) 2, Device.get(GameEngine.instance, "maxScene"));
            assertEquals(1, ((byte[]) Device.get(GameEngine.instance, "sceneRatings"))[0]);
        }
        finally
        {
            toMainMenu();
            restore(saved);
        }
    }

    private static void assertScene(int scene, boolean battle) throws Exception
    {
        until(() -> Device.command() == -13 && (Integer) Device.get(GameEngine.instance, "sceneIndex") == scene, 15000);
        Navigator.instance.select(scene);
        assertEquals(battle, Navigator.instance.isMarked(), "scene " + scene + " is a battle");
        if (!battle)
        {
            assertNotNull(Device.waitingScene());
        }
    }

    // Fire on each cell of the running cut scene until another scene runs
    private static void stepThroughCutScene() throws Exception
    {
        Object scene = Device.waitingScene();
        long end = System.currentTimeMillis() + 30000;
        while (Device.get(GameEngine.instance, "matchState") == scene && System.currentTimeMillis() < end)
        {
            if ((Byte) Device.get(scene, "state") == 4)
            {
                Device.press(Device.FIRE);
            }
            Thread.sleep(20);
        }
    }

    // Fire through the battle's caption and countdown, the cheat sequence in its first round, Fire through results
    private static void winBattle() throws Exception
    {
        until(() -> BattleHud.battle != null && BattleCanvas.state >= 1 && BattleCanvas.state <= 6, 20000);
        Thread.sleep(500);
        BattleCanvas battle = BattleHud.battle;
        for (int i = 0; i < 30 && BattleCanvas.state != 2; i++)
        {
            Device.press(Device.FIRE);
            Thread.sleep(100);
        }
        for (int key : new int[] {'0', '*', '0', '0', '1'})
        {
            Device.press(key);
        }
        until(() -> BattleCanvas.state == 9, 5000);
        assertEquals(100, battle.levelHeat);
        int command = Device.command();
        for (int i = 0; i < 40 && Device.command() == command; i++)
        {
            Device.press(Device.FIRE);
        }
    }

    // pause (right soft key in a cut scene, # in a battle), Main menu, Yes
    private static void toMainMenu() throws Exception
    {
        if (Device.command() != 4)
        {
            Thread.sleep(1500);
            Device.press('#');
            Device.press(Device.SOFT_RIGHT);
            Device.await(574, 10000);
            Thread.sleep(1100);
            Device.choose("Main menu");
            Thread.sleep(300);
            Device.press(Device.UP);
            Device.press(Device.FIRE);
            Device.await(4, 5000);
        }
    }

    private static Object[] save() throws Exception
    {
        return new Object[] {((byte[]) Device.get(GameEngine.instance, "saveFlags")).clone(),
                Device.get(GameEngine.instance, "maxScene"), ((byte[]) Device.get(GameEngine.instance, "sceneRatings")).clone()};
    }

    private static void restore(Object[] saved) throws Exception
    {
        byte[] flags = (byte[]) Device.get(GameEngine.instance, "saveFlags");
        System.arraycopy(saved[0], 0, flags, 0, flags.length);
        set("maxScene", saved[1]);
        System.arraycopy(saved[2], 0, (byte[]) Device.get(GameEngine.instance, "sceneRatings"), 0, 27);
        Device.call(GameEngine.instance, "saveProgress", new Class<?>[0]);
        Device.rebuildMenu();
    }

    private static void set(String name, Object value) throws Exception
    {
        java.lang.reflect.Field field = GameEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(GameEngine.instance, value);
    }

    private static void until(Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; the game is at command " + Device.command() + ", battle state " + BattleCanvas.state + ", progress " + ScreenUtil.getProgress() + ", running " + ScreenUtil.isRunning());
            }
            Thread.sleep(20);
        }
    }
}
