/*
 * End-to-end Robolectric tests of the chat features. Each test starts CCActivity with its sync,
 * screensaver and map services bound, against the server that AppServer.start runs, and logs a
 * user in through the login form's postback. It then drives the chat forms with real touch and key
 * events. waitFor is the one polling loop: it idles the main looper and draws every window, so
 * forms lay out and sync threads progress. Helpers find elements by id in ChartView pages of the
 * activity or of the top popup dialog. Assertions read the user's files under
 * AppClient.tempDir/1001 (chat_*.dat, msg_*.dat, sending) written by the chat sync, plus shadowed
 * notifications and started intents.
 */
package cc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.car.CarPlayModule;
import cc.jni.JNIMain;
import cc.screensaver.ScreenSaverService;
import cc.sync.AppClient;
import cc.ui.MessageDialog;
import common.apkinfo.ActionItem;
import common.apkinfo.ApiResponse;
import common.apkinfo.DateTime;
import common.apkinfo.ErrorCode;
import common.apkinfo.FileCache;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.store.RecordStore;
import common.ui.view.EditField;
import common.ui.view.ItemStore;
import common.ui.view.Page;
import common.ui.view.TouchEvent;
import common.ui.view.ViewElement;
import common.util.KeyedList;
import common.util.Md5Util;
import icar.app.ECM.HCXY.CCActivity;
import icar.app.ECM.HCXY.SyncService;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import map.service.MapService;
import map.view.MapModulesEndToEndTest;
import map.view.MapView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;
import robo.AppServer;
import robo.RunApp;

