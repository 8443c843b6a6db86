/*
 * Drives two promotion screens of a MIDlet from its application properties. The link flow runs
 * init, then update each frame. On the confirm key, update calls showConfirm and runs command 19.
 * paint and paintPanel draw the link list and the confirmation, and openPromoLink launches the
 * chosen PROMO-LINK URL through platformRequest before running command 21. The menu flow parses
 * properties in initMenu, builds menuItems as a ring of pages, and lets updateMenu, moveSelection
 * and paintMenu share selectedIndex, currentImage, messageText and lineOffsets. Text is laid out
 * by wrapLines and findLineBreak into int arrays that drawWrappedText consumes.
 */
import javax.microedition.lcdui.Image;

public final class PromoScreen {
   /**
    * Large picture for the item on screen; init, update, showConfirm, moveSelection and updateMenu
    * replace it, and the painters read its size for layout.
    */
   private static Image currentImage;
   private static Image arrowImage;
   /**
    * Picture ids indexed by link or promo slot 0 to 2, the same slots as textIds and promoKeys.
    */
   private static short[] imageIds = {28683, 28684, 28685};
   private static int selectedIndex;
   /**
    * Set by showConfirm and copied back into selectedIndex by init, so reopening the link screen
    * returns to the item that was confirmed.
    */
   private static int savedIndex;
   private static int linkCount;
   private static char[] messageText;
   /**
    * Layout of messageText in the wrapLines format, rebuilt whenever messageText changes.
    */
   private static int[] lineOffsets;
   private static String[] promoLinks;
   private static char[] footerLeftText;
   private static char[] footerRightText;
   /**
    * One flag per link slot; init sets slots 0 to 2 for PROMO-LINK-1 to PROMO-LINK-3.
    */
   private static boolean[] linkEnabled = {false, false, false, false};
   /**
    * Slots of the present links in ascending order; selectedIndex indexes this array on the link
    * screen, so it ranges from 0 to linkCount - 1.
    */
   private static int[] enabledLinkIndices;
   /**
    * String ids of the link messages by slot; the first three entries of textIdList hold the same
    * ids.
    */
   private static int[] textIds = {1082, 1108, 1126};
   private static char[] confirmText = null;
   /**
    * Codes matched against IGP-PROMOS keys; slot k selects imageIds[k] and textIdList[k], and the
    * code is put into the game URL template.
    */
   private static String[] promoKeys = {"MMPR", "IQBO", "TROD"};
   /**
    * Codes for IGP-WN entries; slot k pairs with wnIconIds[k] and textIdList[k + 3].
    */
   private static String[] wnGameKeys = {"SPDA", "MAMK", "HOHU", "GOGR"};
   /**
    * Codes for IGP-BS entries; slot k pairs with bsIconIds[k] and textIdList[k + 7].
    */
   private static String[] bsGameKeys = {"BOFT", "DTIM", "DADO", "MEBO"};
   /**
    * Category codes for IGP-CATEGORIES; slots 0, 1 and 2 gate menu pages 1, 2 and 3.
    */
   private static String[] categoryKeys = {"WN", "BS", "OP"};
   /**
    * Entries 0 to 2 are promo texts, 3 to 6 the WN item captions and 7 to 10 the BS item captions.
    */
   private static int[] textIdList = {1082, 1108, 1126, 1220, 1228, 1236, 1249, 1267, 1275, 1283, 1293};
   private static int igpCount;
   private static boolean[] igpEnabled = {false, false, false};
   /**
    * Enabled IGP-PROMOS slots in ascending order; on page 0, selectedIndex indexes this array.
    */
   private static int[] igpIndices;
   private static int wnCount;
   private static boolean[] wnEnabled = {false, false, false, false};
   /**
    * Enabled WN slots in ascending order; row r of the WN list shows slot wnIndices[r], the same
    * order in which paintItemList draws them.
    */
   private static int[] wnIndices;
   private static int bsCount;
   private static boolean[] bsEnabled = {false, false, false, false};
   private static int[] bsIndices;
   private static boolean[] categoryEnabled = {false, false, false};
   private static String gameUrlTemplate;
   private static String operatorUrl;
   /**
    * Index into menuItems of the page on screen; initMenu starts it at -1 so the first
    * moveSelection(true) lands on 0.
    */
   private static int menuPosition;
   /**
    * Page codes in display order: 0 promo carousel, 1 WN list, 2 BS list, 3 OP page, each present
    * only when enabled.
    */
   private static int[] menuItems;
   private static short[] wnIconIds = {28686, 28687, 28688, 28689};
   private static short[] bsIconIds = {28690, 28691, 28692, 28693};
   /**
    * Item captions by slot for the list page on screen; moveSelection reloads them for each list
    * page.
    */
   private static char[][] itemTexts;
   /**
    * Toggled every 1200 ms on pages 0 and 3 to flash the title banner in paintIgpPanel; pages 1
    * and 2 force it off.
    */
   private static boolean blinkOn;
   private static char[] titleText;
   private static int[] titleLines;
   private static Image leftArrow;
   private static Image rightArrow;
   /**
    * Horizontal inset of the side arrows, stepped by updateMenu to animate them toward the center.
    */
   private static int arrowOffset = 0;
   private static Image[] itemIcons;
   private static Image bottomLeftImage;
   private static Image bottomRightImage;
   private static Image logoImage;
   private static long blinkStartTime;
   /**
    * Loaded on first use by drawWrappedText with fontMode 1 and kept afterwards.
    */
   private static Font fontCutScene = null;
   /**
    * Pixel height of one text row, taken from TextRenderer.font by init, showConfirm and initMenu;
    * all layouts use it as the row pitch, also when the cut-scene font draws.
    */
   private static int lineHeight = 1;

   /**
    * Returns true as soon as one of PROMO-LINK-1, -2 or -3 is defined; the else-if chain stops at
    * the first hit.
    */
   public static boolean hasPromoLinks() {
      boolean found = false;
      if (GameMidlet.instance.getAppProperty("PROMO-LINK-1") != null) {
         found = true;
      } else if (GameMidlet.instance.getAppProperty("PROMO-LINK-2") != null) {
         found = true;
      } else if (GameMidlet.instance.getAppProperty("PROMO-LINK-3") != null) {
         found = true;
      }

      return found;
   }

