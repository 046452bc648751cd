/*
 * Static pass-throughs to ContentCaptureSession for describing views to content capture. They
 * create an AutofillId or a ViewStructure for a virtual child under a parent id, build a structure
 * for a real view, and report appearance, text changes and removals. A structure must be created
 * and filled before notifyViewAppeared reports it. A removal uses the same parent id and virtual
 * id values that were used to create the nodes.
 */
package platform.compat;

import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.contentcapture.ContentCaptureSession;

public abstract class ContentCaptureHelper {
   /**
    * The parentId and virtualId pair identifies one virtual node, and the same pair must be reused
    * for later notifications about it.
    */
   public static AutofillId createAutofillId(ContentCaptureSession session, AutofillId parentId, long virtualId) {
      return session.newAutofillId(parentId, virtualId);
   }

   public static ViewStructure createViewStructure(ContentCaptureSession session, View hostView) {
      return session.newViewStructure(hostView);
   }

   public static ViewStructure createVirtualViewStructure(ContentCaptureSession session, AutofillId parentId, long virtualId) {
      return session.newVirtualViewStructure(parentId, virtualId);
   }

   public static void notifyViewAppeared(ContentCaptureSession session, ViewStructure structure) {
      session.notifyViewAppeared(structure);
   }

   public static void notifyViewTextChanged(ContentCaptureSession session, AutofillId id, CharSequence text) {
      session.notifyViewTextChanged(id, text);
   }

   /**
    * Reports several children of parentId as gone in one call; virtualIds holds the ids used when
    * they were created.
    */
   public static void notifyViewsDisappeared(ContentCaptureSession session, AutofillId parentId, long[] virtualIds) {
      session.notifyViewsDisappeared(parentId, virtualIds);
   }
}
