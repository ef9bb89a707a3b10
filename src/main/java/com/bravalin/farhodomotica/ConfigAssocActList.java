/*
 * Lets the user edit, one by one, the alerts of one association and send them back to the caller
 * as a single command string. The setup comes from the "AssocResp" intent extra, a seven-field
 * comma list read in onCreate. It builds one numbered Alert per alert slot, and the adapter shows
 * that same list. Tapping a row opens an editor activity chosen by module type. The edited Alert
 * that comes back overwrites its slot and marks the association as defined. The "made" button then
 * turns the list into an OPZA message and returns it as the "Msg" result.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Alert;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.util.ArrayList;
import java.util.List;

public class ConfigAssocActList extends ListActivity {

	private static final String LOG_TAG = "ConfigAssocActList";
	
	/**
	 * These fields hold the values parsed from the response in onCreate, and createMessage reuses
	 * them verbatim.
	 */
	private int mIDzone;
	private int mIDassoc;
	private int mModuleType;
	private int mNumberOfMod;
	private String mLetterToSend;
	private int mNumberOfAlerts;
	private int mHeatingUnits;
	
	/**
	 * This is set only after an editor returns an alert, and the "made" button will not build a
	 * message until it is true.
	 */
	private boolean mAssociationAlreadyDefined = false;
	/**
	 * When true, the OK button of the shared dialog closes this screen; only a malformed response
	 * sets it.
	 */
	private boolean mMustFinish = false;

	private Button mBmade;
	private Button mBcancel;
	
	private AlertDialog.Builder mAlertBox;
	
	/**
	 * Alerts are numbered from 1, so the alert with id n always sits at index n-1;
	 * onActivityResult relies on this.
	 */
	List<Alert> mAlertList;
	
	private int mIconRsrcId;
	
	private SensorAdapter mAdapter;
	
	/**
	 * The list position and pixel offset are saved in onPause and restored in onResume.
	 */
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_assoc_act_list);
		
		createAlertBox();
		
		String response = getIntent().getStringExtra("AssocResp");
		if (response == null) {
			return;
		}
		
		// Field 0 is ignored. For example, "X,5,200,3,2,A,4" gives association 5, module type 200,
		// zone 3, module count 2, letter "A" and 4 alerts. A non-numeric field makes
		// Integer.valueOf throw NumberFormatException.
		String[] assocValues = response.split(",");
		if (assocValues.length != 7) {
			mMustFinish = true;
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			mAlertBox.show();
			return;			
		}
		
		mIDassoc = Integer.valueOf(assocValues[1]);
		mModuleType = Integer.valueOf(assocValues[2]);
		mIDzone = Integer.valueOf(assocValues[3]);
		mNumberOfMod = Integer.valueOf(assocValues[4]);
		mLetterToSend = assocValues[5];
		mNumberOfAlerts = Integer.valueOf(assocValues[6]);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView titleTxtView = (TextView) findViewById(R.id.textTitle);
		Zone.setModuleTypeString(mModuleType, titleTxtView);
		
		// Heating units are read only for type 199; for other types the field stays 0 and is never
		// used.
		if (mModuleType == 199) {
			mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
		}
        
		mIconRsrcId = getIcon();
		
		mBcancel = (Button) findViewById(R.id.b_associate_cancel);
		mBmade = (Button) findViewById(R.id.b_associate_made);
		
		setButtonsActions();
		
		/** Montaje de la ListView */
		if (mNumberOfAlerts > 0) {
			// Undefined Alert objects fill ids 1..mNumberOfAlerts. With zero alerts no adapter is
			// set and mAlertList stays null.
			mAlertList = new ArrayList<Alert>();			
			for (int i=1; i<=mNumberOfAlerts; i++) {
				mAlertList.add(new Alert(i));
			}
			mAdapter = new SensorAdapter(this, mAlertList);
			setListAdapter(mAdapter);
		}
	}
	
	@Override
	protected void onResume() {
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		
		super.onResume();
		
		// When the app is returning from the background, the whole task restarts at MainActivity
		// instead of resuming here.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			final Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(
					Intent.makeRestartActivityTask(i.getComponent()));
		}
	}	
	
	@Override
	protected void onPause() {
		mCurrentPosition = getListView().getFirstVisiblePosition();	
		
		/** Getting the scroll position on the listview */	
	    View v = getListView().getChildAt(0);				
	    // The offset of the first visible child is saved so the row is restored at the same pixel
	    // position, not just the same index; with no child it falls back to 0.
	    mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Alert a = (Alert)l.getItemAtPosition(position);
		Intent i;

		// Type 199 and type 200 each have their own editor, and every other type uses the
		// percentage editor. The result comes back under request code 1.
		switch (mModuleType) {
		case 199:
			i = new Intent(this, ConfigTemperatureAlert.class);
			break;
		case 200:
			i = new Intent(this, ConfigLoadAlert.class);
			break;
		default:
			i = new Intent(this, ConfigPercentageAlert.class);
			break;
		}

		i.putExtra("ModuleType", mModuleType);
		i.putExtra("Alert", a);
			
		startActivityForResult(i, 1);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if ((resultCode == RESULT_OK) && (requestCode == 1)) {			
			Alert modAlert = (Alert) data.getSerializableExtra("Alert");
			
			// A null alert in an OK result closes this screen without setting a result.
			if (modAlert == null) {
				finish();
				return;
			}
			
			List<Alert> temp = mAlertList;
			Alert tempAlert = temp.get(modAlert.getId()-1);
			// The flag true marks the slot as defined, which changes both its row text and its
			// part of createMessage.
			tempAlert.setValues(modAlert.getCommand(), modAlert.getDelay(), true);
			mAssociationAlreadyDefined = true;
			
			mAdapter.notifyDataSetChanged();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * One builder is shared by the error dialog and the "not defined" dialog, so the title and
	 * message are set again before each show.
	 */
	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        mAlertBox.setPositiveButton(R.string.ok_alertbox, 
        		new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mMustFinish) {
					finishFromChild(ConfigAssocActList.this);
				}
			}
		});
	}
	
	private String createMessage() {
		String message = "";
		
		// The literal ",2," sits between the module count and the association id. For example,
		// type 200, zone 3, 2 modules, association 5, letter A, 2 alerts gives
		// "OPZA200,3,2,2,5,A,2".
		message = "OPZA" + mModuleType + "," + mIDzone + "," + mNumberOfMod + ",2," + 
			mIDassoc + "," + mLetterToSend + "," + mNumberOfAlerts;
		
		for (Alert a : mAlertList) {
			if (a.isDefined()) {
				// Each slot adds two fields. A defined alert with delay 0 or less sends 253 as its
				// delay, and an undefined slot sends 253 for both, so two slots (command 1 delay
				// 0, undefined) append ",1,253,253,253".
				if (a.getDelay() > 0) {
					message += "," + a.getCommand() + "," + a.getDelay();
				}
				else {
					message += "," + a.getCommand() + ",253";
				}
			}
			else {
				message += ",253,253";
			}
		}

		message += "/";
		
		return message;
	}
	
	/**
	 * The adapter holds the same list object as mAlertList, so notifyDataSetChanged after an edit
	 * shows the new values.
	 */
	private class SensorAdapter extends BaseAdapter {
		
		List<Alert> sensorList;
		private LayoutInflater mInflater;
		
		public SensorAdapter(Context context, List<Alert> list) {
			sensorList = list;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return sensorList.size();
		}

		@Override
		public Object getItem(int position) {
			return sensorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A recycled view is reused only if it already carries a ViewHolder tag; otherwise a
			// new row is inflated.
			if (convertView == null || convertView.getTag() == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.conf_assoc_act_list_row, null);
				holder.tvAction = (TextView) convertView
						.findViewById(R.id.tv_action);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.alert = (Alert) getItem(position);
			
			if (holder.alert.isDefined()) {
				Alert alert = holder.alert;
				String commandDisplay = "";
				String delay = "";
				int delayInMinutes = alert.getDelay();
				int command = alert.getCommand();
				switch (mModuleType) {
				case 202:					
					commandDisplay = new Utils(ConfigAssocActList.this)
							.getActionAsString(mModuleType, command, 0);
					// The delay is split into quotient and remainder by 4. For example, 9 gives
					// getDelayToDisplay(2, getSecondToDisplay(1)).
					delay = Alert.getDelayToDisplay(
							delayInMinutes/4, 
							Alert.getSecondToDisplay(delayInMinutes % 4));
					commandDisplay += " - " + delay;
					break;
				case 201:
					// Commands 3 and 4 are shown as +10 % and -10 %, and any other command is
					// described by Utils. The delay is appended only when it is not negative.
					if (command == 3) {
						commandDisplay = String.format(
								getResources().getString(R.string.ligths_to_string_value),
								"+10 %");
					}
					else if (command == 4) {
						commandDisplay = String.format(
								getResources().getString(R.string.ligths_to_string_value),
								 "-10 %");
					}
					else {
						commandDisplay = new Utils(ConfigAssocActList.this)
								.getActionAsString(mModuleType, command, 0);
					}
					if (delayInMinutes >= 0) {
						delay = Alert.getDelayToDisplay(
								delayInMinutes/4, 
								Alert.getSecondToDisplay(delayInMinutes % 4));
						commandDisplay += " - " + delay;
					}
					break;
				case 199:
					if (command == 3) {
						// Heating units 136 or 36 select a ºF suffix, and any other value selects
						// ºC.
						if ((mHeatingUnits == 136) ||
								(mHeatingUnits == 36)) {
							commandDisplay = String.format(
									getResources().getString(R.string.temp_to_string_value_no_c),
									 "+1 ºF");
						}
						else {
							commandDisplay = String.format(
								getResources().getString(R.string.temp_to_string_value_no_c),
								"+1 ºC");
						}
					}
					else if ((command != 0) &&
							(command != 32)) {
						if ((mHeatingUnits == 136) ||
								(mHeatingUnits == 36)) {
							commandDisplay = 
									String.format(getResources().getString(R.string.temp_to_string_value_no_c),
											String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits)))
											+ " ºF";
						}
						else {
							commandDisplay = 
								String.format(getResources().getString(R.string.temp_to_string_value_no_c),
										String.valueOf(Alert.getTempToDisplayFromCommand(command, mHeatingUnits)))
										+ " ºC";
						}
					}
					else {
						commandDisplay = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "OFF");
					}
					break;
				default:
					// Command 1 reads as on and any other command as off, always followed by the
					// delay.
					commandDisplay = (alert.getCommand() == 1 ?
							getString(R.string.on) : getString(R.string.off)) + " - "
							+ Alert.getDelayToDisplay(delayInMinutes/4, 
									Alert.getSecondToDisplay(delayInMinutes % 4));
					break;
				}
				holder.tvAction.setText(String.valueOf(holder.alert.getId()) + " -> " + commandDisplay);
			}
			else {
				holder.tvAction.setText(String.valueOf(holder.alert.getId()) + " -> (" + 
						getString(R.string.not_defined) + ")");
			}
			holder.icon.setImageResource(mIconRsrcId);
			convertView.setTag(holder);
			return convertView;
		}
	}
	
	/**
	 * This is called once in onCreate, after mModuleType is parsed, and every row uses the result.
	 */
	private int getIcon() {
		switch (mModuleType) {
		case 199:
			return R.drawable.icn_climatizacion;
		case 202:
			return R.drawable.icn_persianas;
		case 201:
			return R.drawable.icn_luces;
		default:
			return R.drawable.icn_otros_equipos;
		}
	}
	
	private void setButtonsActions() {
		mBmade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without at least one edited alert the dialog is shown instead. mMustFinish is
				// false on this path, so the screen stays open.
				if (!mAssociationAlreadyDefined) {
					mAlertBox.setTitle(R.string.assoc_not_def);
					mAlertBox.setMessage(R.string.define_assoc);
					mAlertBox.show();
				}
				else {
					String message = createMessage();
					Intent i = new Intent();
					i.putExtra("Msg", message);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		});
		
		mBcancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The screen closes without calling setResult.
				finishFromChild(ConfigAssocActList.this);
			}
		});
	}

	private class ViewHolder {
		TextView tvAction;
		Alert alert;
		ImageView icon;
	}
}
