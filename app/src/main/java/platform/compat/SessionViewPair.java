/*
 * Pairs a content capture session with the view it belongs to. The session is stored as Object, so
 * readers must cast it back to ContentCaptureSession.
 */
package platform.compat;

import android.view.View;
import android.view.contentcapture.ContentCaptureSession;

public final class SessionViewPair {
   public final Object session;
   public final View view;

   public SessionViewPair(ContentCaptureSession session, View view) {
      this.session = session;
      this.view = view;
   }
}
