/*
 * Activates form XML through FormManager on a 480 by 800 screen and checks the resulting views,
 * layout, values and popup size. FORM has a ChatId value of 42, a full-width chart 400 high whose
 * view.initialize action gives it one page, and a half-width selection view below the chart.
 * AppController and the manager share one DelayedHandler. AppClient's app store and main logic are
 * static, so they are reset after each test.
 */
package cc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.sync.AppClient;
import cc.sync.AppController;
import cc.view.ChartSelectionView;
import cc.view.ChartView;

import common.apkinfo.DelayedHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {
	static final String FORM = "<?xml version='1.0' encoding='gb2312'?><configuration><form title='Chat'>"
			+ "<values><value id='ChatId'>42</value></values>"
			+ "<views>"
			+ "<view id='ContentView' type='Chart' layout='ABSOLUTE' left='0' top='0' width='100%' height='400'>"
			+ "<action type='view.initialize'><![CDATA[type='KEYWORDS';PageType='Content';PageId='p1';[!entity!]type='Text';id='t1';text='hello'[!entity!]]]></action>"
			+ "</view>"
			+ "<view id='Choices' type='ChartSelection' layout='BELOW_LEFT:ContentView' width='50%' height='80'/>"
			+ "</views></form></configuration>";

	Activity activity;
	FormManager manager;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		AppClient.appStore.clear();
		DelayedHandler sink = new DelayedHandler();
		AppClient.mainLogic = new AppController(activity, sink);
		manager = new FormManager();
		manager.setScreenWidth(480);
		manager.setScreenHeight(800);
		manager.setExMessageHandler(sink);
	}

	@After
	public void tearDown() {
		AppClient.mainLogic = null;
		AppClient.appStore.clear();
	}

	/**
	 * Each form view sits inside its own FrameLayout in the container; this returns the wrapped
	 * view at position i.
	 */
	static View viewAt(ViewGroup container, int i) {
		return ((FrameLayout) container.getChildAt(i)).getChildAt(0);
	}

	@Test
	public void formXmlActivatesIntoContainerWithItsViews() {
		ViewGroup container = manager.activateForm("direct:chat", FORM, activity, true);
		// Idles the main looper so work posted during activation has run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(container instanceof FormContainer);
		assertEquals(2, container.getChildCount());
		ChartView chart = (ChartView) viewAt(container, 0);
		ChartSelectionView choices = (ChartSelectionView) viewAt(container, 1);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) choices.getLayoutParams();
		// BELOW_LEFT:ContentView puts the choices at the chart's top 0 plus height 400; 50% of 480
		// is 240 and 100% is 480.
		assertEquals(400, lp.topMargin);
		assertEquals(240, lp.width);
		assertEquals(480, chart.getLayoutParams().width);
		assertEquals("Chat", AppClient.appStore.get("ActivatedFormTitle"));
		// the nested view.initialize action gave the chart its page
		assertEquals(1, chart.getProperty("PagesCount"));
	}

	@Test
	public void formXmlCutOffBeforeItsEndDoesNotLoad() {
		// XML cut just before the Choices view lacks its closing tags, so loading fails; the whole
		// FORM loads.
		assertFalse(new FormLayout("chat").loadForm(FORM.substring(0, FORM.indexOf("'Choices'")), ""));
		assertTrue(new FormLayout("chat").loadForm(FORM, ""));
	}

	@Test
	public void instanceParametersFeedTheFormValues() {
		manager.activateForm("direct:chat", FORM, activity, true);
		assertEquals("42", manager.getControlValue("ChatId"));
		AppClient.appStore.put("forms/form_chat", FORM);
		// The stored form_chat XML is activated with ChatId[!attr!]7 as its parameters, which
		// replace the 42 from its values; a placeholder naming no value is left as written.
		manager.activateForm("form_chat", "ChatId[!attr!]7", activity, true);
		assertEquals("id 7", manager.getFormValue("form_chat", "id {#Value:ChatId#}"));
		assertEquals("{#Value:Other#}", manager.getFormValue("form_chat", "{#Value:Other#}"));
	}

	@Test
	public void popupTakesItsSizeFromTheFormValuesAndTheLaidOutForm() {
		String xml = "<configuration><form title='Pick'><values><value id='_FormWidth'>50%</value>"
				+ "<value id='_FormHeight'>WRAP_CONTENT</value></values><views>"
				+ "<view id='List' type='Chart' layout='FLOW' width='100%' height='120'/></views></form></configuration>";
		PopupDialog popup = new PopupDialog(activity, true);
		assertNotNull(manager.showPopup("direct:pick", xml, activity, popup, true, false));
		// 50% of 480 gives 240 wide; WRAP_CONTENT takes the list's 120; the window is centred at x
		// (480 - 240) / 2 = 120 and y (800 - 120) / 2 = 340.
		assertEquals(240, popup.width);
		assertEquals(120, popup.height);
		assertEquals(120, popup.getWindow().getAttributes().x);
		assertEquals(340, popup.getWindow().getAttributes().y);
		// The top form is registered as the popup's close listener.
		assertSame(popup.getOnCloseListener(), manager.getTopForm());
	}
}
