package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Favorite;
import com.bravalin.farhodomotica.utils.dbentities.Zone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * List of the favorites stored for a module type.
 */
public class FavoritesMenu extends ListActivity {

	private static final String LOG_TAG = "FavoritesMenu";
	private BravalinApplication mApplication = null;
	private int mModuleType;
	private int mUnits; // Temperature units
	private ArrayList<Favorite> mFav;
	private FavoriteArrayAdapter mFavAdapter;
	private AlertDialog.Builder mAlertBox;
	private final int SHOW_ALERTBOX = 1;
	private IncomingHandler mInHandler;
	/**
	 * Kept as a field so onDestroy can close whatever cursor the last getFavorites call left open.
	 */
	private Cursor mCursor; // Is needed as a field in order to be closed

	private int mCurrentPosition = 0;
	private int mTopOffset = 0;

	/** CONSTRUCTOR ZONE **/

	/** Default Constructor. **/
	public FavoritesMenu() {
	}

	/** LIFECYCLE ZONE **/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_menu);
		mApplication = (BravalinApplication) getApplication();
		mInHandler = new IncomingHandler(this);
		createAlertBox();
		// The module type is sent as an Extra when invoking this Activity
		mModuleType = getIntent().getIntExtra("ModuleType", -1);
		// -1 is the fallback when the extra is missing. Without a module type no query can be
		// built, so the activity closes at once.
		if (mModuleType == -1) {
			finish();
			return;
		} else {
			// Get the user preference on temperature units
			mUnits = Prefs.get(this).getInt("heating_units", -1);
		}
	}

	@Override
	protected void onResume() {
		// It is done in onResume() instead of onCreate() because the user may
		// come back from this activity to change some favorite
		mFav = getFavorites();
		// getFavorites returns null after any database error. An empty list keeps the adapter from
		// receiving null.
		if (mFav == null)
			mFav = new ArrayList<Favorite>();
		mFavAdapter = new FavoriteArrayAdapter(this, R.layout.favorites_row,
				mFav);
		setListAdapter(mFavAdapter);

		// Restores the scroll spot recorded in onPause. On the first resume both values are 0, the
		// top of the list.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);

		super.onResume();

		// If the App comes back from background, restart it from the
		// MainActivity
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			startActivity(Intent.makeRestartActivityTask(new Intent(
					getApplicationContext(), MainActivity.class).getComponent()));
		}

	}

	@Override
	protected void onPause() {

		// Saves the first visible row and the pixel offset of its top edge, so onResume can
		// restore the exact scroll spot after the adapter is rebuilt.
		mCurrentPosition = getListView().getFirstVisiblePosition();

		View v = getListView().getChildAt(0);
		// getChildAt(0) is null when the list has no rows.
		mTopOffset = (v == null) ? 0 : v.getTop();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Favorite fc = (Favorite) l.getItemAtPosition(position);
		// The task sends the favorite's command to each of its zones off the UI thread.
		new OrderAsyncTask().execute(fc);

	}

	/** FUNCTION ZONE **/

	private void createAlertBox() {

		// Prepare the AlertDialog
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// CLOSE THIS ALERTBOX
					}
				});

	}

	/** Get favorites from the database according to the module type. The maximum 
	 * amount of favorites that could exist for a module type is predefined as 5.
	 * @return ArrayList with all the valid favorites, or null on error. 
	 */
	private ArrayList<Favorite> getFavorites() {

		// Initialize DB and check that the DB has not been deleted
		SQLiteDatabase db = mApplication.getDb();
		if (db == null) {
			mApplication.openDatabase();
			db = mApplication.getDb();
		}

		// All per-favorite reads share one transaction. It is marked successful only after the
		// whole loop, and the finally block always ends it.
		db.beginTransaction();

		// Favorites of module type 200 are stored in their own table
		String table = mModuleType == 200 ? "FavoritesLoad"
				: "Favorites";

		// Favorite numbers 1 to 5 are queried one at a time, and a number with no rows is skipped.
		// List positions therefore need not match favorite numbers: with only 1 and 3 stored, they
		// appear at positions 0 and 1.
		int maxFav = 5; // Module can store up to 5 favs

		ArrayList<Favorite> result = new ArrayList<Favorite>();
		if (mCursor != null && !mCursor.isClosed())
			mCursor.close();
		mCursor = null;
		try {
			String[] projection = new String[] { "command",
					"favoriteNumber", "multipleZones",
					"associatedZone" };

			for (int i = 0; i < maxFav; i++) {
				// Each iteration replaces the cursor, so the previous one is closed first.
				if (mCursor != null && !mCursor.isClosed())
					mCursor.close();
				// The load table is filtered by favorite number alone, with no moduleType
				// condition.
				if (mModuleType == 200)
					mCursor = db.query(table, projection, "favoriteNumber"
							+ " = " + (i + 1), null, null, null, "1 ASC");
				else
					mCursor = db.query(table, projection, "favoriteNumber"
							+ " = " + (i + 1) + " AND " + "moduleType"
							+ " = " + mModuleType, null, null, null, "1 ASC");

				// A favorite spans one row per associated zone. "1 ASC" sorts by the first
				// projected column, command, and the command and multi-zone flag come from the
				// first row only.
				if (mCursor.moveToFirst()) {

					int cmd = mCursor.getInt(mCursor
							.getColumnIndex("command"));

					int multiZones = mCursor.getInt(mCursor
							.getColumnIndex("multipleZones"));

					List<Integer> zonecodes = new ArrayList<Integer>();
					// Starts on the first row, so every row, including the first, contributes its
					// zone code.
					while (!mCursor.isAfterLast()) {
						zonecodes.add(mCursor.getInt(mCursor
								.getColumnIndex("associatedZone")));
						mCursor.moveToNext();
					}

					List<Zone> zones = new ArrayList<Zone>();
					for (int j = 0; j < zonecodes.size(); j++) {
						zones.add(new Zone(zonecodes.get(j),
								Zone.getZoneName(db, mModuleType,
										zonecodes.get(j))));
					}

					if (multiZones != 0)
						result.add(new Favorite(cmd, zones, true, mModuleType));
					else
						result.add(new Favorite(cmd, zones, false, mModuleType));
				}
			}

			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			db.endTransaction();
		}

		return result;

	}

	// Adapters for displaying information on Favorites
	public class FavoriteArrayAdapter extends ArrayAdapter<Favorite> {

		private ArrayList<Favorite> favorites;

		public FavoriteArrayAdapter(Context context, int textId,
				ArrayList<Favorite> zones) {
			super(context, textId, zones);
			this.favorites = zones;
		}

		@Override
		public int getCount() {
			return favorites.size();
		}

		@Override
		public Favorite getItem(int pos) {
			return favorites.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Ids are list positions, not favorite numbers.
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.favorites_row, null);
			}

			Favorite fav = favorites.get(position);
			if (fav != null) {
				TextView tvAction = (TextView) v
						.findViewById(R.id.tv_fav_action);
				TextView tvZonesNames = (TextView) v
						.findViewById(R.id.tv_affected_zones);

				if (tvZonesNames != null)
					tvZonesNames.setText(fav.getZonesNames());

				if (tvAction != null) {
					// For module types 201 and 202 the stored command is a percentage and is
					// converted to a code before being turned into text. Other types are formatted
					// as stored.
					if (mModuleType == 201 || mModuleType == 202)
						tvAction.setText((new Utils(FavoritesMenu.this))
								.getActionAsString(mModuleType,
										DirectMessage.percentageToCode(fav.getCommand(), mModuleType),
												mUnits));
					else
						tvAction.setText((new Utils(FavoritesMenu.this))
							.getActionAsString(mModuleType,	fav.getCommand(), mUnits));
						
				}

			}
			return v;

		}

	}

	/** HANDLER ZONE **/

	static class IncomingHandler extends Handler {

		// We use a WeakReference to the Activity to avoid possible memory leaks
		private final WeakReference<FavoritesMenu> mActivity;

		IncomingHandler(FavoritesMenu activity) {
			mActivity = new WeakReference<FavoritesMenu>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the activity has been collected, the message is dropped.
			FavoritesMenu activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	private void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_ALERTBOX:
			try {
				// Showing the dialog after the activity window is gone throws BadTokenException.
				// It is logged instead of crashing.
				mAlertBox.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
			}
			break;
		default:
			break;
		}
	}

	/** ASYNTASK ZONE **/

	/**
	 * Class for giving the order to start the favorite. As it can affect more
	 * than one zone, it sends an order message for each of its zones.
	 */
	private class OrderAsyncTask extends AsyncTask<Favorite, Void, Integer> {

		ProgressDialog dialog = new ProgressDialog(FavoritesMenu.this,
				R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {

			dialog.setMessage(getString(R.string.sending_consingment));
			dialog.setCancelable(false); // Prevent the user to cancel the
											// dialog
			dialog.setIndeterminate(true);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Favorite... params) {

			// Need to be different from null
			if (params[0] == null)
				return null;

			// Send the order to all zones
			for (Zone zone : params[0].getZones()) {
				// The module count is looked up per zone and travels in that zone's message.
				int moduleCount = mApplication.getDbHelper().getNumberOfModules(
						mModuleType, zone.getCode());
				DirectMessage msg = new DirectMessage(moduleCount, zone,
						params[0].getModType(), params[0].getCommand());

				String resp = mApplication.getConnection().sendDataAndRcvResp(
						msg.getMessageString(),
						5,
						5000);

				// No socket connection established, impossible to get a
				// response
				if (resp == null) {
					// A missing response ends the loop, so zones after this one get no order.
					mAlertBox.setTitle(R.string.impossible_conn);
					mAlertBox.setMessage(R.string.check_conn);
					return SHOW_ALERTBOX;
				}

				// The order has been issued
				String[] r = resp.split(",");

				switch (DirectMessage.getRespCode(resp)) {
				case ER:
					// r.length - 1 counts the fields after the first, so a response with three
					// comma-separated fields gives 2. Only the message is set, so the title is
					// whatever was set last. The alert is posted now and the loop goes on, so
					// several failing zones post several alerts.
					mAlertBox
							.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), 
									(r.length - 1), msg.getModuleCount(), msg.getZone().getName()));
					mInHandler.sendEmptyMessage(SHOW_ALERTBOX);
					break;
				case OK:
					break;
				default:
					// Any other code stops the loop, leaving later zones without an order.
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return SHOW_ALERTBOX;
				}

			}

			// Null means every zone answered OK or ER, so onPostExecute shows nothing more.
			return null;

		}

		@Override
		protected void onPostExecute(Integer result) {

			try {
				// dismiss can throw IllegalArgumentException when the activity window is already
				// detached. The exception is ignored.
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (IllegalArgumentException e) {

			}

			// A non-null result is a handler message code, so the alert is shown on the UI thread.
			if (result != null)
				mInHandler.sendEmptyMessage(result);

			super.onPostExecute(result);
		}

	}

}
