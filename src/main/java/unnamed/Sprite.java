/*
 * Animates and draws one image as frames in one of three modes, chosen by which arrays are set: a
 * uniform grid of equal cells (first constructor), composite frames assembled from several source
 * rectangles (second constructor), or one rectangle per frame in frameSizes, which callers assign
 * directly. sequence lists frame numbers in play order and currentFrame is a position in it, so
 * nextFrame, setFrame, paint and the size queries all go through sequence. Drawing and hit tests
 * place the frame at x, y minus the anchor offset; in composite mode that offset is reloaded from
 * the frame data whenever the frame changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public Image image = null;
    public short frameWidth;
    public short frameHeight;
    /**
     * One rectangle per frame as {x, y, width, height} in the image; paint and the size queries
     * use it only when animations is null.
     */
    public short[][] frameSizes = null;
    /**
     * Image regions as {x, y, width, height}, shared by the parts of composite frames.
     */
    public short[][] sourceRects = null;
    /**
     * animations[frame] lists parts as {index into sourceRects, dx, dy} relative to the frame's
     * top-left; every loop over parts stops one short of the end because the last entry is not a
     * part.
     */
    public short[][][] animations = null;
    private short frameCount;
    /**
     * A position within sequence, not a frame number.
     */
    public short currentFrame;
    public short[] sequence = null;
    private short offsetX;
    private short offsetY;
    public short x;
    public short y;
    public byte transform = 0;

    private void reset() {
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.frameCount = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.x = 0;
        this.y = 0;
        this.currentFrame = 0;
        this.transform = 0;
    }

    private Sprite() {
    }

    public Sprite(Image image, short frameWidth, short frameHeight) {
        this.reset();
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Cells are counted with integer division, so leftover pixels are ignored: a 64 by 32
        // image with 16 by 16 cells gives 4 * 2 = 8 frames. A zero frame size throws
        // ArithmeticException.
        this.frameCount = (short)((image.getWidth() / frameWidth) * (image.getHeight() / frameHeight));
        this.setSequence(null);
    }

    public Sprite(Image image, short[][] sourceRects, short[][][] animations) {
        this.reset();
        this.image = image;
        this.sourceRects = sourceRects;
        this.animations = animations;
        // One frame per animations entry, played in index order by default.
        this.frameCount = (short)animations.length;
        short[] order = new short[this.frameCount];
        short index = this.frameCount;

        while(--index >= 0) {
            order[index] = index;
        }

        this.setSequence(order);
    }

    public final void setOffset(short offsetX, short offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A null argument builds the order 0 to frameCount - 1; any other array is stored as given,
     * not copied, so later changes to it alter playback. Playback restarts at position 0, and in
     * composite mode entry 0 is read at once, so the array must not be empty there.
     */
    public final void setSequence(short[] sequence) {
        if(sequence == null) {
            sequence = new short[this.frameCount];
            short index = this.frameCount;

            while(--index >= 0) {
                sequence[index] = index;
            }

            this.sequence = sequence;
        } else {
            this.sequence = sequence;
        }

        this.currentFrame = 0;
        if(this.animations != null) {
            // the last entry of an animation frame holds its anchor offset
            short frame = this.sequence[this.currentFrame];
            int last = this.animations[frame].length - 1;
            this.setOffset(this.animations[frame][last][0], this.animations[frame][last][1]);
        }

    }

    public final boolean nextFrame() {
        boolean wrapped = false;
        // Returns true only on the call that wraps: with a sequence of length 3 and currentFrame
        // 2, the position becomes 0 and the result is true.
        if(++this.currentFrame >= this.sequence.length) {
            this.currentFrame = 0;
            wrapped = true;
        }

        if(this.animations != null) {
            short frame = this.sequence[this.currentFrame];
            int last = this.animations[frame].length - 1;
            this.setOffset(this.animations[frame][last][0], this.animations[frame][last][1]);
        }

        return wrapped;
    }

    public final void setFrame(int index) {
        // No range check here, so index must lie within sequence before the next paint or lookup.
        this.currentFrame = (short)index;
        if(this.animations != null) {
            short frame = this.sequence[index];
            int last = this.animations[frame].length - 1;
            this.setOffset(this.animations[frame][last][0], this.animations[frame][last][1]);
        }

    }

    /**
     * index is a position in sequence. In composite mode the height is the span from the highest
     * to the lowest part edge, with dy taken as an absolute value: parts at dy 2 with height 10
     * and dy -4 with height 6 give min 2, max 12, height 10. In frameSizes mode it is the
     * rectangle height; in grid mode it is the whole image height, not frameHeight.
     */
    public final short getFrameHeight(int index) {
        short min = 0;
        short max = 0;
        short result;
        if(this.animations != null) {
            short[][] parts = this.animations[this.sequence[index]];
            int partCount = parts.length - 1;

            for(int i = 0; i < partCount; ++i) {
                short[] rect = this.sourceRects[parts[i][0]];
                short top = (short)Math.abs(parts[i][2]);
                if(i == 0) {
                    min = top;
                    max = (short)(top + rect[3]);
                } else {
                    if(top < min) {
                        min = top;
                    }

                    if(top + rect[3] > max) {
                        max = (short)(top + rect[3]);
                    }
                }
            }

            result = (short)(max - min);
        } else if(this.frameSizes != null) {
            result = this.frameSizes[this.sequence[index]][3];
        } else {
            result = (short)this.image.getHeight();
        }

        return result;
    }

    /**
     * Same method as getFrameHeight along x, using dx and the rectangle widths; in grid mode it
     * returns the whole image width.
     */
    public final short getFrameWidth(int index) {
        short min = 0;
        short max = 0;
        short result;
        if(this.animations != null) {
            short[][] parts = this.animations[this.sequence[index]];
            int partCount = parts.length - 1;

            for(int i = 0; i < partCount; ++i) {
                short[] rect = this.sourceRects[parts[i][0]];
                short left = (short)Math.abs(parts[i][1]);
                if(i == 0) {
                    min = left;
                    max = (short)(left + rect[2]);
                } else {
                    if(left < min) {
                        min = left;
                    }

                    if(left + rect[2] > max) {
                        max = (short)(left + rect[2]);
                    }
                }
            }

            result = (short)(max - min);
        } else if(this.frameSizes != null) {
            result = this.frameSizes[this.sequence[index]][2];
        } else {
            result = (short)this.image.getWidth();
        }

        return result;
    }

    /**
     * Tests the current frame with inclusive edges. A composite frame is hit if any part's
     * rectangle contains the point; the other modes use one frameWidth by frameHeight box, e.g. x
     * 50, offsetX 8 and width 16 cover px 42 to 58.
     */
    public final boolean containsPoint(short px, short py) {
        if(this.animations != null) {
            short[][] parts = this.animations[this.sequence[this.currentFrame]];
            int partCount = parts.length - 1;

            for(int i = 0; i < partCount; ++i) {
                short[] rect = this.sourceRects[parts[i][0]];
                if(px >= this.x - this.offsetX + parts[i][1] && px <= this.x - this.offsetX + parts[i][1] + rect[2] && py >= this.y - this.offsetY + parts[i][2] && py <= this.y - this.offsetY + parts[i][2] + rect[3]) {
                    return true;
                }
            }

            return false;
        } else if(px >= this.x - this.offsetX && px <= this.x - this.offsetX + this.frameWidth && py >= this.y - this.offsetY && py <= this.y - this.offsetY + this.frameHeight) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if(this.animations != null) {
            // left and top place untransformed parts; right and bottom put the anchor on the other
            // side of x and y for the flipped cases.
            short left = (short)(this.x - this.offsetX);
            short top = (short)(this.y - this.offsetY);
            short right = (short)(this.x + this.offsetX);
            short bottom = (short)(this.y + this.offsetY);
            short[][] parts = this.animations[this.sequence[this.currentFrame]];
            int partCount = parts.length - 1;

            for(int i = 0; i < partCount; ++i) {
                short[] rect = this.sourceRects[parts[i][0]];
                switch(this.transform) {
                    case 0:
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, left + parts[i][1], top + parts[i][2], 0);
                        break;
                    case 1:
                        // Reflects each part about y: with y 100 and offsetY 20, a part at dy 5 of
                        // height 10 covers 85 to 95 untransformed and 120 - 5 - 10 = 105 to 115
                        // here.
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, left + parts[i][1], bottom - parts[i][2] - rect[3], 0);
                        break;
                    case 2:
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, right - parts[i][1] - rect[2], top + parts[i][2], 0);
                        break;
                    // Other transforms draw nothing and log once per part.
                    default:
                        Loader.log(new StringBuffer().append("Sprite: Not supported trans = ").append(this.transform).toString());
                }
            }

        } else {
            if(this.frameSizes != null) {
                short[] rect = this.frameSizes[this.sequence[this.currentFrame]];
                switch(this.transform) {
                    case 1:
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, this.x - this.offsetX, this.y + this.offsetY - rect[3], 0);
                        break;
                    case 2:
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, this.x + this.offsetX - rect[2], this.y - this.offsetY, 0);
                        break;
                    // Places the rectangle with the two offsets swapped and its width measured
                    // along y.
                    case 7:
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, this.x - this.offsetY, this.y + this.offsetX - rect[2], 0);
                        break;
                    default:
                        GameCanvas.drawImageRegion(g, this.image, rect[0], rect[1], rect[2], rect[3], this.transform, this.x - this.offsetX, this.y - this.offsetY, 0);
                }

            } else {
                // frames are laid out left to right, wrapping to the next row of the image
                short start = (short)(this.sequence[this.currentFrame] * this.frameWidth);
                short imageWidth = (short)this.image.getWidth();
                // Example: image width 64, frameWidth 16, frame 5 gives start 80, so the source is
                // x 80 % 64 = 16 and y (80 / 64) * frameHeight = frameHeight. start is a short, so
                // frame number times frameWidth must stay below 32768.
                if(start < imageWidth) {
                    GameCanvas.drawImageRegion(g, this.image, start, 0, this.frameWidth, this.frameHeight, this.transform, this.x - this.offsetX, this.y - this.offsetY, 0);
                } else {
                    GameCanvas.drawImageRegion(g, this.image, start % imageWidth, start / imageWidth * this.frameHeight, this.frameWidth, this.frameHeight, this.transform, this.x - this.offsetX, this.y - this.offsetY, 0);
                }
            }
        }
    }
}
