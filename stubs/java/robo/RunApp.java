package robo;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the Android device: starts the app's launcher activity under Robolectric from a plain main(), outside Surefire:
 *   mvn -q test-compile exec:java
 * Optional: -Dapp.activity=fully.qualified.Activity  -Dapp.screenshot=target/app.png  -Dapp.runMillis=8000
 */
public class RunApp {
  public static void main(String[] args) {
    Result result = new JUnitCore().run(Launch.class);
    for (Failure f : result.getFailures()) {
      System.err.println(f.getTrace());
    }
    System.out.println("[RunApp] " + (result.wasSuccessful() ? "OK" : "FAILED"));
    System.out.flush();
    // Robolectric's sandbox thread ("SDK 35 Main Thread") is not a daemon: without exit(),
    // exec:java (and a plain `java` run) would wait for it forever.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Not a test (surefire ignores nested classes); JUnit is only the way into the sandbox. */
  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Launch {
    @Test
    public void launch() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      Intent intent;
      String activityName = System.getProperty("app.activity");
      if (activityName == null || activityName.isEmpty()) {
        intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
          throw new IllegalStateException("no MAIN/LAUNCHER activity for " + app.getPackageName());
        }
        activityName = intent.getComponent().getClassName();
      } else {
        intent = new Intent().setClassName(app, activityName);
      }
      Class<? extends Activity> cls =
          Class.forName(activityName).asSubclass(Activity.class);
      System.out.println("[RunApp] package " + app.getPackageName() + ", starting " + activityName);
      // the device has its external storage (the app's temp folder) mounted
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Android creates the service that the activity starts and binds (icar.app.ECM.HCXY.SyncService)
      // in the app's process once the activity's onCreate returns; here the launcher does it.
      ServiceController<icar.app.ECM.HCXY.SyncService> sync =
          Robolectric.buildService(icar.app.ECM.HCXY.SyncService.class);
      Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
          new ComponentName(app, icar.app.ECM.HCXY.SyncService.class), sync.get().onBind(null));
      ActivityController<? extends Activity> launch = Robolectric.buildActivity(cls, intent).create();
      sync.create();
      Activity activity = launch.start().postCreate(null).resume().visible().get();
      ShadowLooper.idleMainLooper();
      // Runs the main looper for a while (-Dapp.runMillis, default 8 s of looper time) in short
      // steps, drawing the window between them as the screen would, so that timed pages move on.
      long runMillis = Long.getLong("app.runMillis", 8000);
      Bitmap frame = null;
      for (long t = 0; t < runMillis; t += 50) {
        View d = activity.getWindow().getDecorView();
        if (frame == null || frame.getWidth() != d.getWidth() || frame.getHeight() != d.getHeight()) {
          frame = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        }
        d.draw(new Canvas(frame));
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(5);
      }

      View decor = activity.getWindow().getDecorView();
      dump(decor, "  ");
      String shot = System.getProperty("app.screenshot", "target/app.png");
      Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
      decor.draw(new Canvas(bmp));
      try (OutputStream os = new FileOutputStream(new File(shot))) {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      System.out.println("[RunApp] " + activityName + " resumed; screenshot " + shot
          + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    private static void dump(View v, String indent) {
      String text = v instanceof TextView ? " text=\"" + ((TextView) v).getText() + "\"" : "";
      String id = "";
      if (v.getId() != View.NO_ID) {
        try {
          id = " id=" + v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException ignored) {
          // framework id without a name
        }
      }
      System.out.println(indent + v.getClass().getSimpleName() + id + text
          + " " + v.getWidth() + "x" + v.getHeight());
      if (v instanceof ViewGroup) {
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
          dump(g.getChildAt(i), indent + "  ");
        }
      }
    }
  }
}
