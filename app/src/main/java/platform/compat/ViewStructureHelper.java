/*
 * Static helpers that forward straight to the matching ViewStructure methods. They fill in a
 * structure's class name, content description, position and size, text and text style, and read
 * back its extras.
 */
package platform.compat;

import android.os.Bundle;
import android.view.ViewStructure;

public abstract class ViewStructureHelper {
   public static Bundle getStructureExtras(ViewStructure structure) {
      return structure.getExtras();
   }

   public static void setStructureClassName(ViewStructure structure, String className) {
      structure.setClassName(className);
   }

   public static void setStructureContentDescription(ViewStructure structure, CharSequence content) {
      structure.setContentDescription(content);
   }

   /**
    * left and top are relative to the parent's edges, scrollX and scrollY are the view's scroll
    * offsets, and width and height are its size, all in pixels.
    */
   public static void setStructureDimens(ViewStructure structure, int left, int top, int scrollX, int scrollY, int width, int height) {
      structure.setDimens(left, top, scrollX, scrollY, width, height);
   }

   public static void setStructureText(ViewStructure structure, CharSequence text) {
      structure.setText(text);
   }

   /**
    * size is the text size, fgColor and bgColor are the text's colors, and style is the text style
    * passed through unchanged.
    */
   public static void setStructureTextStyle(ViewStructure structure, float size, int fgColor, int bgColor, int style) {
      structure.setTextStyle(size, fgColor, bgColor, style);
   }
}
