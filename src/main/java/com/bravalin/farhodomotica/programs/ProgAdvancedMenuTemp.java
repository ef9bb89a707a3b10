/*
 * Edits a heating temperature instruction in Fahrenheit or Celsius, depending on the stored
 * "heating_units" preference, and returns the chosen degrees as an integer code. The TextView
 * label is the only state. onCreate writes the incoming code as "OFF" or as a number with its
 * unit. The plus and less listeners parse the number before the first space and rewrite it, and
 * the made listener parses it once more to build the result. Every label written here is either
 * "OFF" or a number, a space and the unit, which is what that parsing depends on. In Fahrenheit,
 * OFF stands for 32 and the buttons move between 33 and 99. In Celsius, OFF stands for 0 and the
 * buttons move between 1 and 30.
 */
package com.bravalin.farhodomotica.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.Prefs;

public class ProgAdvancedMenuTemp extends Activity {

	@SuppressWarnings("unused")
	private String LOG_TAG = "ProgAdvancedMenuTemp";
	
	private Button mBplus, mBless, mBmade, mBcancel;
	private TextView mTVinstruction;
	private AlertDialog.Builder mAlertBox;
	/**
	 * Unit setting read from preferences. It is -1 when nothing is stored, and like any value
	 * other than 36 or 136 it takes the Celsius branches.
	 */
	private int mUnits;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_temp_menu);
		createAlertBox();

		mBplus = (Button) findViewById(R.id.b_prog_plus_temp);
		mBless = (Button) findViewById(R.id.b_prog_less_temp);
		mTVinstruction = (TextView) findViewById(R.id.tv_prog_menu_temp);
		mBmade = (Button) findViewById(R.id.b_prog_made_temp);
		mBcancel = (Button) findViewById(R.id.b_prog_cancel_temp);
		
		mTVinstruction.setBackgroundResource(R.drawable.rounded_corners);

		Intent intent = getIntent();
		int instructionCode = intent.getIntExtra("Instruction", -1);
		if (instructionCode == -1){
			finish();
			return;
		}
		
		// The listeners only read mUnits when clicked, so loading it after they are attached is
		// enough.
		setButtonsActions();
		
		mUnits = Prefs.get(ProgAdvancedMenuTemp.this).getInt("heating_units", -1);
		
		// 36 y 136: grados Fahrenheit
		if (mUnits == 36 || mUnits == 136){
			// Fahrenheit codes of 32 or less show "OFF", so 32 shows "OFF" and 33 shows "33 ºF".
			// In Celsius, the cut-off is 0.
			if (instructionCode <= 32){
				mTVinstruction.setText("OFF");
			}else{
				String text = new StringBuilder().append(String.valueOf(instructionCode)).append(" ºF").toString();
				mTVinstruction.setText(text);
			}
		}else{
			if (instructionCode <= 0){
				mTVinstruction.setText("OFF");
			}else{
				String text = new StringBuilder().append(String.valueOf(instructionCode)).append(" ºC").toString();
				mTVinstruction.setText(text);
			}
		}
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		// When the app returns from the background, MainActivity is restarted as a new task
		// instead of this menu being resumed.
		if (MyLifecycleHandler.isApplicationInBackground()){
	        MyLifecycleHandler.setApplicationIsInForeground();
	        
			Intent startActivity = new Intent(getApplicationContext(),
					MainActivity.class);

			// Making it as new task
			startActivity = Intent.makeRestartActivityTask(startActivity
					.getComponent());
			startActivity(startActivity);
	    }
	}

	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

	}
	
	private void setButtonsActions(){
		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String currentTempText = mTVinstruction.getText().toString();
				int max;
				String newTempText;
				
				if (mUnits == 36 || mUnits == 136){
					max = 99;
					
					// Leaving OFF jumps straight to the lowest on value, 33 ºF, instead of adding
					// one to 32.
					if (currentTempText.equalsIgnoreCase("OFF")){
						newTempText = new StringBuilder().append(33).append(" ºF").toString();
						mTVinstruction.setText(newTempText);
						return;
					}
					
					String tmpString = currentTempText.substring(0, currentTempText.indexOf(' '));
					// An unparsable number counts as 32, so the press yields 33 ºF.
					int currentTemp = 32;
					try{
						currentTemp = Integer.parseInt(tmpString);
					}catch(NumberFormatException e){}

					// The cap only blocks raising: 98 goes to 99 and further presses are ignored.
					// A starting value above 99 is left as shown.
					if (currentTemp >= max){// maximo 99ºF
						return;
					}
					
					newTempText = new StringBuilder().append(currentTemp+1).append(" ºF").toString();
					mTVinstruction.setText(newTempText);
					
				}else{
					max = 30;
					
					if (currentTempText.equalsIgnoreCase("OFF")){
						newTempText = new StringBuilder().append(1).append(" ºC").toString();
						mTVinstruction.setText(newTempText);
						return;
					}
					
					String tmpString = currentTempText.substring(0, currentTempText.indexOf(' '));
					// Celsius follows the same pattern: OFF becomes 1 ºC, an unparsable number
					// counts as 0 and becomes 1 ºC, and 30 is the highest value plus can reach.
					int currentTemp = 0;
					try{
						currentTemp = Integer.parseInt(tmpString);
					}catch(NumberFormatException e){}

					if (currentTemp >= max){
						return;
					}
					
					newTempText = new StringBuilder().append(currentTemp+1).append(" ºC").toString();
					mTVinstruction.setText(newTempText);
				}
				
			}
		});
		
		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String currentTempText = mTVinstruction.getText().toString();
				
				if (mUnits == 36 || mUnits == 136){
					
					// OFF is the floor, so lowering from it does nothing.
					if (currentTempText.equalsIgnoreCase("OFF")) 
						return;
					
					String tmpString = currentTempText.substring(0, currentTempText.indexOf(' '));
					int currentTemp = 0;
					
					try{
						currentTemp = Integer.parseInt(tmpString);
					}catch(NumberFormatException e){
						// Unlike plus, an unparsable number leaves the label unchanged here.
						return;
					}
					
					// The lowest on value steps down to OFF instead of showing 32 ºF; for example,
					// 34 goes to 33 and then 33 goes to "OFF".
					if (currentTemp <= 33){ // 33ºF
						mTVinstruction.setText("OFF");
						return;
					}
					
					String newTempText = new StringBuilder().append(currentTemp-1).append(" ºF").toString();
					mTVinstruction.setText(newTempText);
					
				}else{
					
					if (currentTempText.equalsIgnoreCase("OFF")) 
						return;
					
					String tmpString = currentTempText.substring(0, currentTempText.indexOf(' '));
					int currentTemp = 0;
					
					try{
						currentTemp = Integer.parseInt(tmpString);
					}catch(NumberFormatException e){
						return;
					}
					
					// In Celsius, 1 ºC steps down to OFF instead of showing 0 ºC.
					if (currentTemp <= 1){
						mTVinstruction.setText("OFF");
						return;
					}
					
					String newTempText = new StringBuilder().append(currentTemp-1).append(" ºC").toString();
					mTVinstruction.setText(newTempText);
				}
			}
		});	
		
		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Check the instruction
				String currentTempText = mTVinstruction.getText().toString();
				
				int instruction;
				// OFF is sent as 32 in Fahrenheit and 0 in Celsius, the same values onCreate
				// displays as "OFF".
				if (currentTempText.equalsIgnoreCase("OFF")){
					// general case off
					if (mUnits == 36 || mUnits == 136)
						instruction = 32;
					else
						instruction = 0;
				}else{
					try{
						// The number before the space is returned unchanged. A label that cannot
						// be parsed falls back to 0, whatever the units.
						instruction = Integer.parseInt(currentTempText.substring(0, currentTempText.indexOf(' ')));
					}catch(Exception e){
						instruction = 0;
					}
				}
		
				// Return it
				Intent data = new Intent();
				data.putExtra("Instruction", instruction);
				setResult(RESULT_OK, data);
				finish();
			}
		});	
		
		mBcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED and no new
				// instruction.
				finish();
			}
		});
	}

}
