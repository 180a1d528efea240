/*
 * Tracks an object's position on a tile grid, per axis, as whole tiles in minutesA and minutesB
 * plus an offset in thousandths of a position unit in secondsA and secondsB. state selects which
 * single axis moves and in which direction. update turns the time since lastTick, taken from
 * Midlet.frameStart and scaled by rate, into offset and carries it into the tile count. isReady
 * predicts whether this frame's step reaches the zero offset. The static tileSize and maxStep are
 * shared by all instances and must be set before update runs. save and load handle the same fields
 * in the same order, storing timestamps relative to the current frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class TimerState {
    public byte minutesA;
    public byte minutesB;
    public int secondsA;
    public int secondsB;
    public int posX;
    public int posY;
    public static byte tileSize;
    public static int maxStep;
    public Sprite sprite;
    public byte kind;
    public short savedFrame;
    public byte savedTransform;
    public boolean visible;
    public byte direction;
    public byte prevDirection;
    public short rate;
    public byte hitsLeft;
    public byte blastRange;
    public boolean hasSpread;
    public boolean passesWalls;
    public byte state;
    public long startTime;
    public long resumeTime;
    public long lastTick;
    public long endTime;

    public TimerState() {
        this.sprite = null;
        this.visible = false;
        this.passesWalls = false;
        this.state = 0;
        this.minutesA = 0;
        this.minutesB = 0;
        this.secondsA = 0;
        this.secondsB = 0;
        this.posX = 0;
        this.posY = 0;
        this.rate = 0;
        this.direction = 0;
        this.startTime = 0L;
        // Timestamps start at the current frame, so the first update measures time from creation.
        this.resumeTime = Midlet.frameStart;
        this.lastTick = Midlet.frameStart;
        this.endTime = Midlet.frameStart;
    }

    /**
     * Shifts every timestamp by the same delta, which keeps the gaps between them unchanged.
     */
    public final void advance(long delta) {
        this.startTime += delta;
        this.resumeTime += delta;
        this.lastTick += delta;
        this.endTime += delta;
    }

    public final void update() {
        // States -1 and 1 move the A axis forward and back, and -2 and 2 do the same for B. Each
        // clears the other axis's offset. Any other state leaves the offsets alone but still
        // refreshes the position and lastTick.
        switch(this.state) {
        case -2:
            {
                long step;
                // The step is elapsed ms times rate, capped at maxStep: 20 ms at rate 50 gives
                // 1000, one position unit.
                if ((step = (Midlet.frameStart - this.lastTick) * this.rate) >= maxStep) {
                    step = maxStep;
                }

                this.secondsB = (int)(this.secondsB + step);
                // At half a tile the offset carries into the next tile and turns negative. With
                // tileSize 32, minutesB 0 and secondsB 16000 become minutesB 1 and secondsB
                // -16000, and posY stays 16.
                if (this.secondsB / 1000 >= tileSize >> 1) {
                    ++this.minutesB;
                    this.secondsB -= tileSize * 1000;
                }

                this.secondsA = 0;
                break;
            }
        case -1:
            {
                long step;
                if ((step = (Midlet.frameStart - this.lastTick) * this.rate) >= maxStep) {
                    step = maxStep;
                }

                this.secondsA = (int)(this.secondsA + step);
                if (this.secondsA / 1000 >= tileSize >> 1) {
                    ++this.minutesA;
                    this.secondsA -= tileSize * 1000;
                }

                this.secondsB = 0;
                break;
            }
        case 1:
            {
                long step;
                if ((step = (Midlet.frameStart - this.lastTick) * this.rate) >= maxStep) {
                    step = maxStep;
                }

                this.secondsA = (int)(this.secondsA - step);
                // Unary minus applies before the shift, so with tileSize 32 the bound is -16.
                // Reaching it moves back one tile and adds a full tile to the offset.
                if (this.secondsA / 1000 <= -tileSize >> 1) {
                    --this.minutesA;
                    this.secondsA += tileSize * 1000;
                }

                this.secondsB = 0;
                break;
            }
        case 2:
            {
                long step;
                if ((step = (Midlet.frameStart - this.lastTick) * this.rate) >= maxStep) {
                    step = maxStep;
                }

                this.secondsB = (int)(this.secondsB - step);
                if (this.secondsB / 1000 <= -tileSize >> 1) {
                    --this.minutesB;
                    this.secondsB += tileSize * 1000;
                }

                this.secondsA = 0;
            }
        }

        // Integer division truncates toward zero, so an offset of -1500 counts as -1.
        this.posX = this.minutesA * tileSize + this.secondsA / 1000;
        this.posY = this.minutesB * tileSize + this.secondsB / 1000;
        // Stamping lastTick here makes the next step measure only the time since this update.
        this.lastTick = Midlet.frameStart;
    }

    public final boolean isReady() {
        switch(this.state) {
        case -2:
            // True when the offset is still below zero and this frame's step would reach or pass
            // zero. For example, in state -1 with secondsA -500, 20 ms at rate 30 gives -500 +
            // 600, which is at least 0.
            if (this.secondsB < 0 && this.secondsB + (Midlet.frameStart - this.lastTick) * this.rate >= 0L) {
                return true;
            }

            return false;
        case -1:
            if (this.secondsA < 0 && this.secondsA + (Midlet.frameStart - this.lastTick) * this.rate >= 0L) {
                return true;
            }

            return false;
        case 0:
            // A stationary object is always ready.
            return true;
        case 1:
            if (this.secondsA > 0 && this.secondsA - (Midlet.frameStart - this.lastTick) * this.rate <= 0L) {
                return true;
            }

            return false;
        case 2:
            if (this.secondsB > 0 && this.secondsB - (Midlet.frameStart - this.lastTick) * this.rate <= 0L) {
                return true;
            }

            return false;
        default:
            return false;
        }
    }

    // Times are stored relative to the current frame
    public final void save(DataOutputStream stream) throws IOException {
        // save dereferences sprite, so it must be set. load reads the frame and transform back
        // into savedFrame and savedTransform.
        stream.writeByte(this.prevDirection);
        stream.writeByte(this.direction);
        stream.writeByte(this.state);
        stream.writeByte(this.minutesA);
        stream.writeByte(this.minutesB);
        stream.writeInt(this.secondsA);
        stream.writeInt(this.secondsB);
        stream.writeInt(this.posX);
        stream.writeInt(this.posY);
        stream.writeByte(this.kind);
        stream.writeShort(this.sprite.currentFrame);
        stream.writeByte(this.sprite.transform);
        stream.writeShort(this.rate);
        stream.writeByte(this.hitsLeft);
        stream.writeByte(this.blastRange);
        stream.writeBoolean(this.hasSpread);
        stream.writeBoolean(this.passesWalls);
        stream.writeLong(this.startTime - Midlet.frameStart);
        stream.writeLong(this.resumeTime - Midlet.frameStart);
        stream.writeLong(this.lastTick - Midlet.frameStart);
        stream.writeLong(this.endTime - Midlet.frameStart);
    }

    public final void load(DataInputStream stream) throws IOException {
        this.prevDirection = stream.readByte();
        this.direction = stream.readByte();
        this.state = stream.readByte();
        this.minutesA = stream.readByte();
        this.minutesB = stream.readByte();
        this.secondsA = stream.readInt();
        this.secondsB = stream.readInt();
        this.posX = stream.readInt();
        this.posY = stream.readInt();
        this.kind = stream.readByte();
        // load does not touch sprite; the frame and transform stay in these fields.
        this.savedFrame = stream.readShort();
        this.savedTransform = stream.readByte();
        this.rate = stream.readShort();
        this.hitsLeft = stream.readByte();
        this.blastRange = stream.readByte();
        this.hasSpread = stream.readBoolean();
        this.passesWalls = stream.readBoolean();
        // Adding the current frameStart back rebuilds absolute times, so a timer saved 300 ms
        // before its end still ends 300 ms after loading.
        this.startTime = Midlet.frameStart + stream.readLong();
        this.resumeTime = Midlet.frameStart + stream.readLong();
        this.lastTick = Midlet.frameStart + stream.readLong();
        this.endTime = Midlet.frameStart + stream.readLong();
    }

    public final void draw(Graphics graphics) {
        // Requires sprite to be set; posX and posY are not passed to the sprite here.
        this.sprite.paint(graphics);
    }
}
