/*
 * Reports a batch of view structures to the content capture session in one notifyViewsAppeared
 * call, instead of one call per view.
 */
package platform.compat;

import android.view.ViewStructure;
import android.view.contentcapture.ContentCaptureSession;

import java.util.List;

public abstract class ContentCaptureAppearHelper {
   public static void notifyViewsAppeared(ContentCaptureSession session, List<ViewStructure> structure) {
      session.notifyViewsAppeared(structure);
   }
}
