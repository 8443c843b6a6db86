import javax.microedition.lcdui.Graphics;

public final class TextPager {

    public Font font;

    public Font boldFont;

    public Font smallFont;

    private Font fallbackFont;

    public boolean wrapAround = false;

    private boolean preWrapped = true;

    private byte alignment = 0;

    public int originX;

    public int originY;

    public int maxWidth;

    public int height;

    public int lineSpacing = 1;

    public int lastLine;

    public int charOffset;

    public int lineIndex;

    public int lineCount;

    public int linesPerPage;

    public char[][] paragraphs;

    public boolean[] paragraphEnd;

    private int[][] lineStarts;

    private int[][] lineLengths;

    public int[][] lineWidths;

    public int selStart = -1;

    public int selEnd = -1;

    public TextPager linked;

    public TextPager(Font normalFont, Font boldFont, Font smallFont,
                     Font fallbackFont, char[][] paragraphs,
                     int originX, int originY,
                     int maxWidth, int maxHeight,
                     boolean autoSize, byte alignment,
                     int lineSpacing, boolean preWrapped) {
        if (boldFont == null) boldFont = normalFont;
        if (smallFont == null) smallFont = normalFont;
        this.lineSpacing = lineSpacing;
        layout(normalFont, boldFont, smallFont, fallbackFont, paragraphs,
                originX, originY, maxWidth, maxHeight, autoSize, alignment, preWrapped);
    }

    public final void layout(Font normalFont, Font boldFont, Font smallFont,
                             Font fallbackFont, char[][] paragraphs,
                             int originX, int originY,
                             int maxWidth, int maxHeight,
                             boolean autoSize, byte alignment,
                             boolean preWrapped) {
        this.lineIndex = 0;
        this.lastLine = 0;
        this.charOffset = 0;
        this.lineCount = 0;
        this.selStart = -1;
        this.selEnd = -1;
        if (normalFont != null) this.font = normalFont;
        if (boldFont != null) this.boldFont = boldFont;
        if (smallFont != null) this.smallFont = smallFont;
        if (fallbackFont != null) this.fallbackFont = fallbackFont;
        this.preWrapped = preWrapped;
        this.alignment = alignment;
        this.originX = originX;
        this.originY = originY;
        this.height = maxHeight;
        this.maxWidth = maxWidth;
        this.paragraphs = new char[paragraphs.length][];
        this.lineStarts = new int[paragraphs.length][];
        this.lineLengths = new int[paragraphs.length][];
        this.lineWidths = new int[paragraphs.length][];
        this.paragraphEnd = new boolean[paragraphs.length];
        int maxLineWidth = 0;
        for (int i = 0; i < paragraphs.length; i++) {
            int lw = wrapParagraph(paragraphs[i], i);
            if (!autoSize && lw > maxLineWidth) {
                maxLineWidth = lw;
            }
        }
        if (!autoSize && (preWrapped || maxLineWidth < this.maxWidth)) {
            this.maxWidth = maxLineWidth;
        }
        this.height = this.lineCount * this.font.lineHeight + (this.lineCount - 1) * lineSpacing;
        if (this.height > maxHeight) this.height = maxHeight;
        int linesPerPage = (this.height + lineSpacing) / (this.font.lineHeight + lineSpacing);
        if (linesPerPage < 1) linesPerPage = 1;
        this.linesPerPage = linesPerPage;
        this.height = this.linesPerPage * this.font.lineHeight + (this.linesPerPage - 1) * lineSpacing;
        this.maxWidth++;
    }

