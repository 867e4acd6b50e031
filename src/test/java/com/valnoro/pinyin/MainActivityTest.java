/*
 * Drives MainActivity under Robolectric through its own views. Each test starts a fresh activity
 * through Host with the default billing service, sets text or settings, clicks buttons, and then
 * checks the result rows, clipboard, toasts, dialogs, started intents and shared preferences.
 * Every click goes through press, which drains the main looper, so posted work has run before any
 * assertion. Settings are changed on the settings page and its save button, not written directly.
 * The trial value is the exception: tests write it into the preferences to force an expired or
 * extended trial.
 */
package com.valnoro.pinyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.valnoro.pinyin.common.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The controller is kept so that a test can take the first activity through pause, stop and
	 * destroy; activity may later be replaced by a second started instance, while controller still
	 * holds the first.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Host.start();
		activity = controller.get();
	}

	/**
	 * This is the same preference store the app uses, opened with mode 0 (private), so tests can
	 * read its values and plant their own.
	 */
	private SharedPreferences settings() {
		return activity.getSharedPreferences(Common.STORE_NAME, 0);
	}

	/**
	 * Counts whole Common.ONEDAY periods since the epoch, truncated; the stored trial value is
	 * compared in this unit, so tests do day arithmetic with plain additions.
	 */
	private long today() {
		return System.currentTimeMillis() / Common.ONEDAY;
	}

	private EditText field() {
		return (EditText) activity.findViewById(R.id.textfield);
	}

	private LinearLayout results() {
		return (LinearLayout) activity.findViewById(R.id.translate_text);
	}

	private void press(int id) {
		press(activity.findViewById(id));
	}

	/**
	 * performClick runs the listener at once, but anything that listener posts to the main looper
	 * runs only on idle(), so idling here makes posted rows, dialogs and toasts visible to the
	 * caller.
	 */
	private void press(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void translate(String text) {
		field().setText(text);
		press(R.id.translate);
	}

	/** The pinyin of every character in results, row by row. */
	private String pinyin() {
		StringBuilder readings = new StringBuilder();
		for (int row = 0; row < results().getChildCount(); row++) {
			LinearLayout line = (LinearLayout) results().getChildAt(row);
			// Each row is a LinearLayout of character cells, and each cell's t_ziel view holds its
			// reading; every cell adds its reading plus '|', so 汉字 gives "hàn|zì|" and a cell with
			// no reading adds just "|".
			for (int i = 0; i < line.getChildCount(); i++)
				readings.append(((TextView) line.getChildAt(i).findViewById(R.id.t_ziel)).getText()).append('|');
		}
		return readings.toString();
	}

	/**
	 * Returns null while nothing has been copied; otherwise returns the text of the first clip
	 * item, which is where copy puts the result.
	 */
	private String clipboard() {
		ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return clip == null ? null : clip.getItemAt(0).getText().toString();
	}

	/**
	 * setChecked and performClick work on hidden views, so the settings page does not have to be
	 * open for this.
	 */
	private void save(int mode, boolean tone, boolean polyphone, boolean withText) {
		((RadioButton) activity.findViewById(mode)).setChecked(true);
		((CheckBox) activity.findViewById(R.id.tonemark)).setChecked(tone);
		((CheckBox) activity.findViewById(R.id.polyphone)).setChecked(polyphone);
		((CheckBox) activity.findViewById(R.id.copywithtext)).setChecked(withText);
		press(R.id.save);
	}

	/**
	 * Stores today's day count as the trial value, and the next translate is then refused; the
	 * first use stores today + Common.FREEDAY, so the value is the day the trial ends.
	 */
	private void expireTrial() {
		settings().edit().putFloat(Common.FRISTTIME, today()).commit();
	}

	/**
	 * With no active network info, both the activity and StoreBillingService see no connection.
	 */
	private void goOffline() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Only productId is filled in; that is enough for the activity to tell its own product from
	 * any other.
	 */
	private Intent purchase(String productId) {
		return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + productId + "\"}");
	}

	// Jobs of shared/JOBS.md, one test each

	@Test
	public void launchShowsTheScreenAndTheSavedSettings() {
		assertEquals(activity.getString(R.string.chineseTopinyin), ((TextView) activity.findViewById(R.id.title)).getText());
		assertTrue(activity.getActionBar().isShowing());
		assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// A fresh RoboMenu filled by onCreateOptionsMenu must end up with exactly one item.
		RoboMenu options = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(options));
		assertEquals(1, options.size());
		// These are the defaults when nothing has been saved: Chinese to pinyin, tone marks on,
		// polyphones off, copy-with-text off.
		assertTrue(((RadioButton) activity.findViewById(R.id.radioChineseToPinyin)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.tonemark)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.polyphone)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.copywithtext)).isChecked());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		ShadowTextToSpeech tts = shadowOf(activity.tts);
		// The stored init listener is called by hand with SUCCESS, after which the activity must
		// have set the Chinese locale.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(Locale.CHINESE, tts.getCurrentLanguage());
	}

	@Test
	public void chineseToPinyinWithToneMarksWrappedInRows() {
		translate("汉字");
		assertEquals("hàn|zì|", pinyin());
		assertEquals("字", ((TextView) ((LinearLayout) results().getChildAt(0)).getChildAt(1).findViewById(R.id.t_source)).getText());
		// Sixty copies of one character are more than one row can hold, so the rows must wrap.
		char[] many = new char[60];
		Arrays.fill(many, '汉');
		translate(new String(many));
		assertTrue(results().getChildCount() > 1);
		LinearLayout first = (LinearLayout) results().getChildAt(0);
		assertTrue(first.getChildCount() > 1);
		// measure(0, 0) is an UNSPECIFIED measure, which gives a cell's natural width; the step
		// adds 5 of spacing, and the room is the width of the results area less 20.
		first.getChildAt(0).measure(0, 0);
		int step = first.getChildAt(0).getMeasuredWidth() + 5, room = results().getWidth() - 20;
		// The first row must be filled as far as it can go: its cells fit, and one more would not;
		// with a step of 40 and a room of 300, seven cells (280) fit, eight (320) would not, so
		// the row must hold exactly 7.
		assertTrue(first.getChildCount() * step <= room && room < (first.getChildCount() + 1) * step);
	}

	@Test
	public void traditionalToSimplified() {
		save(R.id.radioTraditionToSimplify, true, false, false);
		translate("漢語");
		// In the conversion modes the result is a single TextView child, not rows of cells.
		assertEquals("汉语", ((TextView) results().getChildAt(0)).getText());
	}

	@Test
	public void simplifiedToTraditional() {
		save(R.id.radioSimplifyToTradition, true, false, false);
		translate("汉语");
		assertEquals("漢語", ((TextView) results().getChildAt(0)).getText());
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		// Every control is flipped away from its default, so each saved value can be told apart
		// from the default.
		save(R.id.radioTraditionToSimplify, false, true, true);
		assertEquals(activity.getString(R.string.traditionTosimple), ((TextView) activity.findViewById(R.id.title)).getText());
		// The default of -1 makes a key that was never written fail the comparison with the Common
		// constants.
		assertEquals(Common.TRADITIONTOSIMPLIFY, settings().getInt(Common.TRANSLATE, -1));
		assertEquals(Common.NOTDISPLAYTONE, settings().getInt(Common.TONEMARK, -1));
		assertEquals(Common.DISPLAYPOLYPHONE, settings().getInt(Common.POLYPHONE, -1));
		assertEquals(Common.WITHTEXT, settings().getInt(Common.COPYWITHTEXT, -1));
		// A second activity started from scratch must load the same preferences into its controls
		// and its title.
		activity = Host.start().get();
		assertTrue(((RadioButton) activity.findViewById(R.id.radioTraditionToSimplify)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.tonemark)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.polyphone)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.copywithtext)).isChecked());
		assertEquals(activity.getString(R.string.traditionTosimple), ((TextView) activity.findViewById(R.id.title)).getText());
	}

	@Test
	public void slidingMenuOpensAndCloses() {
		// A control on the settings page serves as the probe: isShown stays false until the menu
		// is toggled, because the menu is kept INVISIBLE behind the content until then.
		View page = activity.findViewById(R.id.radioStandard);
		assertFalse(page.isShown());
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertTrue(page.isShown());
		press(R.id.back);
		assertFalse(page.isShown());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(page.isShown());
	}

	@Test
	public void clearEmptiesFieldAndResults() {
		translate("汉字");
		press(R.id.clear);
		assertEquals("", field().getText().toString());
		assertEquals(0, results().getChildCount());
	}

	@Test
	public void copyPutsTheResultOnTheClipboard() {
		// Copy before any translation leaves the clipboard empty.
		press(R.id.copy);
		assertNull(clipboard());
		translate("汉字");
		press(R.id.copy);
		// Each reading is followed by a space, including the last one.
		assertEquals("hàn zì ", clipboard());
		assertEquals(activity.getString(R.string.copyTo), ShadowToast.getTextOfLatestToast());
		// Saving keeps the current results, so copy works again right away and now appends a
		// newline and the source text.
		save(R.id.radioChineseToPinyin, true, false, true);
		press(R.id.copy);
		assertEquals("hàn zì \n汉字", clipboard());
	}

	@Test
	public void pasteTranslatesTheClipboard() {
		((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("label", "汉字"));
		press(R.id.paste);
		assertEquals("汉字", field().getText().toString());
		assertEquals("hàn|zì|", pinyin());
	}

	@Test
	public void speakSaysTheField() {
		new MyTextToSpeech(activity);
		press(R.id.speak);
		// With an empty field, speak says nothing.
		assertNull(shadowOf(activity.tts).getLastSpokenText());
		field().setText("你好");
		press(R.id.speak);
		assertEquals("你好", shadowOf(activity.tts).getLastSpokenText());
		// While offline, speak keeps the last spoken text and shows the no-internet toast instead.
		goOffline();
		field().setText("汉字");
		press(R.id.speak);
		assertEquals("你好", shadowOf(activity.tts).getLastSpokenText());
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trialStartsThenAsksToBuy() {
		translate("汉");
		// The first translation starts the trial at today + Common.FREEDAY; the delta 0 demands an
		// exact float match.
		assertEquals(today() + Common.FREEDAY, settings().getFloat(Common.FRISTTIME, 0), 0);
		assertEquals("hàn|", pinyin());
		expireTrial();
		press(R.id.clear);
		translate("字");
		// Once the end day is today, translate produces no rows and shows the buy dialog instead.
		assertEquals(0, results().getChildCount());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.get_final_version), shadowOf(dialog).getMessage());
		// The negative button opens the market listing of the full version, and the positive
		// button starts the buy flow with request code 1001.
		press(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("market://details?id=com.valnoro.pinyin_new",
				shadowOf(activity).getNextStartedActivity().getDataString());
		press(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
	}

	@Test
	public void buyingMarksTheAppPurchased() {
		expireTrial();
		press(R.id.upgrade);
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// This delivers an OK result naming "final_using", as the store would after a purchase; it
		// sets the purchased flag even though the trial has expired.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, purchase("final_using"));
		assertTrue(settings().getBoolean(Common.PURCHACED, false));
		translate("汉");
		assertEquals("hàn|", pinyin());
	}

	@Test
	public void gainFreeDayExtendsTheTrial() {
		// With the end day at today+1, one gain gives today+3, two days added.
		settings().edit().putFloat(Common.FRISTTIME, today() + 1).commit();
		Common.gainFreeDay(activity);
		assertEquals(today() + 3, settings().getFloat(Common.FRISTTIME, 0), 0);
		// With the end day 5 days in the past, the gain gives today+2, so an expired trial
		// restarts from today, not from the old end day.
		settings().edit().putFloat(Common.FRISTTIME, today() - 5).commit();
		Common.gainFreeDay(activity);
		assertEquals(today() + 2, settings().getFloat(Common.FRISTTIME, 0), 0);
	}

	@Test
	public void closeUnbindsAndShutsDownSpeech() {
		// The shadow is taken while the activity is live and read after destroy, which must unbind
		// billing once and stop and shut down speech.
		ShadowTextToSpeech tts = shadowOf(activity.tts);
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertTrue(tts.isStopped());
		assertTrue(tts.isShutdown());
	}

	// The rules the jobs rest on

	@Test
	public void expiredTrialRunsWhenTheProductIsOwned() {
		// This subclass adds "final_using" to the default owned list, so the activity records the
		// purchase and translates despite the expired trial.
		activity = Host.start(new StoreBillingService(RuntimeEnvironment.getApplication()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
				owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("final_using")));
				return owned;
			}
		}).get();
		expireTrial();
		translate("汉");
		assertEquals("hàn|", pinyin());
		assertTrue(settings().getBoolean(Common.PURCHACED, false));
	}

	@Test
	public void purchasedAppNeverStartsTheTrial() {
		// Once the purchased flag is set, translation runs and the trial value is never written,
		// so it stays at the default of 0.
		Common.setPurchaced(activity);
		translate("汉");
		assertEquals("hàn|", pinyin());
		assertEquals(0, settings().getFloat(Common.FRISTTIME, 0), 0);
	}

	@Test
	public void pinyinOptions() {
		save(R.id.radioChineseToPinyin, false, false, false);
		translate("和a");
		// With tone marks off the reading is the plain "he"; a non-Chinese character gets an empty
		// reading, but copy still includes it as itself.
		assertEquals("he||", pinyin());
		press(R.id.copy);
		assertEquals("he a ", clipboard());
		save(R.id.radioChineseToPinyin, true, true, false);
		translate("和汉");
		// With polyphones on, the other readings follow the first one in parentheses.
		assertEquals("hé(hè huó huò hú)|hàn|", pinyin());
		// Translating an empty field leaves the previous rows in place.
		translate("");
		assertEquals("hé(hè huó huò hú)|hàn|", pinyin());
	}

	@Test
	public void freeVersionOpensTheWebStoreWithoutAMarketApp() {
		ComponentName browser = new ComponentName("browser", "Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		// A browser is registered for https VIEW intents, and checkActivities makes startActivity
		// throw when no activity handles an intent; the market: link then finds no handler, and
		// the activity falls back to the web store address.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		shadowOf(activity.getApplication()).checkActivities(true);
		expireTrial();
		translate("汉");
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals("https://play.google.com/store/apps/details?id=com.valnoro.pinyin_new",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void buyErrors() {
		press(R.id.upgrade);
		// A result naming another product leaves the purchased flag unset.
		shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, purchase("other"));
		assertFalse(settings().getBoolean(Common.PURCHACED, false));
		goOffline();
		press(R.id.upgrade);
		assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
	}
}