   /**
    * The IGP menu is offered only when no PROMO-LINK property exists and at least one promo or
    * category parsed as enabled. Properties are parsed first so the counts are current; igpCount
    * is reset only when IGP-PROMOS is present and otherwise keeps its prior value.
    */
   public static boolean shouldShowPromo() {
      loadAppProperties();
      if (hasPromoLinks()) {
         return false;
      } else {
         return igpCount > 0 || categoryEnabled[0] || categoryEnabled[1] || categoryEnabled[2];
      }
   }

   /**
    * Draws the link screen: gradient backdrop, the current picture centered at the top, side
    * arrows while any link slot is on, the message below, and a footer bar with left and right
    * labels.
    */
   public static void paint() {
      TextRenderer.fillGradient(0, 0, Screen.width, Screen.height, 9109504, 16729344);
      if (currentImage != null) {
         TextRenderer.drawRegion(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), 0, (Screen.width - currentImage.getWidth()) / 2, 0);
         if (linkEnabled[0] || linkEnabled[1] || linkEnabled[2]) {
            // The right arrow reuses the same image at the right edge, drawn with transform
            // argument 2 instead of 0.
            TextRenderer.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, Screen.height / 2);
            TextRenderer.drawRegion(arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, Screen.width - arrowImage.getWidth(), Screen.height / 2);
         }
      }

      // The text box is two rows high, centered in the space between the picture and the footer
      // bar, then lifted by one row. For a 320-pixel screen, 16-pixel rows and a 100-pixel
      // picture: 100 + (320 - 16 - 100) / 2 - 16 = 186.
      drawWrappedText(centerOffset(6, 174, Screen.width), currentImage.getHeight() + (Screen.height - lineHeight - currentImage.getHeight()) / 2 - lineHeight, 174, 2 * lineHeight, messageText, lineOffsets, 6, 6, 0);
      TextRenderer.getGraphics().setColor(0);
      // Black strip one row high at the bottom, behind the footer labels.
      TextRenderer.getGraphics().fillRect(0, Screen.height - lineHeight, Screen.width, lineHeight);
      // Width 0 makes wrapLines emit one unwrapped line. Alignment 0 puts this label at the left
      // of a 174-pixel box, and 12 puts the next one at the right screen edge, both in the
      // cut-scene font (mode 1).
      drawWrappedText(0, Screen.height - lineHeight, 174, lineHeight, footerLeftText, wrapLines(footerLeftText, 0), 0, 6, 1);
      drawWrappedText(0, Screen.height - lineHeight, Screen.width, lineHeight, footerRightText, wrapLines(footerRightText, 0), 12, 6, 1);
   }

   /**
    * Sets up the link screen. It needs at least one PROMO-LINK property and a savedIndex below the
    * resulting linkCount, because the selection is looked up in enabledLinkIndices right away.
    */
   public static void init() {
      lineHeight = TextRenderer.font.height;
      linkCount = 0;
      // Indexed by slot rather than by position, so an absent PROMO-LINK-2 leaves promoLinks[1]
      // null while slot 2 is still filled.
      promoLinks = new String[4];
      if (GameMidlet.instance.getAppProperty("PROMO-LINK-1") != null) {
         promoLinks[0] = GameMidlet.instance.getAppProperty("PROMO-LINK-1");
         ++linkCount;
         linkEnabled[0] = true;
      }

      if (GameMidlet.instance.getAppProperty("PROMO-LINK-2") != null) {
         promoLinks[1] = GameMidlet.instance.getAppProperty("PROMO-LINK-2");
         ++linkCount;
         linkEnabled[1] = true;
      }

      if (GameMidlet.instance.getAppProperty("PROMO-LINK-3") != null) {
         promoLinks[2] = GameMidlet.instance.getAppProperty("PROMO-LINK-3");
         if (messageText == null) {
            messageText = GameEngine.loadString(textIds[2]);
         }
         ++linkCount;
         linkEnabled[2] = true;
      }

      // Compacts the enabled slots: for example, links 1 and 3 present give linkCount 2 and
      // enabledLinkIndices {0, 2}.
      enabledLinkIndices = new int[linkCount];
      int count = 0;

      for(int link = 0; link < linkEnabled.length; ++link) {
         if (linkEnabled[link]) {
            enabledLinkIndices[count++] = link;
         }
      }

      // Restores the item saved by showConfirm; savedIndex is 0 until that runs.
      selectedIndex = savedIndex;
      currentImage = (Image)ImageCache.loadById(imageIds[enabledLinkIndices[selectedIndex]], 1).data;
      arrowImage = (Image)ImageCache.loadById((short)28682, 1).data;
      logoImage = (Image)ImageCache.loadById((short)28674, 1).data;
      messageText = GameEngine.loadString(textIds[enabledLinkIndices[selectedIndex]]);
      // Wraps 30 pixels narrower than the screen, while paint draws into a 174-pixel box.
      lineOffsets = wrapLines(messageText, Screen.width - 30);
      if (enabledLinkIndices[selectedIndex] == 3) {
         footerLeftText = GameEngine.loadString(1160);
      } else {
         footerLeftText = GameEngine.loadString(1156);
      }

      footerRightText = GameEngine.loadString(1152);
   }

   /**
    * Handles one frame of input on the link screen. The confirm keys (-6 or 8) switch to the
    * confirmation view and run command 19. Keys 5 and 2 step forward and back through the present
    * links with wrap-around: with three links, key 5 on index 2 gives 0 and key 2 on index 0 gives
    * 2.
    */
   public static void update() {
      boolean changed = false;
      if (!GameEngine.isKeyPressed(-6) && !GameEngine.isKeyPressed(8)) {
         if (GameEngine.isKeyPressed(5)) {
            changed = true;
            if (selectedIndex < linkCount - 1) {
               ++selectedIndex;
            } else {
               selectedIndex = 0;
            }
         } else if (GameEngine.isKeyPressed(2)) {
            changed = true;
            if (selectedIndex > 0) {
               --selectedIndex;
            } else {
               selectedIndex = linkCount - 1;
            }
         }
      } else {
         showConfirm();
         GameEngine.instance.runCommand(19);
      }

      // Only the picture, message, its layout and the left footer depend on the item; the right
      // footer stays as loaded.
      if (changed) {
         currentImage = (Image)ImageCache.loadById(imageIds[enabledLinkIndices[selectedIndex]], 1).data;
         messageText = GameEngine.loadString(textIds[enabledLinkIndices[selectedIndex]]);
         lineOffsets = wrapLines(messageText, Screen.width - 30);
         if (enabledLinkIndices[selectedIndex] == 3) {
            footerLeftText = GameEngine.loadString(1160);
         } else {
            footerLeftText = GameEngine.loadString(1156);
         }
      }

   }

   /**
    * Turns the link screen into its confirmation view. The picked index goes to savedIndex for the
    * next init, and the picture, message and both footers are replaced.
    */
   public static void showConfirm() {
      lineHeight = TextRenderer.font.height;
      savedIndex = selectedIndex;
      currentImage = (Image)ImageCache.loadById((short)28674, 1).data;
      // confirmText and messageText refer to the same loaded string, which is wrapped at 70
      // percent of the screen width to match the panel that paintPanel draws.
      confirmText = messageText = GameEngine.loadString(1162);
      footerLeftText = GameEngine.loadString(1144);
      footerRightText = GameEngine.loadString(1148);
      lineOffsets = wrapLines(confirmText, (int)(Screen.width * 0.7D));
      GameEngine.inSubMenu = true;
   }

   /**
    * Draws the confirmation: a panel 70 percent as wide as the screen and four rows high at one
    * third of the height, the logo at the top and the footer bar. logoImage must already be
    * loaded, which init and initMenu do.
    */
   public static void paintPanel() {
      int panelWidth = (int)(Screen.width * 0.7D);
      TextRenderer.fillGradient(0, 0, Screen.width, Screen.height, 9109504, 16729344);
      TextRenderer.getGraphics().setColor(16777215);
      // For a 240-pixel screen the panel is 168 wide and starts at 6 * (240 - 168) / 12 = 36.
      TextRenderer.getGraphics().drawRect(centerOffset(6, panelWidth, Screen.width), Screen.height / 3, panelWidth, 4 * lineHeight);
      TextRenderer.getGraphics().setColor(10824234);
      // The fill is inset one pixel on each side so the white outline stays visible.
      TextRenderer.getGraphics().fillRect(centerOffset(6, panelWidth, Screen.width) + 1, Screen.height / 3 + 1, panelWidth - 2, 4 * lineHeight - 2);
      TextRenderer.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), 0, (Screen.width - logoImage.getWidth()) / 2, 6);
      drawWrappedText(centerOffset(6, panelWidth, Screen.width) + 2, Screen.height / 3, panelWidth, 4 * lineHeight, confirmText, lineOffsets, 6, 6, 0);
      TextRenderer.getGraphics().setColor(0);
      TextRenderer.getGraphics().fillRect(0, Screen.height - lineHeight, Screen.width, lineHeight);
      drawWrappedText(0, Screen.height - lineHeight, 174, lineHeight, footerLeftText, wrapLines(footerLeftText, 0), 0, 6, 1);
      drawWrappedText(0, Screen.height - lineHeight, Screen.width, lineHeight, footerRightText, wrapLines(footerRightText, 0), 12, 6, 1);
   }

   /**
    * On a confirm key, asks the platform to open the URL of the selected link, then runs command
    * 21 whether or not the request threw; any exception from platformRequest is dropped.
    */
   public static void openPromoLink() {
      if (GameEngine.isKeyPressed(-6) || GameEngine.isKeyPressed(8)) {
         try {
            GameMidlet.instance.platformRequest(promoLinks[enabledLinkIndices[selectedIndex]]);
         } catch (Exception ignored) {
         }

         GameEngine.instance.runCommand(21);
      }

   }

   // Properties have the form "KEY=VALUE;KEY=VALUE;..."; an entry counts when its value matches its key.
   private static void loadAppProperties() {
      String property;
      int pos;
      // Each entry must end with ';', since the value loop stops only there. After that loop pos
      // rests on the ';' and the outer ++pos steps past it, so the next key starts clean. Example:
      // "MMPR=MMPR;IQBO=no;" gives igpCount 1 with igpEnabled[0] set. The key is compared in upper
      // case but checked against the value as written, so "mmpr=mmpr;" also counts.
      if (GameMidlet.instance.getAppProperty("IGP-PROMOS") != null) {
         property = GameMidlet.instance.getAppProperty("IGP-PROMOS");
         igpCount = 0;
         String key = "";
         String value = "";

         for(pos = 0; pos < property.length(); ++pos) {
            if (property.toCharArray()[pos] != '=') {
               key = key.concat("" + property.toCharArray()[pos]);
            } else {
               // Starts on the '=' itself, which the check below leaves out, then collects every
               // character up to the ';'.
               while(property.toCharArray()[pos] != ';') {
                  if (property.toCharArray()[pos] != '=') {
                     value = value.concat("" + property.toCharArray()[pos]);
                  }

                  ++pos;
               }

               for(int keyIndex = 0; keyIndex < promoKeys.length; ++keyIndex) {
                  // A repeated entry raises igpCount again while its flag is already set, so
                  // igpIndices gets an extra trailing slot left at 0. Flags set by an earlier call
                  // are not cleared here.
                  if (key.toUpperCase().equals(promoKeys[keyIndex]) && key.equals(value)) {
                     ++igpCount;
                     igpEnabled[keyIndex] = true;
                  }
               }

               key = "";
               value = "";
            }
         }

         // Lists the enabled slots in ascending order: flags {true, false, true} give {0, 2}.
         igpIndices = new int[igpCount];
         int count = 0;

         for(int index = 0; index < igpEnabled.length; ++index) {
            if (igpEnabled[index]) {
               igpIndices[count++] = index;
            }
         }
      }

      // IGP-WN and IGP-BS are parsed before IGP-CATEGORIES because parseCategoryProperty reads
      // wnCount and bsCount to drop empty categories.
      if (GameMidlet.instance.getAppProperty("IGP-WN") != null) {
         property = GameMidlet.instance.getAppProperty("IGP-WN");
         parseWnProperty(property);
      }

      if (GameMidlet.instance.getAppProperty("IGP-BS") != null) {
         property = GameMidlet.instance.getAppProperty("IGP-BS");
         parseBsProperty(property);
      }

      if (GameMidlet.instance.getAppProperty("IGP-CATEGORIES") != null) {
         property = GameMidlet.instance.getAppProperty("IGP-CATEGORIES");
         parseCategoryProperty(property);
      }

      // buildPlatformUrl needs the template for pages 0, 1 and 2, and page 3 opens the operator
      // URL.
      if (GameMidlet.instance.getAppProperty("URL-TEMPLATE-GAME") != null) {
         gameUrlTemplate = GameMidlet.instance.getAppProperty("URL-TEMPLATE-GAME");
      }

      if (GameMidlet.instance.getAppProperty("URL-OPERATOR") != null) {
         operatorUrl = GameMidlet.instance.getAppProperty("URL-OPERATOR");
      }

   }

   /**
    * Uses the same entry format as IGP-PROMOS, but an entry counts only when its value is the key
    * plus "_WN": "SPDA=SPDA_WN;" enables slot 0. wnCount is reset while wnEnabled keeps earlier
    * flags.
    */
   private static void parseWnProperty(String property) {
      wnCount = 0;
      String key = "";
      String value = "";
      String suffix = "_WN";

      for(int pos = 0; pos < property.length(); ++pos) {
         if (property.toCharArray()[pos] != '=') {
            key = key.concat("" + property.toCharArray()[pos]);
         } else {
            while(property.toCharArray()[pos] != ';') {
               if (property.toCharArray()[pos] != '=') {
                  value = value.concat("" + property.toCharArray()[pos]);
               }

               ++pos;
            }

            for(int keyIndex = 0; keyIndex < wnGameKeys.length; ++keyIndex) {
               if (key.toUpperCase().equals(wnGameKeys[keyIndex]) && key.concat(suffix).equals(value)) {
                  ++wnCount;
                  wnEnabled[keyIndex] = true;
               }
            }

            key = "";
            value = "";
         }
      }

      // Maps list rows to slots in ascending order, matching the row order of paintItemList.
      wnIndices = new int[wnCount];
      int count = 0;

      for(int index = 0; index < wnEnabled.length; ++index) {
         if (wnEnabled[index]) {
            wnIndices[count++] = index;
         }
      }

   }

   /**
    * Mirrors parseWnProperty for IGP-BS with the suffix "_BS": "BOFT=BOFT_BS;" enables slot 0 and
    * sets bsCount to 1.
    */
   private static void parseBsProperty(String property) {
      bsCount = 0;
      String key = "";
      String value = "";
      String suffix = "_BS";

      for(int pos = 0; pos < property.length(); ++pos) {
         if (property.toCharArray()[pos] != '=') {
            key = key.concat("" + property.toCharArray()[pos]);
         } else {
            while(property.toCharArray()[pos] != ';') {
               if (property.toCharArray()[pos] != '=') {
                  value = value.concat("" + property.toCharArray()[pos]);
               }

               ++pos;
            }

            for(int keyIndex = 0; keyIndex < bsGameKeys.length; ++keyIndex) {
               if (key.toUpperCase().equals(bsGameKeys[keyIndex]) && key.concat(suffix).equals(value)) {
                  ++bsCount;
                  bsEnabled[keyIndex] = true;
               }
            }

            key = "";
            value = "";
         }
      }

      bsIndices = new int[bsCount];
      int count = 0;

      for(int index = 0; index < bsEnabled.length; ++index) {
         if (bsEnabled[index]) {
            bsIndices[count++] = index;
         }
      }

   }

   /**
    * Enables a category when a code from categoryKeys appears with itself as value, as in
    * "WN=WN;OP=OP;". Unlike the other parsers, nothing is counted and the flags are not reset
    * first.
    */
   private static void parseCategoryProperty(String property) {
      String key = "";
      String value = "";

      for(int pos = 0; pos < property.length(); ++pos) {
         if (property.toCharArray()[pos] != '=') {
            key = key.concat("" + property.toCharArray()[pos]);
         } else {
            while(property.toCharArray()[pos] != ';') {
               if (property.toCharArray()[pos] != '=') {
                  value = value.concat("" + property.toCharArray()[pos]);
               }

               ++pos;
            }

            for(int keyIndex = 0; keyIndex < categoryKeys.length; ++keyIndex) {
               if (key.toUpperCase().equals(categoryKeys[keyIndex]) && key.equals(value)) {
                  categoryEnabled[keyIndex] = true;
               }
            }

            key = "";
            value = "";
         }
      }

      // A WN or BS category with no enabled items is switched off, so initMenu never builds an
      // empty list page; the OP category has no such check.
      if (wnCount == 0) {
         categoryEnabled[0] = false;
      }

      if (bsCount == 0) {
         categoryEnabled[1] = false;
      }

   }

   // Replaces the "XXXX" placeholder of the URL template with the game code.
   private static String buildPlatformUrl(String gameCode) {
      // Requires gameUrlTemplate to be set and to contain "XXXX"; otherwise indexOf returns -1 and
      // substring throws. Example: template "a/XXXX/b" with "SPDA" gives "a/SPDA/b".
      int placeholder = gameUrlTemplate.indexOf("XXXX");
      return gameUrlTemplate.substring(0, placeholder).concat(gameCode).concat(gameUrlTemplate.substring(placeholder + 4));
   }

   /**
    * Builds the IGP menu. It reparses the properties, loads the arrow, corner and logo images,
    * prepares item pictures and texts, collects the enabled pages into menuItems and moves onto
    * the first page. menuItems must come out non-empty, which shouldShowPromo checks.
    */
   public static void initMenu() {
      lineHeight = TextRenderer.font.height;
      loadAppProperties();
      leftArrow = (Image)ImageCache.loadById((short)28675, 1).data;
      rightArrow = (Image)ImageCache.loadById((short)28676, 1).data;
      bottomLeftImage = (Image)ImageCache.loadById((short)28677, 1).data;
      bottomRightImage = (Image)ImageCache.loadById((short)28678, 1).data;
      logoImage = (Image)ImageCache.loadById((short)28674, 1).data;
      int count;
      // Shows the first promo with its title text; moveSelection repeats this whenever page 0 is
      // entered.
      if (igpCount > 0) {
         selectedIndex = 0;
         currentImage = (Image)ImageCache.loadById(imageIds[igpIndices[selectedIndex]], 1).data;
         messageText = GameEngine.loadString(textIdList[igpIndices[selectedIndex]]);
         lineOffsets = wrapLines(messageText, 174);
         titleText = GameEngine.loadString(1189);
         titleLines = wrapLines(titleText, Screen.width - 40);
      }

      if (wnCount > 0) {
         itemIcons = new Image[4];

         for(int icon = 0; icon < wnIconIds.length; ++icon) {
            itemIcons[icon] = (Image)ImageCache.loadById(wnIconIds[icon], 1).data;
         }

         itemTexts = new char[4][];
         itemTexts[0] = GameEngine.loadString(textIdList[3]);
         itemTexts[1] = GameEngine.loadString(textIdList[4]);
         itemTexts[2] = GameEngine.loadString(textIdList[5]);
         itemTexts[3] = GameEngine.loadString(textIdList[6]);
      }

      // When both lists are enabled, the BS set overwrites the WN set here, but moveSelection
      // reloads the right set whenever a list page is entered. Allocating these arrays only here
      // relies on parseCategoryProperty switching off empty categories.
      if (bsCount > 0) {
         itemIcons = new Image[4];

         for(int icon = 0; icon < bsIconIds.length; ++icon) {
            itemIcons[icon] = (Image)ImageCache.loadById(bsIconIds[icon], 1).data;
         }

         itemTexts = new char[4][];
         itemTexts[0] = GameEngine.loadString(textIdList[7]);
         itemTexts[1] = GameEngine.loadString(textIdList[8]);
         itemTexts[2] = GameEngine.loadString(textIdList[9]);
         itemTexts[3] = GameEngine.loadString(textIdList[10]);
      }

      // Counts pages first so menuItems is exact: igpCount 2 with WN and OP on gives {0, 1, 3}.
      count = 0;
      if (igpCount > 0) {
         ++count;
      }

      for(int category = 0; category < categoryEnabled.length; ++category) {
         if (categoryEnabled[category]) {
            ++count;
         }
      }

      menuItems = new int[count];
      int item = 0;
      if (igpCount > 0) {
         menuItems[item++] = 0;
      }

      if (categoryEnabled[0]) {
         menuItems[item++] = 1;
      }

      if (categoryEnabled[1]) {
         menuItems[item++] = 2;
      }

      if (categoryEnabled[2]) {
         // This is the last possible entry, so the index needs no increment.
         menuItems[item] = 3;
      }

      blinkStartTime = System.currentTimeMillis();
      blinkOn = false;
      // Starting at -1 lets moveSelection(true) advance to position 0 and load that page.
      menuPosition = -1;
      moveSelection(true);
   }

   /**
    * Paints the current page. Pages 0 to 2 use the same black-to-blue gradient and page 3 its own.
    * Side arrows appear when there is more than one page or more than one promo to scroll to; the
    * two corner images are drawn whenever they are loaded.
    */
   public static void paintMenu() {
      switch(menuItems[menuPosition]) {
      case 0:
         TextRenderer.fillGradient(0, 0, Screen.width, Screen.height, 0, 255);
         paintIgpPanel();
         break;
      case 1:
         TextRenderer.fillGradient(0, 0, Screen.width, Screen.height, 0, 255);
         paintItemList(wnCount);
         break;
      case 2:
         TextRenderer.fillGradient(0, 0, Screen.width, Screen.height, 0, 255);
         paintItemList(bsCount);
         break;
      case 3:
         TextRenderer.fillGradient(0, 0, Screen.width, Screen.height, 16747520, 16776960);
         paintIgpPanel();
      }

      if (menuItems.length > 1 || igpCount > 1) {
         if (leftArrow != null) {
            // arrowOffset shifts the left arrow rightward and the right arrow leftward by the same
            // amount, each centered vertically.
            TextRenderer.drawRegion(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow.getHeight(), 0, arrowOffset, Screen.height / 2 - leftArrow.getHeight() / 2);
         }

         if (rightArrow != null) {
            TextRenderer.drawRegion(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow.getHeight(), 0, Screen.width - rightArrow.getWidth() - arrowOffset, Screen.height / 2 - rightArrow.getHeight() / 2);
         }
      }

      if (bottomLeftImage != null) {
         TextRenderer.drawRegion(bottomLeftImage, 0, 0, bottomLeftImage.getWidth(), bottomLeftImage.getHeight(), 0, 0, Screen.height - bottomLeftImage.getHeight());
      }

      if (bottomRightImage != null) {
         TextRenderer.drawRegion(bottomRightImage, 0, 0, bottomRightImage.getWidth(), bottomRightImage.getHeight(), 0, Screen.width - bottomRightImage.getWidth(), Screen.height - bottomRightImage.getHeight());
      }

   }

   /**
    * Handles one frame of menu input per page. On every page, keys 5 and 2 move to the next or
    * previous page, and on page 0 they first walk through the promos. On pages 1 and 2, keys 1 and
    * 6 move within the list. The confirm keys (8 or -6) open the page's URL and run command 21,
    * dropping any exception from platformRequest.
    */
   public static void updateMenu() {
      // Steps the arrow inset by 2 until it reaches a third of the arrow width, then restarts;
      // with a 12-pixel arrow it cycles 0, 2, 4, 0.
      if (arrowOffset < leftArrow.getWidth() / 3) {
         arrowOffset += 2;
      } else {
         arrowOffset = 0;
      }

      switch(menuItems[menuPosition]) {
      case 0:
         if (!GameEngine.isKeyPressed(8) && !GameEngine.isKeyPressed(-6)) {
            if (GameEngine.isKeyPressed(5)) {
               // Past the last promo, moves to the next page; if page 0 is the only page,
               // moveSelection wraps back to it and restarts at the first promo.
               if (selectedIndex < igpCount - 1) {
                  ++selectedIndex;
                  currentImage = (Image)ImageCache.loadById(imageIds[igpIndices[selectedIndex]], 1).data;
                  messageText = GameEngine.loadString(textIdList[igpIndices[selectedIndex]]);
                  lineOffsets = wrapLines(messageText, 174);
               } else {
                  selectedIndex = 0;
                  moveSelection(true);
               }
            } else if (GameEngine.isKeyPressed(2)) {
               if (selectedIndex > 0) {
                  --selectedIndex;
                  currentImage = (Image)ImageCache.loadById(imageIds[igpIndices[selectedIndex]], 1).data;
                  messageText = GameEngine.loadString(textIdList[igpIndices[selectedIndex]]);
                  lineOffsets = wrapLines(messageText, 174);
               } else {
                  // Before the first promo, moves to the previous page; if that is page 0 again,
                  // moveSelection selects the last promo.
                  moveSelection(false);
               }
            }
         } else {
            try {
               GameMidlet.instance.platformRequest(buildPlatformUrl(promoKeys[igpIndices[selectedIndex]]));
            } catch (Exception ignored) {
            }

            GameEngine.instance.runCommand(21);
         }

         // Flips the banner once more than 1200 ms of wall time have passed since the last flip.
         if (System.currentTimeMillis() - blinkStartTime > 1200L) {
            blinkStartTime = System.currentTimeMillis();
            blinkOn = !blinkOn;
         }
         break;
      case 1:
         blinkOn = false;
         if (!GameEngine.isKeyPressed(8) && !GameEngine.isKeyPressed(-6)) {
            if (GameEngine.isKeyPressed(5)) {
               // Reset so that a following list page starts at row 0.
               selectedIndex = 0;
               moveSelection(true);
            } else if (GameEngine.isKeyPressed(2)) {
               selectedIndex = 0;
               moveSelection(false);
            } else if (GameEngine.isKeyPressed(1)) {
               // Moves up with wrap-around, from row 0 to row wnCount - 1.
               if (selectedIndex > 0) {
                  --selectedIndex;
               } else {
                  selectedIndex = wnCount - 1;
               }
            } else if (GameEngine.isKeyPressed(6)) {
               if (selectedIndex < wnCount - 1) {
                  ++selectedIndex;
               } else {
                  selectedIndex = 0;
               }
            }
         } else {
            try {
               // selectedIndex is a row; wnIndices turns it into the WN slot whose code fills the
               // template.
               GameMidlet.instance.platformRequest(buildPlatformUrl(wnGameKeys[wnIndices[selectedIndex]]));
            } catch (Exception ignored) {
            }

            GameEngine.instance.runCommand(21);
         }
         break;
      case 2:
         blinkOn = false;
         if (!GameEngine.isKeyPressed(8) && !GameEngine.isKeyPressed(-6)) {
            if (GameEngine.isKeyPressed(5)) {
               selectedIndex = 0;
               moveSelection(true);
            } else if (GameEngine.isKeyPressed(2)) {
               selectedIndex = 0;
               moveSelection(false);
            } else if (GameEngine.isKeyPressed(1)) {
               if (selectedIndex > 0) {
                  --selectedIndex;
               } else {
                  selectedIndex = bsCount - 1;
               }
            } else if (GameEngine.isKeyPressed(6)) {
               if (selectedIndex < bsCount - 1) {
                  ++selectedIndex;
               } else {
                  selectedIndex = 0;
               }
            }
         } else {
            try {
               // The row maps to a BS slot through bsIndices, as on the WN page.
               GameMidlet.instance.platformRequest(buildPlatformUrl(bsGameKeys[bsIndices[selectedIndex]]));
            } catch (Exception ignored) {
            }

            GameEngine.instance.runCommand(21);
         }
         break;
      case 3:
         if (!GameEngine.isKeyPressed(8) && !GameEngine.isKeyPressed(-6)) {
            if (GameEngine.isKeyPressed(5)) {
               moveSelection(true);
            } else if (GameEngine.isKeyPressed(2)) {
               moveSelection(false);
            }
         } else {
            try {
               // Page 3 opens the fixed operator URL rather than a templated one.
               GameMidlet.instance.platformRequest(operatorUrl);
            } catch (Exception ignored) {
            }

            GameEngine.instance.runCommand(21);
         }

         if (System.currentTimeMillis() - blinkStartTime > 1200L) {
            blinkStartTime = System.currentTimeMillis();
            blinkOn = !blinkOn;
         }
      }

   }

   /**
    * Draws the picture and message of page 0 or 3 and, while blinkOn, the title banner. Page 0
    * puts the picture at the top and the text as on the link screen; page 3 centers the picture
    * vertically, adds the logo and puts the text just above mid-screen.
    */
   private static void paintIgpPanel() {
      if (currentImage != null) {
         int imageY;
         int textY;
         if (menuItems[menuPosition] == 0) {
            imageY = 0;
            textY = currentImage.getHeight() + (Screen.height - lineHeight - currentImage.getHeight()) / 2 - lineHeight;
         } else {
            imageY = (Screen.height - currentImage.getHeight()) / 2;
            textY = Screen.height / 2;
            textY -= 5;
            // Rewraps at half the screen width on each paint, replacing the layout that
            // moveSelection made for page 3.
            lineOffsets = wrapLines(messageText, Screen.width / 2);
            if (logoImage != null) {
               TextRenderer.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), 0, (Screen.width - logoImage.getWidth()) / 2, 4);
            }
         }

         TextRenderer.drawRegion(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), 0, (Screen.width - currentImage.getWidth()) / 2, imageY);
         drawWrappedText(centerOffset(6, 174, Screen.width), textY, 174, 2 * lineHeight, messageText, lineOffsets, 6, 6, 0);
         if (blinkOn) {
            // The banner is 70 percent wide and an eighth of the height; on a 320-pixel screen it
            // sits at 160 - 22 = 138 on page 0 and at 320 - 45 = 275 on page 3.
            int bannerWidth = Screen.width * 7 / 10;
            int bannerHeight = Screen.height / 8;
            int bannerX = (Screen.width - bannerWidth) / 2;
            int bannerY;
            if (menuItems[menuPosition] == 0) {
               bannerY = Screen.height / 2 - Screen.height / 14;
            } else {
               bannerY = Screen.height - Screen.height / 7;
            }

            TextRenderer.getGraphics().setColor(16711680);
            TextRenderer.getGraphics().fillRect(bannerX, bannerY, bannerWidth, bannerHeight);
            drawWrappedText(centerOffset(6, bannerWidth, Screen.width), bannerY, bannerWidth, bannerHeight, titleText, titleLines, 6, 6, 0);
         }

      }
   }

   /**
    * Draws a list page: the logo, the title, one row per enabled slot and a white frame around the
    * selected row. Because only enabled slots are drawn, in slot order, row r is the slot at
    * wnIndices[r] or bsIndices[r], which updateMenu relies on when confirming. Nothing is drawn
    * when logoImage is null.
    */
   private static void paintItemList(int itemCount) {
      if (logoImage != null) {
         TextRenderer.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), 0, (Screen.width - logoImage.getWidth()) / 2, 0);
         int left = Screen.width / 6;
         int rowHeight = 2 * lineHeight;
         // Centers the rows vertically: with 3 items and 16-pixel text rows on a 320-pixel screen,
         // rowHeight is 32 and top is (320 - 96) / 2 = 112.
         int top = (Screen.height - itemCount * rowHeight) / 2;
         drawWrappedText(centerOffset(6, 174, Screen.width), logoImage.getHeight() + 2, 174, lineHeight, titleText, titleLines, 6, 6, 0);
         int row = 0;
         boolean[] enabledFlags;
         if (menuItems[menuPosition] == 1) {
            enabledFlags = wnEnabled;
         } else {
            enabledFlags = bsEnabled;
         }

         // Caption width is the frame width less 16 pixels; on a 240-pixel screen left is 40, so
         // this is 240 - 72 - 16 = 152.
         int textWidth = Screen.width - 2 * (left - 4) - 16;

         // Both lists have four slots, so the WN icon count bounds the loop for either list.
         for(int item = 0; item < wnIconIds.length; ++item) {
            if (enabledFlags[item]) {
               TextRenderer.drawRegion(itemIcons[item], 0, 0, itemIcons[item].getWidth(), itemIcons[item].getHeight(), 0, left, top + row * rowHeight);
               drawWrappedText(left + itemIcons[item].getWidth() + 2, top + row * rowHeight - 3, 174, rowHeight, itemTexts[item], wrapLines(itemTexts[item], textWidth), 0, 6, 0);
               ++row;
            }
         }

         TextRenderer.getGraphics().setColor(16777215);
         // The frame starts 4 pixels left of and above the row and spans the screen less the left
         // margin on each side.
         TextRenderer.getGraphics().drawRect(left - 4, top - 4 + selectedIndex * rowHeight, Screen.width - 2 * (left - 4), rowHeight);
      }
   }

   /**
    * Moves menuPosition one page forward or back with wrap-around and loads that page's content.
    * Entering page 0 forward selects the first promo and backward the last, so stepping back from
    * the following page continues from the end of the carousel.
    */
   private static void moveSelection(boolean forward) {
      if (forward) {
         if (menuPosition < menuItems.length - 1) {
            ++menuPosition;
         } else {
            menuPosition = 0;
         }
      } else if (menuPosition > 0) {
         --menuPosition;
      } else {
         menuPosition = menuItems.length - 1;
      }

      int item;
      switch(menuItems[menuPosition]) {
      case 0:
         if (forward) {
            selectedIndex = 0;
         } else {
            selectedIndex = igpCount - 1;
         }

         currentImage = (Image)ImageCache.loadById(imageIds[igpIndices[selectedIndex]], 1).data;
         messageText = GameEngine.loadString(textIdList[igpIndices[selectedIndex]]);
         lineOffsets = wrapLines(messageText, 174);
         titleText = GameEngine.loadString(1189);
         titleLines = wrapLines(titleText, Screen.width - 40);
         break;
      case 1:
         // Reloads the WN set into the shared arrays. These exist whenever page 1 or 2 exists,
         // because initMenu allocates them for any nonzero wnCount or bsCount and empty categories
         // are switched off.
         for(item = 0; item < wnIconIds.length; ++item) {
            itemIcons[item] = (Image)ImageCache.loadById(wnIconIds[item], 1).data;
            itemTexts[item] = GameEngine.loadString(textIdList[item + 3]);
         }

         titleText = GameEngine.loadString(1216);
         titleLines = wrapLines(titleText, Screen.width);
         break;
      case 2:
         for(item = 0; item < bsIconIds.length; ++item) {
            itemIcons[item] = (Image)ImageCache.loadById(bsIconIds[item], 1).data;
            itemTexts[item] = GameEngine.loadString(textIdList[item + 7]);
         }

         titleText = GameEngine.loadString(1259);
         titleLines = wrapLines(titleText, Screen.width);
         break;
      case 3:
         // Page 3 shows a fixed picture, title and message; paintIgpPanel rewraps the message at
         // half width when drawing.
         currentImage = (Image)ImageCache.loadById((short)28681, 1).data;
         titleText = GameEngine.loadString(1205);
         titleLines = wrapLines(titleText, Screen.width);
         messageText = GameEngine.loadString(1199);
         lineOffsets = wrapLines(messageText, Screen.width - 40);
      }

   }

   // fontMode 1 draws with the cut-scene font instead of the current one.
   private static void drawWrappedText(int x, int y, int width, int height, char[] text, int[] layout, int alignX, int alignY, int fontMode) {
      // Draws as many rows of a wrapLines layout as fit in height, starting at the layout's
      // first-line entry; (layout.length - 3) / 3 is the line count. A height of two rows with a
      // three-line layout draws only the first two lines.
      int visibleLines = height / lineHeight;
      if (visibleLines > (layout.length - 3) / 3) {
         visibleLines = (layout.length - 3) / 3;
      }

      Font previousFont = TextRenderer.font;
      if (fontMode == 1) {
         if (fontCutScene == null) {
            // After swapping to the cut-scene font, each line width in the caller's layout array
            // is recomputed in place so alignment uses the new font. The break positions and
            // lineHeight stay those of the previous font.
            fontCutScene = (Font)((CacheEntry)ResourcePool.instance.getHandle("fontCutScene.fpak", 14520576, false)).data;
         }

         TextRenderer.font = fontCutScene;
         for(int line = 0; line < (layout.length - 3) / 3; ++line) {
            layout[line * 3 + 2] = fontCutScene.stringWidth(text, layout[line * 3], layout[line * 3 + 1]) - 1;
         }
      }

      // The x offset comes from the layout trailer, and the block of visible rows is centered
      // vertically within height.
      int lineX = x + layout[layout.length - 3];
      int lineY = y + centerOffset(6, lineHeight * visibleLines, height);

      for(int line = layout[layout.length - 2]; line < layout[layout.length - 2] + visibleLines && line < (layout.length - 3) / 3; ++line) {
         // Each line is aligned on its own within width, using alignX through centerOffset.
         TextRenderer.drawText(text, layout[line * 3], layout[line * 3 + 1], lineX + centerOffset(alignX, layout[line * 3 + 2], width), lineY);
         lineY += lineHeight;
      }

      // Restoring the font keeps later measuring by wrapLines and findLineBreak on the normal
      // font.
      if (fontMode == 1) {
         TextRenderer.font = previousFont;
      }

   }

   // Offset in twelfths of the free space: 0 = left/top, 6 = centered, 12 = right/bottom.
   private static int centerOffset(int twelfths, int size, int available) {
      // Example: 6 with size 174 in 240 gives 6 * 66 / 12 = 33. A size larger than available gives
      // a negative offset.
      return twelfths * (available - size) / 12;
   }

   // Returns start, length and width for each line, followed by x offset, first line and maximum width.
   private static int[] wrapLines(char[] text, int maxWidth) {
      // Works in two passes. The first counts lines by calling findLineBreak until it returns -1,
      // and the second records each line; both measure with TextRenderer.font, so the font must
      // not change between them. maxWidth 0 skips wrapping and yields one line holding the whole
      // text, as the footers use.
      int widest = 0;
      int pos = 0;
      int lineCount = 1;
      if (maxWidth != 0) {
         lineCount = 0;

         while(pos >= 0) {
            pos = findLineBreak(text, pos, maxWidth);
            ++lineCount;
         }
      }

      // An empty text still gives one line of length 0, because findLineBreak returns -1 at once.
      int[] layout = new int[3 * lineCount + 3];
      pos = 0;
      lineCount = 0;

      while(pos >= 0) {
         layout[lineCount * 3] = pos;
         pos = maxWidth != 0 ? findLineBreak(text, pos, maxWidth) : -1;
         // The length runs up to the next line's start, so skipped trailing spaces and a closing
         // newline count toward this line; the last line runs to the end of the text.
         layout[lineCount * 3 + 1] = (pos >= 0 ? pos : text.length) - layout[lineCount * 3];
         // The stored width is one less than the measured width, the same rule drawWrappedText
         // uses when it remeasures.
         layout[lineCount * 3 + 2] = TextRenderer.font.stringWidth(text, layout[lineCount * 3], layout[lineCount * 3 + 1]) - 1;
         if (layout[lineCount * 3 + 2] > widest) {
            widest = layout[lineCount * 3 + 2];
         }

         ++lineCount;
      }

      layout[layout.length - 1] = widest;
      layout[layout.length - 2] = 0;
      layout[layout.length - 3] = 0;
      return layout;
   }

   // Returns the start of the next line, or -1 when the text ends.
   private static int findLineBreak(char[] text, int pos, int maxWidth) {
      // Fits greedily: characters are added while the summed width stays within maxWidth. A break
      // opportunity is recorded after a space or hyphen, and after a soft hyphen only if a '-'
      // would still fit. On overflow the line ends at the last opportunity, or at the overflowing
      // character if there is none. Example with 6-pixel characters and maxWidth 30: in "ABC DEF",
      // D fits at 30 and E overflows, so the next line starts at 4.
      Font font = TextRenderer.font;
      int width = 0;
      int lastBreak = -1;

      while(pos < text.length) {
         char ch;
         // A newline ends the line at once and is consumed, so the next line begins after it.
         if ((ch = text[pos]) == '\n') {
            ++pos;
            break;
         }

         width += font.charWidth(ch);
         if (width <= maxWidth) {
            ++pos;
            if (ch == ' ' || ch == '-') {
               lastBreak = pos;
            } else if (ch == '\u00ad' && width + font.charWidth('-') <= maxWidth) {
               lastBreak = pos;
            }
         } else {
            if (lastBreak >= 0) {
               pos = lastBreak;
            }
            break;
         }
      }

      // Skips spaces so a new line never starts with one; if only spaces remain, the text is done
      // and -1 is returned.
      for(; pos < text.length; ++pos) {
         if (text[pos] != ' ') {
            return pos;
         }
      }

      return -1;
   }

}
