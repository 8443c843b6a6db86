import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

// Runs the game once per test run on MicroEmulator's headless device and plays it through the keys.
final class Device
{
    /**
     * key codes as the canvas gets them; digits, '*' and '#' are passed as their char codes
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * the emulator starts once per JVM, guarded by the synchronized start; later starts only wait
     * for the menu
     */
    private static boolean started;

    // starts the game and answers the sound question (No): the main menu is up
    static synchronized void start() throws Exception
    {
        if (!started)
        {
            started = true;
            // the system class loader puts the game's classes in the tests' loader, so the
            // GameEngine.instance read here is the running MIDlet's own
            new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"})).start();
            // up to a minute for the game to load and reach command -15
            await(-15, 60000);
            // the question is up once its frame is done
            while (get(GameEngine.instance, "popupList") == null)
            {
                Thread.sleep(20);
            }
            // Fire takes the question's default, No
            Thread.sleep(100);
            press(FIRE);
            await(4, 5000);
        }
        // the menu slides in for a second before it takes keys
        Thread.sleep(1100);
    }

    static int command() throws Exception
    {
        // MIN_VALUE stands for no game yet, a value no await here ever asks for
        return GameEngine.instance == null ? Integer.MIN_VALUE : (Integer) get(GameEngine.instance, "lastCommand");
    }

    static void await(int command, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (command() != command)
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("expected command " + command + ", the game is at " + command());
            }
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception
    {
        // 60 ms before and 140 ms held give the game loop a frame to see the key down before it
        // goes up
        Thread.sleep(60);
        Screen.canvas.keyPressed(key);
        Thread.sleep(140);
        Screen.canvas.keyReleased(key);
    }

