/*
 * Drives the running app through its chat input and app list end to end, over Robolectric shadows
 * for the camera, gallery, clipboard, SMS and contacts. Each test starts signed in and opens a
 * chat or the app list. It taps a ChartView element found by its id, then answers the activity or
 * dialog the app starts. It then polls with waitFor until the result shows: the user's own message
 * comes back through the chat sync, or the clipboard, intent or SMS is checked. All helpers share
 * the one ChatEndToEndTest in `app`, started and logged in before each test and stopped after it.
 * Static state carries test data into app code, so it must be set before the result that reads it
 * is delivered: Gallery.picked, and the note file in AppClient.tempDir.
 */
package cc.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import cc.sync.ActionRouter;
import cc.sync.AppClient;
import cc.sync.InputActionsTest;
import cc.sync.ShareSmsTest;
import cc.ui.ConfirmDialog;
import cc.ui.DateTimeDialog;
import cc.ui.SoundPlayer;
import common.apkinfo.ActionItem;
import common.apkinfo.DateTime;
import common.ui.view.DrawView;
import common.ui.view.ElementStyle;
import common.ui.view.TouchEvent;
import common.ui.view.ViewElement;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import map.view.MapModulesEndToEndTest;
import map.view.MapView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * What the chat input and the app list reach from the app's start with the stand-in server: the
 * More panel's gallery, camera and video, the emotion panel, a message's copy menu, and the share
 * form. Robolectric's shadows stand for the camera, gallery, clipboard, SMS and contacts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatInputEndToEndTest {
  /** The app as the chat end-to-end test starts it, and its helpers. */
  final ChatEndToEndTest app = new ChatEndToEndTest();

  /** The gallery's media store: the picked picture's file. */
  public static class Gallery extends ShareSmsTest.Contacts {
    /**
     * Path that every query returns as its single row; it must be set before the gallery result is
     * delivered, or the cursor's one value is null.
     */
    static String picked;

    @Override
    public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
      // Takes the columns the app asks for and adds one row holding only the path, ignoring the
      // Uri, selection and order; MatrixCursor.addRow rejects a row whose length differs from the
      // column count, so this serves one-column queries.
      MatrixCursor c = new MatrixCursor(cols);
      c.addRow(new Object[] {picked});
      return c;
    }
  }

  @Before
  public void start() throws Exception {
    // Every test here begins signed in, so the chats and the More panel are reachable.
    app.start();
    app.login("demo", "demo123");
  }

  @After
  public void stop() {
    app.stop();
  }

  /** Taps the More panel's button. */
  void tapMore(String id) throws Exception {
    // Taps the centre of the input's more item, waits until the panel has the element and it has
    // been laid out with a positive width (before that its tap spot is empty), then taps it; the
    // assert message carries the id so a timeout names the missing button.
    InputView input = app.shown(InputView.class);
    ChartView panel = input.chartView;
    ChatEndToEndTest.tap(input, input.moreItem.x + input.moreItem.width / 2, input.moreItem.y + input.moreItem.height / 2);
    assertTrue(id, app.waitFor(() -> ChatEndToEndTest.element(panel.pages, id) != null
        && ChatEndToEndTest.element(panel.pages, id).getBounds().width() > 0, 5000));
    ChatEndToEndTest.tap(panel, ChatEndToEndTest.element(panel.pages, id));
  }

  /** The More panel's button: the activity it starts for a result. */
  IntentForResult more(String id) throws Exception {
    tapMore(id);
    // The wait only peeks, leaving the intent queued; get then removes it, so a later call sees
    // only the next activity started.
    assertTrue(app.waitFor(() -> shadowOf(app.app.get()).peekNextStartedActivityForResult() != null, 5000));
    return shadowOf(app.app.get()).getNextStartedActivityForResult();
  }

  static void write(String path, byte[] data) throws IOException {
    // Overwrites the file with the bytes, creating it if it is missing.
    try (FileOutputStream out = new FileOutputStream(path)) {
      out.write(data);
    }
  }

  static void picture(String path, int color) throws IOException {
    // A 64×48 PNG of one solid colour, so a pixel sampled anywhere in the shown picture can be
    // compared with that colour.
    Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    try (FileOutputStream out = new FileOutputStream(path)) {
      b.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /**
   * The id of the user's own message of the type sent since the time (the server keeps the other
   * tests' messages), once the chat sync has it.
   */
  String mine(String type, long since) {
    // Matches on content type, sender "1001" and a sent time no earlier than one second before
    // since, so a time kept to the whole second still matches: since 10:00:05.700 accepts a
    // message stamped 10:00:05.
    return app.message(m -> type.equals(m.getValue("ContentType")) && "1001".equals(m.getValue("sender"))
        && DateTime.fromString(m.getValue("sent")).toMillis() >= since - 1000);
  }

  /** A finger on the element's middle, moved by dy (a recorder records while it is held). */
  static void finger(ChartView v, ViewElement e, int action, int dy) {
    // Down and event time are both now, so each event stands alone; the point is the element's
    // bounds centre offset by its scroll, and dy shifts it vertically (negative is up).
    long now = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, e.getScrollX() + e.getBounds().centerX(), e.getScrollY() + e.getBounds().centerY() + dy, 0));
  }

  /** The microphone: it hears a voice of amplitude 10000, the recorder's level 7. */
  @Implements(MediaRecorder.class)
  public static class Microphone extends ShadowMediaRecorder {
    @Implementation
    protected int getMaxAmplitude() {
      // A constant amplitude keeps the level the prompt shows the same on every poll; the test
      // reads that level back as the prompt style's cornerRadius of 7.
      return 10000;
    }
  }

  /** The sound pool of the app's Voice.Play player, once it has been asked to play. */
  static SoundPool voicePool() {
    try {
      // Reads two private fields by reflection: ActionRouter's voice player from
      // AppClient.mainLogic.dispatcher, then that player's soundPool; a missing field becomes an
      // AssertionError, so the test fails rather than errors.
      Field voice = ActionRouter.class.getDeclaredField("voice");
      Field pool = SoundPlayer.class.getDeclaredField("soundPool");
      voice.setAccessible(true);
      pool.setAccessible(true);
      return (SoundPool) pool.get(voice.get(AppClient.mainLogic.dispatcher));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Whether the player has loaded the file (as a sound pool says once it has loaded it). */
  static boolean loaded(String path) {
    try {
      // Marking the path loaded on the shadow pool throws while the pool is still null or has not
      // been asked for this path; either exception counts as not yet, so waitFor polls again.
      shadowOf(voicePool()).notifyPathLoaded(path, true);
      return true;
    } catch (NullPointerException | IllegalArgumentException notYet) {
      return false;
    }
  }

  @Test
  @Config(shadows = Microphone.class)
  public void galleryPictureWithAVoiceNoteIsSentToTheChat() throws Exception {
    app.openChat();
    // ChoosePicture starts a GET_CONTENT activity for a result; the test plays the gallery by
    // answering it.
    IntentForResult pick = more("ChoosePicture");
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    Gallery.picked = new File(AppClient.tempDir, "gallery_photo.png").getPath();
    picture(Gallery.picked, 0xFF3080F0);
    // The picture file and the provider under MediaStore's authority must both exist before the
    // result arrives, because the app resolves the returned content Uri by querying it; Gallery
    // ignores the Uri's row number.
    Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    shadowOf(app.app.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    // the upload form: the picked picture (FILE), a recorder; a note held for more than a second is kept and shows
    assertTrue(app.waitFor(() -> ChatEndToEndTest.chartWith("Picture") != null, 10000));
    // Deleted first, so every exists check below reflects only this test's recordings.
    File note = new File(AppClient.tempDir, "upload.voc");
    note.delete();
    ChartView form = ChatEndToEndTest.chartWith("Voice");
    ViewElement voice = ChatEndToEndTest.element(form.pages, "Voice");
    // The activity's promptStyle is the object the recording prompt draws from; it is kept to read
    // its hint, text, showText and cornerRadius later.
    ElementStyle prompt = app.app.get().promptStyle;
    // a short tap (the touch detector's CLICK, not UP) ends the recording at once: the prompt goes, no note is kept
    finger(form, voice, MotionEvent.ACTION_DOWN, 0);
    write(note.getPath(), new byte[600]); // what the microphone records (Robolectric's MediaRecorder writes nothing)
    Thread.sleep(300);
    finger(form, voice, MotionEvent.ACTION_UP, 0);
    // No DrawView under the form's root view means the recording prompt has gone.
    assertTrue(app.waitFor(() -> ChatEndToEndTest.find(form.getRootView(), DrawView.class) == null && !note.exists(), 2000));
    // so does a flick off it (a release within 350 ms, the detector's STROKE)
    finger(form, voice, MotionEvent.ACTION_DOWN, 0);
    write(note.getPath(), new byte[600]);
    // A move two element heights up, then the release, with no pause between, so the release comes
    // well inside 350 ms.
    finger(form, voice, MotionEvent.ACTION_MOVE, -2 * voice.getBounds().height());
    finger(form, voice, MotionEvent.ACTION_UP, -2 * voice.getBounds().height());
    assertTrue(app.waitFor(() -> ChatEndToEndTest.find(form.getRootView(), DrawView.class) == null && !note.exists(), 2000));
    // held past a second, a note is kept; its delete (FILE, Delete mode) asks first, and 是 deletes it: its FILE shows it gone
    finger(form, voice, MotionEvent.ACTION_DOWN, 0);
    write(note.getPath(), new byte[600]);
    // A condition that is never true turns waitFor into a 1.5 s wait, past the one second a note
    // must be held to be kept.
    app.waitFor(() -> false, 1500);
    finger(form, voice, MotionEvent.ACTION_UP, 0);
    // The delete asks first, so the note must still exist while the dialog shows.
    app.tapInPopup("VoiceDelete");
    assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
    assertTrue(note.exists());
    InputActionsTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是").performClick();
    // Taken before the wait; a centre that no longer hits the element shows that its FILE has gone
    // from the form.
    ViewElement noteFile = ChatEndToEndTest.element(form.pages, "VoiceNote");
    assertTrue(app.waitFor(() -> !note.exists() && !noteFile.hitTest(noteFile.getBounds().centerX(), noteFile.getBounds().centerY()), 5000));
    // A separate thread writes the note 300 ms later, while the test thread waits in waitFor for
    // the prompt, so the file appears during the hold as a recorder's would.
    new Thread(() -> {
      try {
        Thread.sleep(300);
        write(note.getPath(), new byte[600]);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }).start();
    // held, the prompt shows over the form with the seconds and the level; moved out, the cancel state; back in, done
    finger(form, voice, MotionEvent.ACTION_DOWN, 0);
    // The hint must hold a whole number of seconds, and cornerRadius carries the level that
    // Microphone's constant amplitude gives.
    assertTrue(app.waitFor(() -> ChatEndToEndTest.find(form.getRootView(), DrawView.class) != null && prompt.hint.matches("已录音\\d+秒") && prompt.cornerRadius == 7, 15000));
    assertEquals("松开完成录音", prompt.text);
    // The first move keeps the finger on the element's edge; the second puts it two heights above,
    // outside the element, which switches to the cancel state.
    finger(form, voice, MotionEvent.ACTION_MOVE, -voice.getBounds().height());
    finger(form, voice, MotionEvent.ACTION_MOVE, -2 * voice.getBounds().height());
    assertTrue(app.waitFor(() -> prompt.showText && "松开取消录音".equals(prompt.text), 10000));
    // Back at dy 0 the finger is over the element again, so the prompt returns to its done text
    // with showText off.
    finger(form, voice, MotionEvent.ACTION_MOVE, 0);
    assertTrue(app.waitFor(() -> !prompt.showText && "松开完成录音".equals(prompt.text), 10000));
    // released, the prompt goes and the note is kept
    finger(form, voice, MotionEvent.ACTION_UP, 0);
    assertTrue(app.waitFor(() -> ChatEndToEndTest.find(form.getRootView(), DrawView.class) == null, 10000));
    assertTrue(note.exists());
    // the note's FILE plays it (Voice.Play, through the app's SoundPlayer)
    app.tapInPopup("VoiceNote");
    // loaded polls until the app's pool has asked for the note's path; wasPathPlayed then shows a
    // play followed the load.
    assertTrue(app.waitFor(() -> loaded(note.getPath()), 15000));
    assertTrue(shadowOf(voicePool()).wasPathPlayed(note.getPath()));
    // Taken just before Send, so mine finds only this upload's messages.
    long sent = System.currentTimeMillis();
    app.tapInPopup("Send");
    // One Send gives two messages: the picture and the voice note.
    assertTrue(app.waitFor(() -> mine("PICTURE", sent) != null && mine("VOICE", sent) != null, 15000));
    assertTrue(app.waitFor(() -> !note.exists(), 5000)); // the note was this upload's: the next one goes without it
    assertTrue(app.waitFor(() -> "0".equals(app.chat("5001").getValue("NewMsgsCount")), 5000)); // one's own uploads: no count
  }

  /** Whether the upload form shows the picture (of one colour). */
  boolean uploadShows(int colour) {
    ChartView form = ChatEndToEndTest.chartWith("Picture");
    // Null while the form or its Picture element is missing, so the check can be polled until the
    // form appears.
    ViewElement e = form == null ? null : ChatEndToEndTest.element(form.pages, "Picture");
    // Renders the form and samples the pixel at the Picture element's centre, offset by its
    // scroll.
    return e != null && ChatEndToEndTest.alike(ChatEndToEndTest.drawn(form).getPixel(e.getScrollX() + e.getBounds().centerX(), e.getScrollY() + e.getBounds().centerY()), colour);
  }

  @Test
  public void cameraPictureCanBeRetakenAndIsSentToTheChat() throws Exception {
    FlowView flow = app.openChat();
    IntentForResult shot = more("CameraCapture");
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
    // The app names the output file; the test writes the picture there as a camera would, and
    // answers with null data because the picture is already in that file.
    Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    picture(out.getPath(), 0xFF30C060);
    File note = new File(AppClient.tempDir, "upload.voc");
    // A note left by an earlier upload; the final assert shows that the form cleared it rather
    // than sending it.
    write(note.getPath(), new byte[600]); // an earlier upload's voice note
    shadowOf(app.app.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
    assertTrue(app.waitFor(() -> uploadShows(0xFF30C060), 10000));
    // the upload form's camera (CAMERA) takes the picture again into the same file: the form shows the new one
    app.tapInPopup("Camera");
    assertTrue(app.waitFor(() -> shadowOf(app.app.get()).peekNextStartedActivityForResult() != null, 5000));
    IntentForResult again = shadowOf(app.app.get()).getNextStartedActivityForResult();
    assertEquals(103, again.requestCode);
    // The retake reuses the first shot's output Uri, so writing the new colour to the same path is
    // what the form reloads.
    assertEquals(out.toString(), again.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
    picture(out.getPath(), 0xFF7040E0);
    shadowOf(app.app.get()).receiveResult(again.intent, Activity.RESULT_OK, null);
    assertTrue(app.waitFor(() -> uploadShows(0xFF7040E0), 5000));
    long sent = System.currentTimeMillis();
    app.tapInPopup("Send");
    assertTrue(app.waitFor(() -> mine("PICTURE", sent) != null, 15000));
    // read back into the chat flow, where its bubble shows it
    String flowNumber = app.record(mine("PICTURE", sent)).getValue("flow");
    assertTrue(app.waitFor(() -> ChatEndToEndTest.shows(flow, flowNumber, 0xFF7040E0), 10000));
    // the form cleared the earlier note (its FILE's Clear): the picture went alone
    assertNull(mine("VOICE", sent));
  }

  @Test
  public void recordedVideoIsUploadedToTheChat() throws Exception {
    app.openChat();
    IntentForResult rec = more("VideoCapture");
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
    Uri out = rec.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // Copies a real mp4 from the project's stubs directory into the output file, so the upload
    // carries actual video bytes.
    write(out.getPath(), Files.readAllBytes(new File(System.getProperty("user.dir"), "stubs/data/res/drive.mp4").toPath()));
    long sent = System.currentTimeMillis();
    shadowOf(app.app.get()).receiveResult(rec.intent, Activity.RESULT_OK, null);
    // queued, uploaded (Resource.Upload) and read back from the server by the chat sync
    assertTrue(app.waitFor(() -> mine("VIDEO", sent) != null, 15000));
    // An empty queue means the upload left the send queue after it reached the server.
    assertEquals(0, app.queued().length);
  }

  /** Picks the day in the date field's picker. */
  void day(int year, int month, int day) throws Exception {
    app.tapInPopup("Day");
    assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DateTimeDialog, 5000));
    View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // DatePicker months count from 0, the helper's from 1: day(2026, 12, 2) calls updateDate(2026,
    // 11, 2).
    ChatEndToEndTest.find(picker, DatePicker.class).updateDate(year, month - 1, day);
    InputActionsTest.button(picker, "选择").performClick();
    // The field's value has no zero padding: year 2026, month 12, day 2 gives "2026-12-2".
    String sent = year + "-" + month + "-" + day;
    assertTrue(app.waitFor(() -> sent.equals(app.app.get().getFormFieldValue("form_track_getfile::ResultView::Result::Day")), 5000));
  }

  @Test
  public void trackOfACarOnADayIsSentToTheChatAndPlays() throws Exception {
    FlowView flow = app.openChat();
    tapMore("TrackGetFile");
    // the track form: the plate pads, as on the track query form
    String[][] keys = {{"rc8", "京"}, {"rc10", "京A"}, {"rc1", "京A1"}, {"rc2", "京A12"}, {"rc3", "京A123"}, {"rc4", "京A1234"}, {"rc5", "京A12345"}};
    for (String[] k : keys) {
      app.tapInPopup(k[0]);
      // Each value is awaited before the next key, so a lost tap fails at its own key, which the
      // assert message names.
      assertTrue(k[0], app.waitFor(() -> k[1].equals(app.app.get().getFormProperty("form_track_getfile::PlateNO")), 5000));
      app.waitFor(() -> false, 200); // the pad that the key brings is shown
    }
    // a day with no track of the car is refused: the server's text, and the form stays
    day(2026, 12, 2);
    app.tapInPopup("Send");
    // The refusal names the plate and the day in the same unpadded form as the Day field.
    assertTrue(app.waitFor(() -> ChatEndToEndTest.messageShown("这一天没有这辆车的轨迹: 京A12345 2026-12-2"), 10000));
    // Closes the message and leaves the track form open for the second day.
    ChatEndToEndTest.back();
    // the day of its track: the form closes, and the track is the user's TRACK message in the chat
    day(2026, 12, 1);
    long sent = System.currentTimeMillis();
    app.tapInPopup("Send");
    // form_message being current again shows that the track form closed.
    assertTrue(app.waitFor(() -> mine("TRACK", sent) != null && "form_message".equals(app.app.get().getCurrentFormName()), 15000));
    String res = app.record(mine("TRACK", sent)).getValue("content");
    // The TRACK message's content names a resource that the downloader saves in tempDir as content
    // plus ".res"; 25 s spans more than two of its rounds.
    assertTrue(app.waitFor(() -> new File(AppClient.tempDir, res + ".res").exists(), 25000)); // the downloader's round is 10 s
    // its bubble plays it as a seeded track plays: the track's line, and the car moving along it
    app.tapBubble(flow, "Track.View", res);
    // Waits for the map to show with its overlay before Play is tapped.
    assertTrue(app.waitFor(() -> app.shown(MapView.class) != null && MapModulesEndToEndTest.hasOverlay(app.shown(MapView.class), 1), 15000));
    app.tapInPopup("PlayBtn");
    assertTrue(app.waitFor(() -> MapModulesEndToEndTest.carShown(app.shown(MapView.class)) != null, 10000));
  }

  @Test
  public void emotionPanelPutsItsEmotionIntoTheInput() throws Exception {
    app.openChat();
    InputView input = app.shown(InputView.class);
    // The face item opens the emotion tabs; e0 is awaited until it has a width, since an element
    // with no laid-out bounds cannot be hit.
    ChatEndToEndTest.tap(input, input.faceItem.x + input.faceItem.width / 2, input.faceItem.y + input.faceItem.height / 2);
    assertTrue(app.waitFor(() -> ChatEndToEndTest.element(input.emoTabView.tabModel, "e0") != null
        && ChatEndToEndTest.element(input.emoTabView.tabModel, "e0").getBounds().width() > 0, 5000));
    ViewElement smile = ChatEndToEndTest.element(input.emoTabView.tabModel, "e0");
    ChatEndToEndTest.tap(input.emoTabView, smile.getScrollX() + smile.getBounds().centerX(), smile.getScrollY() + smile.getBounds().centerY());
    assertTrue(app.waitFor(() -> input.inputEdit.getText().length() > 0, 5000));
    // The emotion goes in as its code text and is the input's whole content, so the input starts
    // empty.
    assertEquals("[/weixiao]", input.inputEdit.getText().toString());
  }

  @Test
  public void longPressOnAMessageOffersCopyWhichCopiesItsText() throws Exception {
    FlowView flow = app.openChat();
    // the first message, a text, is above the last ones: a drag down brings it into view
    long down = SystemClock.uptimeMillis();
    int x0 = flow.getWidth() / 2;
    // One gesture sharing a single down time, from near the top in 50 px steps to near the bottom,
    // drags the flow down to bring earlier messages into view.
    flow.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 10, 0));
    for (int y = 60; y < flow.getHeight(); y += 50) {
      flow.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0, y, 0));
    }
    flow.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0, flow.getHeight() - 10, 0));
    // A one-second wait for the flow to settle after the drag.
    app.waitFor(() -> false, 1000);
    // the spot of the flow where a long press runs the text message's menu
    int[] at = null;
    // Scans the flow every 8 px across and 4 px down, asking the pages what a long press there
    // would run; the first point whose action carries the App.ChooseActions tag is kept, and if
    // none does, at stays null and the assert fails.
    for (int y = 0; y < flow.getHeight() && at == null; y += 4) {
      for (int x = 0; x < flow.getWidth() && at == null; x += 8) {
        ActionItem a = flow.pages.hitTest(TouchEvent.LONGPRESSED, x, y, null, null);
        at = a != null && a.matchesTag("App.ChooseActions") ? new int[] {x, y} : null;
      }
    }
    assertNotNull(at);
    long now = SystemClock.uptimeMillis();
    // Down and up at the same point with event times 1300 ms apart, and the thread held that long
    // in between, make a long press.
    flow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
    Thread.sleep(1300);
    flow.dispatchTouchEvent(MotionEvent.obtain(now, now + 1300, MotionEvent.ACTION_UP, at[0], at[1], 0));
    // The menu's first entry copies the message's text.
    app.tapInPopup("MenuRc0");
    ClipboardManager cm = (ClipboardManager) app.app.get().getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(app.waitFor(() -> cm.hasPrimaryClip(), 5000));
    assertEquals("早上好，今天的路线已发到群里", cm.getText().toString());
  }

  @Test
  public void shareFormFromTheAppListSharesTextsAndCopiesIt() throws Exception {
    // Registered before the form opens, so the contacts it reads are ShareSmsTest's rows.
    Robolectric.setupContentProvider(ShareSmsTest.Contacts.class, ContactsContract.AUTHORITY);
    // Btn2 opens the app list; Rc10 is its share entry.
    app.tapInForm("Btn2");
    app.tapInPopup("Rc10");
    String text = "我在用 HCXY 车队助手，下载地址 https://www.example.com/hcxy";
    app.tapInPopup("Share");
    assertTrue(app.waitFor(() -> shadowOf(app.app.get()).peekNextStartedActivity() != null, 5000));
    Intent chooser = shadowOf(app.app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the send intent, which holds the text in EXTRA_TEXT.
    assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    app.tapInPopup("Sms");
    assertTrue(app.waitFor(() -> shadowOf(app.app.get()).peekNextStartedActivity() != null, 5000));
    Intent sms = shadowOf(app.app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    // The SMS app gets the text in the sms_body extra of a SENDTO intent.
    assertEquals(text, sms.getStringExtra("sms_body"));
    app.tapInPopup("Copy");
    ClipboardManager cm = (ClipboardManager) app.app.get().getSystemService(Context.CLIPBOARD_SERVICE);
    assertTrue(app.waitFor(() -> cm.hasPrimaryClip(), 5000));
    assertEquals(text, cm.getText().toString());
    // a number of the phone's contacts gets the text as an SMS, and the form closes
    app.tapInPopup("rc0");
    assertTrue(app.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
    assertEquals("13800000000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    assertEquals(text, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    assertTrue(app.waitFor(() -> ChatEndToEndTest.chartWith("Share") == null, 5000));
  }

  @Test
  public void appNotInstalledInTheAppListOffersItsDownload() throws Exception {
    app.tapInForm("Btn2");
    // Rc11 is an app that is not installed: the app asks with a ConfirmDialog before anything
    // starts.
    app.tapInPopup("Rc11");
    assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof cc.ui.ConfirmDialog && ShadowDialog.getLatestDialog().isShowing(), 5000));
    InputActionsTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是").performClick();
    assertTrue(app.waitFor(() -> shadowOf(app.app.get()).peekNextStartedActivity() != null, 5000));
    Intent view = shadowOf(app.app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Confirming opens the app's download address with ACTION_VIEW.
    assertEquals("https://www.example.com/navi.apk", view.getDataString());
  }
}
