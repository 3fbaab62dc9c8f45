/*
 * Shows the online manual as swipeable pages. onCreate builds a fixed list of seven help items,
 * each pairing a localized title with an HTML page name, and hands it to a pager adapter. For each
 * position the adapter creates a PlaceholderFragment whose arguments carry the page name. That
 * fragment loads the page into a WebView from the help base path, choosing English or Russian from
 * the app language. Opening the activity also logs a select_content analytics event with content
 * set to manual.
 */
package com.eltenex.finder500.manual;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltenex.finder500.R;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpActivity extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        List<HelpItem> helpItems = prepareHelpItems();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		// The cast holds because prepareHelpItems always builds an ArrayList.
		SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager(), (ArrayList<HelpItem>) helpItems);

		ViewPager viewPager = (ViewPager) findViewById(R.id.container);
		viewPager.setAdapter(sectionsPagerAdapter);

        Bundle bundle = new Bundle();
        bundle.putString("content", "manual");
        firebaseAnalytics.logEvent("select_content", bundle);
	}

	/**
	 * List order is page order: the first item is the leftmost page, and its title is the first
	 * pager title.
	 */
	private List<HelpItem> prepareHelpItems() {
		ArrayList<HelpItem> list = new ArrayList<>();
		list.add(new HelpItem(getResources().getString(R.string.start), "begin.html"));
		list.add(new HelpItem(getResources().getString(R.string.settings), "settings.html"));
		list.add(new HelpItem(getResources().getString(R.string.maps), "maps.html"));
		list.add(new HelpItem(getResources().getString(R.string.editor), "editor.html"));
		list.add(new HelpItem(getResources().getString(R.string.spectrum), "spectrum.html"));
		list.add(new HelpItem(getResources().getString(R.string.measures), "measures.html"));
		list.add(new HelpItem(getResources().getString(R.string.reports), "reports.html"));
		return list;
	}

	/**
	 * Serves pages straight from the item list, so the page count equals the list size and
	 * position n maps to item n; the list is kept by reference.
	 */
	class SectionsPagerAdapter extends FragmentPagerAdapter {

		final ArrayList<HelpItem> helpItems;

		SectionsPagerAdapter(FragmentManager fm, ArrayList<HelpItem> helpItems) {
			super(fm);
			this.helpItems = helpItems;
		}

		@Override
		public Fragment getItem(int position) {
			return PlaceholderFragment.newInstance(position, helpItems.get(position));
		}

		@Override
		public int getCount() {
			return helpItems.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return helpItems.get(position).getTitle();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		/**
		 * The fragment argument representing the section number for a
		 * fragment.
		 */
		private static final String ARG_SECTION_NUMBER = "section_number";
		private static final String ARG_TITLE = "title";
		private static final String ARG_PAGE = "page";
		private WebView webView;

		/**
		 * Page data travels in the arguments Bundle rather than in fields, because Android
		 * recreates fragments with the no-argument constructor and restores only their arguments.
		 */
		static PlaceholderFragment newInstance(int sectionNumber, HelpItem item) {
			PlaceholderFragment fragment = new PlaceholderFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_SECTION_NUMBER, sectionNumber);
			args.putString(ARG_TITLE, item.getTitle());
			args.putString(ARG_PAGE, item.getPage());
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_help, container, false);
			webView = (WebView) rootView.findViewById(R.id.webView);
			String lang;
			// Only English is matched explicitly; every other language, Russian included, falls to
			// the ru pages.
			switch (LocaleHelper.getLanguage(getActivity())) {
				case "en":
					lang = "en";
					break;

				case "ru":
				default:
					lang = "ru";
					break;
			}

			// Joins the help base path, the language folder and the page name with slashes;
			// Locale.US keeps the formatting independent of device settings.
			String url = String.format(Locale.US, "%s/%s/%s", Constants.HELP_WEB_PATH, lang, getArguments().getString(ARG_PAGE));
			webView.loadUrl(url);

			return rootView;
		}
	}
}
