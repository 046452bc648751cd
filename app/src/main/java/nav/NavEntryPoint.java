package nav;

import com.altenex.app.ui.MainActivity;

/** Injects MainActivity's fields. */
public interface NavEntryPoint {
  void injectMainActivity(MainActivity activity);
}
