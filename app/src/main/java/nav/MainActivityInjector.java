/*
 * Lets any implementer receive a MainActivity instance to inject into.
 */
package nav;

import com.altenex.app.ui.MainActivity;

/** Injects MainActivity's fields. */
public interface MainActivityInjector {
  void injectMainActivity(MainActivity activity);
}