/**
 * Chats and notices from the app's start with the stand-in server: the sync service's threads, the
 * chat list, the chat's flow and input, attachments and system notices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatEndToEndTest {
  /**
   * Started in start and destroyed in stop; helpers read the current form and window through
   * app.get().
   */
  public ActivityController<CCActivity> app;
  ServiceController<SyncService> sync;

  @Before
  public void start() throws Exception {
    AppServer.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Application ctx = RuntimeEnvironment.getApplication();
    RunApp.runningTasks(ctx);
    // as Android does (see robo.RunApp): the services that the activity starts and binds, and the
    // map's service, which a map (the track form's) binds
    sync = Robolectric.buildService(SyncService.class);
    RunApp.bind(ctx, sync.get());
    RunApp.bind(ctx, Robolectric.setupService(ScreenSaverService.class));
    RunApp.bind(ctx, Robolectric.setupService(MapService.class));
    // The activity is only created here; the sync service is created next, and only then is the
    // activity started and resumed, so its onCreate runs before SyncService.onCreate.
    app = Robolectric.buildActivity(CCActivity.class).create();
    sync.create();
    app.start().resume().visible();
    // Lets the work posted during resume run before a test starts tapping.
    ShadowLooper.idleMainLooper();
  }

  @After
  public void stop() {
    // The activity goes through pause, stop and destroy before the sync service is destroyed, the
    // reverse of the order in start.
    app.pause().stop().destroy();
    sync.destroy();
  }

  /** The login form's postback, with the values its Chart view posts. */
  public void login(String user, String password) {
    // The password is posted as the MD5 hex of its GBK bytes, not as plain text.
    NamedValue[] values = {new NamedValue("login::user", user), new NamedValue("login::password", Md5Util.md5Hex(password, "GBK"))};
    // This sender ignores every argument and answers with a response whose only entry is
    // PostbackValues. The dispatcher therefore gets the login values without a login form on
    // screen.
    RequestSender form = (action, type, id, data, timeout, context) -> {
      Result r = new Result();
      r.response = new KeyedList(1, KeyedList.defaultMatcher);
      r.response.put("PostbackValues", values);
      return r;
    };
    ActionItem postback = new ActionItem("", "Form.Postback", "MMU::User.Login", "");
    postback.parentId = "form_login::ContentView";
    // Dispatch must report OK at once; the looper is then idled so the work the login posts runs
    // before the caller goes on.
    assertEquals(ErrorCode.OK, AppClient.mainLogic.dispatcher.dispatch(postback, 0, '\1', null, form, null).type);
    ShadowLooper.idleMainLooper();
  }

  /** Runs the main looper and draws the windows, as the screen does, until c holds. */
  public boolean waitFor(BooleanSupplier c, long ms) throws Exception {
    View decor = app.get().getWindow().getDecorView();
    // One frame bitmap is reused for every round and every dialog; its pixels are never read, and
    // drawing only serves to make the views lay out and draw as on a screen.
    Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    // Each round runs 50 ms of looper time and also sleeps 50 ms of real time, so the service
    // threads get to run. ms counts rounds of 50 rather than wall time: 5000 means at most 100
    // rounds.
    for (long t = 0; t < ms && !c.getAsBoolean(); t += 50) {
      decor.draw(new Canvas(frame));
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        if (d.isShowing()) {
          d.getWindow().getDecorView().draw(new Canvas(frame));
        }
      }
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
      Thread.sleep(50);
    }
    // The condition is checked once more after the loop, so a state reached during the last round
    // still counts when the time is up.
    return c.getAsBoolean();
  }

  /**
   * Depth-first, parent before children, v itself included: the first match in that order wins,
   * and null comes back when none matches.
   */
  public static <T extends View> T find(View v, Class<T> cls) {
    if (cls.isInstance(v)) {
      return cls.cast(v);
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), cls);
      if (t != null) {
        return t;
      }
    }
    return null;
  }

  /** The view of the class in the popup form on top (the last one shown that still shows), else in the activity's form. */
  public <T extends View> T shown(Class<T> cls) {
    // reduce((a, b) -> b) keeps the last showing dialog in shown order, the one on top.
    Dialog d = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((a, b) -> b).orElse(null);
    T t = d != null ? find(d.getWindow().getDecorView(), cls) : null;
    // Falls back to the activity's window both when no popup shows and when the top popup has no
    // view of the class.
    return t != null ? t : find(app.get().getWindow().getDecorView(), cls);
  }

  static void tap(View v, int x, int y) {
    long now = SystemClock.uptimeMillis();
    // DOWN and UP share a down time and point and are 50 ms apart, so the pair reads as a click
    // rather than a drag.
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** The chart view of a shown popup form in which the element is laid out, or null. */
  static ChartView chartWith(String id) {
    // Dialogs are tried in shown order and only while showing; the first one whose chart lays the
    // element out wins.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      ChartView v = d.isShowing() ? chartWith(d.getWindow().getDecorView(), id) : null;
      if (v != null) {
        return v;
      }
    }
    return null;
  }

  static ChartView chartWith(View v, String id) {
    ViewElement e = v instanceof ChartView ? element(((ChartView) v).pages, id) : null;
    // A zero width means the element is in a page but not laid out yet. The search then goes on
    // into the children rather than returning a chart whose element cannot be tapped.
    if (e != null && e.getBounds().width() > 0) {
      return (ChartView) v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      ChartView c = chartWith(((ViewGroup) v).getChildAt(i), id);
      if (c != null) {
        return c;
      }
    }
    return null;
  }

  /** The chart of the activity's form (not of a popup) in which the element is laid out, or null. */
  ChartView inForm(String id) {
    return chartWith(app.get().getWindow().getDecorView(), id);
  }

  /** Taps the element of the activity's form once it is laid out. */
  void tapInForm(String id) throws Exception {
    // The failure message names the current form, which shows where the app had got to when the
    // element never appeared.
    assertTrue(id + " in " + app.get().getCurrentFormName(), waitFor(() -> inForm(id) != null, 10000));
    // inForm is called again rather than kept from the wait, so each call searches the window as
    // it is now.
    tap(inForm(id), element(inForm(id).pages, id));
  }

  /** Taps the element of a shown popup form once it is laid out. */
  void tapInPopup(String id) throws Exception {
    assertTrue(id, waitFor(() -> chartWith(id) != null, 10000));
    tap(chartWith(id), element(chartWith(id).pages, id));
  }

  /** Taps the middle of the element where its layout placed it. */
  static void tap(ChartView v, ViewElement e) {
    // The element's bounds are offset by its own scroll to get the view coordinates that the touch
    // needs.
    tap(v, e.getScrollX() + e.getBounds().centerX(), e.getScrollY() + e.getBounds().centerY());
  }

  void type(String id, String text) {
    // Sets the value through the element's action instead of keystrokes, then idles so the change
    // is handled before the next step.
    element(chartWith(id).pages, id).handleAction("value", text);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Pages are searched in store order; the first page holding the id wins.
   */
  public static ViewElement element(ItemStore pages, String id) {
    for (int i = 0; i < pages.getItemCount(); i++) {
      ViewElement e = pages.getItem(i).findElement(id);
      if (e != null) {
        return e;
      }
    }
    return null;
  }

  static boolean hasPage(ItemStore pages, String id) {
    return page(pages, id) != null;
  }

  static Page page(ItemStore pages, String id) {
    for (int i = 0; i < pages.getItemCount(); i++) {
      if (pages.getItem(i).matchesPageId(id)) {
        return pages.getItem(i);
      }
    }
    return null;
  }

  boolean notified(int id) {
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(nm).getNotification(id) != null;
  }

  File userFile(String name) {
    // 1001 is the logged-in demo user's id, the same id that showsUser expects on form_mine.
    return new File(AppClient.tempDir, "1001/" + name);
  }

  /** Whether the chat sync has kept chat 5001 (after its messages). */
  boolean synced() {
    // The chat file's existence is the only sign used that the chat sync has run for chat 5001.
    return userFile("chat_5001.dat").exists();
  }

  /** Once the chat has synced, home's Chat: the chat list, where a tap on chat 5001's row opens it in the message form. */
  FlowView openChat() throws Exception {
    assertTrue(waitFor(this::synced, 15000));
    tapChatRow();
    assertTrue(waitFor(() -> shown(FlowView.class) != null && hasPage(shown(FlowView.class).pages, "1"), 15000));
    return shown(FlowView.class);
  }

  /** Home's Chat: the chat list, where a tap on the first chat's row (chat 5001, once the chat sync has it) opens it. */
  public void tapChatRow() throws Exception {
    tapInForm("Btn0");
    assertTrue(waitFor(() -> inForm("rc0") != null, 15000));
    Rect row = element(inForm("rc0").pages, "rc0").getBounds();
    // Taps two thirds across the row at its vertical centre, the same point at which firstRowOpens
    // hit-tests the row's action.
    tap(inForm("rc0"), row.left + row.width() * 2 / 3, row.centerY());
  }

  /** Back, as Android sends it: to the window in front (the popup form on top, else the activity). */
  public static void back() {
    ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  /** A finger dragged down the flow by dy, which brings older messages into view. */
  static void drag(FlowView flow, int dy) {
    long now = SystemClock.uptimeMillis();
    // The drag starts a quarter of the way down, then makes ten moves 20 ms apart. dy * i / 10
    // multiplies before dividing, so no rounding builds up: dy = 300 moves through y+30, y+60 …
    // y+300, and UP comes at y+dy.
    int x = flow.getWidth() / 2, y = flow.getHeight() / 4;
    flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    for (int i = 1; i <= 10; i++) {
      flow.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
    }
    flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
  }

  /** Where in the flow as drawn now (in the message of this flow number, if one is given) a tap does the action with this tag (and value, if one is given). */
  static Point at(FlowView flow, String flowNumber, String tag, String value) {
    // Scans a 4-pixel grid row by row from the top left, hit-testing a click at each point. The
    // first point whose action matches wins, so with several matches the topmost one is returned.
    for (int y = 0; y < flow.getHeight(); y += 4) {
      for (int x = 0; x < flow.getWidth(); x += 4) {
        ActionItem a = flow.pages.hitTest(TouchEvent.CLICK, x, y, null, null);
        // A value or flow number of null means no check on it; with a flow number, the point must
        // also lie inside that message's page.
        if (a != null && a.matchesTag(tag) && (value == null || value.equals(a.value)) && (flowNumber == null || page(flow.pages, flowNumber).isInside(x, y))) {
          return new Point(x, y);
        }
      }
    }
    return null;
  }

  /**
   * Scrolls the flow to older messages until a tap somewhere does the action (in that message); where.
   * The whole suite's messages come after the seeded ones, so a seeded message can be several screens up;
   * a bubble in view may still be waiting for its attachment, so the first look waits longer.
   */
  Point scrollTo(FlowView flow, String flowNumber, String tag, String value) throws Exception {
    // At most 15 drags of a third of the flow's height. The first look waits 5000 rounds' worth,
    // later ones 500, and the loop stops as soon as a match is seen.
    for (int i = 0; i < 15 && !waitFor(() -> at(flow, flowNumber, tag, value) != null, i == 0 ? 5000 : 500); i++) {
      drag(flow, flow.getHeight() / 3);
    }
    // Looked up once more after the loop, because the flow may have moved between the last
    // successful check and now.
    Point p = at(flow, flowNumber, tag, value);
    assertTrue(tag, p != null);
    return p;
  }

  /** The view drawn as it is now. */
  static Bitmap drawn(View v) {
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(b));
    return b;
  }

  /** Whether the colours are alike: a picture's, and the picture drawn a little translucent. */
  static boolean alike(int a, int b) {
    // Each of red, green and blue must differ by less than 40; alpha is ignored. For example,
    // 0xFF2080C0 and 0xFF3A90B0 differ by 26, 16 and 16, so they count as alike.
    return Math.abs(Color.red(a) - Color.red(b)) < 40 && Math.abs(Color.green(a) - Color.green(b)) < 40 && Math.abs(Color.blue(a) - Color.blue(b)) < 40;
  }

  /** Whether the flow as drawn now shows the colour in the message of this flow number, besides its sender's picture. */
  static boolean shows(FlowView flow, String flowNumber, int colour) {
    Bitmap b = drawn(flow);
    Page message = page(flow.pages, flowNumber);
    for (int y = 0; message != null && y < b.getHeight(); y += 2) {
      for (int x = 0; x < b.getWidth(); x += 2) {
        ActionItem a = flow.pages.hitTest(TouchEvent.CLICK, x, y, null, null);
        // Points whose tap opens a Form.Popup, the sender's picture, are skipped so that picture's
        // colour cannot match. Sampling every second pixel keeps the scan short.
        if (message.isInside(x, y) && (a == null || !a.matchesTag("Form.Popup")) && alike(b.getPixel(x, y), colour)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Whether the form on top is this user's details form, with the user's name and picture (of one colour) from the server. */
  public boolean showsUser(String form, String guid, String name) {
    ChartView v = chartWith("Name");
    ViewElement pic = v == null ? null : element(v.pages, "Picture");
    // The expected colour is the pixel at (24, 24) of the server's picture file for the user, read
    // from stubs/data/res under the working directory; any one pixel stands for the whole
    // single-coloured picture.
    int colour = BitmapFactory.decodeFile(new File(System.getProperty("user.dir"), "stubs/data/res/user_" + guid + ".png").getPath()).getPixel(24, 24);
    // All three must hold: the form on top, the Name element's text, and the drawn colour at the
    // Picture element's centre, offset by its scroll as in tap.
    return pic != null && form.equals(app.get().getCurrentFormName()) && name.equals(element(v.pages, "Name").lookupText("text"))
        && alike(drawn(v).getPixel(pic.getScrollX() + pic.getBounds().centerX(), pic.getScrollY() + pic.getBounds().centerY()), colour);
  }

  /** Whether a message dialog shows on top with this text. */
  static boolean messageShown(String text) {
    // Only the latest dialog is examined, and only while it is a showing MessageDialog; otherwise
    // texts stays empty and the result is false.
    Dialog d = ShadowDialog.getLatestDialog();
    java.util.List<TextView> texts = new java.util.ArrayList<>();
    if (d instanceof MessageDialog && d.isShowing()) {
      RunApp.find(d.getWindow().getDecorView(), TextView.class, texts);
    }
    return texts.stream().anyMatch(t -> text.contentEquals(t.getText()));
  }

  /** Taps the flow's bubble whose tap does the action, scrolling to it. */
  void tapBubble(FlowView flow, String tag, String res) throws Exception {
    Point p = scrollTo(flow, null, tag, res);
    tap(flow, p.x, p.y);
  }

  void send(String text) {
    InputView input = shown(InputView.class);
    input.inputEdit.setText(text);
    // Taps the middle of the send item's rectangle, given in InputView coordinates, so the send
    // goes through the view's own touch handling.
    tap(input, input.sendItem.x + input.sendItem.width / 2, input.sendItem.y + input.sendItem.height / 2);
  }

  String[] queued() {
    // list() gives null when the sending folder does not exist; that counts as an empty queue.
    String[] names = userFile("sending").list();
    return names == null ? new String[0] : names;
  }

  /** Whether a tap on the chat list's first row opens the chat under this title. */
  boolean firstRowOpens(String title) {
    ChartView list = inForm("rc0");
    Rect row = list == null ? null : element(list.pages, "rc0").getBounds();
    ActionItem a = row == null ? null : list.pages.hitTest(TouchEvent.CLICK, row.left + row.width() * 2 / 3, row.centerY(), null, null);
    // The row's target holds entries of the form name[!attr!]value; the title must appear as the
    // ChatTitle entry.
    return a != null && a.target.contains("ChatTitle[!attr!]" + title);
  }

  @Test
  public void heldMessageIsNotifiedAndListedAndOpensInTheChatFlow() throws Exception {
    // no system notice is newer than the notice sync's last one: the chat's notice is the only one
    // (the system notice has its own test), whose action the app runs at resume
    FileCache.writeCached("efile://last_notify_t", DateTime.now().formatDateTime(), true, null, false);
    login("demo", "demo123");
    // Chat at once, before the chat has synced, and Back before its list could show; Chat again
    // a while after the chat has synced: the list
    tapInForm("Btn0");
    assertTrue(waitFor(() -> "form_chat".equals(app.get().getCurrentFormName()), 5000));
    back();
    assertTrue(waitFor(() -> "form_home".equals(app.get().getCurrentFormName()), 5000));
    // the user leaves the app (Home): the chat's messages come in a notice, whose intent is immutable,
    // as Android 12 and later require; a tap on it brings the app back on the chat list
    app.pause().stop();
    assertTrue(waitFor(() -> notified(SyncService.packageHash), 15000));
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(shadowOf(shadowOf(nm).getNotification(SyncService.packageHash).contentIntent).isImmutable());
    shadowOf(nm).getNotification(SyncService.packageHash).contentIntent.send();
    assertEquals(new ComponentName(app.get(), CCActivity.class), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    app.restart().resume();
    assertTrue(waitFor(() -> "form_chat".equals(app.get().getCurrentFormName()) && chartWith("rc0") != null, 5000));
    back();
    FlowView flow = openChat();
    // the row opens the chat; its first message (flow 1), limin's text, is in the flow, drawn with
    // its sender (the sender's picture opens the sender's details), once the flow is scrolled to it
    Point icon = scrollTo(flow, "1", "Form.Popup", null);
    ActionItem sender = flow.pages.hitTest(TouchEvent.CLICK, icon.x, icon.y, null, null);
    assertEquals("form_user_detail", sender.value);
    assertEquals("UserId[!attr!]1002", sender.target);
    tap(flow, icon.x, icon.y);
    assertTrue(waitFor(() -> showsUser("form_user_detail", "1002", "李敏"), 15000));
    back();
    assertTrue(waitFor(() -> "form_message".equals(app.get().getCurrentFormName()), 5000));
    // Back closes the chat: the chat list, where limin's next message shows with its unread count
    // (the chat left is no longer watched); Back again: the form before it, the app goes on
    back();
    assertTrue(waitFor(() -> "form_chat".equals(app.get().getCurrentFormName()) && !ShadowDialog.getLatestDialog().isShowing(), 5000));
    // A condition that never holds turns waitFor into a 1000-round pause that keeps the looper and
    // drawing going.
    waitFor(() -> false, 1000);
    // The nanoTime suffix keeps the text unique, since messages from earlier tests stay on the
    // server and could otherwise match.
    String text = "到了，在门口 " + System.nanoTime();
    sendAs("limin", "limin123", text);
    assertTrue(waitFor(() -> inForm("rc0") != null && element(inForm("rc0").pages, "Dot0") != null, 15000));
    waitFor(() -> false, 2000); // the count it shows stays (a watcher of the chat would have cleared it within a second)
    // The count is kept as a string in the chat file, so it is compared as "1".
    assertEquals("1", chat("5001").getValue("NewMsgsCount"));
    assertFalse(notified(SyncService.packageHash)); // the app is in front: no notice
    back();
    assertTrue(waitFor(() -> "form_home".equals(app.get().getCurrentFormName()), 5000));
    // opened again, the chat is followed as at its first open: limin's message shows in it and its
    // count goes; one's own text sent from it, and Home at once: the chat sync fetches it while the
    // app is not in front, with no notice and no count; back in the app, it shows in the flow; Back,
    // and limin's next message is counted
    FlowView again = openChat();
    // The message file gives the message's flow number, and the flow must then hold a page under
    // that number.
    assertTrue(waitFor(() -> hasPage(again.pages, record(message("text", text)).getValue("flow")), 5000));
    String mine = "我也到了 " + System.nanoTime();
    send(mine);
    app.pause().stop();
    // Waits until the message file exists and the chat's MsgFlow has reached that message's flow,
    // i.e. the chat sync has gone past it.
    assertTrue(waitFor(() -> message("text", mine) != null && record(message("text", mine)).getValue("flow").equals(chat("5001").getValue("MsgFlow")), 15000));
    assertFalse(notified(SyncService.packageHash)); // the chat sync notifies before it keeps the chat's MsgFlow
    assertEquals("0", chat("5001").getValue("NewMsgsCount"));
    app.restart().resume();
    assertTrue(waitFor(() -> hasPage(again.pages, record(message("text", mine)).getValue("flow")), 15000));
    back();
    assertTrue(waitFor(() -> inForm("rc0") != null && element(inForm("rc0").pages, "Dot0") == null, 5000));
    sendAs("limin", "limin123", "开门了");
    assertTrue(waitFor(() -> inForm("rc0") != null && element(inForm("rc0").pages, "Dot0") != null, 15000));
  }

  /** A member sends a text to chat 5001 from the member's own client: a login, then its upload (JNIMain's, as MessageSender does). */
  static void sendAs(String user, String password, String text) throws Exception {
    int net = JNIMain.CreateRequestAlone(0);
    // A separate request channel of JNIMain logs the member in. The field values follow the
    // header, each ended by \1, and the string is sent as GBK bytes like the app's own login.
    String login = String.format("Target=\"postback::MMU::User.Login\";DataFormat=\"StringTable\";FieldNames=\"user,password\";\1%s\1%s\1", user, Md5Util.md5Hex(password, "GBK"));
    ApiResponse r = new ApiResponse(JNIMain.RequestAlone(net, login.getBytes("GBK"), '\1'), "GBK");
    // The session id is read from the strings column whose field name is session:session_id.
    String session = r.strings.get(java.util.Arrays.asList(r.fieldNames).indexOf("session:session_id"));
    // An empty string from Upload is taken as success; the text goes to chat 5001 with an empty
    // body and a zero CRC.
    assertEquals("", JNIMain.Upload(net, false, String.format("Target=\"Resource.Upload\";SessionId64=\"%s\";DataTotalCRC32=\"0\";SuperId=\"5001\";ContentType=\"TEXT\";Text=\"%s\";", session, text), new byte[0], 8192));
    // The channel is released only when the upload succeeded; a failed assertion ends the test
    // first.
    JNIMain.ReleaseRequestAlone(net);
  }

  /** The id of the user's message file in the chat's folder whose field has the value, or null. */
  String message(String field, String value) {
    return message(m -> value.equals(m.getValue(field)));
  }

  /** The id of the user's first message file in the chat's folder that matches, or null. */
  String message(Predicate<RecordStore> match) {
    // Only names starting with msg_ are loaded; the first match in list() order wins, which the
    // file system decides.
    for (String n : userFile("").list()) {
      RecordStore m = new RecordStore(userFile(n).getPath(), app.get().getPackageName());
      if (n.startsWith("msg_") && m.load() && match.test(m)) {
        return m.getValue("id");
      }
    }
    return null;
  }

  /** The id of another member's message of the type (a seeded one: the suite's own uploads are newer), once the chat sync has it. */
  String incoming(String type) {
    // A sender other than 1001 excludes the logged-in user's own uploads.
    return message(m -> type.equals(m.getValue("ContentType")) && !"1001".equals(m.getValue("sender")));
  }

  RecordStore record(String id) {
    RecordStore m = new RecordStore(userFile("msg_" + id + ".dat").getPath(), app.get().getPackageName());
    // Fails the test if the message file is missing or does not load.
    assertTrue(m.load());
    return m;
  }

  @Test
  public void typedMessageIsUploadedAndReadBackIntoTheChatFlow() throws Exception {
    login("demo", "demo123");
    FlowView flow = openChat();
    String text = "收到，马上出发 " + System.nanoTime();
    ((NotificationManager) app.get().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    send(text);
    // Sending clears the input field at once, before the upload finishes.
    assertEquals("", shown(InputView.class).inputEdit.getText().toString());
    // uploaded, then read back from the server by the chat sync and shown under its flow number
    assertTrue(waitFor(() -> message("text", text) != null, 15000));
    RecordStore msg = record(message("text", text));
    assertEquals("1001", msg.getValue("sender"));
    assertTrue(waitFor(() -> hasPage(flow.pages, msg.getValue("flow")), 5000));
    // An empty sending folder means the upload queue has drained.
    assertEquals(0, queued().length);
    // its sender's picture shows the user's own details
    Point icon = scrollTo(flow, msg.getValue("flow"), "Form.Popup", null);
    tap(flow, icon.x, icon.y);
    assertTrue(waitFor(() -> showsUser("form_mine", "1001", "演示用户"), 15000));
    assertFalse(notified(SyncService.packageHash)); // no notice of one's own message
  }

  @Test
  public void emptyMessageIsNotSent() throws Exception {
    login("demo", "demo123");
    openChat();
    send("");
    // With empty text nothing reaches the sending folder.
    assertEquals(0, queued().length);
  }

  /** The resource id of the chat's message of the type, once its flow entry has downloaded the attachment. */
  String attachment(String type) throws Exception {
    assertTrue(waitFor(() -> incoming(type) != null, 15000));
    String res = record(incoming(type)).getValue("content");
    // The .res file in tempDir is the downloaded attachment; the thumbnail and the viewers use it.
    assertTrue(waitFor(() -> new File(AppClient.tempDir, res + ".res").exists(), 25000)); // the downloader's round is 10 s
    return res;
  }

  @Test
  public void pictureAttachmentDownloadsAndOpens() throws Exception {
    login("demo", "demo123");
    FlowView flow = openChat();
    String res = attachment("PICTURE");
    // The thumbnail is expected within a second of the attachment itself.
    assertTrue(waitFor(() -> new File(AppClient.tempDir, res + ".thumb").exists(), 1000));
    // its bubble shows the picture (of one colour)
    String flowNumber = record(message("content", res)).getValue("flow");
    scrollTo(flow, flowNumber, "Picture.View", res);
    // Pixel (0, 0) gives the single colour of the downloaded picture.
    int colour = BitmapFactory.decodeFile(new File(AppClient.tempDir, res + ".res").getPath()).getPixel(0, 0);
    assertTrue(waitFor(() -> shows(flow, flowNumber, colour), 5000));
    Point p = scrollTo(flow, flowNumber, "Picture.View", res); // where it is now: the flow moves as its pictures load
    tap(flow, p.x, p.y);
    assertTrue(waitFor(() -> shown(PictureView.class) != null, 5000));
    // The picture view is opened with the file path it shows, stored in the session store.
    assertEquals(new File(AppClient.tempDir, res + ".res").getPath(), AppClient.sessionStore.get("CurrentPicture.FilePath"));
    // the picture view's button opens the picture's file in another app
    tapInPopup("ExView");
    assertTrue(waitFor(() -> shadowOf(app.get()).peekNextStartedActivity() != null, 5000));
    Intent view = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("image/*", view.getType());
    assertEquals(Uri.fromFile(new File(AppClient.tempDir, res + ".res")), view.getData());
  }

  @Test
  public void videoAttachmentDownloadsAndStartsAViewer() throws Exception {
    login("demo", "demo123");
    FlowView flow = openChat();
    String res = attachment("VIDEO");
    tapBubble(flow, "Video.ExView", res);
    assertTrue(waitFor(() -> shadowOf(app.get()).peekNextStartedActivity() != null, 5000));
    Intent view = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("video/*", view.getType());
    assertEquals(Uri.fromFile(new File(AppClient.tempDir, res + ".res")), view.getData());
    // once the chat's attachments are down, Back closes the chat: the chat list, where the chat
    // read has no unread count
    attachment("PICTURE");
    attachment("TRACK");
    back();
    // A read chat has no Dot0 unread marker on its row.
    assertTrue(waitFor(() -> inForm("rc0") != null && element(inForm("rc0").pages, "Dot0") == null, 2000));
  }

  @Test
  public void trackAttachmentOpensTheTrackFormPlayingIt() throws Exception {
    login("demo", "demo123");
    FlowView flow = openChat();
    String res = attachment("TRACK");
    tapBubble(flow, "Track.View", res);
    // The track form's player thread is published in CarPlayModule's context under
    // CarTrackPlayThread.
    assertTrue(waitFor(() -> shown(MapView.class) != null && CarPlayModule.context.get("CarTrackPlayThread") != null, 5000));
    assertTrue(waitFor(() -> MapModulesEndToEndTest.hasOverlay(shown(MapView.class), 1), 10000)); // the track's line
    assertEquals(new File(AppClient.tempDir, res + ".res").getPath(), app.get().getFormValue("form_track_play", "{#Value:TrackFilePath#}"));
    tapInPopup("PlayBtn"); // the form's playback bar: the car icon moves along the line
    assertTrue(waitFor(() -> MapModulesEndToEndTest.carShown(shown(MapView.class)) != null, 10000));
    // The thread is kept before Back, so the test can still check it after the form has closed.
    Thread player = (Thread) CarPlayModule.context.get("CarTrackPlayThread");
    back(); // closing the form stops the playback
    assertTrue(waitFor(() -> !player.isAlive(), 5000));
  }

  RecordStore chat(String id) {
    RecordStore c = new RecordStore(userFile("chat_" + id + ".dat").getPath(), app.get().getPackageName());
    // The result of load is ignored here; callers poll values that appear once the sync writes the
    // file.
    c.load();
    return c;
  }

  @Test
  public void chatSettingsAddAndRemoveAMemberAndSetTheTitle() throws Exception {
    login("demo", "demo123");
    assertTrue(waitFor(this::synced, 15000));
    // Opens the chat list form directly through a posted action rather than through home's button.
    app.get().postAction(30, new ActionItem("", "Form.Activate", "form_chat", ""), 0);
    assertTrue(waitFor(() -> shown(ChartView.class) != null && element(shown(ChartView.class).pages, "IconRc0") != null
        && element(shown(ChartView.class).pages, "IconRc0").getBounds().width() > 0, 5000));
    tap(shown(ChartView.class), element(shown(ChartView.class).pages, "IconRc0"));
    // the settings form of chat 5001: its members (a tap on one shows their details, each open its
    // own member: limin, demo, the owner, first, and limin again), then the invite form, where user
    // 1003 is typed in
    for (String[] m : new String[][] {{"rc1", "1002", "李敏"}, {"rc0", "1001", "演示用户"}, {"rc1", "1002", "李敏"}}) {
      tapInPopup(m[0]);
      assertTrue(waitFor(() -> showsUser("form_user_detail", m[1], m[2]), 15000));
      back();
      assertTrue(waitFor(() -> "form_chat_setting".equals(app.get().getCurrentFormName()), 5000));
    }
    tapInPopup("rcAdd");
    assertTrue(waitFor(() -> chartWith("UserIds") != null, 10000));
    type("UserIds", "1003");
    tapInPopup("Ok");
    // After the invite, the settings show a remove cell and a third member cell, rc2.
    assertTrue(waitFor(() -> chartWith("rcRemove") != null && chartWith("rc2") != null, 10000));
    // The chat file's Users list must contain exactly 1002 and 1003, in that order.
    assertTrue(waitFor(() -> "1002,1003".equals(chat("5001").getValue("Users")), 15000));
    // the owner removes the new member: the remove cell shows the removing grid, whose cell removes
    tapInPopup("rcRemove");
    // While in removing mode, the add cell is gone from the grid.
    assertTrue(waitFor(() -> chartWith("rcAdd") == null, 5000));
    tapInPopup("rc2");
    assertTrue(waitFor(() -> chartWith("rcAdd") != null && chartWith("rc2") == null, 10000));
    // the title is typed into its field, which a tap focuses, and saved
    String title = "车队群 " + System.nanoTime() % 1000;
    EditText field = (EditText) ((EditField) element(chartWith("Title").pages, "Title")).getView();
    assertTrue(waitFor(field::isShown, 5000));
    int[] at = new int[2];
    field.getLocationInWindow(at);
    // Taps the field's centre in window coordinates on the root view, so focus comes from a real
    // touch rather than requestFocus.
    tap(field.getRootView(), at[0] + field.getWidth() / 2, at[1] + field.getHeight() / 2);
    assertTrue(field.hasFocus());
    field.setText(title);
    assertTrue(waitFor(() -> field.isShown() && title.equals(field.getText().toString()), 1000));
    tapInPopup("Save");
    assertTrue(waitFor(() -> title.equals(chat("5001").getValue("title")), 15000));
    assertTrue(waitFor(() -> ("聊天名称已改为 " + title).equals(ShadowToast.getTextOfLatestToast()), 5000)); // the server's toast
    // The chat file shows that the member added earlier is gone after the remove.
    assertEquals("1002", chat("5001").getValue("Users"));
    // Back closes the settings: the chat list, under the new title
    back();
    assertTrue(waitFor(() -> "form_chat".equals(app.get().getCurrentFormName()) && !ShadowDialog.getLatestDialog().isShowing(), 5000));
    // The new title must be the one on the chat list's first row.
    assertTrue(waitFor(() -> firstRowOpens(title), 5000));
  }

  @Test
  public void noticeIsNotifiedAndShowsItsTextAfterResume() throws Exception {
    login("wang", "wang123"); // a user with no chats: the notice's action is the only one left for resume
    assertTrue(waitFor(() -> "form_home".equals(app.get().getCurrentFormName()), 5000));
    app.pause().stop(); // the user leaves the app
    assertTrue(waitFor(() -> notified(1), 15000));
    // the user taps the notification: its content intent brings the app back
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // Notice id 1 is the system notice, apart from the chat notices under packageHash.
    shadowOf(nm).getNotification(1).contentIntent.send();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(new ComponentName(app.get(), CCActivity.class), started.getComponent());
    app.restart().resume();
    // the notice's action: its text in a message
    assertTrue(waitFor(() -> messageShown("欢迎使用 HCXY"), 5000));
  }
}
