package app.assistant.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Zero-argument callback whose kind picks the string handed to the launcher's launch. Only kind 0
 * passes the any-file-type wildcard; every other kind passes the camera permission.
 */
public final class PermissionRequestAction implements Function0 {
    public final int kind;
    public final androidx.activity.result.ActivityResultLauncher launcher;

    public PermissionRequestAction(androidx.activity.result.ActivityResultLauncher launcher, int kind) {
        this.kind = kind;
        this.launcher = launcher;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        androidx.activity.result.ActivityResultLauncher launcher = this.launcher;
        switch (kind) {
            case 0:
                // any file type
                launcher.launch("*/*");
                return unit;
            default:
                launcher.launch("android.permission.CAMERA");
                return unit;
        }
    }
}
