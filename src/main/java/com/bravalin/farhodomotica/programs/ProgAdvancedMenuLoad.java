/*
 * Shows a single-toggle menu that edits a load instruction passed in the "Instruction" extra and
 * hands the edited value back to the caller as an activity result. onCreate reads the extra, shows
 * it on the toggle and wires the buttons. The done listener turns the toggle state back into a
 * code. If the extra is missing, the menu closes at once.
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
import android.widget.ToggleButton;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;

public class ProgAdvancedMenuLoad extends Activity {

	private final static String LOG_TAG = "ProgAdvancedMenuLoad";

	private ToggleButton mTBonOff;
	private Button mBdone, mBcancel;
	private AlertDialog.Builder mAlertBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prog_load_menu);
		createAlertBox();

		// Obtengo la instruccion actual; sin ella cierro el menu
		int instruction = getIntent().getIntExtra("Instruction", -1);
		// -1 is the default that getIntExtra returns when the caller sent no "Instruction", so it
		// marks an absent value, not a real code.
		if (instruction == -1) {
			finish();
			return;
		}

		// Obtengo las referencias de los objetos
		mTBonOff = (ToggleButton) findViewById(R.id.tb_prog_load);
		mBdone = (Button) findViewById(R.id.b_prog_load_made);
		mBcancel = (Button) findViewById(R.id.b_prog_load_cancel);

		// Selecciono el estado inicial
		if (instruction == 1)
			mTBonOff.setChecked(true);
		else
			mTBonOff.setChecked(false);

		// Les pongo a los botones sus acciones
		setButtonsActions();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// When the app returns from the background, MainActivity is restarted as the root of a
		// fresh task, which clears this menu along with the rest of the stack.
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

	private void setButtonsActions() {
		mBdone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int instruction;
				boolean on = mTBonOff.isChecked();
				// Checked sends 1 and unchecked sends 2, so an incoming code other than 1 or 2
				// comes back as 2 once confirmed.
				if (on)
					instruction = 1;
				else
					instruction = 2;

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
				// Finishing without setResult leaves the default RESULT_CANCELED, so the caller
				// gets no new instruction.
				finish();
			}
		});

	}

}
