/*
 * Breaks a list of paragraphs into lines no wider than a box, sizes a page as a whole number of
 * rows, and draws the rows that are on screen with a font chosen per paragraph. layout fills the
 * per-paragraph line tables through wrapParagraph, which calls findLineBreak to find where each
 * line starts. The paging methods then move three cursors: selected (the highlighted paragraph),
 * lineIndex (the paragraph at the top of the screen) and charOffset (the first line of that
 * paragraph that is shown). draw walks forward from lineIndex and charOffset. Every bind call
 * rewrites TextRenderer's static font fields, so that state is shared with any other caller.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPager {

    public Font font;

    public Font boldFont;

    public Font smallFont;

    private Font fallbackFont;

    /**
     * When set, nextPage and prevPage jump to the first or last paragraph once no enabled
     * paragraph is left in that direction.
     */
    public boolean wrapAround = false;

    private boolean wordWrap = true;

    /**
     * Read by draw: 1 aligns lines to the right edge of maxWidth, 2 centres them, and any other
     * value leaves them at originX.
     */
    private byte alignment = 0;

    public int originX;

    public int originY;

    public int maxWidth;

    public int height;

    /**
     * Extra pixels between rows, used both in the height arithmetic and as the row pitch in draw.
     */
    public int lineSpacing = 1;

    public int selected;

    /**
     * Holds a line number within paragraph lineIndex, not a character position.
     */
    public int charOffset;

    public int lineIndex;

    /**
     * Sum of the line counts of all paragraphs, kept current by wrapParagraph.
     */
    public int lineCount;

    public int linesPerPage;

    public char[][] paragraphs;

    public boolean[] disabled;

    /**
     * lineStarts[p][i] is the offset in paragraphs[p] where line i begins, lineLengths drops
     * trailing whitespace, and lineWidths holds the pixel width minus one.
     */
    private int[][] lineStarts;

    private int[][] lineLengths;

    public int[][] lineWidths;

    /**
     * A value of -1 means no highlight; draw passes selStart as the start and selEnd as the length
     * to drawText.
     */
    public int selStart = -1;

    public int selEnd = -1;

    public TextPager linked;

    public TextPager(Font normalFont, Font boldFont, Font smallFont,
                     Font fallbackFont, char[][] paragraphs,
                     int originX, int originY,
                     int maxWidth, int maxHeight,
                     boolean fixedWidth, byte alignment,
                     int lineSpacing, boolean wordWrap) {
        // layout keeps the old font field when it is passed null, so the normal font stands in
        // here to make sure the bold and small fields get a value.
        if (boldFont == null) boldFont = normalFont;
        if (smallFont == null) smallFont = normalFont;
        this.lineSpacing = lineSpacing;
        layout(normalFont, boldFont, smallFont, fallbackFont, paragraphs,
                originX, originY, maxWidth, maxHeight, fixedWidth, alignment, wordWrap);
    }

    public final void layout(Font normalFont, Font boldFont, Font smallFont,
                             Font fallbackFont, char[][] paragraphs,
                             int originX, int originY,
                             int maxWidth, int maxHeight,
                             boolean fixedWidth, byte alignment,
                             boolean wordWrap) {
        // Every layout starts at the top with the first paragraph selected and no highlight.
        this.lineIndex = 0;
        this.selected = 0;
        this.charOffset = 0;
        this.lineCount = 0;
        this.selStart = -1;
        this.selEnd = -1;
        if (normalFont != null) this.font = normalFont;
        if (boldFont != null) this.boldFont = boldFont;
        if (smallFont != null) this.smallFont = smallFont;
        if (fallbackFont != null) this.fallbackFont = fallbackFont;
        this.wordWrap = wordWrap;
        this.alignment = alignment;
        this.originX = originX;
        this.originY = originY;
        this.height = maxHeight;
        this.maxWidth = maxWidth;
        // The tables are fresh, so each wrapParagraph call below sees no old lines and adds its
        // full count to the lineCount that was just cleared.
        this.paragraphs = new char[paragraphs.length][];
        this.lineStarts = new int[paragraphs.length][];
        this.lineLengths = new int[paragraphs.length][];
        this.lineWidths = new int[paragraphs.length][];
        this.disabled = new boolean[paragraphs.length];
        int maxLineWidth = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            int lw = wrapParagraph(paragraphs[i], i);
            // With fixedWidth, maxLineWidth stays 0 and the given width is kept.
            if (!fixedWidth && lw > maxLineWidth) {
                maxLineWidth = lw;
            }
        }
        // Shrinks the box to the widest line when wrapping, or when unwrapped text is narrower
        // than the box; wider unwrapped text keeps the given width.
        if (!fixedWidth && (wordWrap || maxLineWidth < this.maxWidth)) {
            this.maxWidth = maxLineWidth;
        }
        // n rows take n line heights plus n-1 gaps, capped at the height the caller allows.
        this.height = this.lineCount * this.font.lineHeight + (this.lineCount - 1) * lineSpacing;
        if (this.height > maxHeight) this.height = maxHeight;
        // Counts the rows that fit, then gives the height back as a whole number of rows. For
        // example, height 50, line height 10 and spacing 2 give (50+2)/12 = 4 rows and a height of
        // 4*10+3*2 = 46.
        int linesPerPage = (this.height + lineSpacing) / (this.font.lineHeight + lineSpacing);
        if (linesPerPage < 1) linesPerPage = 1;
        this.linesPerPage = linesPerPage;
        this.height = this.linesPerPage * this.font.lineHeight + (this.linesPerPage - 1) * lineSpacing;
        // The widths above are stringWidth minus one, so the final box is one pixel wider than the
        // widest stored width.
        this.maxWidth++;
    }

    public final int wrapParagraph(char[] text, int paraIndex) {
        // This makes sure this.font is loaded before it measures anything.
        bindFont();
        // Only the change in this paragraph's line count is added to lineCount, so wrapping an
        // already wrapped paragraph again keeps the total right.
        int oldLineCount = this.lineStarts[paraIndex] == null ? 0 : this.lineStarts[paraIndex].length;
        int maxWidth = 0;
        // Without wrapping, the whole paragraph is one line, with newlines and trailing spaces
        // included in its width.
        if (!this.wordWrap) {
            this.paragraphs[paraIndex] = text;
            this.lineStarts[paraIndex] = new int[1];
            this.lineLengths[paraIndex] = new int[1];
            this.lineWidths[paraIndex] = new int[1];
            this.lineStarts[paraIndex][0] = 0;
            this.lineLengths[paraIndex][0] = this.paragraphs[paraIndex].length;
            this.lineWidths[paraIndex][0] = this.font.stringWidth(
                    this.paragraphs[paraIndex], this.lineStarts[paraIndex][0], this.lineLengths[paraIndex][0]) - 1;
            maxWidth = this.lineWidths[paraIndex][0];
        } else {
            // The first pass only counts lines so the arrays can be sized. It starts at 1 because
            // the last line is the one for which findLineBreak returns -1.
            int lineCount = 1;
            int next = findLineBreak(this.font, text, 0, this.maxWidth);
            while (next >= 0) {
                lineCount++;
                next = findLineBreak(this.font, text, next, this.maxWidth);
            }
            this.paragraphs[paraIndex] = text;
            this.lineStarts[paraIndex] = new int[lineCount];
            this.lineLengths[paraIndex] = new int[lineCount];
            this.lineWidths[paraIndex] = new int[lineCount];
            int start = 0;
            for (int i = 0; i < lineCount; i++) {
                this.lineStarts[paraIndex][i] = start;
                // start becomes the next line's start, or -1 for the last line, whose length runs
                // to the end of the text.
                start = findLineBreak(this.font, this.paragraphs[paraIndex], start, this.maxWidth);
                if (start >= 0) {
                    this.lineLengths[paraIndex][i] = start - this.lineStarts[paraIndex][i];
                } else {
                    this.lineLengths[paraIndex][i] = this.paragraphs[paraIndex].length - this.lineStarts[paraIndex][i];
                }
                int len = this.lineLengths[paraIndex][i];
                // Drops trailing characters at or below a space, such as blanks and newlines, so
                // width and alignment ignore them. For example, "ab \n" is stored with length 2.
                while (len > 0 && this.paragraphs[paraIndex][this.lineStarts[paraIndex][i] + len - 1] <= ' ') {
                    len--;
                }
                this.lineLengths[paraIndex][i] = len;
                this.lineWidths[paraIndex][i] = this.font.stringWidth(
                        this.paragraphs[paraIndex], this.lineStarts[paraIndex][i], this.lineLengths[paraIndex][i]) - 1;
                if (this.lineWidths[paraIndex][i] > maxWidth) {
                    maxWidth = this.lineWidths[paraIndex][i];
                }
            }
        }
        this.lineCount += this.lineStarts[paraIndex].length - oldLineCount;
        return maxWidth;
    }

    /**
     * Adds amount to charOffset only when it lies strictly between 0 and lineCount. It reports
     * true when charOffset equals lineCount minus linesPerPage.
     */
    public final boolean scrollBy(int amount) {
        if (amount > 0 && amount < this.lineCount) {
            this.charOffset += amount;
        }
        if (this.charOffset == this.lineCount - this.linesPerPage) {
            return true;
        }
        return false;
    }

    /**
     * Scrolls back one line only while the selected paragraph is itself at the top and scrolled
     * into. The result is taken before the step.
     */
    public final boolean stepBack() {
        boolean hasPrev = hasPrevious();
        if (hasPrev && this.charOffset > 0) {
            this.charOffset--;
        }
        return hasPrev;
    }

    public final boolean stepForward() {
        boolean hasNext = hasNext();
        if (hasNext) {
            // At the last line of the top paragraph, the top moves on to the first line of the
            // next paragraph.
            if (this.charOffset < this.lineStarts[this.lineIndex].length - 1) {
                this.charOffset++;
            } else {
                this.lineIndex++;
                this.charOffset = 0;
            }
        }
        return hasNext;
    }

    /**
     * Moves the selection to the next paragraph and scrolls one line when the rows above it
     * already fill the page. For example, with 4 rows, a top paragraph of 3 lines at offset 0 and
     * a 1-line paragraph next, selecting the paragraph after that gives 3+1 = 4, so charOffset
     * becomes 1. The loop repeats while it lands on a disabled paragraph.
     */
    public final boolean nextPage() {
        do {
            if (canAdvance()) {
                this.selected++;
                int lineCount = this.lineStarts[this.lineIndex].length - this.charOffset;
                for (int i = this.lineIndex + 1; i < this.selected; i++) {
                    lineCount += this.lineStarts[i].length;
                }
                if (this.linesPerPage - lineCount == 0) {
                    if (this.charOffset < this.lineStarts[this.lineIndex].length - 1) {
                        this.charOffset++;
                    } else {
                        this.lineIndex++;
                        this.charOffset = 0;
                    }
                }
            } else if (this.wrapAround) {
                this.lineIndex = 0;
                this.selected = 0;
                this.charOffset = 0;
            }
        } while (this.disabled[this.selected]);
        return canAdvance();
    }

    /**
     * Moves the selection up. charOffset is reset to 0 each time, and if the new selection lies
     * above the top paragraph, it becomes the top.
     */
    public final boolean prevPage() {
        do {
            boolean forceLast = false;
            if (canRetreat()) {
                this.selected--;
                this.charOffset = 0;
                if (this.lineIndex > this.selected) {
                    this.lineIndex = this.selected;
                }
            } else if (this.wrapAround) {
                // Wrapping to the last paragraph lays out the page so that it ends on that
                // paragraph's last line.
                this.selected = this.paragraphs.length - 1;
                forceLast = true;
            }
            if (forceLast) {
                this.lineIndex = this.selected;
                this.charOffset = 0;
                if (this.linesPerPage > this.lineStarts[this.selected].length) {
                    int overflow = this.linesPerPage - this.lineStarts[this.selected].length;
                    while (overflow > 0) {
                        this.lineIndex--;
                        overflow -= this.lineStarts[this.lineIndex].length;
                    }
                    if (overflow < 0) {
                        this.charOffset = -overflow;
                    }
                }
            }
        } while (this.disabled[this.selected]);
        return canRetreat();
    }

    /**
     * True only when the selected paragraph is at the top and has lines hidden above it.
     */
    public final boolean hasPrevious() {
        if (this.lineIndex == this.selected && this.charOffset > 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether the selected paragraph has lines below the page. For example, with 4 rows, 3
     * of them used above the selection and a selection of 2 lines, 2 > 1 gives true.
     */
    public final boolean hasNext() {
        boolean more;
        if (this.lineIndex == this.selected) {
            more = this.charOffset < this.lineStarts[this.selected].length - this.linesPerPage;
        } else {
            int lineCount = this.lineStarts[this.lineIndex].length - this.charOffset;
            for (int i = this.lineIndex + 1; i < this.selected; i++) {
                lineCount += this.lineStarts[i].length;
            }
            more = this.lineStarts[this.selected].length > this.linesPerPage - lineCount;
        }
        return more;
    }

    // True if some paragraph before the selected one is not disabled.
    private boolean canRetreat() {
        boolean found = false;
        // The check is done in the update clause, so the index is decremented before disabled is
        // read; indices selected-1 down to 0 are tested.
        for (int i = this.selected; i > 0 && !found; i--, found = !this.disabled[i]) {
        }
        return found;
    }

    // True if some paragraph after the selected one is not disabled.
    private boolean canAdvance() {
        boolean found = false;
        // Same update-clause pattern as canRetreat, testing indices selected+1 up to the last.
        for (int i = this.selected; i < this.paragraphs.length - 1 && !found; i++, found = !this.disabled[i]) {
        }
        return found;
    }

    /**
     * When the font is null, loads it from the shared pack before installing it. The fallback font
     * is drawn first, one pixel to the right, under the main glyphs.
     */
    public final void bindFont() {
        if (this.font != null) {
            // already set
        } else {
            this.font = (Font) ((CacheEntry) ResourcePool.instance
                    .getHandle("fontCutScene.fpak", 0x00FFFFFF, false)).data;
        }
        TextRenderer.font = this.font;
        TextRenderer.fallbackFont = this.fallbackFont;
        TextRenderer.useFallback = this.fallbackFont != null;
        TextRenderer.fallbackDx = 1;
        TextRenderer.fallbackDy = 0;
    }

    /**
     * Same as bindFont but for the bold font, which draw uses for the selected paragraph.
     */
    public final void bindBoldFont() {
        if (this.boldFont != null) {
            // already set
        } else {
            this.boldFont = (Font) ((CacheEntry) ResourcePool.instance
                    .getHandle("fontCutScene.fpak", 0x00FFFFFF, false)).data;
        }
        TextRenderer.font = this.boldFont;
        TextRenderer.fallbackFont = this.fallbackFont;
        TextRenderer.useFallback = this.fallbackFont != null;
        TextRenderer.fallbackDx = 1;
        TextRenderer.fallbackDy = 0;
    }

    /**
     * Same as bindFont but for the small font, which draw uses for disabled paragraphs.
     */
    public final void bindSmallFont() {
        if (this.smallFont != null) {
            // already set
        } else {
            this.smallFont = (Font) ((CacheEntry) ResourcePool.instance
                    .getHandle("fontCutScene.fpak", 0x00FFFFFF, false)).data;
        }
        TextRenderer.font = this.smallFont;
        TextRenderer.fallbackFont = this.fallbackFont;
        TextRenderer.useFallback = this.fallbackFont != null;
        TextRenderer.fallbackDx = 1;
        TextRenderer.fallbackDy = 0;
    }

    public final void draw() {
        Graphics g = TextRenderer.getGraphics();
        bindFont();
        int row = 0;
        int y = this.originY;
        int idx = this.lineIndex;
        int highlightDrawn = 0;
        int firstLine;
        int isSelected;
        while (row < this.linesPerPage && idx < this.paragraphs.length) {
            isSelected = idx == this.selected ? 1 : 0;
            firstLine = idx == this.lineIndex ? this.charOffset : 0;
            if (this.disabled[idx]) {
                bindSmallFont();
            } else if (isSelected != 0) {
                bindBoldFont();
            } else {
                bindFont();
            }
            while (row < this.linesPerPage && firstLine < this.lineStarts[idx].length) {
                int start = this.lineStarts[idx][firstLine];
                int len = this.lineLengths[idx][firstLine];
                int w = this.lineWidths[idx][firstLine];
                int x = this.originX;
                // For example, maxWidth 88 and a line width of 40 add 48 for right alignment and
                // 24 for centred.
                switch (this.alignment) {
                    case 1:
                        x += this.maxWidth - w;
                        break;
                    default:
                        break;
                    case 2:
                        if (w < this.maxWidth) {
                            x += this.maxWidth - w >> 1;
                        }
                        break;
                }
                // Clips drawing to one row of the box plus a one-pixel margin. The row pitch uses
                // the normal font's line height whatever font is bound.
                g.setClip(x - 1, y - 1, this.maxWidth + 2, this.font.lineHeight + 2);
                // The highlight is drawn at most once per call, only on a paragraph's first line,
                // one pixel to the right, and before the line so the text lands on top of it.
                if (highlightDrawn == 0 && this.selStart >= 0 && firstLine == 0) {
                    highlightDrawn = 1;
                    TextRenderer.drawText(this.paragraphs[idx], this.selStart, this.selEnd, x + 1, y);
                }
                TextRenderer.drawText(this.paragraphs[idx], start, len, x, y);
                // Restores a full-screen clip for later drawing.
                g.setClip(0, 0, Screen.width, Screen.height);
                row++;
                firstLine++;
                y += this.font.lineHeight + this.lineSpacing;
            }
            idx++;
        }
    }

    // Returns the index where the next line starts, or -1 when the text ends.
    private static int findLineBreak(Font font, char[] text, int pos, int maxWidth) {
        // Adds up character widths, remembering the position after the last space, hyphen or soft
        // hyphen. On overflow it falls back to that position, or breaks at the current character
        // if there is none. For example, with every character 5 pixels wide and maxWidth 12, "ab
        // cd" overflows at the space (width 15), so the line is "ab" and the next one starts at 3.
        int start = pos;
        int width = 0;
        int breakAt = -1;
        while (pos < text.length) {
            char c = text[pos];
            // A newline always ends the line and is consumed.
            if (c == '\n') {
                pos++;
                break;
            }
            width += font.charWidth(c);
            // a line takes at least its first character, however narrow the box
            if (width <= maxWidth || pos == start) {
                pos++;
                if (c == ' ' || c == '-') {
                    breakAt = pos;
                } else if (c == '\u00ad') {
                    breakAt = pos;
                }
            } else {
                if (breakAt >= 0) {
                    pos = breakAt;
                }
                break;
            }
        }
        // Skips leading blanks (spaces only) of the next line; if only blanks remain, the text has
        // ended and -1 is returned.
        while (pos < text.length) {
            if (text[pos] != ' ') {
                return pos;
            }
            pos++;
        }
        return -1;
    }
}
