/*
 * Checks the SMS share: the contact picker view lists each phone number as a share target, and a
 * chosen number receives the form's ShareText. A test contacts provider stands for the phone's
 * contacts. AppController's listener is a map-backed fake form that stores NamedValue sets and
 * answers any other request with the stored value. ChatHelper builds the runnables under test.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import common.apkinfo.NamedValue;
import common.apkinfo.Result;
import common.util.KeyedList;
import icar.app.ECM.HCXY.CCActivity;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Share by SMS: App.SelectContactsInit lists the phone's numbers, App.SendShareSM texts the form's ShareText. */
@RunWith(RobolectricTestRunner.class)
public class ShareSmsTest {
  final Map<String, String> form = new HashMap<>();

  /** The phone's contacts: one person with one mobile number. */
  public static class Contacts extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
      // MatrixCursor rows must match the requested column count, so each row has as many values as
      // the app's queries ask for columns.
      MatrixCursor c = new MatrixCursor(cols);
      // The contacts list gives one person, id 1, named 张三. A phone query whose selection ends in
      // =1 gives that person's number with type 2, Phone.TYPE_MOBILE, listed as 手机. Every other
      // query gets an empty cursor.
      if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
        c.addRow(new Object[] {1, "1", "张三"});
      } else if (where.endsWith("=1")) {
        c.addRow(new Object[] {"13800000000", 2});
      }
      return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() {
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    AppClient.mainActivity = Robolectric.buildActivity(CCActivity.class).get();
    AppClient.mainLogic = new AppController(RuntimeEnvironment.getApplication(), null);
    // A NamedValue is a set; anything else is a key to look up, answered in a one-entry KeyedList.
    AppClient.mainLogic.listener = (action, type, id, data, timeout, context) -> {
      Result r = new Result();
      if (data instanceof NamedValue) {
        form.put(((NamedValue) data).key, ((NamedValue) data).value);
      } else {
        r.response = new KeyedList(1, KeyedList.defaultMatcher);
        r.response.put(data, form.get(data));
      }
      return r;
    };
  }

  @Test
  public void pickerListsEachNumberAsAShareTarget() {
    new ChatHelper().createHandle("form_share::ContactsView").run();
    // The list is the value the picker set for the view's view.initialize; each row's OnClicked is
    // an App.SendShareSM action on the number.
    String list = form.get("form_share::ContactsView::#action#view.initialize");
    assertTrue(list.contains("OnClicked='[!action!][!action!]App.SendShareSM[!action!]13800000000[!action!]"));
    assertTrue(list.contains("text='张三  手机 13800000000'"));
  }

  @Test
  public void chosenContactGetsTheShareTextAndAnEmptyTextSendsNothing() {
    SmsManager sms = SmsManager.getDefault();
    // An empty ShareText sends no message at all.
    form.put("ShareText", "");
    new ChatHelper().createRecord("13800000000").run();
    assertNull(shadowOf(sms).getLastSentTextMessageParams());
    form.put("ShareText", "看看这个");
    new ChatHelper().createRecord("13800000000").run();
    assertEquals("13800000000", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
    assertEquals("看看这个", shadowOf(sms).getLastSentTextMessageParams().getText());
  }
}
