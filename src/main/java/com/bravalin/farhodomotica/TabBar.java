/*
 * Hosts four tabs: favorites, zone selection, programs and configuration. Each tab is its own
 * activity, launched by an intent that carries the "ModuleType" extra this activity itself
 * received. onCreate must read that extra before any tab is built, because every addTab method
 * copies it into its intent. Tabs are added in a fixed order, and the zones tab is then selected.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.dbentities.Zone;

@SuppressWarnings("deprecation")
public class TabBar extends TabActivity 
{  
	private TabHost mTabHost;
	private Resources mResources;
	private static final String TAG_FAV = "Favorites";
	private static final String TAG_ZONE = "Zones";
	private static final String TAG_PROGR = "Programms";
	private static final String TAG_CONF = "Configuration";
	private static final String LOG_TAG = "TabBar";
	private int mModuleType;
	private AlertDialog.Builder mAlertBox;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the custom title layout is only
		// applied later, once the module type is known to be valid.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.tabs);   
		createAlertBox();
		// -1 is the default when the launching intent has no "ModuleType" extra. In that case the
		// activity finishes and returns before the title or any tab is set up.
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		if (mModuleType == -1){finish(); return;}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView)findViewById(R.id.textTitle);
        // The title text view is passed to Zone together with the module type.
        Zone.setModuleTypeString(mModuleType,title);
        mTabHost = getTabHost();
        mResources = getResources();
        addTabFavorites();
        addTabZones();
        addTabProgramms();
        addTabSettings();
        // Index 1 is the zones tab, because tabs are numbered in the order they were added:
        // favorites 0, zones 1, programs 2, configuration 3.
        mTabHost.setCurrentTab(1);
	}
	
	private void createAlertBox()
	{
		mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

	           public void onClick(DialogInterface dialog, int whichButton) 
	           {}});
	}
	
	/**
	 * Builds the favorites tab from the shared tab_indicator layout and launches FavoritesMenu
	 * with the module type. The other three addTab methods repeat this pattern with their own
	 * activity, title string and icon.
	 */
	private void addTabFavorites()
	{
		Intent intent = new Intent(this, FavoritesMenu.class);
		intent.putExtra("ModuleType", mModuleType);
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_FAV);
		// The tab widget is passed only for layout parameters, with attachToRoot false, because
		// the TabHost attaches the indicator view itself when the tab is added.
		View tab1View = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView titleTV = (TextView) tab1View.findViewById(R.id.title);
		titleTV.setText(R.string.tab_fav);
		ImageView icon = (ImageView) tab1View.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_favorites);
		spec.setIndicator(tab1View);
		spec.setContent(intent);
		mTabHost.addTab(spec);

	}
	
	private void addTabZones()
	{
		Intent intent = new Intent(this, MenuSelectZone.class);
		intent.putExtra("ModuleType", mModuleType);
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_ZONE);
		View tab2View = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView titleTV = (TextView) tab2View.findViewById(R.id.title);
		titleTV.setText(R.string.tab_zones);
		ImageView icon = (ImageView) tab2View.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_zones);
		spec.setIndicator(tab2View);
		spec.setContent(intent);
		mTabHost.addTab(spec);
	}
	
	private void addTabProgramms()
	{
		Intent intent = new Intent(this, ProgramsMain.class);
		intent.putExtra("ModuleType", mModuleType);
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_PROGR);
		View tab3View = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView titleTV = (TextView) tab3View.findViewById(R.id.title);
		titleTV.setText(R.string.tab_programms);
		ImageView icon = (ImageView) tab3View.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_programms);
		spec.setIndicator(tab3View);
		spec.setContent(intent);
		mTabHost.addTab(spec);
		
	}
	
	private void addTabSettings()
	{
		Intent intent = new Intent(this, Configuration.class);
		intent.putExtra("ModuleType", mModuleType);
		TabHost.TabSpec spec = mTabHost.newTabSpec(TAG_CONF);
		View tab4View = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		TextView titleTV = (TextView) tab4View.findViewById(R.id.title);
		titleTV.setText(R.string.tab_conf);
		ImageView icon = (ImageView) tab4View.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.ic_tab_settings);
		spec.setIndicator(tab4View);
		spec.setContent(intent);
		mTabHost.addTab(spec);
	}
}
