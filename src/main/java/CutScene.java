/*
 * Plays a cut scene made of rows of cells. Each cell is a set of rectangular panels whose drawing
 * commands (text, solid fills, gradients, straight or radial stripes, sprites and images) are
 * rendered into an off-screen buffer. The constructor decodes the binary layout and, when any
 * command shows text, the text styles. update() then runs a small state machine: it renders the
 * first cell, plays opening or closing transition frames timed from lastTime, and steps to the
 * next cell before waiting for a key. It returns true once the final transition has ended, or on a
 * skip during a replay. draw() paints what the state calls for and clears animating when the
 * frames run out, and update acts on that flag. Fonts, the transition image and the text resources
 * sit in static fields that are also handled by halt() and releaseFonts().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CutScene {
    /**
     * X offset for content
     */
    private static short originX = (short) (Math.abs(Screen.width - 176) / 2);

    /**
     * Y offset for content
     */
    private static short originY = (short) (Math.abs(Screen.height - 204) / 2);

    /**
     * Current state: 1 = start, 2 = next cell, 3 = previous cell, 4 = waiting for input, 5 = transition
     */
    private byte state = 1;

    /**
     * Number of resource slots to reserve for preloading
     */
    private byte itemCount = 0;

    /**
     * Current column index
     */
    private byte col = 0;

    /**
     * Current row index
     */
    private byte row = 0;

    /**
     * Number of rows
     */
    private byte rowCount;

    /**
     * Offset for reading from file
     */
    private short dataOffset;

    /**
     * Set to true if any command displays text
     */
    private boolean hasText = false;

    /**
     * Timestamp in milliseconds with two uses: the start of the running transition, from which
     * update derives frameIndex, and the last progress-bar update inside renderCell, which limits
     * those updates to one per 700 ms.
     */
    private long lastTime = 0;

    /**
     * Progress value captured after loading. renderCell adds its per-command step on top of it and
     * sets it to 0 once a cell's last panel is reached, so later cells start from the bar's own
     * value.
     */
    private int baseProgress = 0;

    /**
     * Data structure containing information on screen layout
     */
    private Cell[][] cells;

    /**
     * True from entering state 5 until draw sees frameIndex run past its last frame (below 0 when
     * opening, above 15 when closing) or shows a cell with no transition. update does not move on
     * while it is true.
     */
    private boolean animating = false;

    /**
     * Transition frame to draw, 0 to 15. update derives it from the time since lastTime at one
     * frame per 66 ms, so a full transition lasts about 16 × 66 = 1056 ms.
     */
    private int frameIndex = -1;

    /**
     * Transition to play: 1 = open, 2 = close, noMode = none
     */
    private byte nextMode = 1;

    /**
     * Sprite fetched for a type 7 command. It is held only while that command paints, and halt and
     * releaseAll also clear it.
     */
    private static AnimatedSprite effect = null;

    /**
     * Has two users. renderCell keeps a type 8 command's image here only while drawing it. State 5
     * keeps resource 12289 here for the frames drawn by ScreenUtil.drawTiledBackground, and update
     * clears it before stepping to the next cell.
     */
    private static CacheEntry image = null;

    /**
     * A resource handle for the text entries shown by text commands
     */
    private static CacheEntry textData;

    /**
     * A resource handle for the font names used by the text styles
     */
    private static CacheEntry fontNameData;

    /**
     * Styles read by loadStyles. Commands refer to them by a 1-based styleIndex, so index n maps
     * to entry n - 1.
     */
    private static TextStyle[] textStyles;

    /**
     * Font of the text style being drawn. renderCell holds it for one text command and releases it
     * right after. setState also takes the cut scene font into it when the scene ends on a row of
     * one cell.
     */
    private static CacheEntry primaryFont = null;
    /**
     * Cut scene font that draw hands to ScreenUtil.setFont in states 4 and 5. setState releases
     * and takes it again on entering either state, so at most one handle is held here.
     */
    private static CacheEntry secondaryFont = null;
    /**
     * Same face and weight as primaryFont but in the style's shadow color. It is held only while a
     * text command whose style has a shadow is drawn.
     */
    private static CacheEntry tertiaryFont = null;

    /**
     * Characters of the current text command, copied from the decoded StringBuffer. It holds up to
     * 250 characters and renderText reads it together with textLength.
     */
    private static char[] textBuffer = new char[250];
    /**
     * Count of valid characters at the front of textBuffer.
     */
    private static short textLength = 0;
    /**
     * Value of nextMode meaning no transition. Transitions use 1 (opening, frames counting down
     * from 15) and 2 (closing, frames counting up from 0).
     */
    private static byte noMode = -1;

    /**
     * Set by setState(2) when no cell follows the current one. update then finishes the scene when
     * the last transition ends, and stepping back clears it without moving col.
     */
    private boolean atEnd = false;

    /**
     * Constructor
     *
     * @param index ID of file to load
     */
    public CutScene(int index) {
        // Decodes the layout and sets hasText. 13314 is passed on as the text resource ID, which
        // is loaded only when some command shows text.
        loadCells(index, 13314);
        TextDecoder.updateElapsed();

        // loadStyles reads font names through loadText, so it can only run after loadCells has set
        // hasText. 30810 and 13315 go in as the style file and font-name resource IDs.
        if (hasText) {
            loadStyles(30810, 13315);
        }

        // Progress reached by loading becomes the base that renderCell's progress steps start
        // from.
        baseProgress = ScreenUtil.getProgress();
    }

    /**
     * Release all scene resources.
     *
     * @return null
     */
    public final CutScene releaseAll() {
        // The sprite and image references are shared statics and are only dropped here, not
        // returned to the pool like the fonts below.
        effect = null;
        image = null;

        // The text and font-name resources exist only when the scene shows text, so each one is
        // released only if it was loaded. The field takes the value that ImageCache.release
        // returns.
        if (textData != null) {
            textData = ImageCache.release(textData.index);
        }

        if (fontNameData != null) {
            fontNameData = ImageCache.release(fontNameData.index);
        }

        // Tears down the cell tree from commands up to rows. Every level is nulled, so the scene
        // cannot render after this call.
        for (byte i = 0; i < cells.length; i++) {
            for (byte n = 0; n < cells[i].length; n++) { // cols
                for (byte m = 0; m < cells[i][n].panels.length; m++) {
                    for (byte c = 0; c < cells[i][n].panels[m].commands.length; c++) {
                        cells[i][n].panels[m].commands[c] = null;
                    }
                    cells[i][n].panels[m] = null;
                }
                cells[i][n] = null;
            }
            cells[i] = null;
        }
        cells = null;

        // Same release as releaseFonts: each held handle goes back to the pool and its field is
        // cleared.
        if (primaryFont != null) {
            ResourcePool.instance.releaseHandle(primaryFont.index);
            primaryFont = null;
        }

        if (tertiaryFont != null) {
            ResourcePool.instance.releaseHandle(tertiaryFont.index);
            tertiaryFont = null;
        }

        if (secondaryFont != null) {
            ResourcePool.instance.releaseHandle(secondaryFont.index);
            secondaryFont = null;
        }

        // Always null, so a caller can assign the result straight to its scene reference.
        return null;
    }

    /**
     * Switch to a new state and run its entry actions.
     */
    private void setState(byte newState) {
        // The state is stored before the entry actions run. Cases 2 and 3 chain into setState(4)
        // or setState(5), and an early return in case 2 leaves the state at 2.
        state = newState;

        switch (newState) {
            case 2:
                // Case 2 steps forward. The closing transition belongs to the cell being left: a
                // variant of 5 or 6 selects transition 2, and any other value selects none. This
                // is decided before col moves.
                if (cells[row][col].variant != 5 && cells[row][col].variant != 6) {
                    nextMode = noMode;
                } else {
                    nextMode = 2;
                }

                // Advances within the row, else to the first cell of the next row, else marks the
                // end. renderCell draws the new cell into the buffer while the old one is still
                // the shown cell. If rendering is cut short (bad index or ScreenUtil.isRunning()),
                // setState returns without entering state 4.
                if ((col + 1) < cells[row].length) {
                    // Move on to next cell
                    col++;

                    if (!renderCell(row, col)) {
                        return;
                    }

                } else if ((row + 1) < cells.length) {
                    // Move on to next row
                    row++;
                    col = 0;

                    if (!renderCell(row, 0)) {
                        return;
                    }

                } else {
                    // Reached end of the scene
                    if (1 == cells[row].length) {
                        // Only when the final row holds a single cell is the cut scene font also
                        // taken into primaryFont.
                        primaryFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", -3, false);
                    }

                    // row and col stay on the last cell, so setState(3) can clear this flag and
                    // render that same cell again.
                    atEnd = true;
                }

                // After advancing, the scene waits for input with the next cell already rendered.
                setState((byte) 4);
                return;

            case 3:
                // Case 3 renders a cell behind the current position again. Because case 2 already
                // moved col one past the cell on screen, col - 1 is normally the displayed cell.
                // At the end, col was not advanced, so only atEnd is cleared. Row 0, col 0 stays
                // where it is.
                if (col > 0 || row == 0 || atEnd) {
                    if (!atEnd) {
                        if (col > 0) {
                            // Move to previous cell
                            col = (byte) (col - 1);
                        }
                    } else {
                        atEnd = false;
                    }

                    // Going back, the target cell's kind chooses its opening: 5 or 6 gives
                    // transition 1, and anything else gives none.
                    if (cells[row][col].kind != 5 && cells[row][col].kind != 6) {
                        nextMode = noMode;
                    } else {
                        nextMode = 1;
                    }

                    renderCell(row, col);

                } else if (row > 0) {
                    // Move to last cell in previous row
                    row = (byte) (row - 1);
                    // Crossing a row boundary lands on the last cell of the previous row, e.g.
                    // from row 2 col 0 to row 1 col cells[1].length - 1.
                    col = (byte) (cells[row].length - 1);

                    if (cells[row][col].kind != 5 && cells[row][col].kind != 6) {
                        nextMode = noMode;
                    } else {
                        nextMode = 1;
                    }

                    renderCell(row, col);
                }

                // Every path through case 3 has rendered a cell by here, and a transition now
                // shows it.
                setState((byte) 5);
                return;

            case 4:
                // Case 4 waits for a key. During a replay, ScreenUtil slot 0 is set to mode 2;
                // update accepts key -6 as a skip only in that case.
                if (GameEngine.instance.replaying) {
                    ScreenUtil.setSlotMode((byte) 2, (byte) 0);
                }

                // The cut scene font is released before it is taken again, so secondaryFont never
                // holds two handles. draw uses it for the bottom bar.
                if (secondaryFont != null) {
                    ResourcePool.instance.releaseHandle(secondaryFont.index);
                }

                secondaryFont = null;
                secondaryFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", -3, false);
                break;

            case 5:
                // Case 5 starts a transition: slot 0 goes back to mode 0, painting is marked
                // active, and resource 12289 is fetched as a single image (type 1) into the shared
                // image field.
                ScreenUtil.setSlotMode((byte) 0, (byte) 0);
                ScreenUtil.paintState = ScreenUtil.painting;
                image = (CacheEntry) ResourcePool.instance.getObject(12289, (byte) 1, 0);

                // reset timer: used for animating transition
                lastTime = System.currentTimeMillis();

                // Opening runs frames 15 down to 0 and closing runs 0 up to 15. With noMode,
                // frameIndex is left as it is and draw shows the picture at once.
                if (nextMode == 1) {
                    frameIndex = 15;
                } else if (nextMode == 2) {
                    frameIndex = 0;
                }

                // draw clears this when the frames run out, and update waits for that.
                animating = true;

                if (secondaryFont != null) {
                    ResourcePool.instance.releaseHandle(secondaryFont.index);
                }

                secondaryFont = null;
                secondaryFont = (CacheEntry) ResourcePool.instance.getHandle("fontCutScene.fpak", -3, false);
                return;

            default:
                break;
        }
    }

    /**
     * Main scene update routine.
     *
     * @return true if the scene is done, false if it is not
     */
    public final boolean update() {
        // On paintStart, update renders the cell that was on screen again and replays its opening.
        // col is raised by one when an opening (mode 1) was pending, because setState(2) had not
        // yet moved col past that cell, so the decrement in setState(3) lands back on it.
        if (ScreenUtil.paintState == ScreenUtil.paintStart) {
            ScreenUtil.paintState = ScreenUtil.painting;

            if (nextMode != 1) {
                nextMode = noMode;
            } else {
                nextMode = noMode;
                col++;
            }

            setState((byte) 3);
            return false;
        }

        switch (state) {
            case 1:
                // State 1 draws the first cell and chooses its opening from cells[0][0].kind, by
                // the same rule the other states use.
                col = 0;
                renderCell(0, 0);

                if (cells[0][0].kind != 5 && cells[0][0].kind != 6) {
                    nextMode = noMode;
                } else {
                    nextMode = 1;
                }

                setState((byte) 5);
                break;

            case 4:
                // Key code 8 ends the wait and starts the transition that setState(2) chose.
                if (Screen.keyCode == 8) {
                    setState((byte) 5);
                }

                // Key -6 skips the rest of the scene, but only during a replay. Resources are
                // freed here because the caller receives true.
                if (Screen.keyCode == -6 && GameEngine.instance.replaying) {
                    releaseAll();
                    return true;
                }
                break;

            case 5:
                // The scene ends once the last transition has finished and setState(2) has found
                // no further cell.
                if (!animating && atEnd) {
                    releaseAll();
                    return true;
                }

                // An opening or a plain switch has finished, so the transition image is dropped
                // and the scene steps to the next cell, which then waits for input.
                if (!animating && (nextMode == 1 || nextMode == noMode)) {
                    image = null;
                    setState((byte) 2);

                } else if (!animating && nextMode == 2) {
                    // A closing has finished over the old cell. The buffer already holds the next
                    // cell, so that cell's kind now picks the opening that reveals it, and state 5
                    // is entered again.
                    if (cells[row][col].kind != 5 && cells[row][col].kind != 6) {
                        nextMode = noMode;
                    } else {
                        nextMode = 1;
                    }

                    setState((byte) 5);
                }

                // Opening counts down at 66 ms per frame. For example, 200 ms after lastTime gives
                // 15 - 3 = 12. The index goes below 0 after 1056 ms, and draw turns that into the
                // end of the animation.
                if (nextMode == 1) {
                    frameIndex = (15 - (int) ((System.currentTimeMillis() - lastTime) / 66));
                    break;
                }

                // Closing counts up: 500 ms gives frame 7, and from 1056 ms the index is 16, past
                // the last frame.
                if (nextMode == 2) {
                    frameIndex = (int) ((System.currentTimeMillis() - lastTime) / 66);
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Main scene draw routine.
     */
    public final void draw() {
        // Nothing is drawn while paintStart is set; update turns that into rendering the cell
        // again.
        if (ScreenUtil.paintState == ScreenUtil.paintStart) {
            return;
        }

        Graphics g = TextRenderer.getGraphics();

        switch (state) {
            case 1:
                // Nothing has been rendered in state 1 yet, so only the bottom bar is painted.
                ScreenUtil.fillBottomBar(g);
                return;

            case 4:
                // Only the bottom bar is painted here, with the cut scene font; the cell picture
                // is not redrawn in this state.
                ScreenUtil.fillBottomBar(g);
                ScreenUtil.setFont((Font) secondaryFont.data);
                ScreenUtil.paintState = 0;
                break;

            case 5:
                g.setColor(0);

                // The content area is blacked out for an opening and for a plain display. A
                // closing draws its frames over what is already there.
                if (nextMode != 2) {
                    g.fillRect(originX, originY, 176, 196);
                }

                // Opening: the picture from ScreenUtil.drawImageAt goes down first, then the
                // transition frame on top. A kind of 5 uses frameIndex as it is, and a kind of 6
                // uses it offset by ScreenUtil.wipeFrames.
                if (nextMode == 1) {
                    ScreenUtil.drawImageAt(g, originX, originY);
                    ScreenUtil.fillBottomBar(g);

                    if (frameIndex < 0) {
                        animating = false;
                    } else if (cells[row][col].kind == 5) {
                        ScreenUtil.drawTiledBackground(image, frameIndex);
                    } else {
                        ScreenUtil.drawTiledBackground(image, frameIndex + ScreenUtil.wipeFrames);
                    }

                } else if (nextMode == 2) {
                    // Closing: the frame set comes from the variant of the cell before col, which
                    // is the one being left.
                    if (frameIndex > 15) {
                        animating = false;
                    } else {
                        // col is raised for this lookup so that col - 1 names the cell being left
                        // at the end of a row. With 3 cells and col 2, col becomes 3, cell 2's
                        // variant is read, and col drops back to 2. With a single cell, col 1
                        // reads cell 0 and returns to 0.
                        if (cells[row].length == 1) {
                            col = 1;
                        } else if (cells[row].length == col + 1) {
                            col++;
                        }

                        if (cells[row][col > 0 ? col - 1 : 0].variant == 5) {
                            ScreenUtil.drawTiledBackground(image, frameIndex);
                        } else {
                            ScreenUtil.drawTiledBackground(image, frameIndex + ScreenUtil.wipeFrames);
                        }

                        if (cells[row].length == col) {
                            col--;
                        }
                    }

                } else {
                    // No transition: the picture is shown once and the animation ends at once.
                    ScreenUtil.drawImageAt(g, originX, originY);
                    animating = false;
                }

                // The bottom bar and cut scene font are refreshed unless ScreenUtil.getProgress()
                // is below -1.
                if (ScreenUtil.getProgress() >= -1) {
                    ScreenUtil.fillBottomBar(g);
                    ScreenUtil.setFont((Font) secondaryFont.data);
                    return;
                }
                break;

            default:
                break;
        }
    }

    private boolean renderCell(int row, int col) {
        // Out-of-range indexes return false, which makes setState(2) return before state 4.
        // rowCount bounds row before cells[row] is read.
        if (row >= rowCount || row < 0 || col >= cells[row].length || col < 0) {
            return false;
        }

        // Restarts the 700 ms progress throttle for this cell.
        lastTime = System.currentTimeMillis();

        ScreenUtil.layoutBar(20);

        // The bar moves 5 ahead of its current value, e.g. 40 becomes 45, or is set to 0 if it is
        // at or below 0.
        if (ScreenUtil.getProgress() > 0) {
            ScreenUtil.updateProgress(ScreenUtil.getProgress() + 5);
        } else {
            ScreenUtil.updateProgress(0);
        }

        // If ScreenUtil reports it is running, the render is abandoned and false is returned
        // before anything is drawn.
        if (ScreenUtil.isRunning()) {
            return false;
        }

        byte panelCount = (byte) cells[row][col].panels.length;

        // The whole buffer is cleared to black so nothing of the previous cell remains. Panels are
        // then drawn in order, later ones over earlier ones.
        ScreenUtil.getBufferGraphics().setColor(0);
        ScreenUtil.getBufferGraphics().fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);

        // run through panels
        for (int p = 0; p < panelCount; p++) {
            Panel panel = cells[row][col].panels[p];

            byte cmdCount = (byte) panel.commands.length;

            // run through commands
            for (byte c = 0; c < cmdCount; c++) {
                Command command = panel.commands[c];

                Graphics g = ScreenUtil.getBufferGraphics();

                // Radial stripes get their panel clip before the graphics swap; the other commands
                // set their own clip inside the switch.
                if (command.type == 6) {
                    g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());
                }

                // For this command TextRenderer draws into the buffer. The previous graphics are
                // put back after the border is drawn.
                Graphics prevGraphics = TextRenderer.swapGraphics(g);

                switch (command.type) {
                    case 1: // Display text (one line)
                    case 2: { // Display text (multi-line)
                        // get new style
                        byte index = command.styleIndex;

                        // styleIndex is 1-based, so style 1 is textStyles[0]. The pool hands out a
                        // font by name, color and boldness.
                        primaryFont = (CacheEntry) ResourcePool.instance.getHandle(textStyles[index - 1].fontName, textStyles[index - 1].color, textStyles[index - 1].bold);
                        TextRenderer.font = (Font) primaryFont.data;

                        // useFallback turns on the second font set below, which is in the shadow
                        // color with the style's shadow offsets.
                        TextRenderer.useFallback = textStyles[index - 1].hasShadow;

                        if (textStyles[index - 1].hasShadow) {
                            tertiaryFont = (CacheEntry) ResourcePool.instance.getHandle(textStyles[index - 1].fontName, textStyles[index - 1].shadowColor, textStyles[index - 1].bold);
                            TextRenderer.fallbackFont = (Font) tertiaryFont.data;

                            TextRenderer.fallbackDx = textStyles[index - 1].shadowDx;
                            TextRenderer.fallbackDy = textStyles[index - 1].shadowDy;
                        }

                        StringBuffer sbuffer;
                        // The decoded text is copied into textBuffer and textLength so renderText
                        // can measure and wrap it as a char array.
                        String textString = (sbuffer = loadText(command.resourceId, textData)).toString();

                        textLength = (short) sbuffer.length();

                        sbuffer.getChars(0, textLength, textBuffer, 0);

                        if (null != textString) {
                            renderText(command, panel, g);
                        }

                        // Fonts are released after every text command, so each command takes its
                        // own handle for its style.
                        ResourcePool.instance.releaseHandle(primaryFont.index);
                        primaryFont = null;

                        if (tertiaryFont != null) {
                            ResourcePool.instance.releaseHandle(tertiaryFont.index);
                            tertiaryFont = null;
                        }
                        break;
                    }

                    case 3: // Fill panel with solid color
                        g.setColor(command.color);
                        // The fill is clipped to the panel, then the clip goes back to the content
                        // area that starts at originX, originY.
                        g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());

                        g.fillRect(panel.x, panel.y, panel.getWidth(), panel.getHeight());
                        g.setClip(originX, originY, Screen.width - originX, Screen.height - originY);
                        break;

                    case 4: { // Fill panel with gradient, drawn in tiles of 8 pixels
                        // altColor is the start color and color is the end color of the gradient.
                        int startColor = command.altColor;
                        int endColor = command.color;

                        short x = panel.x;
                        short y = panel.y;

                        short width = (short) panel.getWidth();
                        short height = (short) panel.getHeight();

                        boolean vertical = false;

                        g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());
                        // direction 0 means vertical: the gradient runs over the panel height and
                        // is repeated in 8-pixel-wide columns across the width. direction 1 runs
                        // it over the width in 8-pixel rows.
                        if (command.direction == 0) {
                            vertical = true;
                        }

                        short length;
                        short tiles;

                        if (vertical) {
                            length = height;
                            tiles = (short) (width / 8);
                        } else {
                            tiles = (short) (height / 8);
                            length = width;
                        }

                        // One gradient strip is built per command, drawn once per tile and
                        // released after the last tile.
                        CacheEntry nGradient = ImageCache.addObject(TextRenderer.createGradientImage(length, startColor, endColor, vertical));

                        // Only full tiles are drawn here: a 30-pixel-wide vertical panel gives 3
                        // tiles at x, x + 8 and x + 16.
                        for (byte i = 0; i < tiles; i++) {
                            TextRenderer.drawHolder(nGradient, x, y);

                            if (vertical) {
                                x += 8;
                            } else {
                                y += 8;
                            }
                        }

                        // last tile overlaps the previous one to end at the panel edge
                        short rest;
                        // The remainder tile is shifted back so it ends at the panel edge. With
                        // width 30, rest is 6, x moves from x + 24 to x + 22, and the last strip
                        // covers 22..29, overlapping the third tile by 2 pixels. With no remainder
                        // nothing more is drawn.
                        if (vertical) {
                            rest = (short) (width % 8);
                            x -= 8 - rest;
                        } else {
                            rest = (short) (height % 8);
                            y -= 8 - rest;
                        }

                        if (rest > 0) {
                            TextRenderer.drawHolder(nGradient, x, y);
                        }

                        if (nGradient != null) {
                            ImageCache.release(nGradient.index);
                        }
                        break;
                    }

                    case 5: { // Fill panel with stripes
                        boolean alongX = false;
                        boolean uneven = false;
                        // Steps and widths for the uneven pattern. Entry s is the step taken
                        // before a stripe and entry s + 1 is its width, so the 21 entries serve s
                        // from 0 to 19.
                        byte[] stroke = {2, 3, 1, 2, 3, 5, 2, 1, 4, 4, 3, 1, 2, 5, 4, 2, 1, 2, 3, 4, 2};

                        int color = command.color;

                        if (command.uneven == 1) {
                            uneven = true;
                        }

                        // direction 0 places stripes side by side along x, each spanning the full
                        // height; direction 1 places them along y.
                        if (command.direction == 0) {
                            alongX = true;
                        }

                        g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());

                        // Stripes cover the content area measured from the screen size, and the
                        // panel clip keeps them inside the panel.
                        short width = (short) (Screen.width - originX);
                        short height = (short) (Screen.height - originY);
                        g.setColor(color);

                        short extent;
                        short breadth;

                        if (alongX) {
                            extent = width;
                            breadth = height;
                        } else {
                            extent = height;
                            breadth = width;
                        }

                        short pos = 0;
                        // Each pass of 20 steps draws a stripe on even steps only. In the even
                        // pattern, pos grows by 2 each step, so 2-pixel stripes start at 2, 6, 10
                        // and so on. In the uneven pattern, pos grows by the table entry and the
                        // stripe takes the next entry's width. The outer loop repeats the pattern
                        // until pos passes extent.
                        while (pos < extent) {
                            for (short s = 0; s < 20; s++) {
                                byte strokeWidth;
                                if (uneven) {
                                    pos += stroke[s];
                                    strokeWidth = stroke[s + 1];
                                } else {
                                    pos += 2;
                                    strokeWidth = 2;
                                }

                                if (s % 2 == 0 && pos < extent) {
                                    if (alongX) {
                                        g.fillRect(pos, 0, strokeWidth, breadth);
                                    } else {
                                        g.fillRect(0, pos, breadth, strokeWidth);
                                    }
                                }
                            }
                        }

                        g.setClip(originX, originY, Screen.width - originX, Screen.height - originY);
                        break;
                    }

                    case 6: { // Fill panel with radial stripes
                        boolean uneven = false;
                        byte[] stroke = {2, 3, 1, 2, 3, 5, 2, 1, 4, 4, 3, 1, 2, 5, 4, 2, 1, 2, 3, 4, 2};

                        int color = command.color;

                        // The rays center on the command offset from the panel corner. They are
                        // sectors of a circle three times the content width across, and only the
                        // part inside the panel clip shows.
                        short centerX = (short) (command.offsetX + panel.x);
                        short centerY = (short) (command.offsetY + panel.y);

                        if (command.uneven == 1) {
                            uneven = true;
                        }

                        g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());

                        short width = (short) (Screen.width - originX);

                        g.setColor(color);
                        short diameter = (short) (width * 3);
                        short left = (short) (centerX - (diameter >> 1));
                        short top = (short) (centerY - (diameter >> 1));

                        short angle = 0;
                        // Angles are degrees as Graphics.fillArc takes them, stepped like the
                        // straight stripes: the even pattern draws 2-degree sectors starting at 2,
                        // 6, 10 and so on, below 360.
                        while (angle < 360) {
                            for (short s = 0; s < 20; s++) {
                                byte strokeWidth;
                                if (uneven) {
                                    angle += stroke[s];
                                    strokeWidth = stroke[s + 1];
                                } else {
                                    angle += 2;
                                    strokeWidth = 2;
                                }

                                if (s % 2 == 0 && angle < 360) {
                                    g.fillArc(left, top, diameter, diameter, angle, strokeWidth);
                                }
                            }
                        }

                        g.setClip(originX, originY, Screen.width - originX, Screen.height - originY);
                        break;
                    }

                    case 7: // Display animated sprite
                        // Type 0 asks the pool for an animated sprite, with param passed through.
                        // The reference is dropped once the sprite is painted.
                        effect = (AnimatedSprite) ResourcePool.instance.getObject(command.resourceId, (byte) 0, command.param);

                        // panel coordinates and size
                        g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());

                        effect.paint(command.offsetX + panel.x, command.offsetY + panel.y, command.mirrored, command.flipped);
                        effect = null;
                        break;

                    case 8: { // Display image
                        image = (CacheEntry) ResourcePool.instance.getObject(command.resourceId, (byte) 1, 0);

                        // mirrored and rotation pick one of the eight MIDP Sprite transforms.
                        // rotation comes from two bits of the record, so it is always 0..3.
                        int transType = 0;

                        // transformation id
                        if (true == command.mirrored) {
                            if (0 == command.rotation) {
                                transType = Sprite.TRANS_MIRROR;
                            } else if (1 == command.rotation) {
                                transType = Sprite.TRANS_MIRROR_ROT90;
                            } else if (2 == command.rotation) {
                                transType = Sprite.TRANS_MIRROR_ROT180;
                            } else if (3 == command.rotation) {
                                transType = Sprite.TRANS_MIRROR_ROT270;
                            }
                        } else if (0 == command.rotation) {
                            transType = Sprite.TRANS_NONE;
                        } else if (1 == command.rotation) {
                            transType = Sprite.TRANS_ROT90;
                        } else if (2 == command.rotation) {
                            transType = Sprite.TRANS_ROT180;
                        } else if (3 == command.rotation) {
                            transType = Sprite.TRANS_ROT270;
                        }

                        short ihei = (short) ((Image) image.data).getHeight();
                        short iwid = (short) ((Image) image.data).getWidth();

                        // panel coordinates and size
                        g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());
                        // The whole image is drawn as one region at the command offset inside the
                        // panel.
                        TextRenderer.drawHolderRegion(image, 0, 0, iwid, ihei, transType, command.offsetX + panel.x, command.offsetY + panel.y);
                        image = null;
                        g.setClip(originX, originY, Screen.width - originX, Screen.height - originY);
                        break;
                    }

                    default:
                        break;
                }

                // The border is drawn after each command as a rectangle one pixel smaller than the
                // panel, so its right and bottom edges stay inside the clip.
                if (panel.hasBorder) {
                    g.setColor(panel.borderColor);
                    g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());
                    g.drawRect(panel.x, panel.y, panel.getWidth() - 1, panel.getHeight() - 1);
                }

                // The clip is reset to the whole buffer before the next command.
                g.setClip(0, 0, ScreenUtil.width, ScreenUtil.height);
                TextRenderer.swapGraphics(prevGraphics);

                // update the progress bar at most every 700 ms
                if (System.currentTimeMillis() - lastTime > 700) {
                    // Progress estimate: the panels beyond the first two share 100000 units, and
                    // commands share a panel's part. For example, 4 panels give 50000 each; at
                    // panel 1, command 2 of 3, step = (50000 + 2 × 16666) / 1000 = 83, and with
                    // the bar at 40 the new value is base + 83 - 33. The value never drops below
                    // the current bar.
                    int countP = cells[this.row][this.col].panels.length;
                    int countC = panel.commands.length;
                    int subProgress = 100000;

                    if ((countP - 2) > 0) {
                        subProgress = 100000 / (countP - 2);
                    }

                    int offsetP = (p * subProgress);
                    int offsetC = (c * (subProgress / countC));
                    int step = (offsetP + offsetC) / 1000;
                    int progress = (baseProgress + step) - (ScreenUtil.getProgress() * step) / 100;

                    if (progress < ScreenUtil.getProgress()) {
                        progress = ScreenUtil.getProgress();
                    }

                    // On any panel but the last, a refused update aborts the render and the caller
                    // gets false.
                    if (p != (countP - 1) && !ScreenUtil.updateProgress(progress)) {
                        return false;
                    }

                    lastTime = System.currentTimeMillis();
                }

                // Reaching the last panel fills the bar and sets baseProgress to 0. This runs
                // after each command of that panel, and a running ScreenUtil aborts the render.
                if (p == (cells[this.row][this.col].panels.length - 1)) {
                    ScreenUtil.updateProgress(100);
                    baseProgress = 0;

                    if (ScreenUtil.isRunning()) {
                        return false;
                    }
                }
            }
        }

        // True only when every command of every panel has been drawn.
        return true;
    }

    /**
     * Check whether the given characters contain a letter with a descender.
     *
     * @param charSequence characters to check
     * @param start        first index to check
     * @param length       number of characters to check
     * @return true if g, j, y, p or q occurs
     */
    private static boolean hasDescender(char[] charSequence, short start, short length) {
        // Only lowercase g, j, y, p and q are looked for, using the start and length passed to
        // ScreenUtil.indexOfCharForward.
        boolean hasDescender = false;

        // g,j,p,q,y
        if (ScreenUtil.indexOfCharForward(charSequence, 'g', start, length) >= 0 ||
                ScreenUtil.indexOfCharForward(charSequence, 'j', start, length) >= 0 ||
                ScreenUtil.indexOfCharForward(charSequence, 'y', start, length) >= 0 ||
                ScreenUtil.indexOfCharForward(charSequence, 'p', start, length) >= 0 ||
                ScreenUtil.indexOfCharForward(charSequence, 'q', start, length) >= 0) {
            hasDescender = true;
        }

        return hasDescender;
    }

    /**
     * Draw the text in the text buffer for a text command.
     *
     * @param command text command (type 1: one line, type 2: wrapped)
     * @param panel   panel the command belongs to
     * @param g       graphics to draw on
     */
    private void renderText(Command command, Panel panel, Graphics g) {
        // Reads the text that renderCell placed in textBuffer; style is converted from the 1-based
        // styleIndex.
        final char[] charSequence = textBuffer;
        final short length = textLength;
        final byte style = (byte) (command.styleIndex - 1);

        // A single line is placed at the command offset in the panel. Alignment 0 centers it on
        // that point, 2 ends it there, and any other value starts it there.
        if (command.type == 1) {
            g.setClip(panel.x, panel.y, panel.getWidth(), panel.getHeight());

            int backgroundColor = textStyles[style].backgroundColor;
            boolean hasBackground = textStyles[style].hasBackground;
            boolean hasFrame = textStyles[style].hasFrame;
            int frameColor = textStyles[style].frameColor;

            short offsetX = (short) (command.offsetX + panel.x);
            short offsetY = (short) (command.offsetY + panel.y);
            short lineHeight = (short) ((Font) primaryFont.data).lineHeight;
            short textWidth = (short) ((Font) primaryFont.data).stringWidth(charSequence, 0, length);

            if (command.alignment == 0) { // center
                offsetX -= textWidth / 2;
            } else if (command.alignment == 2) { // right
                offsetX -= textWidth;
            }

            // A descender in the text makes the background and frame 2 pixels taller.
            boolean descender = hasDescender(charSequence, (short) 0, length);

            // text background bounds
            short x1 = (short) (offsetX - 4);
            // The box starts 4 pixels left of the text and ends 1 pixel right of it. For text 50
            // wide at x 20, x1 is 16, x2 is 71, and the filled width x2 - x1 + 1 is 56.
            short y1 = offsetY;
            short y2 = (short) (offsetY + lineHeight);
            short x2 = (short) (textWidth + x1 + 5);

            if (descender) {
                y2 += 2;
            }

            if (hasBackground) {
                g.setColor(backgroundColor);
                g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
            }

            // draw actual text
            TextRenderer.drawText(charSequence, 0, length, offsetX, offsetY);

            // draw border (if enabled)
            if (hasFrame) {
                g.setColor(frameColor);
                // The frame starts one pixel above the background's top and spans the same box.
                g.drawRect(x1, y1 - 1, x2 - x1, y2 - y1 + 1);
            }

            g.setClip(originX, originY, Screen.width - originX, Screen.height - originY);

        } else if (command.type == 2) {
            // Multi-line text is word-wrapped to the panel width. When it is bottom aligned (mode
            // 1) or has a background, the first pass of the do loop only measures: it counts lines
            // in deferredLines and finds minX, maxX and bottom. The second pass fills the
            // background and draws the lines.
            boolean hasBackground = textStyles[style].hasBackground;
            int backgroundColor = textStyles[style].backgroundColor;
            boolean hasFrame = textStyles[style].hasFrame;
            int frameColor = textStyles[style].frameColor;
            boolean descender = false;

            // minX starts at the panel's right edge and maxX at 0, so the first line measured sets
            // both.
            short minX = panel.right;
            short maxX = 0;
            short bottom = 0;

            short lineHeight = (short) ((Font) primaryFont.data).lineHeight;

            // lines counted in a measuring pass instead of being drawn
            byte deferredLines = 0;

            // bottom aligned text needs a measuring pass first
            boolean bottomAligned = command.mode == 1;

            short top;

            do {
                short lineX = panel.x;
                short lineY;
                top = lineY = panel.y;

                // Second pass of bottom-aligned text: drawing starts deferredLines line heights
                // above panel.bottom. With 3 lines of height 12 and panel.bottom 100, the first
                // line is at y 64.
                if (deferredLines > 0 && bottomAligned) {
                    bottomAligned = false;
                    top = lineY = (short) (panel.bottom - lineHeight * deferredLines);
                    bottom = panel.bottom;
                }

                // draw text background
                if (deferredLines > 0 && hasBackground) {
                    // Second pass with a background: the box is filled from the bounds measured in
                    // the first pass before any line is drawn over it, 2 pixels lower for a
                    // descender on the last line.
                    hasBackground = false;
                    g.setColor(backgroundColor);

                    if (descender) {
                        bottom += 2;
                    }

                    g.fillRect(minX - 2, top - 1, maxX - minX + 3, bottom - top + 1);
                }

                // Each pass scans the whole text again, trimming spaces at both ends; end is the
                // index of the last character kept.
                short start = 0;
                short end = (short) (length - 1);

                // trim leading whitespace
                for (; start < end && charSequence[start] == ' '; start++) {
                }

                // trim trailing whitespace
                for (; end > start && charSequence[end] == ' '; end--) {
                }

                short textWidth;
                short lineLength;

                // wrap lines until the rest fits into the panel
                for (; (textWidth = (short) ((Font) primaryFont.data).stringWidth(charSequence, start, end + 1 - start)) > panel.getWidth(); start += lineLength + 1) {
                    // Each round cuts one line off the front while the rest is wider than the
                    // panel. lineEnd steps back to a space found by ScreenUtil.indexOfChar between
                    // lineEnd - 1 and start, until start..lineEnd fits. The line drawn is the fit
                    // characters before that space, and adding lineLength + 1 to start skips the
                    // space.
                    int maxWidth = panel.getWidth();
                    int lineEnd = end;
                    int fit;

                    if (((Font) primaryFont.data).stringWidth(charSequence, start, lineEnd + 1 - start) < maxWidth) {
                        fit = 0;
                    } else {
                        // step back word by word until the line fits
                        for (; ((Font) primaryFont.data).stringWidth(charSequence, start, lineEnd + 1 - start) > maxWidth; lineEnd--, lineEnd = ScreenUtil.indexOfChar(charSequence, ' ', lineEnd - 1, start)) {
                        }
                        fit = lineEnd - start;
                    }

                    lineLength = (short) fit;
                    short lineWidth = (short) ((Font) primaryFont.data).stringWidth(charSequence, start, lineLength);

                    if (command.alignment == 0) { // center
                        lineX = (short) ((short) ((short) (panel.getWidth() / 2) + panel.x) - lineWidth / 2);
                    } else if (command.alignment == 2) { // right
                        lineX = (short) (panel.right - lineWidth);
                    }

                    // In a measuring pass the line is only counted, but its bounds are still
                    // collected.
                    if (!bottomAligned && !hasBackground) {
                        TextRenderer.drawText(charSequence, start, lineLength, lineX, lineY);
                    } else {
                        deferredLines++;
                    }

                    if (lineX < minX) {
                        minX = lineX;
                    }

                    if (lineX + lineWidth > maxX) {
                        maxX = (short) (lineX + lineWidth);
                    }

                    // The next line goes one line height lower.
                    lineY += lineHeight;
                }

                // After the loop, start..end is the last line, which fits; textWidth still holds
                // its width from the final loop test.
                descender = hasDescender(charSequence, start, (short) (end + 1 - start));

                if (command.alignment == 0) { // center
                    lineX = (short) ((short) ((short) (panel.getWidth() / 2) + panel.x) - textWidth / 2);
                } else if (command.alignment == 2) { // right
                    lineX = (short) (panel.right - textWidth);
                }

                // The last line follows the same rule: it is drawn, or counted in a measuring
                // pass.
                if (!bottomAligned && !hasBackground) {
                    TextRenderer.drawText(charSequence, start, end + 1 - start, lineX, lineY);
                } else {
                    deferredLines++;
                }

                if (lineX + textWidth > maxX) {
                    maxX = (short) (lineX + textWidth);
                }

                if (lineX < minX) {
                    minX = lineX;
                }

                // The measured box is widened by 2 on the left and 1 on the right; the background
                // and frame use these bounds.
                minX -= 2;
                maxX++;

                // bottom sits just below the last line and becomes the lower edge of the
                // background and frame.
                bottom = (short) (lineY + lineHeight);

            } while (bottomAligned || hasBackground);

            // draw border
            if (hasFrame) {
                g.setColor(frameColor);

                if (descender) {
                    bottom += 2;
                }

                // The frame spans from one pixel above the first line down to bottom, 2 pixels
                // more when the last line has a descender.
                g.drawRect(minX, top - 1, maxX - minX, bottom - top + 1);
            }
        }
    }

    /**
     * Read a text entry from a text resource.
     *
     * @param index ID of text to load
     * @param cData resource containing the text entries
     * @return the decoded text
     */
    private static StringBuffer loadText(int index, CacheEntry cData) {
        ((DataReader) cData.data).seek(index + 1);
        // Entries are found by seeking to index + 1 in the resource and decoding from there with
        // TextDecoder.
        return TextDecoder.decodeText((DataReader) cData.data, null);
    }

    /**
     * Convert an unsigned 12 bit value to a signed 12 bit value.
     *
     * @param val 12 bit unsigned value
     * @return 12 bit signed value
     */
    private static int toSigned12(int val) {
        int result = val;

        // 12-bit two's complement: values 2048..4095 map to -2048..-1. For example, 4090 gives
        // -(4095 - 4090 + 1) = -6, and smaller values pass through unchanged.
        if (val >= 2048) {  // > 0x0800
            result = -(4095 - result + 1); // 4095 = 111111111111
        }

        return result;
    }

    /**
     * Convert an unsigned 4 bit value to a signed 4 bit value.
     *
     * @param val 4 bit unsigned value
     * @return 4 bit signed value
     */
    private static byte toSignedNibble(byte val) {
        byte result = val;

        // The same for 4 bits: 8..15 become -8..-1. For example, 14 gives -(15 - 14 + 1) = -2.
        if (val >= 8) {
            result = (byte) (-(byte) ((byte) (15 - result) + 1));
        }

        return result;
    }

    /**
     * Load the scene layout from a binary resource.
     *
     * @param index     ID of file to load
     * @param textIndex ID of the text resource
     */
    private void loadCells(int index, int textIndex) {
        byte[] bytes;

        // The layout is read through a DataReader at explicit offsets. dataOffset tracks the next
        // unread byte and starts at 1, after the row count byte.
        CacheEntry iCache = ImageCache.loadCached(index, 125);
        DataReader output = (DataReader) iCache.data;

        TextDecoder.updateElapsed();

        itemCount = 0;
        dataOffset = 1;

        // row count
        rowCount = output.readBytes(0, 1, null)[0];

        // cell data array
        cells = new Cell[rowCount][];

        for (byte r = 0; r < rowCount; r++) {
            // Each row header is 2 bytes, and its second byte is the cell count.
            bytes = output.readBytes(dataOffset, 2, null);

            // cell count
            byte cellCount = bytes[1];

            dataOffset += bytes.length;

            cells[r] = new Cell[cellCount];

            // Read cell meta data (kind, variant, panels)
            for (byte o = 0; o < cellCount; o++) {
                // Each cell header is 6 bytes. Byte 1 is the panel count, and byte 5 holds kind in
                // its high nibble (the cell's opening) and variant in its low nibble (its
                // closing).
                bytes = output.readBytes(dataOffset, 6, null);

                cells[r][o] = new Cell();

                cells[r][o].kind = (byte) ((bytes[5] >> 4) & 0xF);
                cells[r][o].variant = (byte) (bytes[5] & 0xF);

                // A cell with a transition value of 5 or more needs resource 12289, so it takes
                // one preload slot.
                if (cells[r][o].kind >= 5 || cells[r][o].variant >= 5) {
                    itemCount++;
                }

                // panel count
                byte panelCount = bytes[1];

                dataOffset += bytes.length;

                cells[r][o].panels = new Panel[panelCount];

                // Read panel meta data (command count, borders, coordinates)
                for (byte w = 0; w < panelCount; w++) {
                    int count;

                    // panels with a border carry three extra color bytes
                    if (1 == (output.readBytes(dataOffset, 1, null)[0] & 1)) {
                        // Bit 0 of a panel's first byte marks a border, which adds a 3-byte RGB
                        // color: 10 bytes instead of 7.
                        count = 10;
                    } else {
                        count = 7;
                    }

                    bytes = output.readBytes(dataOffset, count, null);

                    dataOffset += bytes.length;

                    cells[r][o].panels[w] = new Panel();
                    Panel panel = cells[r][o].panels[w];

                    // The command count is the high nibble, so a panel holds at most 15 commands.
                    panel.commandCount = (byte) (bytes[0] >> 4 & 0xF);

                    if (1 == (bytes[0] & 1)) {
                        panel.hasBorder = true;
                        panel.borderColor = (((bytes[7] & 0xFF) << 8) + (bytes[8] & 0xFF) << 8) + (bytes[9] & 0xFF);
                    } else {
                        panel.hasBorder = false;
                        panel.borderColor = 0;
                    }

                    // Bytes 1..6 pack four 12-bit values: x is byte 1 shifted left 4 plus the high
                    // nibble of byte 2, and y is the low nibble of byte 2 shifted left 8 plus byte
                    // 3. right and bottom are packed the same way in bytes 4..6. A byte 1 of 0x80
                    // or more already goes negative through the short cast: 0xFF with nibble 0xA
                    // gives -16 + 10 = -6, as toSigned12(4090) does.
                    panel.x = (short) toSigned12((short) ((short) ((short) bytes[1] << 4) + (bytes[2] >> 4 & 0xF)));
                    panel.y = (short) toSigned12((short) ((short) ((short) (bytes[2] & 0xF) << 8) + (bytes[3] & 0xFF)));
                    panel.right = (short) toSigned12((short) ((short) ((short) bytes[4] << 4) + (bytes[5] >> 4 & 0xF)));
                    panel.bottom = (short) toSigned12((short) ((short) ((short) (bytes[5] & 0xF) << 8) + (bytes[6] & 0xFF)));

                    byte commandCount = panel.commandCount;
                    panel.commands = new Command[commandCount];

                    // Read command data
                    for (byte q = 0; q < commandCount; q++) {
                        bytes = output.readBytes(dataOffset, 1, null);

                        // command length depends on the command type
                        byte kind = (byte) (bytes[0] >> 4 & 0xF);
                        // The type in the high nibble fixes the record length: 1 byte for type 0,
                        // 4 for types 2, 3 and 5, 6 for type 8 and 7 for the rest. An unknown type
                        // keeps the single byte just read, so only that byte is skipped.
                        count = 0;

                        if (kind == 0) {
                            count = 1;
                        } else if (kind == 1) {
                            count = 7;
                        } else if (kind == 2) {
                            count = 4;
                        } else if (kind == 3) {
                            count = 4;
                        } else if (kind == 4) {
                            count = 7;
                        } else if (kind == 5) {
                            count = 4;
                        } else if (kind == 6) {
                            count = 7;
                        } else if (kind == 7) {
                            count = 7;
                        } else if (kind == 8) {
                            count = 6;
                        }

                        if (count != 0) {
                            bytes = output.readBytes(dataOffset, count, null);
                        }

                        // command data structure
                        panel.commands[q] = new Command();
                        Command command = panel.commands[q];

                        // Every field is reset first, so each type sets only what its record
                        // holds; altColor defaults to white.
                        command.type = 0;
                        command.resourceId = 0;
                        command.styleIndex = 0;
                        command.alignment = 0;
                        command.mode = 0;
                        command.offsetX = 0;
                        command.offsetY = 0;
                        command.direction = 0;
                        command.uneven = 0;
                        command.mirrored = false;
                        command.flipped = false;
                        command.rotation = 0;
                        command.color = 0;
                        command.altColor = 0xFFFFFF;
                        command.param = 0;

                        // command type
                        byte type = (byte) (bytes[0] >> 4 & 0xF);
                        command.type = type;

                        if (type != 0) {
                            if (type == 1) {
                                // Display text (single line)
                                command.alignment = (byte) (bytes[0] & 0xC);
                                // Bits 2..3 of the first byte give the alignment, which renderText
                                // reads as 0 center and 2 right.
                                command.alignment >>= 2;

                                // text style setting
                                command.styleIndex = (byte) (bytes[1] & 0xF);

                                // The text entry ID is a big-endian 16-bit value in bytes 2..3.
                                command.resourceId = (short) ((short) ((short) (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF));

                                command.offsetX = (short) toSigned12((short) ((short) ((short) bytes[4] << 4) + (bytes[5] >> 4 & 0xF)));
                                command.offsetY = (short) toSigned12((short) ((short) ((short) (bytes[5] & 0xF) << 8) + (bytes[6] & 0xFF)));

                            } else if (type == 2) {
                                // Display text (multi line)
                                command.alignment = (byte) (bytes[0] & 0xC);
                                command.alignment >>= 2;

                                // mode takes bits 0..1, and renderText treats 1 as bottom aligned.
                                // Unlike type 1, the style index below is the whole byte, and the
                                // record carries no offsets.
                                command.mode = (byte) (bytes[0] & 3);

                                // text style setting
                                command.styleIndex = bytes[1];

                                command.resourceId = (short) ((short) ((short) (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF));

                            } else if (type == 3) {
                                // Fill panel with solid color
                                command.color = (((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);

                            } else if (type == 4) {
                                // Fill panel with gradient
                                if (4 == (bytes[0] & 4)) {
                                    // Bit 2 selects direction 1 (horizontal rows of gradient);
                                    // when it is clear, direction stays 0.
                                    command.direction = 1;
                                }

                                // Colors are 24-bit RGB packed big-endian: bytes 0x12 0x34 0x56
                                // give 0x123456.
                                command.color = (((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);
                                command.altColor = (((bytes[4] & 0xFF) << 8) + (bytes[5] & 0xFF) << 8) + (bytes[6] & 0xFF);

                            } else if (type == 5) {
                                // Fill panel with stripes
                                if (4 == (bytes[0] & 4)) {
                                    command.direction = 1;
                                }

                                if (1 == (bytes[0] & 1)) {
                                    command.uneven = 1;
                                }

                                command.color = (((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);

                            } else if (type == 6) {
                                // Fill panel with radial stripes
                                if (1 == (bytes[0] & 1)) {
                                    command.uneven = 1;
                                }

                                command.color = (((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF) << 8) + (bytes[3] & 0xFF);

                                command.offsetX = (short) toSigned12((short) ((short) ((short) bytes[4] << 4) + (bytes[5] >> 4 & 0xF)));
                                command.offsetY = (short) toSigned12((short) ((short) ((short) (bytes[5] & 0xF) << 8) + (bytes[6] & 0xFF)));

                            } else if (type == 7) {
                                // Display animated sprite
                                if ((bytes[0] & 0xC) >> 2 == 3) {
                                    // Bit 2 mirrors and bit 3 flips the sprite. When both are set,
                                    // this branch sets both flags at once, the same result as the
                                    // separate checks.
                                    command.mirrored = true;
                                    command.flipped = true;
                                } else {
                                    if ((bytes[0] & 4) >> 2 == 1) {
                                        command.mirrored = true;
                                    }

                                    if ((bytes[0] & 8) >> 3 == 1) {
                                        command.flipped = true;
                                    }
                                }

                                command.resourceId = (short) ((short) ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF));

                                // This byte is passed unchanged to the pool with the sprite
                                // request.
                                command.param = bytes[3];

                                command.offsetX = (short) toSigned12((short) ((short) ((short) bytes[4] << 4) + (bytes[5] >> 4 & 0xF)));
                                command.offsetY = (short) toSigned12((short) ((short) ((short) (bytes[5] & 0xF) << 8) + (bytes[6] & 0xFF)));

                            } else if (type == 8) {
                                // Display image
                                if (4 == (bytes[0] & 4)) {
                                    command.mirrored = true;
                                }

                                // Bits 0..1 give the number of quarter turns that case 8 applies
                                // to the image.
                                command.rotation = (byte) (bytes[0] & 3);

                                command.resourceId = (short) ((short) ((bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF));

                                command.offsetX = (short) toSigned12((short) ((short) ((short) bytes[3] << 4) + (bytes[4] >> 4 & 0xF)));
                                command.offsetY = (short) toSigned12((short) ((short) ((short) (bytes[4] & 0xF) << 8) + (bytes[5] & 0xFF)));
                            }
                        }

                        // Add to item count if command is image or sprite
                        if (command.type == 7
                                || command.type == 8) {
                            // Sprites and images each take a preload slot, matching the second
                            // walk below, which fills exactly itemCount entries.
                            itemCount++;
                        }

                        // bytes is either the full record or the single type byte, so the offset
                        // moves past exactly what was consumed.
                        dataOffset += bytes.length;
                    }
                }
            }
        }

        // The layout data is no longer needed once the cell tree is built.
        if (iCache != null) {
            ImageCache.release(iCache.index);
        }

        // Build resource pool
        short[] names = new short[itemCount];
        // The preload list is in scene order: each cell's sprite and image resources in command
        // order, followed by resource 12289 when the cell has a transition.
        byte[] types = new byte[itemCount];

        byte k = 0;

        // Fill resource pool with data
        for (byte r = 0; r < cells.length; r++) {
            for (byte u = 0; u < cells[r].length; u++) {
                for (byte w = 0; w < cells[r][u].panels.length; w++) {
                    for (byte z = 0; z < cells[r][u].panels[w].commands.length; z++) {
                        if (cells[r][u].panels[w].commands[z].type == 7
                                || cells[r][u].panels[w].commands[z].type == 8) {
                            // image index
                            names[k] = cells[r][u].panels[w].commands[z].resourceId;

                            // 0 = animated sprite, 1 = single frame image
                            types[k] = (cells[r][u].panels[w].commands[z].type == 8) ? (byte) 1 : (byte) 0;

                            k++;
                        }

                        // Check if text resources are needed
                        if (!hasText) {
                            // Once any type 1 or 2 command is seen, hasText stays true for the
                            // rest of the walk.
                            hasText = (cells[r][u].panels[w].commands[z].type == 1
                                    || cells[r][u].panels[w].commands[z].type == 2);
                        }
                    }
                }

                if (cells[r][u].kind >= 5 || cells[r][u].variant >= 5) {
                    names[k] = 12289;
                    types[k] = 1;
                    k++;
                }
            }
        }

        // With nothing to preload, setPresets is not called.
        if (names.length > 0 && types.length > 0) {
            ResourcePool.instance.setPresets(names, types);
        }

        if (hasText) {
            // The text resource is loaded only when needed; loadText reads the command texts from
            // it.
            textData = ImageCache.loadCached(textIndex, 11);
        }
    }

    /**
     * Load the text styles.
     *
     * @param index         ID of the style file
     * @param fontNameIndex ID of the font name resource
     */
    private void loadStyles(int index, int fontNameIndex) {
        byte[] bytes;
        // offset starts at 1, after the style count byte.
        short offset = 1;

        if (hasText) {
            fontNameData = ImageCache.loadCached(fontNameIndex, 11);
        }

        CacheEntry iCache = ImageCache.loadCached(index, 125);
        DataReader output = (DataReader) iCache.data;

        byte styleCount = output.readBytes(0, 1, null)[0];

        textStyles = new TextStyle[styleCount];

        for (byte i = 0; i < styleCount; i++) {
            // A record is 6 bytes (flags, 2-byte font name ID, RGB color), plus 3 for a background
            // color (flag 4), 3 for a frame color (flag 2) and 4 for a shadow color with its
            // offset byte (flag 1). For example, flags 7 give 9 + 3 + 4 = 16 bytes.
            byte count = 6;

            // optional color blocks extend the record
            bytes = output.readBytes(offset, 1, null);

            if ((bytes[0] & 4) != 0) {
                count = 9;
            }

            if ((bytes[0] & 2) != 0) {
                count += 3;
            }

            if ((bytes[0] & 1) != 0) {
                count += 4;
            }

            bytes = output.readBytes(offset, count, null);

            offset += bytes.length;

            textStyles[i] = new TextStyle();

            textStyles[i].bold = false;
            textStyles[i].hasBackground = false;
            textStyles[i].hasFrame = false;
            textStyles[i].hasShadow = false;

            // Flag 8 marks bold and does not change the record length.
            if ((bytes[0] & 8) != 0) {
                textStyles[i].bold = true;
            }

            if ((bytes[0] & 4) != 0) {
                textStyles[i].hasBackground = true;
            }

            if ((bytes[0] & 2) != 0) {
                textStyles[i].hasFrame = true;
            }

            if ((bytes[0] & 1) != 0) {
                textStyles[i].hasShadow = true;
            }

            short j = (short) ((short) ((short) (bytes[1] & 0xFF) << 8) + (bytes[2] & 0xFF));
            // The font name is read as a text entry from fontNameData, which is why that resource
            // is loaded first.
            textStyles[i].fontName = new String(loadText(j, fontNameData));

            textStyles[i].color = (((bytes[3] & 0xFF) << 8) + (bytes[4] & 0xFF) << 8) + (bytes[5] & 0xFF);

            short pos = 6;

            // Optional blocks follow in a fixed order (background, frame, shadow), and pos tracks
            // where the next one starts. With a frame and a shadow but no background, the frame
            // color sits at bytes 6..8 and the shadow color at 9..11.
            if (textStyles[i].hasBackground) {
                textStyles[i].backgroundColor = (((bytes[6] & 0xFF) << 8) + (bytes[7] & 0xFF) << 8) + (bytes[8] & 0xFF);
                pos = 9;
            }

            if (textStyles[i].hasFrame) {
                textStyles[i].frameColor = (((bytes[pos] & 0xFF) << 8) + (bytes[pos + 1] & 0xFF) << 8) + (bytes[pos + 2] & 0xFF);
                pos += 3;
            }

            if (textStyles[i].hasShadow) {
                textStyles[i].shadowColor = (((bytes[pos] & 0xFF) << 8) + (bytes[pos + 1] & 0xFF) << 8) + (bytes[pos + 2] & 0xFF);
                short nibbles = (short) (pos + 3);

                // The byte after the shadow color holds dx in its high nibble and dy in its low
                // nibble, both signed: 0x1F gives dx 1 and dy -1.
                textStyles[i].shadowDx = toSignedNibble((byte) ((bytes[nibbles] >> 4) & 0xF));
                textStyles[i].shadowDy = toSignedNibble((byte) (bytes[nibbles] & 0xF));
            }
        }

        // The style file is released once every record is read.
        if (iCache != null) {
            ImageCache.release(iCache.index);
        }
    }

    /**
     * Stop the scene for the pause menu: its transition and fonts are taken again when it goes on
     */
    public static void halt() {
        // Only the sprite and image references and the fonts are dropped; the cell tree and text
        // resources are kept.
        effect = null;
        image = null;
        releaseFonts();
    }

    /**
     * Release fonts
     */
    public static void releaseFonts() {
        // Fields that are already null are skipped, and each released field is cleared, so
        // repeated calls release nothing twice.
        if (primaryFont != null) {
            ResourcePool.instance.releaseHandle(primaryFont.index);
            primaryFont = null;
        }

        if (tertiaryFont != null) {
            ResourcePool.instance.releaseHandle(tertiaryFont.index);
            tertiaryFont = null;
        }

        if (secondaryFont != null) {
            ResourcePool.instance.releaseHandle(secondaryFont.index);
            secondaryFont = null;
        }
    }
}