    public final int wrapParagraph(char[] text, int paraIndex) {
        bindFont();
        int oldLineCount = this.lineStarts[paraIndex] == null ? 0 : this.lineStarts[paraIndex].length;
        int maxWidth = 0;
        if (!this.preWrapped) {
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
            Font f = this.font;
            int mw = this.maxWidth;
            int lineCount = 1;
            int next = findLineBreak(f, text, 0, mw);
            while (next >= 0) {
                lineCount++;
                next = findLineBreak(f, text, next, mw);
            }
            this.paragraphs[paraIndex] = text;
            this.lineStarts[paraIndex] = new int[lineCount];
            this.lineLengths[paraIndex] = new int[lineCount];
            this.lineWidths[paraIndex] = new int[lineCount];
            int start = 0;
            for (int i = 0; i < lineCount; i++) {
                this.lineStarts[paraIndex][i] = start;
                start = findLineBreak(this.font, this.paragraphs[paraIndex], start, this.maxWidth);
                if (start >= 0) {
                    this.lineLengths[paraIndex][i] = start - this.lineStarts[paraIndex][i];
                } else {
                    this.lineLengths[paraIndex][i] = this.paragraphs[paraIndex].length - this.lineStarts[paraIndex][i];
                }
                int len = this.lineLengths[paraIndex][i];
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

    public final boolean scrollBy(int amount) {
        if (amount > 0 && amount < this.lineCount) {
            this.charOffset += amount;
        }
        if (this.charOffset == this.lineCount - this.linesPerPage) {
            return true;
        }
        return false;
    }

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
            if (this.charOffset < this.lineStarts[this.lineIndex].length - 1) {
                this.charOffset++;
            } else {
                this.lineIndex++;
                this.charOffset = 0;
            }
        }
        return hasNext;
    }

    public final boolean nextPage() {
        do {
            if (canAdvance()) {
                this.lastLine++;
                int lineCount = this.lineStarts[this.lineIndex].length - this.charOffset;
                for (int i = this.lineIndex + 1; i < this.lastLine; i++) {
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
                this.lastLine = 0;
                this.charOffset = 0;
            }
        } while (this.paragraphEnd[this.lastLine]);
        return canAdvance();
    }

    public final boolean prevPage() {
        do {
            boolean forceLast = false;
            if (canRetreat()) {
                this.lastLine--;
                this.charOffset = 0;
                if (this.lineIndex > this.lastLine) {
                    this.lineIndex = this.lastLine;
                }
            } else if (this.wrapAround) {
                this.lastLine = this.paragraphs.length - 1;
                forceLast = true;
            }
            if (forceLast) {
                this.lineIndex = this.lastLine;
                this.charOffset = 0;
                if (this.linesPerPage > this.lineStarts[this.lastLine].length) {
                    int overflow = this.linesPerPage - this.lineStarts[this.lastLine].length;
                    while (overflow > 0) {
                        this.lineIndex--;
                        overflow -= this.lineStarts[this.lineIndex].length;
                    }
                    if (overflow < 0) {
                        this.charOffset = -overflow;
                    }
                }
            }
        } while (this.paragraphEnd[this.lastLine]);
        return canRetreat();
    }

    public final boolean hasPrevious() {
        if (this.lineIndex == this.lastLine && this.charOffset > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasNext() {
        boolean more;
        if (this.lineIndex == this.lastLine) {
            more = this.charOffset < this.lineStarts[this.lastLine].length - this.linesPerPage;
        } else {
            int lineCount = this.lineStarts[this.lineIndex].length - this.charOffset;
            for (int i = this.lineIndex + 1; i < this.lastLine; i++) {
                lineCount += this.lineStarts[i].length;
            }
            more = this.lineStarts[this.lastLine].length > this.linesPerPage - lineCount;
        }
        return more;
    }

    // True if some paragraph before lastLine is not marked as an end paragraph.
    private boolean canRetreat() {
        boolean found = false;
        for (int i = this.lastLine; i > 0 && !found; i--, found = !this.paragraphEnd[i]) {
        }
        return found;
    }

    // True if some paragraph after lastLine is not marked as an end paragraph.
    private boolean canAdvance() {
        boolean found = false;
        for (int i = this.lastLine; i < this.paragraphs.length - 1 && !found; i++, found = !this.paragraphEnd[i]) {
        }
        return found;
    }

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
        int lastWidth = 0;
        int firstLine;
        int lastLine;
        while (row < this.linesPerPage && idx < this.paragraphs.length) {
            lastLine = idx == this.lastLine ? 1 : 0;
            firstLine = idx == this.lineIndex ? this.charOffset : 0;
            if (this.paragraphEnd[idx]) {
                bindSmallFont();
            } else if (lastLine != 0) {
                bindBoldFont();
            } else {
                bindFont();
            }
            while (row < this.linesPerPage && firstLine < this.lineStarts[idx].length) {
                int start = this.lineStarts[idx][firstLine];
                int len = this.lineLengths[idx][firstLine];
                int w = this.lineWidths[idx][firstLine];
                int x = this.originX;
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
                g.setClip(x - 1, y - 1, this.maxWidth + 2, this.font.lineHeight + 2);
                if (lastWidth == 0 && this.selStart >= 0 && firstLine == 0) {
                    lastWidth = 1;
                    TextRenderer.drawText(this.paragraphs[idx], this.selStart, this.selEnd, x + 1, y);
                }
                TextRenderer.drawText(this.paragraphs[idx], start, len, x, y);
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
        int start = pos;
        int width = 0;
        int breakAt = -1;
        while (pos < text.length) {
            char c = text[pos];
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
        while (pos < text.length) {
            if (text[pos] != ' ') {
                return pos;
            }
            pos++;
        }
        return -1;
    }
}