    static Object get(Object target, String name) throws Exception
    {
        // a Class target reads a static field; getDeclaredField finds only fields declared on that
        // class itself, not inherited ones
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception
    {
        // declared methods only, matched by exact parameter types; what the method throws comes
        // wrapped in InvocationTargetException
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    // the texts of the items of the menu on the screen, a greyed one in brackets
    static String menu() throws Exception
    {
        SpecEntry[] items = (SpecEntry[]) get(GameEngine.instance, "menuItems");
        TextPager list = (TextPager) get(GameEngine.instance, "mainList");
        StringBuilder text = new StringBuilder();
        // items.length bounds the loop, so paragraphs and disabled must be at least as long
        for (int i = 0; i < items.length; i++)
        {
            String label = new String(list.paragraphs[i]);
            text.append(i > 0 ? "|" : "").append(list.disabled[i] ? "(" + label + ")" : label);
        }
        return text.toString();
    }

    static int selected() throws Exception
    {
        return ((TextPager) get(GameEngine.instance, "mainList")).selected;
    }

    // About and back: the game builds the main menu again, on its own thread
    static void rebuildMenu() throws Exception
    {
        // About is second from the end, just before Exit; UP is pressed until it is selected
        while (selected() != menu().split("\\|").length - 2)
        {
            press(UP);
        }
        press(FIRE);
        // 18 is About's command, as MenuTest waits for it
        await(18, 2000);
        press(SOFT_RIGHT);
        await(4, 2000);
        // the menu slides in for a second before it takes keys
        Thread.sleep(1100);
    }

    // moves the selection of the menu on the screen to the item with this text and chooses it
    static void choose(String label) throws Exception
    {
        // labels must match exactly, with the brackets of a greyed item; at most 30 presses of
        // DOWN
        for (int i = 0; i < 30 && !menu().split("\\|")[selected()].equals(label); i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    // the scene selector from the main menu (0 * 0 0 1), then the scene's number and the left soft key
    static void jumpTo(int scene) throws Exception
    {
        openSelector();
        for (char digit : String.valueOf(scene).toCharArray())
        {
            press(digit);
        }
        press(SOFT_LEFT);
    }

    // the running cut scene once a cell of it waits for Fire (its state 4)
    static Object waitingScene() throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        Object scene;
        // after 10 seconds it returns what it has, possibly null or a scene not in state 4,
        // without failing; awaitScene checks for null
        while (((scene = get(GameEngine.instance, "cutScene")) == null || (Byte) get(scene, "state") != 4)
                && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        return scene;
    }

    // the key sequence on the main menu (0 * 0 0 1) opens the scene selector
    static void openSelector() throws Exception
    {
        // the sequence is sent up to three times, as keys pressed while the menu slides in are
        // lost; -12 is the selector's command
        for (int i = 0; i < 3 && command() != -12; i++)
        {
            for (int key : new int[] {'0', '*', '0', '0', '1'})
            {
                press(key);
            }
        }
        await(-12, 2000);
    }

    // waits until the condition holds, or fails saying where the game is
    static void until(Callable<Boolean> condition, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out; the game is at command " + command() + ", battle state " + BattleCanvas.state + ", progress " + ScreenUtil.getProgress() + ", running " + ScreenUtil.isRunning());
            }
            Thread.sleep(20);
        }
    }

    // Fire on each cell of the running cut scene until another scene runs
    static void stepThroughCutScene() throws Exception
    {
        Object scene = waitingScene();
        long end = System.currentTimeMillis() + 30000;
        // ends when cutScene changes, to null or another scene, or after 30 seconds, without
        // failing
        while (get(GameEngine.instance, "cutScene") == scene && System.currentTimeMillis() < end)
        {
            if ((Byte) get(scene, "state") == 4)
            {
                press(FIRE);
            }
            Thread.sleep(20);
        }
    }

    // Fire through the battle's caption and countdown, the cheat sequence in its first round, Fire through results
    static void winBattle() throws Exception
    {
        until(() -> BattleHud.battle != null && BattleCanvas.state >= 1 && BattleCanvas.state <= 6, 20000);
        Thread.sleep(500);
        BattleCanvas battle = BattleHud.battle;
        // Fire until state 2, the first round, where the cheat sequence below is taken
        for (int i = 0; i < 30 && BattleCanvas.state != 2; i++)
        {
            press(FIRE);
            Thread.sleep(100);
        }
        for (int key : new int[] {'0', '*', '0', '0', '1'})
        {
            press(key);
        }
        // state 9 with levelHeat at 100 is the win waited for, within 5 seconds
        until(() -> BattleCanvas.state == 9 && battle.levelHeat == 100, 5000);
        int command = command();
        // at most 40 presses of Fire, stopping as soon as the results give way to another command
        for (int i = 0; i < 40 && command() == command; i++)
        {
            press(FIRE);
        }
    }

    // pause (# in a cut scene or a battle; keys pressed while a scene loads are lost), Main menu, Yes
    static void toMainMenu() throws Exception
    {
        // 574 is the pause menu; # is tried again every half second, up to 10 times, and not at
        // all on the main menu (4)
        for (int i = 0; i < 10 && command() != 4 && command() != 574; i++)
        {
            Thread.sleep(500);
            press('#');
            for (int j = 0; j < 50 && command() != 574; j++)
            {
                Thread.sleep(20);
            }
        }
        if (command() == 574)
        {
            Thread.sleep(1100);
            choose("Main menu");
            Thread.sleep(300);
            // UP moves from the default No to Yes
            press(UP);
            press(FIRE);
        }
        await(4, 5000);
        // the menu is built and slides in for a second before it takes keys
        Thread.sleep(1100);
    }

    // the progress flags, the last scene reached and the ratings, as restore puts them back
    static Object[] save() throws Exception
    {
        // the arrays are cloned, as the game goes on writing into its own
        return new Object[] {((byte[]) get(GameEngine.instance, "saveFlags")).clone(),
                get(GameEngine.instance, "maxScene"), ((byte[]) get(GameEngine.instance, "sceneRatings")).clone()};
    }

    // back on the main menu, the progress saved before, saved again and shown
    static void restore(Object[] saved) throws Exception
    {
        toMainMenu();
        byte[] flags = (byte[]) get(GameEngine.instance, "saveFlags");
        // filled in place rather than replaced, so the array the game holds gets the values
        System.arraycopy(saved[0], 0, flags, 0, flags.length);
        Field field = GameEngine.class.getDeclaredField("maxScene");
        field.setAccessible(true);
        field.set(GameEngine.instance, saved[1]);
        // 27 ratings are copied, one more than BonusTest fills, so sceneRatings must hold at least
        // 27
        System.arraycopy(saved[2], 0, (byte[]) get(GameEngine.instance, "sceneRatings"), 0, 27);
        // the restored values go to the record store too, so a later loadSave reads them back
        call(GameEngine.instance, "saveProgress", new Class<?>[0]);
        // the menu is rebuilt so the items that follow the flags show the restored state
        rebuildMenu();
    }

    // the story at this scene, a battle or a cut scene (waiting for Fire) as the scene list says
    static void awaitScene(int scene, boolean battle) throws Exception
    {
        // -13 is the command while a story scene runs
        until(() -> command() == -13 && (Integer) get(GameEngine.instance, "sceneIndex") == scene, 15000);
        // selects the scene in Navigator so that isBattle answers for it
        Navigator.instance.select(scene);
        // a cut scene must also reach a cell waiting for Fire within waitingScene's 10 seconds
        if (Navigator.instance.isBattle() != battle || !battle && waitingScene() == null)
        {
            throw new AssertionError("scene " + scene + (battle ? " is not a battle" : " is not a cut scene waiting for Fire"));
        }
    }

    // an item of the after-battle menu, once the menu has slid in
    static void afterBattle(String label) throws Exception
    {
        await(-5, 10000);
        // the after-battle menu slides in for a second before it takes keys
        Thread.sleep(1100);
        choose(label);
    }
}
