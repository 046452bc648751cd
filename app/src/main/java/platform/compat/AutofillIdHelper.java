/*
 * Returns the view's AutofillId by delegating directly to View.getAutofillId.
 */
package platform.compat;

import android.view.View;
import android.view.autofill.AutofillId;

public abstract class AutofillIdHelper {
   public static AutofillId getViewAutofillId(View view) {
      return view.getAutofillId();
   }
}
