/*
 * Robolectric tests for LoginActivity's registration and sign-in screens. register fills the user,
 * password and account fields and presses Verify. A successful verification must store the user,
 * the account and a service URL in the zalsatixPrefs preferences, write a settings/userlist line,
 * and switch to the sign-in view. The server-backed cases poll with TestSupport.await until the
 * expected toast or view appears. Sign-in checks the password against the stored account and
 * starts MainActivity; on the next launch it goes straight there. Forgot-password confirms a
 * dialog and waits for the server's reply toast.
 */
package com.zalsatix.odisha.mina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		// No account is stored here, so the activity opens on the registration fields unless a
		// test stores one.
		TestSupport.device();
	}

	/**
	 * Returns straight after the click; verification results arrive later, so callers wait for
	 * them.
	 */
	private LoginActivity register(String user, String pass, String account) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.rusername)).setText(user);
		((EditText) activity.findViewById(R.id.rpassword)).setText(pass);
		((EditText) activity.findViewById(R.id.raccount)).setText(account);
		activity.findViewById(R.id.buttonRegister).performClick();
		return activity;
	}

	@Test
	public void verifyAccountStoresCredentialsAndUserListThenShowsLogin() throws Exception {
		final LoginActivity activity = register(TestSupport.USER, TestSupport.PASS, TestSupport.ACCOUNT);
		// Waits until the sign-in button exists, which means the layout switched after
		// verification.
		TestSupport.await(() -> activity.findViewById(R.id.buttonSignIn) != null);
		assertEquals("Verification successful.", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = activity.getSharedPreferences("zalsatixPrefs", Context.MODE_PRIVATE);
		assertEquals(TestSupport.USER, prefs.getString("bizuser", ""));
		assertEquals(TestSupport.ACCOUNT, prefs.getString("account", ""));
		assertEquals("https://service.example/mobile", prefs.getString("surl", ""));
		File userlist = new File(activity.getFileStreamPath("settings"), "userlist");
		// The first userlist line holds the user, password and account separated by commas.
		assertEquals("field1,secret1,ODISHA", Files.readAllLines(userlist.toPath()).get(0));
	}

	@Test
	public void verifyRefusesEmptyFieldsAndShowsTheServersTextForAnUnknownAccount() throws Exception {
		// A blank field is refused at once, since the toast is checked without waiting.
		register(TestSupport.USER, "", TestSupport.ACCOUNT);
		assertEquals("Please enter all the details and press Verify Account.", ShadowToast.getTextOfLatestToast());

		final LoginActivity activity = register("nobody", "x", "NOWHERE");
		TestSupport.await(() -> "Invalid user name, password or account.".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected verification leaves no stored credentials.
		assertEquals(null, UtilityShared.getUserCredentials(activity));
	}

	@Test
	public void loginChecksThePasswordAndRemembersTheSession() throws Exception {
		// With an account stored, the activity opens on the sign-in fields.
		TestSupport.storeAccount();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText password = (EditText) activity.findViewById(R.id.password);
		password.setText("wrong");
		activity.findViewById(R.id.buttonSignIn).performClick();
		// A wrong password only shows a toast; the activity is not finished.
		assertEquals("Incorrect Password.", ShadowToast.getTextOfLatestToast());

		password.setText(TestSupport.PASS);
		activity.findViewById(R.id.buttonSignIn).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// A fresh launch after a successful sign-in must start MainActivity during setup.
		ActivityController<LoginActivity> again = Robolectric.buildActivity(LoginActivity.class).setup();
		assertEquals(MainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgotPasswordAsksTheServer() throws Exception {
		TestSupport.storeAccount();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_forgot_tv).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's positive button sends the request, and the test waits for the confirmation
		// toast.
		TestSupport.await(() -> "Password sent to your registered email id.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
