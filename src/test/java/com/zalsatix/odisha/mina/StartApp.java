/*
 * Fills the login form from the system properties user, pass and account, falling back to the test
 * account, and presses the register button. It prints the visible text before and after, with the
 * latest toast in between.
 */
package com.zalsatix.odisha.mina;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user does: the launcher activity LoginActivity under Robolectric, against the
 * backend replacement, and prints what the screen shows. Run by the README's start command only.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.device();
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		print("Start screen", activity);
		((EditText) activity.findViewById(R.id.rusername)).setText(System.getProperty("user", TestSupport.USER));
		((EditText) activity.findViewById(R.id.rpassword)).setText(System.getProperty("pass", TestSupport.PASS));
		((EditText) activity.findViewById(R.id.raccount)).setText(System.getProperty("account", TestSupport.ACCOUNT));
		activity.findViewById(R.id.buttonRegister).performClick();
		// Any toast ends the wait, whether it reports success or failure; only its text is
		// printed.
		TestSupport.await(() -> ShadowToast.getLatestToast() != null);
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		print("After Verify", activity);
	}

	private static void print(String title, Activity activity) {
		System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first and skips an invisible view together with its whole subtree.
	 * EditText and Button are both TextView subclasses, so they are tested for before plain text.
	 * An empty field prints its hint in brackets, or "(null)" when it has none.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String kind = v instanceof EditText ? "field" : v instanceof android.widget.Button ? "button" : "text";
			System.out.println("  [" + kind + "] " + (tv.getText().length() > 0 ? tv.getText() : "(" + tv.getHint() + ")"));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
