package compose.lifecycle2;

import android.view.View;

import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.lifecycle.S_2;
import androidx.lifecycle.g0_2;

import runtime.ComposeUtils;
import runtime.Composer;
import runtime.ProvidableCompositionLocal;

public abstract class LifecycleOwnerResolver {
   /**
    * Created once in the static block, so every caller reads and provides the same local.
    */
   public static final ProvidableCompositionLocal lifecycleOwnerLocal;

   static {
      ProvidableCompositionLocal _lifecycleOwnerLocal = ComposeUtils.compositionLocalOf(LocalOwnerDefault.INSTANCE);
      lifecycleOwnerLocal = _lifecycleOwnerLocal;
   }

   public static g0_2 currentLifecycleOwner(Composer composer) {
      // Each startReplaceGroup needs a matching end(false), inner group before outer; the fixed
      // keys must stay constant between recompositions.
      composer.startReplaceGroup(-584162872);
      g0_2 res = (g0_2) composer.consume(lifecycleOwnerLocal);
      if (res == null) {
         // Nothing provided: fall back to the owner attached to the hosting view.
         composer.startReplaceGroup(1382572291);
         View hostView = (View) composer.consume(AndroidCompositionLocals_androidKt.f);
         res = S_2.h(hostView);
         composer.end(false);
      }

      composer.end(false);
      return res;
   }
}
