/*
 * Returns the structure's extras Bundle by delegating directly to ViewStructure.getExtras.
 */
package platform.compat;

import android.os.Bundle;
import android.view.ViewStructure;

public abstract class ViewStructureExtras {
   public static Bundle getStructureExtras(ViewStructure structure) {
      return structure.getExtras();
   }
}
