/*
 * Hosts two tabs for the module type passed in the "ModuleType" extra. The selection tab runs
 * MenuSelectScene for type 203 and MenuSelectSensor otherwise. The configuration tab runs
 * SecTabBarConfigureMenu with the same module type. onCreate requests the custom title before
 * setting content, then sets the title, adds both tabs and opens the first.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class SecondaryTabBar extends TabActivity {
	
	private static final String TAG_FAV = "Favorites";
	private static final String TAG_ZONE = "Zones";
	
	private AlertDialog.Builder mAlertBox;
	private static final String LOG_TAG = "SecondaryTabBar"; 
	private int mModuleType;
	
	private TabHost mTabHost;
	private Resources mResources;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.tabs);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		createAlertBox();
		
		// Se recupera el módulo pasado por parámetro.
		mModuleType = getIntent().getIntExtra("ModuleType",-1);
		// A missing extra logs and closes before the title or tabs are built.
		if(mModuleType == -1) {
			Log.e(LOG_TAG, "Error al obtener parámetros del Intent");
			finish();
			return;
		}
		// Se pone el título de la ventana.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView titleText = (TextView)findViewById(R.id.textTitle);
        // Type 203 uses the scenes title; every other type uses the security title.
        if(mModuleType == 203)
        	titleText.setText(R.string.scenes_title);
        else
        	titleText.setText(R.string.security_title);
        
		mTabHost = getTabHost();

		mResources = getResources();
		
		// Adding order fixes the indices: selection is 0 and configuration is 1, which
		// setCurrentTab(0) relies on.
		addTabSelect();
		addTabConfigure();
		
		// Se selecciona la primera pestaña por defecto
		mTabHost.setCurrentTab(0);
	}

	private void addTabSelect() {
		Intent intent;
		if(mModuleType == 203)
			intent = new Intent(this, MenuSelectScene.class); 
		else
			intent = new Intent(this, MenuSelectSensor.class);
			
		TabHost.TabSpec spec;
		spec = mTabHost.newTabSpec(TAG_FAV);
		
		View tabIndicator;
		
		// Inflated with attachToRoot false so the TabHost attaches the indicator itself.
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		((TextView)tabIndicator.findViewById(R.id.title)).setText(R.string.tab_select);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_tab_zones);	
		
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		mTabHost.addTab(spec); 	
	}
	
	private void addTabConfigure() {
		 
		Intent intent = new Intent(this, SecTabBarConfigureMenu.class);
		// Forwarded because SecTabBarConfigureMenu finishes immediately when ModuleType is
		// missing.
		intent.putExtra("ModuleType", mModuleType);
		
		TabHost.TabSpec spec;
		spec = mTabHost.newTabSpec(TAG_ZONE);
		View tabIndicator;
		
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		((TextView)tabIndicator.findViewById(R.id.title)).setText(R.string.tab_conf);
		((ImageView)tabIndicator.findViewById(R.id.icon)).setImageResource(R.drawable.ic_tab_settings);	 
		
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		mTabHost.addTab(spec);
	}
	
	/**
	 * Styled like the configuration menu's alert, with an OK button that only dismisses it.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {	
			}
		});	
	}
}
