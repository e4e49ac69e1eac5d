package robo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import common.apkinfo.ActionItem;
import common.ui.view.ItemStore;
import common.ui.view.TouchEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the Android device: starts the app's launcher activity under Robolectric from a plain main(), outside Surefire:
 *   mvn -q test-compile exec:java
 * Optional: -Dapp.activity=fully.qualified.Activity  -Dapp.screenshot=target/app.png  -Dapp.runMillis=8000
 *   -Dapp.login=user:password (types a login into the login form, see launch())
 *   -Dapp.screenOff (turns the screen off after the run, see screenOff())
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

  public static View page(Activity activity) {
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static Class<?> shown;

  /** Runs the main looper for millis of looper time in 50 ms steps, drawing the window between them as the screen would. */
  public static void run(Activity activity, long millis) throws InterruptedException {
    for (long t = 0; t < millis; t += 50) {
      View d = activity.getWindow().getDecorView();
      d.draw(new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888)));
      ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
      Thread.sleep(5);
      if (page(activity) != null && page(activity).getClass() != shown) {
        shown = page(activity).getClass();
        System.out.println("[RunApp] shows " + shown.getSimpleName());
      }
    }
  }

  /** A finger on v, moved through the fractions xs of its width at the fraction y of its height (a tap if xs has one entry). */
  public static void touch(Activity activity, View v, float[] xs, float y) {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    View decor = activity.getWindow().getDecorView();
    long down = android.os.SystemClock.uptimeMillis();
    for (int i = 0; i <= xs.length; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      float x = xs[Math.min(i, xs.length - 1)];
      MotionEvent e = MotionEvent.obtain(down, down + i * 20, action, at[0] + x * v.getWidth(), at[1] + y * v.getHeight(), 0);
      decor.dispatchTouchEvent(e);
      e.recycle();
    }
  }

  /** Taps the first element of a shown ChartView whose click action has the value (found with the view's own hit test). */
  public static void tap(Activity activity, String value) throws Exception {
    List<cc.view.ChartView> charts = new ArrayList<>();
    find(activity.getWindow().getDecorView(), cc.view.ChartView.class, charts);
    java.lang.reflect.Field pages = cc.view.ChartView.class.getDeclaredField("pages");
    pages.setAccessible(true);
    for (cc.view.ChartView chart : charts) {
      for (int y = 0; y < chart.getHeight(); y += 2) {
        ActionItem a = ((ItemStore) pages.get(chart)).hitTest(TouchEvent.CLICK, chart.getWidth() / 2, y, null, null);
        if (a != null && a.matchesValue(value)) {
          touch(activity, chart, new float[] {0.5f}, (float) y / chart.getHeight());
          return;
        }
      }
    }
    System.out.println("[RunApp] nothing to tap for " + value);
  }

  public static <T> void find(View v, Class<T> cls, List<T> found) {
    if (cls.isInstance(v) && v.isShown()) {
      found.add(cls.cast(v));
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      find(((ViewGroup) v).getChildAt(i), cls, found);
    }
  }

  /** Swipes the welcome pages away (once they show, within 15 s of looper time), so the first form shows. */
  public static void swipeWelcome(Activity activity) throws InterruptedException {
    for (int t = 0; t < 15000 && !(page(activity) instanceof cc.view.WelcomeView); t += 100) {
      run(activity, 100);
    }
    for (int i = 0; i < 10 && page(activity) instanceof cc.view.WelcomeView; i++) {
      touch(activity, page(activity), new float[] {0.8f, 0.6f, 0.4f, 0.2f, 0.1f}, 0.5f);
      run(activity, 1000);
    }
  }

  /** The user's login: the first form's Login opens the login form, its fields are typed in their order, Login is tapped. */
  public static void login(Activity activity, String... userAndPassword) throws Exception {
    tap(activity, "form_login");
    run(activity, 1000);
    List<EditText> fields = new ArrayList<>();
    find(activity.getWindow().getDecorView(), EditText.class, fields);
    for (int i = 0; i < fields.size() && i < userAndPassword.length; i++) {
      fields.get(i).setText(userAndPassword[i]);
    }
    tap(activity, "MMU::User.Login");
  }

  /**
   * The device's running tasks, as ActivityManager.getRunningTasks reports them to the app: its activity
   * on top while one of its activities is resumed, and none of the app once it is paused (Home).
   */
  public static void runningTasks(Application app) {
    ShadowActivityManager tasks = Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityResumed(Activity activity) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = activity.getComponentName();
        tasks.setTasks(List.of(top));
      }

      @Override
      public void onActivityPaused(Activity activity) {
        tasks.setTasks(List.of());
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle state) {}

      @Override
      public void onActivityStarted(Activity activity) {}

      @Override
      public void onActivityStopped(Activity activity) {}

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

      @Override
      public void onActivityDestroyed(Activity activity) {}
    });
  }

  /** Hands the service's binder to the app's binds of the service's intent, as Android does for a bind of that service. */
  public static void bind(Application app, Service service) {
    Intent intent = new Intent(app, service.getClass());
    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(app, service.getClass()), service.onBind(intent));
  }

  /**
   * The screen turns off: Android sends SCREEN_OFF to the receivers registered for it, and creates and
   * shows the activity started last (the one in front), if any; returns the activity in front.
   */
  public static Activity screenOff(Activity activity) throws Exception {
    Application app = activity.getApplication();
    // When the screen turns off, Android pauses and stops the activity in front; here the activity
    // passed in is never paused or stopped, so its onPause does not run and the task list set by
    // runningTasks() still shows it.
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    ShadowLooper.idleMainLooper();
    Intent started = null;
    for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
      started = i;
    }
    if (started == null) {
      System.out.println("[RunApp] SCREEN_OFF started no activity");
      return activity;
    }
    Activity front = Robolectric.buildActivity(
        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
    run(front, 1000);
    return front;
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
      // the app's server (stand-in), and the device has its external storage (the app's temp folder) mounted
      // and reports its running tasks
      AppServer.start();
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      runningTasks(app);
      // Android creates the services that the app binds in the app's process: the one that the activity
      // starts and binds (icar.app.ECM.HCXY.SyncService), once the activity's onCreate returns (here the
      // launcher does it), the screen saver's, which the activity binds too, and the map's, bound by
      // map.view.DataLoader.
      ServiceController<icar.app.ECM.HCXY.SyncService> sync =
          Robolectric.buildService(icar.app.ECM.HCXY.SyncService.class);
      bind(app, sync.get());
      bind(app, Robolectric.setupService(cc.screensaver.ScreenSaverService.class));
      bind(app, Robolectric.setupService(map.service.MapService.class));
      ActivityController<? extends Activity> launch = Robolectric.buildActivity(cls, intent).create();
      sync.create();
      Activity activity = launch.start().postCreate(null).resume().visible().get();
      ShadowLooper.idleMainLooper();
      // Runs the main looper for a while (-Dapp.runMillis, default 8 s of looper time), so that timed pages move on.
      run(activity, Long.getLong("app.runMillis", 8000));
      // The user's part: the welcome pages are swiped away, so the first form shows; with
      // -Dapp.login=user:password the user logs in (login()).
      swipeWelcome(activity);
      String login = System.getProperty("app.login");
      if (login != null) {
        login(activity, login.split(":", 2));
        run(activity, 5000);
      }

      // -Dapp.screenOff: the device turns its screen off (screenOff()); what shows then is printed.
      if (System.getProperty("app.screenOff") != null) {
        activity = screenOff(activity);
        activityName = activity.getClass().getName();
      }

      View decor = activity.getWindow().getDecorView();
      dump(decor, "  ");
      android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        System.out.println("[RunApp] dialog shown:");
        dump(dialog.getWindow().getDecorView(), "  ");
      }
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
