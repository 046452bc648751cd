/*
 * Finds the ViewModelStoreOwner for the current composition. It first reads the owner provided
 * through viewModelStoreOwnerLocal; when none was provided, it falls back to the owner registered
 * on the Android view that hosts the composition.
 */
package compose.lifecycle2;

import android.view.View;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.ViewTreeViewModelStoreOwner;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.SnapshotStateKt;

public abstract class ViewModelStoreOwnerResolver {
   public static final ProvidableCompositionLocal viewModelStoreOwnerLocal;

   static {
      // The default is null, so a read with no provider signals "not provided" instead of
      // throwing. Structural equality means providing an equal owner again does not invalidate
      // readers.
      viewModelStoreOwnerLocal = CompositionLocalKt.compositionLocalOf(SnapshotStateKt.structuralEqualityPolicy(), () -> null);
   }

   /**
    * Returns null when neither a provider nor the host view's tree supplies an owner. Each
    * startReplaceGroup is matched by an endReplaceGroup before returning, so the group stack stays
    * balanced.
    */
   public static ViewModelStoreOwner currentViewModelStoreOwner(Composer composer) {
      composer.startReplaceGroup(-584162872);
      ViewModelStoreOwner res = (ViewModelStoreOwner) composer.consume(viewModelStoreOwnerLocal);
      if (res == null) {
         // Nothing provided: fall back to the owner attached to the hosting view.
         composer.startReplaceGroup(1382572291);
         View hostView = (View) composer.consume(AndroidCompositionLocals_androidKt.getLocalView());
         res = ViewTreeViewModelStoreOwner.get(hostView);
         composer.endReplaceGroup();
      }

      composer.endReplaceGroup();
      return res;
   }
}
