/*
 * Returns the content capture session attached to the view, which can be null when content capture
 * is not active for it.
 */
package platform.compat;

import android.view.View;
import android.view.contentcapture.ContentCaptureSession;

public abstract class ContentCaptureSessionHelper {
   public static ContentCaptureSession getViewContentCaptureSession(View view) {
      return view.getContentCaptureSession();
   }
}
