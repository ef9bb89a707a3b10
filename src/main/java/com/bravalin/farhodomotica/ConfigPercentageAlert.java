/*
 * Edits one Alert passed in through the launching intent: the user picks a percentage in steps of
 * 10 and a delay in 15-second steps, and on the made button the percentage becomes a command code
 * written into the Alert, which is returned as the result. For module type 201 a spinner also
 * offers a relative mode, in which the value is only +10 or -10 and no delay is kept. onCreate
 * must call referenceViews before the other setup methods, since they all read the view fields it
 * fills. mPercentageToDisplay, the minute/second pair and the Alert's delay are shared by every
 * click handler and the spinner listener.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.dbentities.Alert;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

public class ConfigPercentageAlert extends Activity {

	private static final String	LOG_TAG	= "ConfigPercentageAlert";

	private LinearLayout		mLLalertPercDelay;
	private TextView			mTVcurrentPercValue, mTValertID, mTVcurrentDelayValue;
	private ImageButton			mIBplusPerc, mIBlessPerc, mIBplusDelay, mIBlessDelay, mIB0, mIB100;
	private ImageView			mIVicon;
	private Button 				mBmade;
	private Spinner				mSpinner;
	/**
	 * mPercentageToDisplay ranges from -10 to 100 in steps of 10; -10 and +10 are only reachable
	 * through the relative spinner mode.
	 */
	private int					mModuleType, mPercentageToDisplay;
	/**
	 * The minute/second pair mirrors the Alert's delay counted in quarter minutes, so a delay of 5
	 * is shown as 1 minute and 15 seconds; the pair is only set when setInitalState takes its
	 * delay branch.
	 */
	private Integer				mMinuteToDisplay, mSecondToDisplay;
	private Alert				mAlert;
	/**
	 * True from setInitalState until the spinner's first selection callback, so that callback does
	 * not reset the values just loaded from the Alert.
	 */
	private boolean				initialState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_perc_menu);

		Intent requestIntent = getIntent();
		// -1 marks a missing extra; with either extra missing the activity finishes at once
		// without setting a result, which Android reports as RESULT_CANCELED.
		mModuleType = requestIntent.getIntExtra("ModuleType", -1);
		mAlert = (Alert) requestIntent.getSerializableExtra("Alert");
		if (mModuleType == -1 || mAlert == null) {
			finish();
		} else {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			TextView titleBox = (TextView) this.findViewById(R.id.textTitle);
			Zone.setModuleTypeString(mModuleType, titleBox);

			referenceViews();
			createSpinner();
			setInitalState();
			setButtonsActions();
			setIcon();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If the application was in the background, it is marked as foreground again and the task
		// is restarted at MainActivity, which discards this screen and its unsaved edits.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mStartActivity = new Intent(this.getApplicationContext(), MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(mStartActivity.getComponent()));
		}
	}

	private void createSpinner() {
		mSpinner = (Spinner) this.findViewById(R.id.spin_ligths_command_type);
		// Only type 201 gets an adapter; for other types the spinner has none, so its selected
		// position is INVALID_POSITION (-1) and the position checks elsewhere are false, which is
		// why the handlers test type 202 explicitly.
		if (mModuleType == 201) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.command_type, android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			mSpinner.setAdapter(adapter);
			mSpinner.setOnItemSelectedListener(new CommandTypeListener());
		} else {
			mSpinner.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Maps a displayed percentage to a command code, for example 50 gives 10, 100 gives 1 for type
	 * 201 and 15 otherwise, and -10 gives 4. The default branch covers 0, giving 2 for type 201
	 * and 5 otherwise.
	 */
	protected int getCommandFromValueToDisplay(int valueToDisplay) {
		int command;
		switch (valueToDisplay) {
		case -10:
			command = 4;
			break;
		case 10:
			// A 10 means the relative +10 command (3) only when type 201 is in spinner position 1;
			// otherwise it is the absolute 10 % command (6).
			if(mModuleType == 201 && mSpinner.getSelectedItemPosition()==1){
				command = 3;
			}else{
				command = 6;
			}
			break;
		case 20:
			command = 7;
			break;
		case 30:
			command = 8;
			break;
		case 40:
			command = 9;
			break;
		case 50:
			command = 10;
			break;
		case 60:
			command = 11;
			break;
		case 70:
			command = 12;
			break;
		case 80:
			command = 13;
			break;
		case 90:
			command = 14;
			break;
		case 100:
			if(mModuleType == 201){
				command = 1;
			}else{
				command = 15;
			}
			break;
		default:
			if(mModuleType == 201){
				command = 2;
			}else{
				command = 5;
			}
			break;
		}
		return command;
	}

	private void referenceViews() {
		// Cogemos las referencias a los botones
		mBmade = (Button) this.findViewById(R.id.b_alert_perc_made);
		mIBplusPerc = (ImageButton) this.findViewById(R.id.ib_alert_plus_perc);
		mIBlessPerc = (ImageButton) this.findViewById(R.id.ib_alert_less_perc);
		mIBplusDelay = (ImageButton) this.findViewById(R.id.ib_alert_plus_delay);
		mIBlessDelay = (ImageButton) this.findViewById(R.id.ib_alert_less_delay);
		mIB100 = (ImageButton) this.findViewById(R.id.ib_alert_perc_100);
		mIB0 = (ImageButton) this.findViewById(R.id.ib_alert_perc_0);
		mTValertID = (TextView) this.findViewById(R.id.tv_alert_id_perc);
		mTVcurrentPercValue = (TextView) this.findViewById(R.id.tv_alert_perc);
		mTVcurrentDelayValue = (TextView) this.findViewById(R.id.tv_perc_delay);
		mLLalertPercDelay = (LinearLayout) this.findViewById(R.id.ll_alert_perc_delay);
		mIVicon = (ImageView) this.findViewById(R.id.iv_alert_perc);
		// Set the drawable way - Rounded corners
		mTValertID.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentPercValue.setBackgroundResource(R.drawable.rounded_corners);
		mTVcurrentDelayValue.setBackgroundResource(R.drawable.rounded_corners);
	}

	private void setButtonsActions() {
		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enviamos parametros a l anterior actividad, status y delay,
				// creamos el intent
				Intent returnIntent = new Intent();
				// Pasar como intent los datos de la alerta
				mAlert.setCommand(getCommandFromValueToDisplay(mPercentageToDisplay));
				// Relative mode carries no delay, so the delay is overwritten with -1 before the
				// Alert is returned.
				if(mSpinner.getSelectedItemPosition()==1){
					mAlert.setDelay(-1);
				}
				returnIntent.putExtra("Alert", mAlert);
				setResult(RESULT_OK, returnIntent);
				ConfigPercentageAlert.this.finish();
			}
		});

		mIBplusPerc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comprobamos porcentaje actual
				if (mModuleType == 202 || mSpinner.getSelectedItemPosition()==0) {
					// Comprobamos que no superan el 100%
					if (mPercentageToDisplay < 100) {
						// Absolute mode: steps up by 10, and at 100 the click does nothing.
						mPercentageToDisplay = mPercentageToDisplay + 10;
						mTVcurrentPercValue.setText(mPercentageToDisplay + " %");
					}
				}else{
					// Relative mode: the plus button only selects +10, so repeated clicks change
					// nothing.
					if(mPercentageToDisplay!=10){
						mPercentageToDisplay=10;
						mTVcurrentPercValue.setText(("+" + mPercentageToDisplay + " %"));
					}
				}
			}
		});

		mIBlessPerc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comprobamos porcentaje actual
				if (mModuleType == 202 || mSpinner.getSelectedItemPosition()==0) {
					// Comprobamos que no baja del 0%
					if (mPercentageToDisplay > 0) {
						// Going from 10 to 0 shows OFF for type 201, matching the other places
						// that display 0.
						mPercentageToDisplay = mPercentageToDisplay - 10;
						if (mPercentageToDisplay == 0 && mModuleType == 201) {
							mTVcurrentPercValue.setText("OFF");
						} else {
							mTVcurrentPercValue.setText(mPercentageToDisplay + " %");
						}
					}
				}else{
					// Relative mode: the minus button selects -10, which maps to command 4.
					if(mPercentageToDisplay!=-10){
						mPercentageToDisplay=-10;
						mTVcurrentPercValue.setText(("" + mPercentageToDisplay + " %"));
					}
				}
			}
		});

		mIB100.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPercentageToDisplay = 100;
				mTVcurrentPercValue.setText("100 %");
			}
		});

		mIB0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPercentageToDisplay = 0;
				if (mModuleType == 201) {
					mTVcurrentPercValue.setText("OFF");
				} else {
					mTVcurrentPercValue.setText("0 %");
				}
			}
		});

		mIBplusDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delay counts quarter minutes; 239 is the cap, shown as 59:45.
				int currentDelay = mAlert.getDelay();
				// Comprobamos que no sea superior al delay maximo
				if (currentDelay < 239) {
					// Subimos delay
					mAlert.setDelay(currentDelay + 1);
					// Actualizar el display
					mSecondToDisplay = mSecondToDisplay + 15;
					// Worked case: delay 3 (00:45) becomes 4, the seconds reach 60 and wrap to 0
					// with one more minute, giving 01:00.
					if(mSecondToDisplay==60){
						mSecondToDisplay = 0;
						mMinuteToDisplay++;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
		mIBlessDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentDelay = mAlert.getDelay();
				// Comprobamos que no baje de cero
				if (currentDelay > 0) {
					// Bajamos delay
					mAlert.setDelay(currentDelay - 1);
					// Actualizar el display
					mSecondToDisplay = mSecondToDisplay - 15;
					// Worked case: delay 4 (01:00) becomes 3, the seconds drop to -15 and wrap to
					// 45 with one minute less, giving 00:45.
					if(mSecondToDisplay==-15){
						mSecondToDisplay = 45;
						mMinuteToDisplay--;
					}
					mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
				}
			}
		});
	}
	
	private void setIcon(){
		if (mModuleType == 201) {
			mIVicon.setImageResource(R.drawable.img_luces);
		} else {
			mIVicon.setImageResource(R.drawable.img_persianas);
		}
	}

	private void setInitalState() {
		initialState = true;
		// Cogemos los datos del intent y seteamos la pantalla
		mTValertID.setText("( " + mAlert.getId() + " )");
		int command = mAlert.getCommand();
		mPercentageToDisplay = Alert.getPercToDisplayFromCommand(command);
		
		// Command 3 is the relative +10 step, so it gets a signed label instead of the percentage
		// from the Alert.
		if(command == 3){
			mTVcurrentPercValue.setText("+10 %");
		}else if (mPercentageToDisplay == 0 && mModuleType == 201) {
			mTVcurrentPercValue.setText("OFF");
		} else {
			mTVcurrentPercValue.setText(mPercentageToDisplay + " %");
		}

		// Commands 3 and 4 are the relative ones, so the spinner is moved to position 1 and the
		// delay block is hidden.
		if (command == 3 || command == 4) {
			mSpinner.setSelection(1);
			mLLalertPercDelay.setVisibility(View.INVISIBLE);
		}
		// Delay: si es cortina siempre hay delay, si es luz solo si esta en
		// porcentaje
		if (mModuleType == 202 || (mModuleType == 201 && (mSpinner.getSelectedItemPosition()==0))) {
			int totalDelay = mAlert.getDelay();
			if (totalDelay == 0) {
				mMinuteToDisplay = 0;
				mSecondToDisplay = 0;
				mTVcurrentDelayValue.setText("00:00");
			} else {
				// Worked case: a delay of 9 gives 2 minutes, and the remainder 1 is turned into
				// seconds by Alert.getSecondToDisplay.
				mMinuteToDisplay = totalDelay / 4;
				mSecondToDisplay = Alert.getSecondToDisplay(totalDelay % 4);
				mTVcurrentDelayValue.setText(Alert.getDelayToDisplay(mMinuteToDisplay, mSecondToDisplay));
			}
		}
	}
	
	public class CommandTypeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// *************
			// Posiciones: 0:porcentaje, 1:mas 10%
			// Porcentaje = Mostrar delay, cuadro% y boton 0 y boton 100
			// Mas 10% = Ocultar delay, cuadro% y boton 0 y boton 100
			// *************
			if(!initialState){
				// Switching to absolute mode resets both the percentage and the delay to zero,
				// both in the Alert and on screen.
				if (pos == 0) {
					mLLalertPercDelay.setVisibility(View.VISIBLE);
					// Mostrar boton 0
					mIB0.setVisibility(View.VISIBLE);
					// Mostrar boton 100
					mIB100.setVisibility(View.VISIBLE);
					
					//Set valores iniciales
					mPercentageToDisplay = 00;
					mMinuteToDisplay = 0;
					mSecondToDisplay = 0;
					mAlert.setDelay(0);
					// Poner valores iniciales
					if (mModuleType == 201) {
						mTVcurrentPercValue.setText("OFF");
					}else{
						mTVcurrentPercValue.setText("0 %");
					}
					mTVcurrentDelayValue.setText("00:00");
				}else{
					mLLalertPercDelay.setVisibility(View.INVISIBLE);
					// Ocultar boton 0
					mIB0.setVisibility(View.INVISIBLE);
					// Ocultar boton 100
					mIB100.setVisibility(View.INVISIBLE);
					//Refresh de la pantalla
					mPercentageToDisplay = 10;
					// Switching to relative mode starts at +10 and leaves the stored delay alone;
					// the made button later overwrites it with -1.
					mTVcurrentPercValue.setText(("+" + mPercentageToDisplay + " %"));
				}
			}else{
				// The first callback only clears the flag, so the state loaded in setInitalState
				// survives.
				initialState=false;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
}
