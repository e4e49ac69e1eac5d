package zzscratch;

import android.view.View;
import android.view.ViewGroup;
import cc.sync.AppClient;
import icar.app.ECM.HCXY.CCActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import robo.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchRun {
  @Test
  public void run() throws Exception {
    AppServer.start();
    CCActivity a = Robolectric.buildActivity(CCActivity.class).setup().get();
    File f = null;
    for (int i = 0; i < 100; i++) {
      ShadowLooper.idleMainLooper();
      f = new File(AppClient.tempDir, "form_main.xml");
      if (f.exists()) break;
      Thread.sleep(100);
    }
    System.out.println("tempDir=" + AppClient.tempDir + " exists=" + f.exists() + " files=" + java.util.Arrays.toString(new File(AppClient.tempDir).list()));
    for (String n : new String[] {"form_main", "form_login", "form_about"}) {
      File g = new File(AppClient.tempDir, n + ".xml");
      if (g.exists()) AppClient.appStore.put("forms/" + n, new String(Files.readAllBytes(g.toPath()), "GBK"));
    }
    a.postAction(1, null, 0);
    for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(100); }
    dump(a.getWindow().getDecorView(), "");
  }
  static void dump(View v, String ind) {
    System.out.println(ind + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
  }
}
