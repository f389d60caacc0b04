/*
 * Hosts the app's screens in one content frame, chosen from a navigation drawer with six labels.
 * onCreate connects the drawer list to selectItem. On a fresh start it shows Reports, or Messages
 * when the launching intent carries push=true. selectItem maps a drawer position to a fragment,
 * swaps it in, and updates the checked item and the title. Help is the exception: it opens a web
 * page through an ACTION_VIEW intent.
 */
package com.zalsatix.odisha.mina;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

/**
 * Main screen: a navigation drawer whose items show the app's screens in the content frame.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * The positions here double as the switch cases in selectItem and as the title index, so the
	 * order must match that switch.
	 */
	private static final List<String> DRAWER_ITEMS = Arrays.asList("Reports", "Forms", "Messages", "Settings", "Send Feedback", "Help");
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(new DrawerAdapter(this, DRAWER_ITEMS));
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		// Skipped on recreation so the fragment manager's restored screen is not replaced.
		if (savedInstanceState == null) {
			// A notification opens the messages
			selectItem(getIntent().getBooleanExtra("push", false) ? 2 : 0);
		}
	}

	/**
	 * Closes the drawer first; any position not in 1 to 5 falls to the default branch and shows
	 * Reports.
	 */
	private void selectItem(int position) {
		mDrawerLayout.closeDrawer(mDrawerList);
		Fragment fragment;
		switch (position) {
		case 1:
			fragment = new FormListFragment();
			break;
		case 2:
			fragment = new MessageActivity();
			break;
		case 3:
			fragment = new SettingActivity();
			break;
		case 4:
			fragment = new FeedbackFragment();
			break;
		case 5:
			// Help returns before the transaction, so the content frame, checked item and title
			// stay as they were.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/help.htm")));
			return;
		default:
			fragment = new ReportsListActivity();
			break;
		}
		// commit is applied on a later pass of the main thread, while the checked item and title
		// change at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		mDrawerList.setItemChecked(position, true);
		setTitle(DRAWER_ITEMS.get(position));
	}
}
