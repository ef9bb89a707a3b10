/*
 * Lets the user pick a percentage for a module instruction and returns it encoded as an
 * instruction code. onCreate needs both the "ModuleType" and "Instruction" extras. It converts the
 * incoming code to a percentage through DirectMessage and shows DirectMessage's wording of that
 * code. From then on, mPercentage is the state that the buttons change and redraw. The made button
 * encodes mPercentage back into a code together with the module type, so the decode and encode in
 * DirectMessage have to match.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.DirectMessage;

public class ProgAdvancedMenuPercentage extends Activity {

	private final static String LOG_TAG = "ProgAdvancedMenuPercentage";

	private Button mBplus, mBless, mBzero, mBhundred, mBmade, mBcancel;
	private TextView mTVpercentage;
	private ImageView mMenuIcon;
	/**
	 * mPercentage is the value the buttons edit and the menu returns. mModuleType chooses the
	 * icon, how zero is labelled and how the result is encoded.
	 */
	private int mPercentage, mModuleType;
	private AlertDialog.Builder mAlertBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_perc_menu);
		createAlertBox();

		// Obtengo el tipo de modulo y la instruccion actual; sin ellos cierro el menu
		Intent incomingIntent = getIntent();
		mModuleType = incomingIntent.getIntExtra("ModuleType", -1);
		int instructionCode = incomingIntent.getIntExtra("Instruction", -1);
		// -1 is the getIntExtra default here, so either extra at -1 means the caller left it out.
		// The menu then closes without a result.
		if (mModuleType == -1 || instructionCode == -1) {
			finish();
			return;
		}

		mPercentage = DirectMessage.codeToPercentage(instructionCode);

		// Obtengo las referencias de los objetos
		mMenuIcon = (ImageView) findViewById(R.id.iv_prog_perc_menu);
		mBplus = (Button) findViewById(R.id.b_prog_plus_perc);
		mBless = (Button) findViewById(R.id.b_prog_less_perc);
		mBzero = (Button) findViewById(R.id.b_prog_zero);
		mBhundred = (Button) findViewById(R.id.b_prog_hundred);
		mTVpercentage = (TextView) findViewById(R.id.tv_prog_percentage);
		mBmade = (Button) findViewById(R.id.b_prog_made_perc);
		mBcancel = (Button) findViewById(R.id.b_prog_cancel_perc);

		mTVpercentage.setBackgroundResource(R.drawable.rounded_corners);
		// Pongo la instruccion en el tv
		String instruction = DirectMessage.getTextualInstruction(
				mModuleType, instructionCode, null);
		mTVpercentage.setText(instruction);

		// Pongo la imagen acorde
		setIconAndTitle();

		// Les pongo a los botones sus acciones
		setButtonsActions();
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

	private void setIconAndTitle() {
		// 201: modulo de luces
		if (mModuleType == 201) {
			mMenuIcon.setImageResource(R.drawable.img_luces);
		} else {
			// Every module type other than 201 gets the blinds image.
			mMenuIcon.setImageResource(R.drawable.img_persianas);
		}
	}

	private void setButtonsActions() {

		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Presses move in steps of 10 and stop once the value is 100 or more; for example,
				// 90 goes to 100 and a further press does nothing.
				if (mPercentage >= 100)
					return;

				mPercentage += 10;
				mTVpercentage.setText(new StringBuilder().append(
						String.valueOf(mPercentage)).append(" %"));
			}
		});

		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mPercentage <= 0)
					return;

				mPercentage -= 10;
				// Only module 201 labels zero as "OFF": 10 lowered there shows "OFF", while other
				// modules show "0 %".
				if (mPercentage == 0 && mModuleType == 201)
					mTVpercentage.setText("OFF");
				else
					mTVpercentage.setText(new StringBuilder().append(
							String.valueOf(mPercentage)).append(" %"));
			}
		});

		mBhundred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPercentage = 100;
				mTVpercentage.setText("100 %");
			}
		});

		mBzero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Matches the labelling of zero used by the less button, so both ways of reaching
				// zero look the same.
				if (mModuleType == 201)
					mTVpercentage.setText("OFF");
				else
					mTVpercentage.setText("0 %");
				mPercentage = 0;
			}
		});

		mBmade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Le cambio la instruccion en %
				int instructionCode = DirectMessage.percentageToCode(mPercentage, mModuleType);

				// Return it
				Intent data = new Intent();
				data.putExtra("Instruction", instructionCode);
				setResult(RESULT_OK, data);
				finish();
			}
		});

		mBcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing without setResult gives the caller RESULT_CANCELED, so its instruction
				// stays as it was.
				finish();
			}
		});
	}

}
