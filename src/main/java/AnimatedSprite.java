/*
 * Plays and draws a sprite made of several image parts, which it loads from the image cache. The
 * constructor fetches the sprite description. setSequence picks an animation sequence and, for
 * cached sprites, works out which images that sequence's frames need: it loads the missing ones
 * and then waits to switch. advanceFrame steps through frames by their tick durations and finishes
 * a waiting switch after releasing images the old sequence alone used. paint decodes the current
 * frame's parts into static fields of Sprite and draws each visible part, recursing into child
 * animations at marker parts; every such call overwrites those statics. release and releaseTree
 * give images and the sprite's own entry back to the cache.
 */
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    /**
     * Cache entry whose data is the Sprite description; its index goes back to ImageCache in
     * release, and null marks a released sprite.
     */
    private CacheEntry handle;
    private Sprite spriteData;
    /**
     * Playing sequence, -1 until the first setSequence switch.
     */
    private int currentSequence;
    /**
     * Sequence waiting for its images to load before it replaces currentSequence, or -1 when none
     * waits.
     */
    private int pendingSequence;
    /**
     * Index into spriteData.frameBytes of the frame shown now.
     */
    private int frameValue;
    /**
     * Position in the current sequence; each position owns two bytes of segmentBytes, the frame
     * index then its duration.
     */
    private int frameCursor;
    /**
     * Cursor where playback stops: the last position when playing forwards, 0 otherwise.
     */
    private int frameEnd;
    /**
     * Step added to frameCursor; 1 plays forwards, and any other value makes resetSequence start
     * from the end.
     */
    private int direction;
    /**
     * advanceFrame calls spent so far on the current frame.
     */
    private byte frameTick;
    /**
     * Children drawn at marker parts of a frame, matched to markers by their order within the
     * frame.
     */
    private AnimatedSprite[] children;
    /**
     * release and releaseTree cascade only into children with this set.
     */
    private boolean active;
    /**
     * True selects the first four bounding-box values and false the second four; false also makes
     * setSequence use odd sequence numbers.
     */
    private boolean flipped;
    private boolean canMirror; // allows horizontal mirroring when painting
    private boolean flipEnabled;
    // per image: 0 unloaded, 1 loaded but unused, 2 in use, 3 still to be loaded
    private byte[] frameStates;
    /**
     * True once setSequence has loaded images for pendingSequence and the switch waits for
     * advanceFrame.
     */
    private boolean sequenceChanged;

    public AnimatedSprite(short id) {
        pendingSequence = -1;
        
        handle = ImageCache.loadById(id, 4);
        spriteData = (Sprite) handle.data;
        // One state per image entry, all starting unloaded (0).
        frameStates = new byte[spriteData.frameEntries.length];
        
        flipEnabled = true;
        canMirror = true;
        flipped = true;
        currentSequence = -1;

        // A negative childCount leaves children null, which paint and release treat as having no
        // children.
        if (spriteData.childCount >= 0)
            children = new AnimatedSprite[spriteData.childCount];
        
        active = true;
        direction = 1;
    }

    /**
     * Returns null so a caller can clear its reference in one statement, as in s = s.release(); a
     * second call does nothing because handle is already null.
     */
    public final AnimatedSprite release() {
        if (handle != null) {
            if (children != null) {
                for (int i = children.length - 1; i >= 0; --i) {
                    if (children[i] != null) {
                        // Inactive children are not released here, but their slots are still
                        // cleared.
                        if (children[i].active)
                            children[i].release();
                    }
                    
                    children[i] = null;
                }
            }

            this.releaseTree();
            ImageCache.release(handle.index);
        }
        
        handle = null;
        return null;
    }

    public final int getRight() {
        // Example: flipped true reads boundingBox[1], false reads boundingBox[5].
        return spriteData.boundingBox[1 + ((flipped) ? 0 : 4)];
    }

    public final int getBottom() {
        return spriteData.boundingBox[3 + ((flipped) ? 0 : 4)];
    }

    /**
     * Left and top always come from the first set of four, whatever flipped is.
     */
    public final int getLeft() {
        return 0 + spriteData.boundingBox[0];
    }

    public final int getTop() {
        return 0 + spriteData.boundingBox[2];
    }

    /**
     * Reads the same slot as getRight.
     */
    public final int getFlippedLeft() {
        return 0 + spriteData.boundingBox[1 + ((flipped) ? 0 : 4)];
    }

    public final int getFlippedTop() {
        return 0 + spriteData.boundingBox[3 + ((flipped) ? 0 : 4)];
    }

    private int getFrameAt(int index) {
        // Cursor c reads byte 2c of the sequence's row, masked to 0..255; e.g. cursor 3 reads byte
        // 6, and that frame's duration is byte 7.
        return spriteData.segmentBytes[index][(frameCursor << 1)] & 0xFF;
    }

    public final void setSequence(int newSequence, boolean background, boolean forceReload) {
        // Sequences come in pairs and the odd one is used when not flipped: 4 becomes 5, and 5
        // stays 5.
        if (!flipped && flipEnabled)
            newSequence |= 1;

        // Out-of-range numbers clamp to the last sequence; with 6 sequences, 9 becomes 5.
        if (newSequence >= spriteData.segmentCounts.length)
            newSequence = spriteData.segmentCounts.length - 1;
        
        // Asking again for the playing sequence keeps its frame position and tick.
        if (newSequence == currentSequence)
            return;

        pendingSequence = newSequence;
        sequenceChanged = false;
        
        // Only cached sprites track image use; the others go straight to the switch below.
        if (spriteData.cached && pendingSequence != -1) {
            int i;

            // Every in-use image drops to loaded-but-unused; those the new sequence still needs go
            // back to 2 below, and the rest wait for unloadUnused.
            for (i = frameStates.length - 1; i >= 0; --i) {
                if (frameStates[i] == 2)
                    frameStates[i] = 1;
            }
            
            // getFrameAt reads through frameCursor, so the cursor is borrowed to walk the new
            // sequence and restored afterwards.
            int savedCursor = frameCursor;
            
            for (frameCursor = spriteData.segmentCounts[pendingSequence] - 1; frameCursor >= 0; --frameCursor) {
                int frameValue = getFrameAt(pendingSequence);
                
                // A part record is 4 bytes, plus 2 when format bit 2 selects two-byte offsets and
                // 1 more for two-byte image ids; with both, a 21-byte frame holds 3 parts.
                for (i = spriteData.frameBytes[frameValue].length / ((4) + ((spriteData.format & 2) != 0 ? 2 : 0) + (spriteData.largeFrameIds ? 1 : 0)) - 1; i >= 0; --i) {
                    // decode the i-th part of the frame into the shared index buffer
                    if (Sprite.sharedIndices == null)
                        Sprite.sharedIndices = new int[4];

                    Sprite.sharedBuffer = spriteData.frameBytes[frameValue];
                    int offset = i * ((4) + ((spriteData.format & 2) != 0 ? 2 : 0) + (spriteData.largeFrameIds ? 1 : 0));

                    // Slot 0 takes the flags byte, slots 1 and 2 the x and y offsets, and slot 3
                    // the key-frame offset.
                    Sprite.sharedIndices[0] = Sprite.sharedBuffer[offset];
                    Sprite.sharedIndices[1] = 0;
                    Sprite.sharedIndices[2] = 0;

                    if ((spriteData.format & 2) != 0) {
                        // two-byte offsets
                        if ((Sprite.partFlags & 1) != 0)
                            Sprite.sharedIndices[1] -= ((Sprite.sharedBuffer[offset + 1] << 8) | (Sprite.sharedBuffer[offset + 2] & 255));
                        else
                            Sprite.sharedIndices[1] += ((Sprite.sharedBuffer[offset + 1] << 8) | (Sprite.sharedBuffer[offset + 2] & 255));

                        if ((Sprite.partFlags & 2) != 0)
                            Sprite.sharedIndices[2] -= ((Sprite.sharedBuffer[offset + 3] << 8) | (Sprite.sharedBuffer[offset + 4] & 255));
                        else
                            Sprite.sharedIndices[2] += ((Sprite.sharedBuffer[offset + 3] << 8) | (Sprite.sharedBuffer[offset + 4] & 255));

                        // The shift puts the image id at offset+3 in both layouts, matching the
                        // stride paint uses.
                        offset += 2;
                    } else {
                        if ((Sprite.partFlags & 1) != 0)
                            Sprite.sharedIndices[1] -= Sprite.sharedBuffer[offset + 1];
                        else
                            Sprite.sharedIndices[1] += Sprite.sharedBuffer[offset + 1];

                        if ((Sprite.partFlags & 2) != 0)
                            Sprite.sharedIndices[2] -= Sprite.sharedBuffer[offset + 2];
                        else
                            Sprite.sharedIndices[2] += Sprite.sharedBuffer[offset + 2];
                    }

                    if (spriteData.largeFrameIds) {
                        // 0xFFFF marks a child slot. Other ids are scaled by 5 because each key
                        // frame takes five shorts in keyFrames: image index, source x, source y,
                        // width, height.
                        Sprite.sharedIndices[3] = 0xFFFF & ((Sprite.sharedBuffer[offset + 3] << 8) | (Sprite.sharedBuffer[offset + 4] & 255));

                        if (Sprite.sharedIndices[3] == 65535)
                            Sprite.sharedIndices[3] = -1;
                        else
                            Sprite.sharedIndices[3] *= 5;
                    } else {
                        // 255 marks a child slot; e.g. id 7 becomes key-frame offset 35.
                        Sprite.sharedIndices[3] = Sprite.sharedBuffer[offset + 3] & 255;

                        if (Sprite.sharedIndices[3] == 255)
                            Sprite.sharedIndices[3] = -1;
                        else
                            Sprite.sharedIndices[3] *= 5;
                    }

                    if (Sprite.sharedIndices[3] != -1) {
                        // The key frame's first short names the image it is cut from.
                        short keyIndex = spriteData.keyFrames[Sprite.sharedIndices[3]];
                        // An image that is already loaded is marked in use again; an unloaded one
                        // is marked 3 so it gets loaded.
                        if (frameStates[keyIndex] == 1) {
                            frameStates[keyIndex] = 2;
                        } else if (frameStates[keyIndex] == 0)
                            frameStates[keyIndex] = 3;
                    }
                }
            }
            
            frameCursor = savedCursor;

            // Images marked 3 are loaded and marked in use; loading any of them holds the switch
            // back until advanceFrame.
            for (i = frameStates.length - 1; i >= 0; --i)
                if (frameStates[i] == 3) {
                    frameStates[i] = 2;
                    spriteData.frameEntries[i] = ImageCache.loadById((short) spriteData.frameIds[i], 1); // fetch images
                    sequenceChanged = true;
                }
        }
        
        // Switches at once when nothing had to load, or when nothing plays yet; otherwise the old
        // sequence keeps playing meanwhile.
        if (!sequenceChanged || currentSequence == -1) {
            pendingSequence = -1;
            currentSequence = newSequence;
            
            this.resetSequence();
        }
    }

    /**
     * Example: a 4-position sequence played backwards starts at cursor 3 and stops at 0; the frame
     * at the start cursor is shown from tick zero.
     */
    private void resetSequence() {
        if (direction == 1) { // play forwards
            frameEnd = spriteData.segmentCounts[currentSequence] - 1;
            frameCursor = 0;
        } else {
            frameEnd = 0;
            frameCursor = spriteData.segmentCounts[currentSequence] - 1;
        }
        
        frameValue = getFrameAt(currentSequence);
        frameTick = 0;
    }

    /**
     * A frame stays up until frameTick reaches its duration byte; e.g. duration 3 shows it for
     * three calls.
     */
    public final void advanceFrame() {
        if (!sequenceChanged) {
            ++frameTick;

            if (frameTick < spriteData.segmentBytes[currentSequence][(frameCursor << 1) + 1])
                return;

            // At frameEnd the cursor stays put, so the last frame holds instead of looping.
            if (frameCursor != frameEnd) {
                frameCursor += direction;
                frameValue = getFrameAt(currentSequence);
            }

            frameTick = 0;
        } else {
            // With the flag cleared, the recursive call below steps frames the normal way.
            sequenceChanged = false;

            if (!sequenceChanged) {
                // Happens when images loaded while nothing was playing, so setSequence switched at
                // once; this call just ticks.
                if (pendingSequence == -1) {
                    this.advanceFrame();
                    return;
                }

                // Images still at 1 were used only by the old sequence, and they are released only
                // now that it no longer draws.
                unloadUnused();
                System.gc();

                currentSequence = pendingSequence;
                this.resetSequence();
                pendingSequence = -1;
            }
        }
    }

    /**
     * flipH and flipV mirror the whole sprite about (posX, posY); each part's flag bits then
     * mirror the part again by XOR.
     */
    public final void paint(int posX, int posY, boolean flipH, boolean flipV) {
        if (!canMirror) // horizontal mirroring only when allowed
            flipH = false;
        
        Sprite.sharedBuffer = spriteData.frameBytes[frameValue];
        
        int curChildIdx = 0;
        int vx, vy, vr, vb;
        int i;
        
        // Parts lying wholly outside this clip rectangle are skipped.
        vx = TextRenderer.getGraphics().getClipX();
        vy = TextRenderer.getGraphics().getClipY();
        vr = vx + TextRenderer.getGraphics().getClipWidth();
        vb = vy + TextRenderer.getGraphics().getClipHeight();
        
        // The step of 4 grows inside the loop by 2 for two-byte offsets and by 1 for two-byte ids,
        // so i lands on the next part's flags byte.
        for (i = 0; i < Sprite.sharedBuffer.length; i += 4) {
            Sprite.partFlags = Sprite.sharedBuffer[i] & 255;
            
            Sprite.mirrorX = flipH ^ ((Sprite.partFlags & 1) != 0);
            Sprite.mirrorY = flipV ^ ((Sprite.partFlags & 2) != 0);
            Sprite.rotated = ((Sprite.partFlags & 4) != 0);
            
            Sprite.partX = posX;
            Sprite.partY = posY;
            
            // Offsets are subtracted under a whole-sprite flip so parts mirror about the anchor;
            // e.g. offset 10 at posX 50 gives 40 with flipH.
            if ((spriteData.format & 2) != 0) {
                // two-byte offsets
                if (flipH)
                    Sprite.partX -= ((Sprite.sharedBuffer[i + 1] << 8) | (Sprite.sharedBuffer[i + 1 + 1] & 255));
                else
                    Sprite.partX += ((Sprite.sharedBuffer[i + 1] << 8) | (Sprite.sharedBuffer[i + 1 + 1] & 255));
                
                if (flipV)
                    Sprite.partY -= ((Sprite.sharedBuffer[i + 3] << 8) | (Sprite.sharedBuffer[i + 3 + 1] & 255));
                else
                    Sprite.partY += ((Sprite.sharedBuffer[i + 3] << 8) | (Sprite.sharedBuffer[i + 3 + 1] & 255));
                
                i += 2;
            } else {
                if (flipH)
                    Sprite.partX -= Sprite.sharedBuffer[i + 1];
                else
                    Sprite.partX += Sprite.sharedBuffer[i + 1];
                
                if (flipV)
                    Sprite.partY -= Sprite.sharedBuffer[i + 2];
                else
                    Sprite.partY += Sprite.sharedBuffer[i + 2];
            }
            
            if (spriteData.largeFrameIds) {
                Sprite.keyFrameOffset = ((Sprite.sharedBuffer[i + 3] << 8) | (Sprite.sharedBuffer[i + 3 + 1] & 255)) * 5;
                // The extra byte moves i on, so the marker test below reads the id's two bytes at
                // i+2 and i+3.
                ++i;
            } else
                Sprite.keyFrameOffset = (Sprite.sharedBuffer[i + 3] & 255) * 5;
            
            // an index of all ones marks the place of a child animation
            if (Sprite.sharedBuffer[i + 3] == -1 && !(spriteData.largeFrameIds && Sprite.sharedBuffer[i + 3 - 1] != -1)) {
                // A marker without a matching child draws nothing but still uses up a slot, so
                // later markers stay aligned.
                if (children != null && curChildIdx < children.length && children[curChildIdx] != null) {
                    children[curChildIdx].paint(Sprite.partX, Sprite.partY, Sprite.mirrorX, Sprite.mirrorY);
                    Sprite.sharedBuffer = spriteData.frameBytes[frameValue]; // the child painted over the shared buffer
                }

                ++curChildIdx;
            } else {
                // Width and height are shorts 3 and 4 of the key frame.
                Sprite.partWidth = spriteData.keyFrames[Sprite.keyFrameOffset + 3];
                Sprite.partHeight = spriteData.keyFrames[Sprite.keyFrameOffset + 4];
                
                if (!Sprite.rotated) {
                    // A mirrored part extends left or up from its anchor, so its corner moves back
                    // by its size.
                    Sprite.partX -= ((Sprite.mirrorX) ? Sprite.partWidth : 0);
                    Sprite.partY -= ((Sprite.mirrorY) ? Sprite.partHeight : 0);

                    // Skips parts that end left of or above the clip or the origin, or that start
                    // past the clip's right or bottom edge.
                    if (Sprite.partX + Sprite.partWidth < vx || Sprite.partX + Sprite.partWidth < 0
                        || Sprite.partY + Sprite.partHeight < vy || Sprite.partY + Sprite.partHeight < 0
                        || Sprite.partX > vr || Sprite.partY > vb) {
                        continue;
                    }
                    
                    // 0 none, 2 horizontal mirror, 1 vertical mirror, 3 both, as in the MIDP
                    // transform numbering.
                    Sprite.transform = !Sprite.mirrorX && !Sprite.mirrorY ? 0
                        : (Sprite.mirrorX && !Sprite.mirrorY ? 2 : (!Sprite.mirrorX && Sprite.mirrorY ? 1 : 3));
                } else {
                    // part drawn rotated: width and height swap roles
                    Sprite.partX -= ((!Sprite.mirrorX) ? Sprite.partHeight : 0);
                    Sprite.partY -= ((Sprite.mirrorY) ? Sprite.partWidth : 0);

                    // Rotated parts swap width and height for culling.
                    if (Sprite.partX + Sprite.partHeight < vx || Sprite.partX + Sprite.partHeight < 0
                        || Sprite.partY + Sprite.partWidth < vy || Sprite.partY + Sprite.partWidth < 0
                        || Sprite.partX > vr || Sprite.partY > vb) {
                        continue;
                    }
                    
                    if (Sprite.mirrorY)
                        Sprite.transform = Sprite.mirrorX ? 6 : 7;
                    else
                        Sprite.transform = Sprite.mirrorX ? 4 : 5;
                }

                // The key frame's first short picks the image entry, which setSequence fills in
                // for cached sprites.
                Image img = (Image) spriteData.frameEntries[spriteData.keyFrames[Sprite.keyFrameOffset]].data;
                
                // A missing image ends the whole paint, so later parts and children of this frame
                // are not drawn.
                if (img == null)
                    return;
                
                Sprite.sourceX = spriteData.keyFrames[Sprite.keyFrameOffset + 1];
                Sprite.sourceY = spriteData.keyFrames[Sprite.keyFrameOffset + 2];
                
                TextRenderer.drawRegion(
                    img,
                    Sprite.sourceX,
                    Sprite.sourceY,
                    Sprite.partWidth,
                    Sprite.partHeight,
                    Sprite.transform,
                    Sprite.partX,
                    Sprite.partY
                );
            }
        }
    }

    /**
     * Images in use (2) stay loaded.
     */
    private void unloadUnused() {
        for (int i = frameStates.length - 1; i >= 0; --i) {
            if (frameStates[i] == 1) {
                ImageCache.release(spriteData.frameEntries[i].index);
                frameStates[i] = 0;
            }
        }
    }

    /**
     * Cached sprites demote every in-use image so that unloadUnused frees all loaded ones; other
     * sprites leave freeing to the description. Active children are freed the same way, but their
     * own cache entries are kept.
     */
    private void releaseTree() {
        int i;

        if (spriteData.cached) {
            for (i = frameStates.length - 1; i >= 0; --i)
                if (frameStates[i] == 2)
                    frameStates[i] = 1;
            
            unloadUnused();
        } else {
            spriteData.releaseFrames();
        }
        
        if (children != null)
            for (i = children.length - 1; i >= 0; --i)
                if (children[i] != null)
                    if (children[i].active)
                        children[i].releaseTree();
    }
}
