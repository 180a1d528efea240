/*
 * Models one purchasable building on the city map: the constructor stores its type data and scales
 * the marker offsets, place() binds a sprite and world position and builds the price label, and
 * update() turns world coordinates into screen coordinates and decides whether it is on screen.
 * paint() draws the sprite plus a status marker chosen by mode. save() and load() persist only
 * state, mode and timer, in the same fixed order. place() must run before update() or paint(),
 * because body stays null until then.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Building {

   public byte kind;
   public byte frame;
   public byte gameLevel;
   public TextLabel label;
   public short value;

   public Sprite body = null;
   public boolean onScreen;

   public short worldX;
   public short worldY;
   public short state;
   public byte mode;
   public short offsetX;
   public short offsetY;
   public static short[][] frameTable = null;
   public static short[][][] animTable = null;
   public static Sprite iconSheet = null;
   public byte iconFrame;
   public byte iconTransform;
   public byte points;
   public int timer;

   public Building( byte kind , byte frame , byte gameLevel , short value , short offsetX , short offsetY , byte iconFrame , short spareX , short spareY , byte iconTransform , byte points ) {
      this.kind = kind;
      this.frame = frame;
      this.gameLevel = gameLevel;
      this.value = value;
      // offsets are given in percent of a cell
      this.offsetX = ( short )( offsetX * GameConfig.cellWidth / 100 );
      this.offsetY = ( short )( offsetY * GameConfig.cellWidth / 100 );
      this.iconFrame = iconFrame;

      this.iconTransform = iconTransform;
      this.points = points;
      this.state = 0;
      this.mode = 0;
      this.timer = 0;
   }

    public final void place(Sprite sprite, short x, short y) {
      this.worldX = x;
      this.worldY = y;
      this.body = sprite;
      // a fifth off the price while flag 3 is set
      if(CityGame.boughtFlags[3]) {
         // value / 5 truncates, so 100 becomes 80 and 7 becomes 6.
         this.label = new TextLabel(new StringBuffer().append("").append(value - (value / 5)).toString());
      } else {
         this.label = new TextLabel(new StringBuffer().append("").append(value).toString());
      }

      // Called here so position and onScreen are ready before the first paint.
      this.update();
   }

    public final void update() {
      // World coordinates are also in percent of a cell, e.g. worldX 250 with a cell width of 32
      // gives 80 pixels, minus the map scroll.
      this.body.setPosition((short)(this.worldX * GameConfig.cellWidth / 100 - CityGame.cityMap.scrollX), (short)(this.worldY * GameConfig.cellWidth / 100 - CityGame.cityMap.scrollY));
      // Counts as on screen while the sprite position is within half a frame of any screen edge,
      // so partly visible buildings still draw.
      this.onScreen = this.body.x >= -(this.body.frameWidth >> 1) && this.body.x <= GameConfig2.screenWidth + (this.body.frameWidth >> 1) && this.body.y >= -(this.body.frameHeight >> 1) && this.body.y <= GameConfig2.screenHeight + (this.body.frameHeight >> 1);
   }

   public final TextLabel getName() {
      // frame counts from 1, so frame 1 maps to slot 100.
      return GameManager.sprites[100 + this.frame - 1];
   }

    public final TextLabel getDescription() {
        return GameManager.sprites[127 + this.frame - 1];
    }

    /**
     * Writes 7 bytes (short, byte, int); load() must read them back in this exact order.
     */
    public final void save(DataOutputStream stream) throws IOException {
      stream.writeShort(this.state);
      stream.writeByte(this.mode);
      stream.writeInt(this.timer);
   }

   public final void load(DataInputStream stream) throws IOException {
      this.state = stream.readShort();
      this.mode = stream.readByte();
      this.timer = stream.readInt();
   }

   /**
    * onScreen is only as current as the last update() call. Kind 0 never gets a marker, and a mode
    * other than 1, 2 or 3 draws only the sprite.
    */
   public final void paint(Graphics graphics) {
      if(this.onScreen) {
         this.body.paint(graphics);
         if(this.kind != 0) {
            if(this.mode == 1) {
               GameManager.guiSheet.setFrame(23);
               // guiSheet is shared, so its transform is reset before every use.
               GameManager.guiSheet.transform = 0;
               GameManager.guiSheet.setPosition((short)(this.body.x + this.offsetX), (short)(this.body.y + this.offsetY));
               GameManager.guiSheet.paint(graphics);
            } else if(this.mode == 2) {
               GameManager.guiSheet.setFrame(22);
               GameManager.guiSheet.transform = 0;
               GameManager.guiSheet.setPosition((short)(this.body.x + this.offsetX), (short)(this.body.y + this.offsetY));
               GameManager.guiSheet.paint(graphics);
            } else if(this.mode == 3) {
               GameManager.guiSheet.setFrame(21);
               GameManager.guiSheet.transform = 0;
               GameManager.guiSheet.setPosition((short)(this.body.x + this.offsetX), (short)(this.body.y + this.offsetY));
               GameManager.guiSheet.paint(graphics);
            }
         }

      }
   }
}
