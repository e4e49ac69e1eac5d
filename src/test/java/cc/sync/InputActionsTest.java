/*
 * Drives ActionRouter's input actions against a fake form and checks the values and views they
 * set. The form is a RequestSender lambda that answers Form.GetFormValue from values and records
 * sets in values and views. A DelayedHandler subclass catches what the router queues for the UI,
 * keyed by code. The drop list and date picker tests read the queued config back and replay what
 * the UI would do with it.
 */
package cc.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import cc.ui.DateTimeDialog;
import cc.ui.ItemConfig;
import cc.ui.PickerConfig;
import common.apkinfo.ActionItem;
import common.apkinfo.DelayedHandler;
import common.apkinfo.NamedValue;
import common.apkinfo.RequestSender;
import common.apkinfo.Result;
import common.ui.UiStyle;
import common.util.KeyedList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The input helpers: keypads, drop list and date picker set the form's field. */
@RunWith(RobolectricTestRunner.class)
public class InputActionsTest {
  /**
   * Only the last object queued under each code is kept, keyed by the code as a string.
   */
  final Map<String, Object> queued = new HashMap<>();
  /** The form: its values (Form.Get/SetFormValue) and what was set on its views (Form.SetViewValue). */
  final Map<String, String> values = new HashMap<>();
  final Map<String, String> views = new HashMap<>();
  Context ctx;
  ActionRouter router;

  final RequestSender form = (action, type, id, data, timeout, context) -> {
    Result r = new Result();
    if (action.equals("Form.GetFormValue")) {
      // The response holds just the requested key; a missing value is put as null.
      r.response = new KeyedList(1, KeyedList.defaultMatcher);
      r.response.put(data, values.get(data));
    } else if (action.equals("Form.SetFormValue")) {
      values.put(((NamedValue) data).key, ((NamedValue) data).value);
    } else if (action.equals("Form.SetViewValue")) {
      views.put(((NamedValue) data).key, ((NamedValue) data).value);
    }
    r.complete = true;
    return r;
  };

  @Before
  public void setUp() {
    ctx = RuntimeEnvironment.getApplication();
    // An identity theme, so texts reach the views unchanged and can be matched literally.
    UiStyle.currentTheme = (text, c) -> text;
    router = new ActionRouter(ctx, new DelayedHandler() {
      @Override
      public void enqueue(int what, Object obj, long delay) {
        queued.put(String.valueOf(what), obj);
      }
    });
  }

  void click(String tag, String value, String target) {
    router.dispatch(new ActionItem("", tag, value, target), 0, '\1', null, form, null);
  }

  @Test
  public void plateKeypadStartsWithTheProvinceAndStopsAtSeven() {
    click("Input.PlateWordInit", "pad", "");
    // Init fills SourceView with the province pad, each key an Input.PlateWordSelect action on pad
    // carrying its province.
    assertTrue(views.get("pad::SourceView::#action#view.initialize").contains("Input.PlateWordSelect[!action!]pad[!action!]京"));
    click("Input.PlateWordSelect", "pad", "京");
    // Seven characters follow 京, but the plate stops at seven in all: 京A12345 keeps A12345 and
    // drops X.
    for (char c : "A12345X".toCharArray()) {
      click("Input.PlateNOSelect", "pad", String.valueOf(c));
    }
    assertEquals("京A12345", values.get("pad::PlateNO"));
    click("Input.PlateBackspace", "pad", "");
    assertEquals("京A1234", views.get("pad::ResultView::Result::PlateNOText#Text"));
    // Backing over the province alone, or an empty plate, shows the province pad again.
    values.put("pad::PlateNO", "京");
    views.clear();
    click("Input.PlateBackspace", "pad", "");
    assertEquals("", values.get("pad::PlateNO"));
    assertTrue(views.get("pad::SourceView::#action#view.initialize").contains("Input.PlateWordSelect"));
    values.remove("pad::PlateNO");
    views.clear();
    click("Input.PlateBackspace", "pad", "");
    assertTrue(views.containsKey("pad::SourceView::#action#view.initialize"));
  }

  @Test
  public void dropListRowSetsTheFieldToItsAction() {
    click("Edit.DropList.Select", "form_a::city", "items=',北京,bj;,上海,sh';init='sh'");
    // Code 5 carries the list's ItemConfig; each row of the items string becomes a row whose
    // OnClicked sets the field to that row's action, here sh for 上海.
    ItemConfig ic = (ItemConfig) queued.get("5");
    assertEquals("direct:DropList", ic.title);
    String row = "Form.SetViewValues[!action!][!action!]form_a::city[!attr!]sh[!action!]";
    assertTrue(ic.message.contains(row));
    // Pulls out the OnClicked attribute holding the 上海 row, so it can be parsed as the single
    // action the list would fire, with a delay attribute of 100.
    Matcher m = Pattern.compile("OnClicked='([^']*" + Pattern.quote(row) + "[^']*)'").matcher(ic.message);
    assertTrue(m.find());
    ActionItem pick = ActionItem.parseSingle(m.group(1));
    assertEquals("Form.SetViewValues", pick.tag);
    assertEquals("form_a::city[!attr!]sh", pick.target);
    assertEquals("100", pick.getAttribute("delay"));
  }

  @Test
  public void datePickerSelectSetsTheFieldAndClearEmptiesIt() {
    // AppClient.mainLogic gets the fake form as its listener, so requests made through it land in
    // values and views.
    AppClient.mainLogic = new AppController(ctx, null);
    AppClient.mainLogic.listener = form;
    click("Edit.Date.Select", "form_a::day", "type='DATE';init='2026-12-13'");
    // Code 24 carries the PickerConfig; the dialog is built from it, with the dialog itself as the
    // data of both buttons.
    PickerConfig pc = (PickerConfig) queued.get("24");
    DateTimeDialog dialog = new DateTimeDialog(ctx, pc.pickerTitle, true);
    dialog.setType(pc.pickerType);
    dialog.setValue(pc.initialText);
    dialog.setTag(pc.title);
    dialog.setPositiveAction(pc.selectText, dialog);
    dialog.setNegativeAction(pc.clearText, dialog);
    dialog.setCallback(pc.initialValue, null);
    dialog.show();
    ShadowLooper.idleMainLooper();
    button(dialog.getWindow().getDecorView(), "选择").performClick();
    assertEquals("2026-12-13", views.get("form_a::day"));
    // Sending the clear text through the picker's callback empties the field.
    pc.initialValue.send(pc.clearText, 0, 0, dialog, 0, null);
    assertEquals("", views.get("form_a::day"));
  }

  /**
   * Depth-first search of a view tree for the first Button whose text equals text; returns null
   * when none matches.
   */
  public static Button button(View v, String text) {
    if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
      return (Button) v;
    }
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      Button b = button(((ViewGroup) v).getChildAt(i), text);
      if (b != null) {
        return b;
      }
    }
    return null;
  }
}
