/*
 * Robolectric tests for the drawer screens hosted by MainActivity: reports, forms, messages,
 * settings, feedback and help. setUp keeps the folder returned by TestSupport.device(), stores an
 * account, and sets formsloaded to true in zalsatixPrefs. Tests seed the database through
 * BizDbAdapter, build the activity, and switch screens with TestSupport.open. The shown helper
 * idles the main looper so fragment commits apply before the content frame is read. The settings
 * and feedback tests also check background work, using TestSupport.leaveWhenDone to leave the
 * screen while it runs.
 */
package com.zalsatix.odisha.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalsatix.odisha.mina.TestSupport.open;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

	/**
	 * Folder from TestSupport.device(); the feedback test reads its logs.txt.
	 */
	private File out;

	@Before
	public void setUp() throws Exception {
		out = TestSupport.device();
		TestSupport.storeAccount();
		// commit() writes the preference synchronously, so it is in place before any activity is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE).edit().putBoolean("formsloaded", true).commit();
	}

	private static BizDbAdapter db() {
		return new BizDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	/**
	 * Idling runs the fragment transactions that selectItem queued, so the frame holds the newly
	 * chosen fragment.
	 */
	private static Fragment shown(MainActivity activity) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view for the position instead of reading an on-screen child.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void drawerOpensEveryScreenAndShowsUnreadMessages() throws Exception {
		BizDbAdapter db = db();
		// One unread message makes the Messages row, drawer position 2, show a count of "1".
		db.insertMessages("01/01/2026", "Hello", "office", "text");
		db.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(activity) instanceof ReportsListActivity);
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals(6, drawer.getAdapter().getCount());
		assertEquals("1", ((TextView) row(drawer, 2).findViewById(R.id.drawer_list_tvCount)).getText().toString());

		// Positions 0 to 4 must each put the matching fragment class in the frame, in the same
		// order as selectItem's cases.
		Class<?>[] screens = { ReportsListActivity.class, FormListFragment.class, MessageActivity.class, SettingActivity.class, FeedbackFragment.class };
		for (int i = 0; i < screens.length; i++) {
			open(activity, i);
			assertEquals(screens[i], shown(activity).getClass());
		}
		// Position 5 starts an ACTION_VIEW intent for the help page instead of changing the frame.
		open(activity, 5);
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.company.example/help.htm", help.getDataString());

		// A launch with push=true opens on Messages rather than Reports.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("push", true);
		assertTrue(shown(Robolectric.buildActivity(MainActivity.class, push).setup().get()) instanceof MessageActivity);
	}

	@Test
	public void reportsListShowsEachReportWithItsIconAndWarnsAboveTwentyFive() throws Exception {
		BizDbAdapter db = db();
		db.insertReport("ready", "Survey", "", "Data1.json", "01/02/2026 10:00", "", "");
		db.insertReport("assign", "Inspection", "WO-17", "Data2.json", "02/02/2026 10:00", "", "");
		db.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) shown(activity).getView().findViewById(R.id.reports_listview);
		// Expects the assigned Inspection report in row 0; its icon's tag carries the status and
		// its date is shown as stored.
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("Inspection", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("assign", first.findViewById(R.id.checked_icon).getTag());
		assertEquals("02/02/2026 10:00", ((TextView) first.findViewById(R.id.date)).getText().toString());
		View second = row(list, 1);
		assertEquals("ready", second.findViewById(R.id.checked_icon).getTag());
		// An empty identifier is shown as a run of dashes.
		assertTrue(((TextView) second.findViewById(R.id.identifier)).getText().toString().contains("-----"));
		// With only two reports, no warning toast appears.
		assertEquals(null, ShadowToast.getLatestToast());

		db = db();
		// 24 more rows make 2 + 24 = 26, above 25, so reopening Reports must show the warning.
		for (int i = 0; i < 24; i++) {
			db.insertReport("sent", "Survey", "x" + i, "D" + i + ".json", "03/02/2026 10:00", "", "");
		}
		db.close();
		open(activity, 0);
		shown(activity);
		assertTrue(((TextView) ShadowToast.getLatestToast().getView()).getText().toString().startsWith("You have more than 25 reports."));
	}

	@Test
	public void formsScreenListsFormsAndOpensANewReport() throws Exception {
		File setting = RuntimeEnvironment.getApplication().getFileStreamPath("setting");
		setting.mkdirs();
		// Two names in setting/frforms.txt give two rows in the forms list.
		Files.write(new File(setting, "frforms.txt").toPath(), "Survey\nInspection\n".getBytes());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(activity, 1);
		ListView list = (ListView) shown(activity).getView().findViewById(R.id.form_list_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking row 1 must start FormViewActivity for Inspection in "new" mode.
		list.performItemClick(row(list, 1), 1, 1);
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(FormViewActivity.class.getName(), form.getComponent().getClassName());
		assertEquals("Inspection", form.getStringExtra("formname"));
		assertEquals("new", form.getStringExtra("mode"));
	}

	@Test
	public void messagesShowNewestFirstMarkReadAndDelete() throws Exception {
		BizDbAdapter db = db();
		db.insertMessages("01/01/2026", "Old", "office", "old text");
		db.insertMessages("02/01/2026", "New", "office", "new text");
		db.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(activity, 2);
		MessageActivity messages = (MessageActivity) shown(activity);
		ListView list = (ListView) messages.getView().findViewById(R.id.messageListView);
		// Row 0 is the newer message, and its sender is bold because it is unread.
		View newest = row(list, 0);
		TextView sender = (TextView) newest.findViewById(R.id.messageListItemSender);
		assertEquals("New", ((TextView) newest.findViewById(R.id.messageListItemSubject)).getText().toString());
		assertEquals(Typeface.BOLD, sender.getTypeface().getStyle());

		// Opening it shows the body in a dialog and leaves one unread message, the old one.
		list.performItemClick(newest, 0, 0);
		assertEquals("new text", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		db = db();
		assertEquals(1, db.countUnreadMessages());
		db.close();

		// Item id 1 with a menu info for row 0 is passed straight to onContextItemSelected, so the
		// newest message is deleted and Old moves to row 0.
		messages.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(newest, 0, 0);
			}
		});
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Old", ((TextView) row(list, 0).findViewById(R.id.messageListItemSubject)).getText().toString());
	}

	@Test
	public void settingsCountsAndGuardsDeleteAllThenRemovesTheAccount() throws Exception {
		BizDbAdapter db = db();
		db.insertReport("edit", "Survey", "a", "Data1.json", "01/02/2026 10:00", "", "");
		// saveReadyData leaves an image pending for Data1.json, so delete-all is refused with a
		// toast.
		db.saveReadyData("4", "Data1.json", "/sdcard/Zalsatix/a.jpg", 0);
		db.close();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(activity, 3);
		View view = shown(activity).getView();
		assertEquals("Total number of reports = 1", ((TextView) view.findViewById(R.id.settingActivityReportUsageTv)).getText().toString());
		assertTrue(((TextView) view.findViewById(R.id.settingActivityInternalTv)).getText().toString().startsWith("Available internal = "));

		view.findViewById(R.id.settingActivityIb3).performClick();
		shown(activity);
		assertEquals("Images pending. Try again later.", ShadowToast.getTextOfLatestToast());

		db = db();
		// Clearing the pending image lets delete-all reach the password dialog.
		db.deleteImageData("Data1.json");
		db.close();
		view.findViewById(R.id.settingActivityIb3).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) confirm.findViewById(R.id.edit01)).setText("wrong");
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown(activity);
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

		// right password, before the app has a bfiles folder, and the screen left while deleting
		activity.getFileStreamPath("bfiles").delete();
		// Delete-all is started again, this time with the right password.
		view.findViewById(R.id.settingActivityIb3).performClick();
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) confirm.findViewById(R.id.edit01)).setText(TestSupport.PASS);
		shown(activity);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// runOneTask runs just the click listener; leaveWhenDone then leaves the screen while the
		// deletion continues, until the reports count is 0.
		shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // the button's listener alone
		TestSupport.leaveWhenDone(activity, () -> "0".equals(TestSupport.value("select count(*) from reports")));
		// Reopens Settings to get a fresh view for the remove-account button.
		view = open(activity, 3).getView();

		// Confirming removal must start LoginActivity and clear the credentials, so a new
		// LoginActivity shows the registration button.
		view.findViewById(R.id.settingActivityRemoveAccountBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shown(activity);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, UtilityShared.getUserCredentials(activity));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(login.findViewById(R.id.buttonRegister) != null);
	}

	@Test
	public void feedbackReachesTheServerWithNoErrorStored() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(activity, 4);
		// nanoTime makes the text unique, so the log check matches this run's feedback only.
		String text = "Feedback " + System.nanoTime();
		((EditText) shown(activity).getView().findViewById(R.id.feedback_et)).setText(text);
		shadowOf(activity).clickMenuItem(R.id.action_send);
		TestSupport.await(() -> "Feedback sent.".equals(ShadowToast.getTextOfLatestToast()));
		// logs.txt must contain a line with account, user and feedback=text.
		assertTrue(new String(Files.readAllBytes(new File(out, "logs.txt").toPath())).contains("ODISHA,field1 feedback=" + text));

		// A second send leaves the screen while it is in flight and waits until the log shows the
		// new text.
		String later = "Later " + System.nanoTime();
		((EditText) shown(activity).getView().findViewById(R.id.feedback_et)).setText(later);
		shadowOf(activity).clickMenuItem(R.id.action_send);
		TestSupport.leaveWhenDone(activity, () -> new String(Files.readAllBytes(new File(out, "logs.txt").toPath())).contains(later));
	}
}
