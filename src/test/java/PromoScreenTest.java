import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class PromoScreenTest
{
    // IGP entries count when the value is the key (What's new, Best sellers: the key and _WN, _BS); a category
    // needs entries; a game's URL is the template with the game's code for XXXX
    @Test
    void igpPropertiesMakeTheCategoriesAndTheUrlOfAChoice() throws Exception
    {
        // MMPR counts and IQBO does not (its value differs from its key); in IGP-WN SPDA and HOHU
        // count as key_WN and MAMK does not, so wnIndices is 0 and 2
        String[] properties = {"IGP-PROMOS", "MMPR=MMPR;IQBO=iqbo;", "IGP-WN", "SPDA=SPDA_WN;MAMK=MAMK;HOHU=HOHU_WN;",
                "IGP-CATEGORIES", "WN=WN;BS=BS;OP=OP;", "URL-TEMPLATE-GAME", "http://example.com/game?id=XXXX&from=rap",
                "URL-OPERATOR", "http://localhost/shop"};
        set(properties, true);
        try
        {
            // promotions show here because no PROMO-LINK property is set
            assertTrue(PromoScreen.shouldShowPromo());
            openMoreGames();
            assertArrayEquals(new int[] {0, 1, 3}, (int[]) Device.get(PromoScreen.class, "menuItems"),
                    "one promotion, What's new, the operator; no Best sellers without IGP-BS");
            // RIGHT moves to the second page, What's new; menuPosition counts pages from 0
            press(Device.RIGHT, () -> (Integer) Device.get(PromoScreen.class, "menuPosition") == 1);
            press(Device.DOWN, () -> (Integer) Device.get(PromoScreen.class, "selectedIndex") == 1);
            int[] chosen = (int[]) Device.get(PromoScreen.class, "wnIndices");
            assertArrayEquals(new int[] {0, 2}, chosen);
            // selectedIndex 1 goes through wnIndices to key index 2, HOHU
            String game = ((String[]) Device.get(PromoScreen.class, "wnGameKeys"))[chosen[(Integer) Device.get(PromoScreen.class, "selectedIndex")]];
            Method url = PromoScreen.class.getDeclaredMethod("buildPlatformUrl", String.class);
            url.setAccessible(true);
            // only XXXX is replaced by the game's code; the rest of the template is kept
            assertEquals("http://example.com/game?id=HOHU&from=rap", url.invoke(null, game));
            // the right soft key leaves the screen for the main menu (4)
            press(Device.SOFT_RIGHT, () -> Device.command() == 4);
        }
        finally
        {
            set(properties, false);
        }
    }

    // with links the pages show them, whatever IGP offers; Fire asks to leave, the right soft key goes back
    @Test
    void linksGoBeforeIgpAndFireAsksFirst() throws Exception
    {
        String[] properties = {"PROMO-LINK-1", "http://example.com/one", "PROMO-LINK-3", "http://localhost/three",
                "IGP-CATEGORIES", "OP=OP;", "URL-OPERATOR", "http://localhost/shop"};
        set(properties, true);
        try
        {
            // with links present shouldShowPromo is false, though IGP-CATEGORIES offers OP
            assertFalse(PromoScreen.shouldShowPromo());
            openMoreGames();
            // with no PROMO-LINK-2, page 1 is the third link
            press(Device.RIGHT, () -> (Integer) Device.get(PromoScreen.class, "selectedIndex") == 1);
            String[] links = (String[]) Device.get(PromoScreen.class, "promoLinks");
            int[] pages = (int[]) Device.get(PromoScreen.class, "enabledLinkIndices");
            // enabledLinkIndices maps a page to its link: page 1 to index 2
            assertEquals("http://localhost/three", links[pages[(Integer) Device.get(PromoScreen.class, "selectedIndex")]]);
            // Fire asks before leaving, with a sub menu
            press(Device.FIRE, () -> GameEngine.inSubMenu);
            // the first right soft key closes only the question; the second leaves the screen
            press(Device.SOFT_RIGHT, () -> !GameEngine.inSubMenu);
            press(Device.SOFT_RIGHT, () -> Device.command() == 4);
        }
        finally
        {
            set(properties, false);
        }
    }

    // puts the properties into the running device's JAD, or takes them out and leaves the game on the main menu
    private static void set(String[] properties, boolean on) throws Exception
    {
        Device.start();
        Attributes jad = ((Manifest) Device.get(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
        for (int i = 0; i < properties.length; i += 2)
        {
            if (on)
            {
                jad.putValue(properties[i], properties[i + 1]);
            }
            else
            {
                // keys are taken out as Attributes.Name, the type the map keys on
                jad.remove(new Attributes.Name(properties[i]));
            }
        }
        if (!on)
        {
            // what was parsed stays in PromoScreen: a real device's properties never change
            java.lang.reflect.Field count = PromoScreen.class.getDeclaredField("igpCount");
            count.setAccessible(true);
            count.set(null, 0);
            for (String name : new String[] {"igpEnabled", "wnEnabled", "bsEnabled", "categoryEnabled"})
            {
                java.util.Arrays.fill((boolean[]) Device.get(PromoScreen.class, name), false);
            }
            Device.rebuildMenu();
        }
    }

    // the main menu with More games (flag 1), then its command
    private static void openMoreGames() throws Exception
    {
        Device.rebuildMenu();
        // at most 9 presses of DOWN
        for (int i = 0; i < 9 && !Device.menu().split("\\|")[Device.selected()].equals("More games"); i++)
        {
            Device.press(Device.DOWN);
        }
        // 19 is the More games command
        press(Device.FIRE, () -> Device.command() == 19);
        // the screen is set up after the command is
        Thread.sleep(500);
    }

    // a key pressed while the loop paints the frame that read the keys is lost: press until the game took it
    private static void press(int key, Callable<Boolean> taken) throws Exception
    {
        // up to three presses, 200 ms apart, before the key counts as not taken
        for (int i = 0; i < 3; i++)
        {
            Device.press(key);
            Thread.sleep(200);
            if (taken.call())
            {
                return;
            }
        }
        throw new AssertionError("key " + key + " not taken");
    }
}
