/*
 * Hosts the SelectorFragment editor and drives satellite loading. The load-from-lyngsat menu item
 * starts LocationActivity for a result, and the returned location feeds a LyngsatSatParser. The
 * parsed bands go into SatSelectorDialogFragment, whose selection replaces the fragment's bands
 * under the "sat" tag. The item is visible only in satellite mode: its state is set from the
 * working mode when the menu is built and from the fragment's selection callbacks afterwards. The
 * working mode and the show_modes value (7 when absent) come from the starting intent.
 */
package com.eltenex.sateditor;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.finder500.dialogs.SatSelectorDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.LyngsatSatParser;
import com.eltenex.sateditor.fragments.SelectorFragment;
import com.eltenex.sateditor.interfaces.SateditEventListener;

import java.util.List;

public class SateditActivity extends FragmentActivity
		implements SateditEventListener
{

	private static final String FRG_SELECTOR = "frgSelector";
	/**
	 * Request code that ties onActivityResult to the LocationActivity started from the menu.
	 */
	private static final int REQUEST_LOCATION = 1;

	private SelectorFragment frgSelector;
	/**
	 * Static, so every instance of this activity shares the one PreferenceHelper.
	 */
	private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

	private Menu menu;
	/**
	 * Last location received from LocationActivity; it keeps its old value when a result lacks the
	 * extra.
	 */
	private Location location;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_satedit);

		Intent intent = getIntent();
		Constants.WorkMode workingMode =
				(Constants.WorkMode) intent.getSerializableExtra("working_mode");
		int showModes = intent.getIntExtra("show_modes", 7);

		if (savedInstanceState == null)
		{
			FragmentTransaction fragmentTx = getSupportFragmentManager().beginTransaction();
			frgSelector =
					SelectorFragment.newInstance(workingMode, showModes);
			// Each selection callback passes the selector's tag on to updateInterface, keeping the
			// menu item in step.
			frgSelector.setSelectorListener(new SelectorFragment.SelectorListener()
			{
				@Override
				public void onSelected(String tag)
				{
					updateInterface(tag);
				}
			});
			fragmentTx.replace(R.id.fragment_container, frgSelector, FRG_SELECTOR);
			fragmentTx.commit();
		}
		else
		{
			// After recreation the fragment manager restores the selector; it gets the listener again.
			frgSelector = (SelectorFragment) getSupportFragmentManager().findFragmentByTag(FRG_SELECTOR);
			frgSelector.setSelectorListener(this::updateInterface);
		}

		if (getActionBar() != null)
		{
			getActionBar().setTitle(R.string.app_title);
		}
	}

	private void updateInterface(String mode)
	{
		// Selection callbacks can arrive before onCreateOptionsMenu stores the menu. They are
		// ignored then, and the menu later takes its state from the working mode.
		if (menu == null)
		{
			return;
		}

		MenuItem item = menu.findItem(R.id.load_from_lyngsat);

		switch (mode)
		{
			// Only the "sat" tag shows the item; any other tag hides it.
			case "sat":
				item.setVisible(true);
				break;
			default:
				item.setVisible(false);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.satedit_main, menu);
		this.menu = menu;

		MenuItem item = menu.findItem(R.id.load_from_lyngsat);
		// frgSelector is assigned in onCreate, also after recreation.
		switch (frgSelector.getWorkingMode())
		{
			case WM_SAT:
				item.setVisible(true);
				break;
			default:
				item.setVisible(false);
				break;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.load_from_lyngsat:
				// The selector switches to satellite mode before the location screen opens, so a
				// rebuilt menu keeps the item visible by the rule in onCreateOptionsMenu.
				frgSelector.setWorkingMode(Constants.WorkMode.WM_SAT);
				startLocationActivity();
				return true;
			default:
				return false;
		}
	}

	private void startLocationActivity()
	{
		Intent intent = new Intent(this, LocationActivity.class);
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_LOCATION)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// Without a location extra, the previously stored location, possibly null, is
				// passed on and the parser still runs.
				if ((data.getExtras() != null) && (data.hasExtra("location")))
				{
					location = data.getExtras().getParcelable("location");
				}
				parseLyngsat(location);
			}
		}
	}

	private void parseLyngsat(Location location)
	{
		this.location = location;
		// Started with execute; onParsingComplete hands its bands to the selection dialog.
		LyngsatSatParser lyngsatSatParser = new LyngsatSatParser(this);
		lyngsatSatParser.setSatLyngParserListener(
				new LyngsatSatParser.SatLyngParserListener()
				{
					@Override
					public void onParsingComplete(List<BaseBand> bands)
					{
						showSatelliteSelectDialogFragment(bands);
					}
				}
		);
		lyngsatSatParser.execute();
	}

	private void showSatelliteSelectDialogFragment(List<BaseBand> bands)
	{
		FragmentManager fm = this.getSupportFragmentManager();
		SatSelectorDialogFragment satSelectorDialogFragment =
				SatSelectorDialogFragment.newInstance();
		satSelectorDialogFragment.setSatellites(bands);
		satSelectorDialogFragment.setSatSelectorListener(
				new SatSelectorDialogFragment.SatSelectorListener()
				{
					@Override
					public void onSelected(List<BaseBand> selected)
					{
						// Records -1001 as the editor's selected satellite before the chosen bands
						// replace the selector's list under the "sat" tag.
						preferenceHelper.setEditorSelectedSat(-1001);
						frgSelector.setBaseBands(selected, "sat");
					}
				}
		);
		satSelectorDialogFragment.show(fm, "fragment_satellite_select");
	}

	public Location getLocation()
	{
		return this.location;
	}

	@Override
	public void updateInfo(String msg)
	{
		// Messages are forwarded unchanged to the selector fragment.
		frgSelector.updateInfo(msg);
	}
}
