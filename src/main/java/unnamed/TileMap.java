/*
 * Draws a scrolling tile map through an off-screen buffer two tiles wider and taller than the
 * view, drawing only the column or row that comes into view on each step. The buffer is a ring:
 * wrapX and wrapY give the buffer slot of the first loaded column and row, and paint copies the
 * view out across the ring's seam. load or setMap supplies the map and calls render for a full
 * redraw; scrollBy moves at once, while scrollTo starts a glide that update advances from
 * Midlet.frameStart. The buffer is static, so all instances share it, sized by the one that
 * created it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class TileMap {
    private Image tileImage = null;
    private Image overlayImage = null;
    /**
     * Side of a square tile in pixels, used both for the tile sheets and for the map grid.
     */
    private int tileSize = 0;
    /**
     * Tiles per row of the tile sheet; tile n is read from column n % tileSheetCols and row n /
     * tileSheetCols. With a 128-pixel sheet and 16-pixel tiles, tile 19 comes from (48, 32).
     */
    private int tileSheetCols = 0;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    /**
     * View size in tiles plus two, so a view that straddles tile edges still fits: viewW 176 with
     * 16-pixel tiles gives 13 tiles and a 208-pixel buffer.
     */
    private int viewTilesWide = 0;
    private int viewTilesHigh = 0;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    /**
     * Inclusive range of map tiles currently held in the buffer; pixelOriginX and pixelOriginY are
     * the map pixel of firstTileX and firstTileY.
     */
    private int firstTileX = 0;
    private int firstTileY = 0;
    private int pixelOriginX = 0;
    private int pixelOriginY = 0;
    private int lastTileX = 0;
    private int lastTileY = 0;
    private int drawWidth = 0;
    private int drawHeight = 0;
    /**
     * Scroll position relative to pixelOriginX and pixelOriginY, worked out in paint.
     */
    private int offsetInX = 0;
    private int offsetInY = 0;
    /**
     * Buffer column and row slots that hold firstTileX and firstTileY; the wrapPixel fields hold
     * the same slots in pixels.
     */
    private int wrapX = 0;
    private int wrapY = 0;
    private int wrapPixelX = 0;
    private int wrapPixelY = 0;
    public int mapCols = 0;
    public int mapRows = 0;
    private int mapPixelWidth = 0;
    private int mapPixelHeight = 0;
    /**
     * Indexed [layer][row][col]; layer 0 is the base, and layer 1 exists only with an overlay
     * image.
     */
    public short[][][] mapData = null;
    public int viewX = 0;
    public int viewY = 0;
    /**
     * Map pixel shown at the view's top-left corner.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean animating = false;
    /**
     * Glide state for scrollTo and update: the target position, velocities and the per-axis
     * remainders carried between frames.
     */
    private int targetX = 0;
    private int targetY = 0;
    private int stepSize = 0;
    private int velocityX = 0;
    private int velocityY = 0;
    private long lastTime = 0L;
    private long lastTimeSample = 0L;
    private int accumX = 0;
    private int accumY = 0;
    public int viewW = 0;
    public int viewH = 0;
    /**
     * Pixel shift that centres a map smaller than the view on that axis; such an axis does not
     * scroll.
     */
    public int centerOffsetX = 0;
    public int centerOffsetY = 0;
    /**
     * Set while the buffer or position is mid-change; paint draws nothing while it is true.
     */
    private boolean updating = true;
    private boolean canScrollX = true;
    private boolean canScrollY = true;

    /**
     * Sizes the buffer from the view; the shared buffer is created here only when asked and none
     * exists yet, otherwise load or setMap creates it.
     */
    public TileMap(int tileSize, int viewX, int viewY, int viewW, int viewH, boolean createBuffer) {
        this.tileSize = tileSize;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewW = viewW;
        this.viewH = viewH;
        this.viewTilesHigh = this.viewH / tileSize + 2;
        this.viewTilesWide = this.viewW / tileSize + 2;
        this.bufferHeight = this.viewTilesHigh * tileSize;
        this.bufferWidth = this.viewTilesWide * tileSize;
        if (bufferImage == null && createBuffer) {
            bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
            Loader.retain(bufferImage);
        }

    }

    /**
     * Reads the map from resource /res/ plus name: rows * cols bytes per layer in row order, the
     * base layer first, then the overlay layer when overlay is not null. Any exception is printed
     * and the method returns, which can leave mapData partly filled and nothing rendered; the
     * stream is closed in every case.
     */
    public final void load(String name, Image tiles, Image overlay, int cols, int rows) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.resetState();
        this.canScrollX = this.canScrollY = true;
        InputStream stream = null;

        try {
            this.tileImage = tiles;
            this.overlayImage = overlay;
            this.mapCols = cols;
            this.mapRows = rows;
            this.mapPixelWidth = cols * this.tileSize;
            this.mapPixelHeight = rows * this.tileSize;
            this.tileSheetCols = tiles.getWidth() / this.tileSize;
            // A map no wider than the view is centred and its horizontal scrolling is turned off.
            if (this.viewW >= this.mapPixelWidth) {
                this.centerOffsetX = (this.viewW - this.mapPixelWidth) / 2;
                this.canScrollX = false;
            }

            if (this.viewH >= this.mapPixelHeight) {
                this.centerOffsetY = (this.viewH - this.mapPixelHeight) / 2;
                this.canScrollY = false;
            }

            if (bufferImage == null) {
                bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
                bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
                Loader.retain(bufferImage);
            }

            int layers = overlay != null ? 2 : 1;
            this.mapData = new short[layers][rows][cols];
            stream = phone.Midlet.getResourceStream(new StringBuffer().append("/res/").append(name).toString());

            for (int layer = 0; layer < layers; ++layer) {
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        // Masking keeps tile numbers in 0 to 255; a stream that ends early gives
                        // -1, which becomes 255.
                        this.mapData[layer][row][col] = (short)(stream.read() & 255);
                    }
                }
            }

            this.render();
        } catch (Exception exception) {
            System.err.println(new StringBuffer().append("Error loading map: ").append(exception.getMessage()).toString());
            exception.printStackTrace();
            return;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    System.gc();
                }
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Same set-up as load but takes the caller's array as is; it must be [layers][rows][cols],
     * with a second layer whenever overlay is not null.
     */
    public final void setMap(short[][][] data, Image tiles, Image overlay, int cols, int rows) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.resetState();
        this.canScrollX = this.canScrollY = true;

        try {
            this.tileImage = tiles;
            this.overlayImage = overlay;
            this.mapCols = cols;
            this.mapRows = rows;
            this.mapPixelWidth = cols * this.tileSize;
            this.mapPixelHeight = rows * this.tileSize;
            this.tileSheetCols = tiles.getWidth() / this.tileSize;
            if (this.viewW >= this.mapPixelWidth) {
                this.centerOffsetX = (this.viewW - this.mapPixelWidth) / 2;
                this.canScrollX = false;
            }

            if (this.viewH >= this.mapPixelHeight) {
                this.centerOffsetY = (this.viewH - this.mapPixelHeight) / 2;
                this.canScrollY = false;
            }

            if (bufferImage == null) {
                bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
                bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
                Loader.retain(bufferImage);
            }

            this.mapData = data;
            this.render();
        } catch (Exception exception) {
            System.err.println(new StringBuffer().append("Error loading map: ").append(exception.getMessage()).toString());
            exception.printStackTrace();
        }

    }

    /**
     * Clears the buffer bookkeeping and any glide, but keeps scrollX, scrollY and the centring
     * offsets.
     */
    private void resetState() {
        this.firstTileX = 0;
        this.firstTileY = 0;
        this.pixelOriginX = 0;
        this.pixelOriginY = 0;
        this.lastTileX = 0;
        this.lastTileY = 0;
        this.drawWidth = 0;
        this.drawHeight = 0;
        this.offsetInX = 0;
        this.offsetInY = 0;
        this.wrapX = 0;
        this.wrapY = 0;
        this.wrapPixelX = 0;
        this.wrapPixelY = 0;
        this.animating = false;
        this.targetX = 0;
        this.targetY = 0;
        this.stepSize = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.lastTime = 0L;
        this.lastTimeSample = 0L;
        this.accumX = 0;
        this.accumY = 0;
    }

    /**
     * Redraws the whole buffer from scrollX and scrollY and restarts the ring at slot 0. Because
     * resetState runs first, a glide started by scrollTo is cancelled.
     */
    public final void render() {
        this.updating = true;
        this.resetState();
        int clampedX = 0;
        int clampedY = 0;
        // Keeps the buffer within the map; when the map is narrower than the buffer this bound is
        // negative and the next check brings it to 0. clampedX records that the far edge was hit.
        if (this.scrollX > this.mapPixelWidth - this.bufferWidth - 1) {
            this.scrollX = this.mapPixelWidth - this.bufferWidth - 1;
            clampedX = 1;
        }

        if (this.scrollX < 0) {
            this.scrollX = 0;
            clampedX = 0;
        }

        if (this.scrollY > this.mapPixelHeight - this.bufferHeight - 1) {
            this.scrollY = this.mapPixelHeight - this.bufferHeight - 1;
            clampedY = 1;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
            clampedY = 0;
        }

        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
        this.firstTileX = this.scrollX / this.tileSize;
        this.firstTileY = this.scrollY / this.tileSize;
        this.lastTileX = this.firstTileX + this.viewTilesWide - 1;
        this.lastTileY = this.firstTileY + this.viewTilesHigh - 1;
        if (this.lastTileX >= this.mapCols) {
            this.lastTileX = this.mapCols - 1;
        }

        if (this.lastTileY >= this.mapRows) {
            this.lastTileY = this.mapRows - 1;
        }

        this.pixelOriginX = this.firstTileX * this.tileSize;
        this.pixelOriginY = this.firstTileY * this.tileSize;

        for (int col = this.firstTileX; col <= this.lastTileX; ++col) {
            for (int row = this.firstTileY; row <= this.lastTileY; ++row) {
                GameCanvas.drawImageRegion(bufferGraphics, this.tileImage, this.mapData[0][row][col] % this.tileSheetCols * this.tileSize, this.mapData[0][row][col] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + (col - this.firstTileX) * this.tileSize, this.centerOffsetY + (row - this.firstTileY) * this.tileSize, 0);
                // 255 marks an empty overlay tile
                if (this.overlayImage != null && this.mapData[1][row][col] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, this.overlayImage, this.mapData[1][row][col] % this.tileSheetCols * this.tileSize, this.mapData[1][row][col] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + (col - this.firstTileX) * this.tileSize, this.centerOffsetY + (row - this.firstTileY) * this.tileSize, 0);
                }
            }
        }

        // When clamped at the far edge, the view is moved right by the buffer's spare width so it
        // reaches the map's end. Example: a 640-pixel map, buffer 208 and view 176: scrollX 600 is
        // clamped to 431 (tiles 26 to 38); adding 32 gives 463, which passes the buffer edge and
        // loads tile 39, so the view ends at pixel 639.
        if (clampedX != 0) {
            this.scrollHorizontal(this.bufferWidth - this.viewW);
        }

        if (clampedY != 0) {
            this.scrollVertical(this.bufferHeight - this.viewH);
        }

        this.updating = false;
    }

    /**
     * Moves scrollX by delta, clamped to 0 to mapPixelWidth - viewW, and loads at most one new
     * column per call, so delta should not exceed one tile; scrollBy keeps to that.
     */
    private void scrollHorizontal(int delta) {
        this.scrollX += delta;
        if (this.scrollX > this.mapPixelWidth - this.viewW) {
            this.scrollX = this.mapPixelWidth - this.viewW;
        }

        if (this.scrollX < 0) {
            this.scrollX = 0;
        }

        // Forward: the view's right edge would pass the buffer's, so the next column is drawn into
        // the slot of the column that just left, then wrapX moves on. Each row goes to slot (row -
        // firstTileY + wrapY) % viewTilesHigh so it follows the vertical ring.
        if (this.scrollX - this.pixelOriginX > this.bufferWidth - this.viewW && delta > 0) {
            ++this.firstTileX;
            this.pixelOriginX = this.firstTileX * this.tileSize;
            ++this.lastTileX;

            for (int row = this.firstTileY; row <= this.lastTileY; ++row) {
                GameCanvas.drawImageRegion(bufferGraphics, this.tileImage, this.mapData[0][row][this.lastTileX] % this.tileSheetCols * this.tileSize, this.mapData[0][row][this.lastTileX] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + this.wrapPixelX, this.centerOffsetY + (row - this.firstTileY + this.wrapY) % this.viewTilesHigh * this.tileSize, 0);
                if (this.overlayImage != null && this.mapData[1][row][this.lastTileX] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, this.overlayImage, this.mapData[1][row][this.lastTileX] % this.tileSheetCols * this.tileSize, this.mapData[1][row][this.lastTileX] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + this.wrapPixelX, this.centerOffsetY + (row - this.firstTileY + this.wrapY) % this.viewTilesHigh * this.tileSize, 0);
                }
            }

            this.wrapX = this.wrapX < this.viewTilesWide - 1 ? this.wrapX + 1 : 0;
            this.wrapPixelX = this.wrapX * this.tileSize;
        } else if (this.scrollX < this.pixelOriginX && delta < 0) {
            --this.firstTileX;
            this.pixelOriginX = this.firstTileX * this.tileSize;
            --this.lastTileX;
            this.wrapX = this.wrapX > 0 ? this.wrapX - 1 : this.viewTilesWide - 1;
            this.wrapPixelX = this.wrapX * this.tileSize;

            for (int row = this.firstTileY; row <= this.lastTileY; ++row) {
                GameCanvas.drawImageRegion(bufferGraphics, this.tileImage, this.mapData[0][row][this.firstTileX] % this.tileSheetCols * this.tileSize, this.mapData[0][row][this.firstTileX] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + this.wrapPixelX, this.centerOffsetY + (row - this.firstTileY + this.wrapY) % this.viewTilesHigh * this.tileSize, 0);
                if (this.overlayImage != null && this.mapData[1][row][this.firstTileX] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, this.overlayImage, this.mapData[1][row][this.firstTileX] % this.tileSheetCols * this.tileSize, this.mapData[1][row][this.firstTileX] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + this.wrapPixelX, this.centerOffsetY + (row - this.firstTileY + this.wrapY) % this.viewTilesHigh * this.tileSize, 0);
                }
            }
        }

    }

    /**
     * Vertical counterpart of scrollHorizontal: clamps scrollY to 0 to mapPixelHeight - viewH,
     * loads at most one row per call into the slot of the row that leaves, and places each column
     * at (col - firstTileX + wrapX) % viewTilesWide so it follows the horizontal ring.
     */
    private void scrollVertical(int delta) {
        this.scrollY += delta;
        if (this.scrollY > this.mapPixelHeight - this.viewH) {
            this.scrollY = this.mapPixelHeight - this.viewH;
        }

        if (this.scrollY < 0) {
            this.scrollY = 0;
        }

        if (this.scrollY - this.pixelOriginY > this.bufferHeight - this.viewH && delta > 0) {
            ++this.firstTileY;
            this.pixelOriginY = this.firstTileY * this.tileSize;
            ++this.lastTileY;

            for (int col = this.firstTileX; col <= this.lastTileX; ++col) {
                GameCanvas.drawImageRegion(bufferGraphics, this.tileImage, this.mapData[0][this.lastTileY][col] % this.tileSheetCols * this.tileSize, this.mapData[0][this.lastTileY][col] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + (col - this.firstTileX + this.wrapX) % this.viewTilesWide * this.tileSize, this.centerOffsetY + this.wrapPixelY, 0);
                if (this.overlayImage != null && this.mapData[1][this.lastTileY][col] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, this.overlayImage, this.mapData[1][this.lastTileY][col] % this.tileSheetCols * this.tileSize, this.mapData[1][this.lastTileY][col] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + (col - this.firstTileX + this.wrapX) % this.viewTilesWide * this.tileSize, this.centerOffsetY + this.wrapPixelY, 0);
                }
            }

            this.wrapY = this.wrapY < this.viewTilesHigh - 1 ? this.wrapY + 1 : 0;
            this.wrapPixelY = this.wrapY * this.tileSize;
        } else if (this.scrollY < this.pixelOriginY && delta < 0) {
            --this.firstTileY;
            this.pixelOriginY = this.firstTileY * this.tileSize;
            --this.lastTileY;
            this.wrapY = this.wrapY > 0 ? this.wrapY - 1 : this.viewTilesHigh - 1;
            this.wrapPixelY = this.wrapY * this.tileSize;

            for (int col = this.firstTileX; col <= this.lastTileX; ++col) {
                GameCanvas.drawImageRegion(bufferGraphics, this.tileImage, this.mapData[0][this.firstTileY][col] % this.tileSheetCols * this.tileSize, this.mapData[0][this.firstTileY][col] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + (col - this.firstTileX + this.wrapX) % this.viewTilesWide * this.tileSize, this.centerOffsetY + this.wrapPixelY, 0);
                if (this.overlayImage != null && this.mapData[1][this.firstTileY][col] != 255) {
                    GameCanvas.drawImageRegion(bufferGraphics, this.overlayImage, this.mapData[1][this.firstTileY][col] % this.tileSheetCols * this.tileSize, this.mapData[1][this.firstTileY][col] / this.tileSheetCols * this.tileSize, this.tileSize, this.tileSize, 0, this.centerOffsetX + (col - this.firstTileX + this.wrapX) % this.viewTilesWide * this.tileSize, this.centerOffsetY + this.wrapPixelY, 0);
                }
            }
        }

    }

    /**
     * Moves at once and cancels any glide; each axis is clamped to one tile so the scroll helpers
     * keep the buffer complete. An axis whose map fits in the view is not moved.
     */
    public final void scrollBy(int dx, int dy) {
        this.updating = true;
        this.animating = false;
        if (dx > this.tileSize) {
            dx = this.tileSize;
        } else if (dx < -this.tileSize) {
            dx = -this.tileSize;
        }

        if (dy > this.tileSize) {
            dy = this.tileSize;
        } else if (dy < -this.tileSize) {
            dy = -this.tileSize;
        }

        if (this.canScrollX) {
            this.scrollHorizontal(dx);
        }

        if (this.canScrollY) {
            this.scrollVertical(dy);
        }

        this.updating = false;
    }

    /**
     * Starts a glide toward (x, y), with the target clamped to 0 to map size - view - 1. A speed
     * of 1 to 10 sets stepSize to that many tiles, anything else to one tile. Nothing happens if x
     * and y already equal the scroll position.
     */
    public final void scrollTo(int x, int y, int speed) {
        if (this.scrollX != x || this.scrollY != y) {
            this.targetX = x;
            this.targetY = y;
            if (this.targetX > this.mapPixelWidth - this.viewW - 1) {
                this.targetX = this.mapPixelWidth - this.viewW - 1;
            }
            if (this.targetX < 0) {
                this.targetX = 0;
            }

            if (this.targetY > this.mapPixelHeight - this.viewH - 1) {
                this.targetY = this.mapPixelHeight - this.viewH - 1;
            }
            if (this.targetY < 0) {
                this.targetY = 0;
            }

            if (speed > 0 && speed <= 10) {
                this.stepSize = speed * this.tileSize;
            } else {
                this.stepSize = this.tileSize;
            }

            x = this.targetX - this.scrollX;
            y = this.targetY - this.scrollY;
            // Splits 2 * stepSize along the direction so that |velocityX| + |velocityY| is about
            // that sum: with 16-pixel tiles, speed 1, dx 30 and dy -10, the velocities are 24 and
            // -8.
            if (Math.abs(x) + Math.abs(y) != 0) {
                this.velocityX = 2 * this.stepSize * x / (Math.abs(x) + Math.abs(y));
                this.velocityY = 2 * this.stepSize * y / (Math.abs(x) + Math.abs(y));
            }

            this.accumX = 0;
            this.accumY = 0;
            this.lastTimeSample = 0L;
            this.lastTime = 0L;
            this.animating = true;
        }

    }

    /**
     * Advances the glide by the time since the previous call; does nothing when no glide runs.
     */
    public final void update() {
        if (this.animating) {
            this.updating = true;
            long elapsed;
            // lastTimeSample is renewed only when more than 1000 has passed; on the first call
            // after scrollTo this also sets lastTime, so the first elapsed time is 0 and the glide
            // does not jump.
            if (phone.Midlet.frameStart - this.lastTimeSample > 1000L) {
                this.lastTimeSample = phone.Midlet.frameStart;
                if (this.lastTime == 0L) {
                    this.lastTime = this.lastTimeSample;
                }
            }

            elapsed = phone.Midlet.frameStart - this.lastTime;
            this.lastTime = phone.Midlet.frameStart;
            // velocities are in pixels per second; the remainder carries over between frames
            this.accumX += (int) (this.velocityX * elapsed);
            int step = this.accumX / 1000;
            // A product of zero or less means this step reaches or passes the target, so the step
            // becomes the exact remaining distance and that axis stops. Example: target 100,
            // scrollX 95, step 8 gives 5 * -3 = -15, so the step is 5.
            if ((this.targetX - this.scrollX) * (this.targetX - this.scrollX - step) <= 0) {
                step = this.targetX - this.scrollX;
                this.velocityX = 0;
            }

            if (this.canScrollX && step != 0) {
                this.scrollHorizontal(step);
                // Only whole pixels are taken; the remainder below 1000 stays for the next frame.
                this.accumX %= 1000;
            }

            if (elapsed != 0L) {
                this.accumY += (int) (this.velocityY * elapsed);
            }

            step = this.accumY / 1000;
            if ((this.targetY - this.scrollY) * (this.targetY - this.scrollY - step) <= 0) {
                step = this.targetY - this.scrollY;
                this.velocityY = 0;
            }

            if (this.canScrollY && step != 0) {
                this.scrollVertical(step);
                this.accumY %= 1000;
            }

            // The glide ends only when both axes are at their targets.
            if (this.scrollX == this.targetX && this.scrollY == this.targetY) {
                this.animating = false;
            }

            this.updating = false;
        }

    }

    /**
     * Moves both timestamps forward so that delta is left out of the next elapsed time.
     */
    public final void advanceTime(long delta) {
        this.lastTime += delta;
        this.lastTimeSample += delta;
    }

    /**
     * Copies the visible part of the buffer to the screen at viewX, viewY.
     */
    public final void paint(Graphics g) {
        if (!this.updating) {
            this.offsetInX = this.scrollX - this.pixelOriginX;
            this.offsetInY = this.scrollY - this.pixelOriginY;
            // drawWidth is the part from the view's start in the buffer to the buffer's right
            // edge; the rest comes from column 0. Example: buffer 208, wrapPixelX 48, offsetInX 10
            // and viewW 176 give 234, not below 208, so drawWidth is 150 and 26 pixels are taken
            // from x 0.
            if (this.wrapPixelX + this.offsetInX + this.viewW < this.bufferWidth) {
                this.drawWidth = this.viewW;
            } else {
                this.drawWidth = this.bufferWidth - this.wrapPixelX - this.offsetInX;
            }

            if (this.wrapPixelY + this.offsetInY + this.viewH < this.bufferHeight) {
                this.drawHeight = this.viewH;
            } else {
                this.drawHeight = this.bufferHeight - this.wrapPixelY - this.offsetInY;
            }

            // With no wrap on either axis the view is one contiguous block of the buffer.
            if (this.wrapX == 0 && this.wrapY == 0) {
                GameCanvas.drawImageRegion(g, bufferImage, this.scrollX - this.pixelOriginX, this.scrollY - this.pixelOriginY, this.viewW, this.viewH, 0, this.viewX, this.viewY, 0);
            } else {
                // the buffer wraps around, so the view is drawn in up to four pieces
                if (this.drawWidth > 0 && this.drawHeight > 0) {
                    GameCanvas.drawImageRegion(g, bufferImage, this.wrapPixelX + this.offsetInX, this.wrapPixelY + this.offsetInY, this.drawWidth, this.drawHeight, 0, this.viewX, this.viewY, 0);
                }

                // Right piece: the columns that wrapped to the start of the buffer, placed after
                // drawWidth.
                if (this.drawHeight > 0 && this.drawWidth < this.viewW) {
                    GameCanvas.drawImageRegion(g, bufferImage, 0, this.wrapPixelY + this.offsetInY, this.viewW - this.drawWidth, this.drawHeight, 0, this.viewX + this.drawWidth, this.viewY, 0);
                }

                // Bottom piece: the rows that wrapped to the top of the buffer, placed below
                // drawHeight.
                if (this.drawWidth > 0 && this.drawHeight < this.viewH) {
                    GameCanvas.drawImageRegion(g, bufferImage, this.wrapPixelX + this.offsetInX, 0, this.drawWidth, this.viewH - this.drawHeight, 0, this.viewX, this.viewY + this.drawHeight, 0);
                }

                // Corner piece, wrapped on both axes, taken from the buffer's top-left.
                if (this.drawHeight < this.viewH && this.drawWidth < this.viewW) {
                    GameCanvas.drawImageRegion(g, bufferImage, 0, 0, this.viewW - this.drawWidth, this.viewH - this.drawHeight, 0, this.viewX + this.drawWidth, this.viewY + this.drawHeight, 0);
                }

            }
        }
    }
}
