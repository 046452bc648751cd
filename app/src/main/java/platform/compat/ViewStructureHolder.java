/*
 * Wraps one ViewStructure in a final field so it can be passed around as a single object.
 */
package platform.compat;

import android.view.ViewStructure;

public final class ViewStructureHolder {
   public final ViewStructure structure;

   public ViewStructureHolder(ViewStructure structure) {
      this.structure = structure;
   }
}
