import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    private CacheEntry handle;
    private Sprite spriteData;
    private int currentSequence;
    private int pendingSequence;
    private int frameValue;
    private int frameCursor;
    private int frameEnd;
    private int direction;
    private byte frameTick;
    private AnimatedSprite[] children;
    private boolean active;
    private boolean flipped;
    private boolean canMirror; // allows horizontal mirroring when painting
    private boolean flipEnabled;
    // per image: 0 unloaded, 1 loaded but unused, 2 in use, 3 still to be loaded
    private byte[] frameStates;
    private boolean sequenceChanged;

    public AnimatedSprite(short id) {
        pendingSequence = -1;
        
        handle = ImageCache.loadById(id, 4);
        spriteData = (Sprite) handle.data;
        frameStates = new byte[spriteData.frameEntries.length];
        
        flipEnabled = true;
        canMirror = true;
        flipped = true;
        currentSequence = -1;

        if (spriteData.loopCount >= 0)
            children = new AnimatedSprite[spriteData.loopCount];
        
        active = true;
        direction = 1;
    }

    public final AnimatedSprite release() {
        if (handle != null) {
            if (children != null) {
                for (int i = children.length - 1; i >= 0; --i) {
                    if (children[i] != null) {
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
        return spriteData.boundingBox[1 + ((flipped) ? 0 : 4)];
    }

    public final int getBottom() {
        return spriteData.boundingBox[3 + ((flipped) ? 0 : 4)];
    }

    public final int getLeft() {
        return 0 + spriteData.boundingBox[0];
    }

    public final int getTop() {
        return 0 + spriteData.boundingBox[2];
    }

    public final int getFlippedLeft() {
        return 0 + spriteData.boundingBox[1 + ((flipped) ? 0 : 4)];
    }

    public final int getFlippedTop() {
        return 0 + spriteData.boundingBox[3 + ((flipped) ? 0 : 4)];
    }

    private int getFrameAt(int index) {
        return spriteData.segmentBytes[index][(frameCursor << 1)] & 0xFF;
    }

    public final void setSequence(int newSequence, boolean background, boolean forceReload) {
        if (!flipped && flipEnabled)
            newSequence |= 1;

        if (newSequence >= spriteData.segmentCounts.length)
            newSequence = spriteData.segmentCounts.length - 1;
        
        if (newSequence == currentSequence)
            return;

        pendingSequence = newSequence;
        sequenceChanged = false;
        
        if (spriteData.cached && pendingSequence != -1) {
            int i;

            for (i = frameStates.length - 1; i >= 0; --i) {
                if (frameStates[i] == 2)
                    frameStates[i] = 1;
            }
            
            int savedCursor = frameCursor;
            
            for (frameCursor = spriteData.segmentCounts[pendingSequence] - 1; frameCursor >= 0; --frameCursor) {
                int frameValue = getFrameAt(pendingSequence);
                
                for (i = spriteData.frameBytes[frameValue].length / ((4) + ((spriteData.format & 2) != 0 ? 2 : 0) + (spriteData.largeFrameIds ? 1 : 0)) - 1; i >= 0; --i) {
                    // decode the i-th part of the frame into the shared index buffer
                    if (Sprite.sharedIndices == null)
                        Sprite.sharedIndices = new int[4];

                    Sprite.sharedBuffer = spriteData.frameBytes[frameValue];
                    int offset = i * ((4) + ((spriteData.format & 2) != 0 ? 2 : 0) + (spriteData.largeFrameIds ? 1 : 0));

                    Sprite.sharedIndices[0] = Sprite.sharedBuffer[offset];
                    Sprite.sharedIndices[1] = 0;
                    Sprite.sharedIndices[2] = 0;

                    if ((spriteData.format & 2) != 0) {
                        // two-byte offsets
                        if ((Sprite.tickCounter & 1) != 0)
                            Sprite.sharedIndices[1] -= ((Sprite.sharedBuffer[offset + 1] << 8) | (Sprite.sharedBuffer[offset + 2] & 255));
                        else
                            Sprite.sharedIndices[1] += ((Sprite.sharedBuffer[offset + 1] << 8) | (Sprite.sharedBuffer[offset + 2] & 255));

                        if ((Sprite.tickCounter & 2) != 0)
                            Sprite.sharedIndices[2] -= ((Sprite.sharedBuffer[offset + 3] << 8) | (Sprite.sharedBuffer[offset + 4] & 255));
                        else
                            Sprite.sharedIndices[2] += ((Sprite.sharedBuffer[offset + 3] << 8) | (Sprite.sharedBuffer[offset + 4] & 255));

                        offset += 2;
                    } else {
                        if ((Sprite.tickCounter & 1) != 0)
                            Sprite.sharedIndices[1] -= Sprite.sharedBuffer[offset + 1];
                        else
                            Sprite.sharedIndices[1] += Sprite.sharedBuffer[offset + 1];

                        if ((Sprite.tickCounter & 2) != 0)
                            Sprite.sharedIndices[2] -= Sprite.sharedBuffer[offset + 2];
                        else
                            Sprite.sharedIndices[2] += Sprite.sharedBuffer[offset + 2];
                    }

                    if (spriteData.largeFrameIds) {
                        Sprite.sharedIndices[3] = 0xFFFF & ((Sprite.sharedBuffer[offset + 3] << 8) | (Sprite.sharedBuffer[offset + 4] & 255));

                        if (Sprite.sharedIndices[3] == 65535)
                            Sprite.sharedIndices[3] = -1;
                        else
                            Sprite.sharedIndices[3] *= 5;
                    } else {
                        Sprite.sharedIndices[3] = Sprite.sharedBuffer[offset + 3] & 255;

                        if (Sprite.sharedIndices[3] == 255)
                            Sprite.sharedIndices[3] = -1;
                        else
                            Sprite.sharedIndices[3] *= 5;
                    }

                    if (Sprite.sharedIndices[3] != -1) {
                        short keyIndex = spriteData.keyFrames[Sprite.sharedIndices[3]];
                        if (frameStates[keyIndex] == 1) {
                            frameStates[keyIndex] = 2;
                        } else if (frameStates[keyIndex] == 0)
                            frameStates[keyIndex] = 3;
                    }
                }
            }
            
            frameCursor = savedCursor;

            for (i = frameStates.length - 1; i >= 0; --i)
                if (frameStates[i] == 3) {
                    frameStates[i] = 2;
                    spriteData.frameEntries[i] = ImageCache.loadById((short) spriteData.frameIds[i], 1); // fetch images
                    sequenceChanged = true;
                }
        }
        
        if (!sequenceChanged || currentSequence == -1) {
            pendingSequence = -1;
            currentSequence = newSequence;
            
            this.resetSequence();
        }
    }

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

    public final void advanceFrame() {
        if (!sequenceChanged) {
            ++frameTick;

            if (frameTick < spriteData.segmentBytes[currentSequence][(frameCursor << 1) + 1])
                return;

            if (frameCursor != frameEnd) {
                frameCursor += direction;
                frameValue = getFrameAt(currentSequence);
            }

            frameTick = 0;
        } else {
            sequenceChanged = false;

            if (!sequenceChanged) {
                if (pendingSequence == -1) {
                    this.advanceFrame();
                    return;
                }

                unloadUnused();
                System.gc();

                currentSequence = pendingSequence;
                this.resetSequence();
                pendingSequence = -1;
            }
        }
    }

    public final void paint(int posX, int posY, boolean usealt, boolean flipV) {
        if (!canMirror) // horizontal mirroring only when allowed
            usealt = false;
        
        Sprite.sharedBuffer = spriteData.frameBytes[frameValue];
        
        int curChildIdx = 0;
        int vx, vz, vr, vb;
        int i;
        
        vx = TextRenderer.getGraphics().getClipX();
        vz = TextRenderer.getGraphics().getClipY();
        vr = vx + TextRenderer.getGraphics().getClipWidth();
        vb = vz + TextRenderer.getGraphics().getClipHeight();
        
        for (i = 0; i < Sprite.sharedBuffer.length; i += 4) {
            Sprite.tickCounter = Sprite.sharedBuffer[i] & 255;
            
            Sprite.mirrorX = usealt ^ ((Sprite.tickCounter & 1) != 0);
            Sprite.mirrorY = flipV ^ ((Sprite.tickCounter & 2) != 0);
            Sprite.paused = ((Sprite.tickCounter & 4) != 0);
            
            Sprite.maxWidth = posX;
            Sprite.maxHeight = posY;
            
            if ((spriteData.format & 2) != 0) {
                // two-byte offsets
                if (usealt)
                    Sprite.maxWidth -= ((Sprite.sharedBuffer[i + 1] << 8) | (Sprite.sharedBuffer[i + 1 + 1] & 255));
                else
                    Sprite.maxWidth += ((Sprite.sharedBuffer[i + 1] << 8) | (Sprite.sharedBuffer[i + 1 + 1] & 255));
                
                if (flipV)
                    Sprite.maxHeight -= ((Sprite.sharedBuffer[i + 3] << 8) | (Sprite.sharedBuffer[i + 3 + 1] & 255));
                else
                    Sprite.maxHeight += ((Sprite.sharedBuffer[i + 3] << 8) | (Sprite.sharedBuffer[i + 3 + 1] & 255));
                
                i += 2;
            } else {
                if (usealt)
                    Sprite.maxWidth -= Sprite.sharedBuffer[i + 1];
                else
                    Sprite.maxWidth += Sprite.sharedBuffer[i + 1];
                
                if (flipV)
                    Sprite.maxHeight -= Sprite.sharedBuffer[i + 2];
                else
                    Sprite.maxHeight += Sprite.sharedBuffer[i + 2];
            }
            
            if (spriteData.largeFrameIds) {
                Sprite.frameCounter = ((Sprite.sharedBuffer[i + 3] << 8) | (Sprite.sharedBuffer[i + 3 + 1] & 255)) * 5;
                ++i;
            } else
                Sprite.frameCounter = (Sprite.sharedBuffer[i + 3] & 255) * 5;
            
            // an index of all ones marks the place of a child animation
            if (Sprite.sharedBuffer[i + 3] == -1 && !(spriteData.largeFrameIds && Sprite.sharedBuffer[i + 3 - 1] != -1)) {
                if (children != null && curChildIdx < children.length && children[curChildIdx] != null) {
                    children[curChildIdx].paint(Sprite.maxWidth, Sprite.maxHeight, Sprite.mirrorX, Sprite.mirrorY);
                    Sprite.sharedBuffer = spriteData.frameBytes[frameValue]; // the child painted over the shared buffer
                }

                ++curChildIdx;
            } else {
                Sprite.animationTime = spriteData.keyFrames[Sprite.frameCounter + 3];
                Sprite.animationRate = spriteData.keyFrames[Sprite.frameCounter + 4];
                
                if (!Sprite.paused) {
                    Sprite.maxWidth -= ((Sprite.mirrorX) ? Sprite.animationTime : 0);
                    Sprite.maxHeight -= ((Sprite.mirrorY) ? Sprite.animationRate : 0);

                    if (Sprite.maxWidth + Sprite.animationTime < vx || Sprite.maxWidth + Sprite.animationTime < 0
                        || Sprite.maxHeight + Sprite.animationRate < vz || Sprite.maxHeight + Sprite.animationRate < 0
                        || Sprite.maxWidth > vr || Sprite.maxHeight > vb) {
                        continue;
                    }
                    
                    Sprite.offsetBase = !Sprite.mirrorX && !Sprite.mirrorY ? 0
                        : (Sprite.mirrorX && !Sprite.mirrorY ? 2 : (!Sprite.mirrorX && Sprite.mirrorY ? 1 : 3));
                } else {
                    // part drawn rotated: width and height swap roles
                    Sprite.maxWidth -= ((!Sprite.mirrorX) ? Sprite.animationRate : 0);
                    Sprite.maxHeight -= ((Sprite.mirrorY) ? Sprite.animationTime : 0);

                    if (Sprite.maxWidth + Sprite.animationRate < vx || Sprite.maxWidth + Sprite.animationRate < 0
                        || Sprite.maxHeight + Sprite.animationTime < vz || Sprite.maxHeight + Sprite.animationTime < 0
                        || Sprite.maxWidth > vr || Sprite.maxHeight > vb) {
                        continue;
                    }
                    
                    if (Sprite.mirrorY)
                        Sprite.offsetBase = Sprite.mirrorX ? 6 : 7;
                    else
                        Sprite.offsetBase = Sprite.mirrorX ? 4 : 5;
                }

                Image img = (Image) spriteData.frameEntries[spriteData.keyFrames[Sprite.frameCounter]].data;
                
                if (img == null)
                    return;
                
                Sprite.pixelCount = spriteData.keyFrames[Sprite.frameCounter + 1];
                Sprite.tileCount = spriteData.keyFrames[Sprite.frameCounter + 2];
                
                TextRenderer.drawRegion(
                    img,
                    Sprite.pixelCount,
                    Sprite.tileCount,
                    Sprite.animationTime,
                    Sprite.animationRate,
                    Sprite.offsetBase,
                    Sprite.maxWidth,
                    Sprite.maxHeight
                );
            }
        }
    }

    private void unloadUnused() {
        for (int i = frameStates.length - 1; i >= 0; --i) {
            if (frameStates[i] == 1) {
                ImageCache.release(spriteData.frameEntries[i].index);
                frameStates[i] = 0;
            }
        }
    }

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
