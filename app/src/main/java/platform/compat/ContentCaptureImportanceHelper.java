/*
 * Passes mode straight to View.setImportantForContentCapture, which controls whether content
 * capture includes the view.
 */
package platform.compat;

import android.view.View;

public abstract class ContentCaptureImportanceHelper {
   public static void setViewImportantForContentCapture(View view, int mode) {
      view.setImportantForContentCapture(mode);
   }
}
