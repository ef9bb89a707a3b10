/*
 * Screen for setting a percentage on every zone handed over in the launching intent: module type
 * 201 gets the lights title and an "OFF" label for zero, and any other type gets the blinds title.
 * On start, and on each zone tap, a QueryAsyncTask asks the connection for one zone's current
 * value. The +, -, 0 and 100 buttons only edit the module text view, and the modify button turns
 * that text into a percentage and starts an OrderAsyncTask that sends it to each zone in turn.
 * Both tasks work on a background thread and return a handler code, which onPostExecute posts to
 * IncomingHandler to update the text views or show the shared alert box. The tasks also write
 * mCurrentInstructionValue, mMessage and the alert's text before the UI thread reads them.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Favorite;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.List;

public class PercentageMenu extends ListActivity {
	private final static String LOG_TAG = "PercentageMenu";
	// Handler messages to Handler IN
	private final int UPDATE_ROOM_PERC = 1;
	/**
	 * A task result of 21 matches none of these codes, so handleMessage does nothing with it.
	 */
	private final int UPDATE_MOD_AND_ROOM_PERC = 2;
	private final int IMP_CONNECT = 3;
	private final int SHOW_ALERTBOX = 4;
	private final int QUERY_ERROR = 5;
	// Error
	private final int ERROR = -1;

	private BravalinApplication mApplication = null;

	/**
	 * Written by QueryAsyncTask from the second response field (-1 if unparsable) and by the
	 * modify button through percentageToCode; handleMessage turns it back into display text.
	 */
	private int mCurrentInstructionValue; // Current order
	private int mPercToSet; // Percentage that the user has
	/**
	 * Built for the first zone in onCreate and reused by onListItemClick, but OrderAsyncTask
	 * replaces it once per zone, so after an order it holds the last zone's message.
	 */
	private DirectMessage mMessage;
	private int mModuleType;
	/**
	 * Only the first UPDATE_ROOM_PERC copies the queried value into the editable module field;
	 * later queries update the room field only, so a value the user is editing is not overwritten.
	 */
	private boolean mFirstQueryFlag = true;

	private ImageView mMenuIcon;
	private IncomingHandler mInHandler;
	private List<Zone> mZoneList;
	private ZoneAdapter mAdapter;
	private AlertDialog.Builder mAlertBox;

	/** Buttons and textviews */
	private Button mBplus, mBless, mBzero, mBhundred, mBmodify;
	private TextView mTVmodulePerc;
	private TextView mTVroomPerc;

	/**
	 * Holds the activity weakly so queued messages don't keep a finished screen alive; a message
	 * that arrives after the activity is collected is dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<PercentageMenu> mActivity;

		IncomingHandler(PercentageMenu activity) {
			mActivity = new WeakReference<PercentageMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			PercentageMenu activity = mActivity.get();

			if (activity != null){
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * onCreate. Carga la pantalla y hace las inicializaciones.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView; the custom title layout itself is applied later with
		// setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.action_percentage_menu);

		mApplication = (BravalinApplication) getApplication();

		mInHandler = new IncomingHandler(this);

		createAlertBox();

		@SuppressWarnings("unchecked")
		Intent intent = getIntent();
		// The list must hold at least one zone, because its first entry is read below to build the
		// initial query.
		mZoneList = (List<Zone>) intent.getSerializableExtra("zones");
		mModuleType = intent.getIntExtra("ModuleType", ERROR);
		if (mModuleType == ERROR || mZoneList == null) {
			finish();
		} else {

			mMenuIcon = (ImageView) findViewById(R.id.iv_percentage);
			mBplus = (Button) findViewById(R.id.plus_button_ligths);
			mBless = (Button) findViewById(R.id.less_button_ligths);
			mBzero = (Button) findViewById(R.id.b_cero_ligths);
			mBhundred = (Button) findViewById(R.id.b_cien_ligths);
			mTVmodulePerc = (TextView) findViewById(R.id.tv_module_ligths);
			mTVroomPerc = (TextView) findViewById(R.id.tv_room_ligths);
			mBmodify = (Button) findViewById(R.id.modify_ligths);
			mTVmodulePerc.setBackgroundResource(R.drawable.rounded_corners);

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
			setIconAndTitle((TextView) findViewById(R.id.textTitle));
			setButtonsActions();

			// Create the adapter and set the list
			mAdapter = new ZoneAdapter(this, mZoneList);
			setListAdapter(mAdapter);

			// The initial query targets only the first zone, with a module count read from the
			// database.
			mMessage = new DirectMessage(1, mZoneList.get(0), mModuleType);
			mMessage.setModuleCount(mZoneList.get(0).getNumberOfModules(mApplication.getDb(), mModuleType));

			// Define the query msg and execute it
			new QueryAsyncTask().execute(mMessage);
		}
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Function to check if the app was in background
		if (MyLifecycleHandler.isApplicationInBackground()) {
			// After a return from background, this relaunches the task at MainActivity and
			// discards this screen's stack.
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
					.getComponent()));
		}
	}

	/**
	 * onListItemClick. Ejecuta la acción realizada en función del tipo de órden.
	 * 
	 * @param listView
	 *            - ListView que se crea
	 * @param view
	 *            - View seleccionada
	 * @param pos
	 *            - Posición seleccionada
	 * @param id
	 *            - ID que se crea.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int pos, long id) {

		Zone zoneSelected = (Zone) listView.getItemAtPosition(pos);

		mMessage.setZone(zoneSelected);
		// The count is 1 while createQueryMessage builds the query; the database count set
		// afterwards is what the ER alert text in QueryAsyncTask reports.
		mMessage.setModuleCount(1);

		// Set the query command and send it
		mMessage.createQueryMessage();
		mMessage.setModuleCount(mApplication.getDbHelper().getNumberOfModules(mModuleType, zoneSelected.getCode()));

		// Define the query msg and execute it
		new QueryAsyncTask().execute(mMessage);
	}

	/**
	 * createAlertBox. Crea la caja de alerta que informa al usuario de que ha habido problemas al recuperar los datos o
	 * enviar las órdenes.
	 */
	private void createAlertBox() {

		// A single builder is reused: the tasks set its title and message before each show, and an
		// ER result sets only the message, so the previous title stays. The OK button only closes
		// the dialog.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * setIconAndTitle. Fija el Icono y el título de la pantalla.
	 * 
	 * @param textV
	 *            - TextView en la que está el título.
	 */
	private void setIconAndTitle(TextView textV) {
		// Lighting
		if (mModuleType == 201) {
			textV.setText(R.string.ligths);
			mMenuIcon.setImageResource(R.drawable.img_luces);
		} else { // Shutters
			textV.setText(R.string.blinds);
			mMenuIcon.setImageResource(R.drawable.img_persianas);
		}
	}

	/**
	 * setButtonsActions. Crea los listener de OnClick para cada uno de los botones in situ.
	 */
	private void setButtonsActions() {

		/*
		 * Boton + . Se sube el valor mostrado a la decena superior: por debajo de 10 pasa a 10
		 * 				 --> las decenas superiores exactas pasaran a ser superiores (ej: 30 -> 40, 60 -> 70)
		 */
		mBplus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rounds up to the next multiple of ten, e.g. "35 %" to 40 and "40 %" to 50;
				// anything below 10, "OFF", text without a space and unparsable text such as "? %"
				// all become "10 %". Values of 100 or more are left unchanged.
				Integer actual = 0;
				String actualString = mTVmodulePerc.getText().toString();
				if (actualString.equalsIgnoreCase("OFF")) {
					mTVmodulePerc.setText("10 %");
					return;
				}

				String justNumber = "";
				try {
					// With no space, indexOf returns -1 and substring throws
					// StringIndexOutOfBoundsException, which this IndexOutOfBoundsException catch
					// handles.
					justNumber = actualString.substring(0, actualString.indexOf(' '));

				} catch (IndexOutOfBoundsException e) {
					mTVmodulePerc.setText("10 %");
					return;
				}

				try {
					actual = Integer.parseInt(justNumber);
				} catch (NumberFormatException e) {
					mTVmodulePerc.setText(actual + 10 + " %");
					return;
				}
				if (actual >= 10) {
					if (actual < 20) {
						actual = 20;
					} else if (actual < 30) {
						actual = 30;
					} else if (actual < 40) {
						actual = 40;
					} else if (actual < 50) {
						actual = 50;
					} else if (actual < 60) {
						actual = 60;
					} else if (actual < 70) {
						actual = 70;
					} else if (actual < 80) {
						actual = 80;
					} else if (actual < 90) {
						actual = 90;
					} else if (actual < 100) {
						actual = 100;
					} else if (actual >= 100) {
						return;
					}
				} else {
					actual = 10;
				}
				mTVmodulePerc.setText(actual.toString() + " %");

			}
		});

		/*
		 * Boton - Se baja 10% a la posición del módulo seleccionado. Si el resto da 0 se pone a 0 la persiana/luz.
		 * EL redondeo es por defecto
		 */
		mBless.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps down to the next lower multiple of ten, e.g. 35 to 30, 30 to 20 and 100 to
				// 90. Values from 1 to 10 reach 0, shown as "OFF" for type 201 and "0 %"
				// otherwise.
				Integer actual = -1;
				String actualString = mTVmodulePerc.getText().toString();
				// Case-sensitive here, unlike the + button, so only an exact "OFF" is ignored.
				if (actualString.equals("OFF")) {
					return;
				}
				try {
					actual = Integer.parseInt(actualString.substring(0, actualString.indexOf(' ')));
				} catch (StringIndexOutOfBoundsException e) {
					// Text without a space leaves actual at -1, so after "? %" is shown the check
					// below returns without stepping.
					Log.e(LOG_TAG, "mBless.onClick", e);
					mTVmodulePerc.setText("? %");
				} catch (NumberFormatException e) {
					if (mModuleType == 201) {
						mTVmodulePerc.setText("OFF");
					} else {
						mTVmodulePerc.setText("0 %");
					}
					return;
				}

				// Zero or negative values, including the -1 left from a missing space, cannot go
				// lower.
				if (actual <= 0) {
					return;
				}
				if (actual > 90) {
					actual = 90;
				} else if (actual > 80) {
					actual = 80;
				} else if (actual > 70) {
					actual = 70;
				} else if (actual > 60) {
					actual = 60;
				} else if (actual > 50) {
					actual = 50;
				} else if (actual > 40) {
					actual = 40;
				} else if (actual > 30) {
					actual = 30;
				} else if (actual > 20) {
					actual = 20;
				} else if (actual > 10) {
					actual = 10;
				} else if (actual > 0) {
					actual = 0;
				}
				if (actual == 0 && mModuleType == 201) {
					mTVmodulePerc.setText("OFF");
				} else {
					mTVmodulePerc.setText(actual.toString() + " %");
				}
			}
		});


		// Estos dos botones se definen de distinta manera para que funcione el redondeo correctamente
		mBhundred.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the text and then clicking modify sends 100 straight away, without the +
				// step logic.
				mTVmodulePerc.setText("100 %");
				mBmodify.performClick();
			}
		});

		mBzero.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mModuleType == 201) {
					mTVmodulePerc.setText("OFF");
				} else {
					mTVmodulePerc.setText("0 %");
				}
				mBmodify.performClick();
			}
		});

		// Botón modify value
		mBmodify.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parses the module field ("OFF" is 0 and "NN %" is NN); any unparsable text such
				// as "? %" returns here, so nothing is sent.
				String justNumber = "";
				String actualString = mTVmodulePerc.getText().toString();

				try {
					if (actualString.equalsIgnoreCase("OFF")) {
						mPercToSet = 0;
					} else {
						justNumber = actualString.substring(0, actualString.indexOf(' '));
						mPercToSet  = Integer.parseInt(justNumber);
					}
				} catch (Exception e) {
					return;
				}

				// Define the true order in order to display it correctly
				mCurrentInstructionValue = DirectMessage.percentageToCode(mPercToSet, mModuleType);
				// Update the displays
				mInHandler.sendEmptyMessage(UPDATE_MOD_AND_ROOM_PERC);

				// Send command
				new OrderAsyncTask().execute(mPercToSet);
			}
		});
	}

	/**
	 * Runs on the UI thread for codes posted by the click handlers and by both tasks'
	 * onPostExecute.
	 */
	private void handleMessage(Message msg) {
		try {
			switch (msg.what) {

			case UPDATE_MOD_AND_ROOM_PERC:
				String mTempMsg = DirectMessage.getTextualInstruction(mModuleType, mCurrentInstructionValue, null);
				mTVroomPerc.setText(mTempMsg);
				mTVmodulePerc.setText(mTempMsg);
				break;

			case UPDATE_ROOM_PERC:
				String finalRespone = "? %";
				// A negative value, such as the -1 stored after a parse failure, is shown as "?
				// %".
				if (mCurrentInstructionValue >= 0) {
					finalRespone = DirectMessage.getValueToDisplayFromResp(
							mCurrentInstructionValue, mModuleType, 0);
				}
				mTVroomPerc.setText(finalRespone);
				if (mFirstQueryFlag) {
					mTVmodulePerc.setText(finalRespone);
				}
				mFirstQueryFlag = false;
				break;

			// Falls through, so a connection failure shows the alert with the text the task
			// already set.
			case IMP_CONNECT:

			case SHOW_ALERTBOX:
				mAlertBox.show();
				break;

			case QUERY_ERROR:
				mTVroomPerc.setText("? %");
				mAlertBox.show();
				break;

			}
		} catch (WindowManager.BadTokenException e) {
			Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
		}
	}

	/**
	 * Maneja la vista del ListView
	 * 
	 */
	private class ZoneAdapter extends BaseAdapter {
		List<Zone> fullList;
		private LayoutInflater mInflater;

		public ZoneAdapter(Context context, List<Zone> fullItemList) {
			super();
			this.fullList = fullItemList;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return fullList.size();
		}

		@Override
		public Object getItem(int position) {
			return fullList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows without a ViewHolder tag are inflated anew instead of reused.
			if ((convertView == null) || (convertView.getTag() == null)) {
				convertView = mInflater.inflate(R.layout.list_action_selecteds, null);
				holder = new ViewHolder();

				holder.tvZoneName = (TextView) convertView.findViewById(R.id.zone_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.zone = (Zone) getItem(position);
			holder.tvZoneName.setText(holder.zone.getName());

			convertView.setTag(holder);
			return convertView;
		}
	}

	private class ViewHolder {
		Zone zone;
		TextView tvZoneName;
	}

	/**
	 * Make the operation of configuring all the modules.
	 * 
	 */
	private class OrderAsyncTask extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Created when the task object is constructed, which happens on the UI thread in the click
		 * handler.
		 */
		private ProgressDialog dialog = new ProgressDialog(PercentageMenu.this, R.style.MyDialogTheme);

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.sending_consingment));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {

			// This value is the percentage from the modify button; it goes to saveFavorite and
			// into each DirectMessage.
			int code = params[0];
			// The favorite ID is only increased for the first zone
			boolean firstTime = true;
			String[] respArray;
			int numberOfModules;
			// Zones are sent to one after another. The first zone whose module count is zero or
			// less ends the task with 21, and zones already sent keep their new value.
			for (Zone tempZone : mZoneList) {

				numberOfModules = mApplication.getDbHelper().getNumberOfModules(mModuleType, tempZone.getCode());
				if (numberOfModules <= 0) // No items to modify
				{
					return 21;
				}

				// The favourite ID is raised once per order, whatever the number of zones.
				if (firstTime) { // First time a zone has been selected
					Favorite.increaseFavID(mApplication.getDb(), mModuleType);
					firstTime = false;
				}

				// add the zone to the list of favorites.
				if (mZoneList.size() < 2) {
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, code, false, tempZone.getCode());
				} else {
					Favorite.saveFavorite(mApplication.getDb(), mModuleType, code, true, tempZone.getCode());
				}

				// Create message
				mMessage = new DirectMessage(numberOfModules, tempZone, mModuleType, code);

				// Send the message and obtain a response
				String response = mApplication.getConnection().sendDataAndRcvResp(mMessage.getMessageString(),
						5, 5000);

				// A null reply ends the whole order with IMP_CONNECT after the alert text is
				// prepared.
				if (response == null) {
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return IMP_CONNECT;
				} else {
					respArray = response.split(",");
					switch (DirectMessage.getRespCode(response)) {
					case OK:

						break;

					// The alert text reports respArray.length - 1, the count of fields after the
					// response code, against the expected module count. The alert is posted at
					// once and the loop goes on to the next zone.
					case ER:
						mAlertBox.setMessage(String.format(
								getResources().getString(R.string.impossible_to_comm_with), (respArray.length - 1),
								mMessage.getModuleCount(), mMessage.getZone().getName()));
						mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
						break;
					// Any other reply code stops the loop and shows a command error.
					default:
						mAlertBox.setTitle(R.string.command_error_title);
						mAlertBox.setMessage(R.string.command_error_msg);
						return IMP_CONNECT;
					}
				}
			}
			// A null result posts nothing; the displays were already updated when modify was
			// clicked.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// Dismissing can throw IllegalArgumentException if the dialog's window is no
				// longer attached, so that case is only logged.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "OrderAsyncTask: IllegalArgumentException");
			}

			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Defines how to make the query command for each percentage
	 * 
	 */
	private class QueryAsyncTask extends AsyncTask<DirectMessage, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(PercentageMenu.this, R.style.MyDialogTheme);

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.checking));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(DirectMessage... params) {

			DirectMessage message = params[0];
			// Send the message and obtain a response
			String response = mApplication.getConnection().sendDataAndRcvResp(message.getMessageString(),
					5, 5000);
			// The handler shows the alert for IMP_CONNECT through the fall-through into
			// SHOW_ALERTBOX.
			if (response == null) {
				mAlertBox.setTitle(R.string.impossible_conn);
				mAlertBox.setMessage(R.string.check_conn);
				return IMP_CONNECT;
			} else {

				String[] respArray = response.split(",");
				switch (DirectMessage.getRespCode(response)) {
				// Only OK_PARAM carries a value: the second comma-separated field is the current
				// code, e.g. a second field of "50" sets mCurrentInstructionValue to 50 before
				// UPDATE_ROOM_PERC.
				case OK_PARAM:
					// Parseo

					try {
						mCurrentInstructionValue = Integer.valueOf(respArray[1]);
					} catch (NumberFormatException e) {
						Log.e(LOG_TAG, "QueryAsyncTask. Parseo de la respuesta", e);
						mCurrentInstructionValue = -1;
					}
					return UPDATE_ROOM_PERC;

				// QUERY_ERROR also resets the room field to "? %" before showing the alert.
				case ER:
					mAlertBox.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
							(respArray.length - 1), message.getModuleCount(), message.getZone().getName()));
					return QUERY_ERROR;

				// A reply code with no value, such as OK, lands here and is treated as a command
				// error.
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return SHOW_ALERTBOX;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "QueryCommAsyncTask: IllegalArgumentException");
			}
			// Every path in doInBackground returns a code, so this check only guards against a
			// null result.
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}

}
