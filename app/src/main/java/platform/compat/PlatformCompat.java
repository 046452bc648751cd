/*
 * Static wrappers for platform calls. They find cursor positions across a text run, fill a canvas
 * with a blend mode, and start the two app services in the foreground with their service types.
 */
package platform.compat;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.altenex.app.service.AlteNexListenerService;
import com.altenex.app.service.VoiceService;

public abstract class PlatformCompat {
   /**
    * Context spans 0 to start, left to right, at offset offset; only the cursor option differs
    * from getTextRunCursorBackward (0, after, here; 2, before, there).
    */
   public static int getTextRunCursorForward(TextPaint paint, CharSequence text, int start, int offset) {
      return paint.getTextRunCursor(text, 0, start, false, offset, Paint.CURSOR_AFTER);
   }

   /**
    * The color is transparent, so the visible result depends only on blendMode; for example,
    * BlendMode.CLEAR erases the canvas.
    */
   public static void drawColorWithBlend(Canvas canvas, BlendMode blendMode) {
      canvas.drawColor(Color.TRANSPARENT, blendMode);
   }

   /**
    * 2002 is this service's notification id and differs from the voice service's 2001, so their
    * foreground notifications do not replace each other. The service type must also be declared
    * for the service in the manifest.
    */
   public static void startListenerForeground(AlteNexListenerService service, Notification notification) {
      service.startForeground(2002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
   }

   public static void startVoiceForeground(VoiceService service, Notification notification) {
      // Microphone and media playback types are combined with bitwise OR into one type mask.
      service.startForeground(2001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
   }

   public static int getTextRunCursorBackward(TextPaint paint, CharSequence text, int start, int offset) {
      return paint.getTextRunCursor(text, 0, start, false, offset, Paint.CURSOR_BEFORE);
   }
}
