/*
 * Base for game objects whose state is a bit set in flags. Subclasses override the empty update,
 * render and size hooks, while the final helpers test and change flag bits without touching other
 * bits.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseItem {

   public int flags;

   public BaseItem() {
      flags = 0;
   }

   public void update() {
   }

   public void render(Graphics g) {
   }

   public void renderLate(Graphics g) {
   }

   public int getForeground() {
      return 0x00FFFFFF;
   }

   public int getShadowColor() {
      return 0x00404040;
   }

   public int getLayer() {
      return 0;
   }

   /**
    * True only if every bit of mask is set, so a mask of 0 always passes.
    */
   public final boolean hasAllFlags(int mask) {
      if ((flags & mask) == mask) {
         return true;
      }
      return false;
   }

   /**
    * Passes only when all mask bits are set and no exclude bit is set.
    */
   public final boolean hasFlagsExcept(int mask, int exclude) {
      if ((flags & mask) == mask) {
         if ((flags & exclude) == 0) {
            return true;
         }
      }
      return false;
   }

   public final boolean hasAnyFlag(int mask) {
      if ((flags & mask) != 0x00000000) {
         return true;
      }
      return false;
   }

   /**
    * XOR flips each masked bit, so calling this twice restores the flags.
    */
   public final void toggleFlags(int mask) {
      flags ^= mask;
   }

   public final void setFlags(int mask, boolean on) {

      if (on) {
         flags |= mask;
      } else {
         flags &= ~mask;
      }
   }

   /**
    * Setting runs before clearing, so a bit in both groups ends up cleared.
    */
   public final void setAndClearFlags(int setGroup, int clearGroup) {
      flags |= setGroup;
      flags &= ~clearGroup;
   }

   public void resetFlags() {
      flags = 0;
   }

   public final int getOriginX() {
      return 0;
   }

   public final int getOriginY() {
      return 0;
   }

   public int getWidth() {
      return 0;
   }

   public int getHeight() {
      return 0;
   }

   public void moveBy(int x, int y) {
   }
}
