/*
 * Shows one scene received in the launching intent: its name and a read-only list of its stored
 * items, each row giving a zone name and an instruction text. Pressing the activate button runs a
 * background task that sends "OPE" plus the scene's general id over the application's connection
 * and waits for the reply. The task's integer result is posted to a handler that shows the shared
 * alert dialog. For error replies the task sets the alert text before returning 0, so case 0 only
 * shows it. A failed send sets the text in case 2, and a successful reply posts nothing.
 */
package com.bravalin.farhodomotica;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.Prefs;
import com.bravalin.farhodomotica.utils.Utils;
import com.bravalin.farhodomotica.utils.dbentities.Scene;
import com.bravalin.farhodomotica.utils.dbentities.SceneItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneActivation extends ListActivity {

	private static final String LOG_TAG = "SensorActivation";
	private BravalinApplication mApplication = null;

	private IncomingHandler mInHandler;

	private Scene mScene;
	private Button mBactivate;
	private AlertDialog.Builder mAlertBox;
	private TextView mTVname;
	private SceneItemAdapter mAdapter;
	private List<SceneItem> mSceneItemList = null;
	/**
	 * Read from preferences key "heating_units", -1 when unset; every row passes it on when
	 * formatting its instruction text.
	 */
	private int mHeatingUnits;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* REQUEST FEATURE MUST BE CALLED BEFORE 
		 * SETTING CONTENT VIEW */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scene_activation);

		// Get global variables reference
		mApplication = (BravalinApplication) getApplication();

		mInHandler = new IncomingHandler(this);

		// The alert builder must exist before getExtras, because any later error path shows it.
		createAlertBox();
		getExtras();
		// getExtras calls finish() when the extra is missing, but finish() does not stop onCreate,
		// so this return is what keeps mScene from being dereferenced below.
		if(mScene == null){
			return;
		}

		// The custom title layout can only be applied here because the feature was requested
		// before setContentView.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.scenes_title);

		mTVname = (TextView) findViewById(R.id.tv_scene_activation_name);
		mBactivate = (Button) findViewById(R.id.b_scene_activation);

		mTVname.setText(mScene.getName());
		mHeatingUnits = Prefs.get(this).getInt("heating_units", -1);
		setButtonAction();

		mSceneItemList = mApplication.getDbHelper().getSceneItemsAndItemsLoads(mScene.getId());
		// A null result from the database is replaced by an empty list so the adapter's getCount
		// never dereferences null.
		if(mSceneItemList == null){
			mSceneItemList = new ArrayList<SceneItem>();
		}
		mAdapter = new SceneItemAdapter(this, mSceneItemList);
		setListAdapter(mAdapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the lifecycle tracker reports the app had gone to the background, it is marked
		// foreground again and the task is relaunched at MainActivity instead of resuming this
		// screen.
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName mComponentName = mStartActivity.getComponent();
			Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
			startActivity(mIntent);
		}
	}

	private void createAlertBox() {
		// One builder is reused for every alert; title and message are overwritten before each
		// show(), and the OK listener is empty, so pressing it only dismisses.
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	protected void getExtras() {
		Intent intent = getIntent();	
		mScene = (Scene) intent.getSerializableExtra("Scene");
		if(mScene == null){
			finish();
		}
	}

	private void setButtonAction(){
		mBactivate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				new ActivateSceneAsyncTask().execute();
			}
		});
	}

	private class ActivateSceneAsyncTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Built when the task object is constructed, which happens on the UI thread inside the
		 * button's click listener.
		 */
		private ProgressDialog dialog = new ProgressDialog(SceneActivation.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {

			// For a general scene id of 7 the command is "OPE7/".
			String formattedMsg = "OPE" + (mScene.getIdGeneralScene()) + "/";

			String resp;
			resp = mApplication.getConnection().sendDataAndRcvResp(formattedMsg, 5, 45000);

			// A null response is reported as code 2, which makes the handler show the
			// connection-failure alert.
			if (resp == null) {
				return 2;
			}else {

				switch (DirectMessage.getRespCode(resp)) {
				case OPOK:
					break;
				case OPER:
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.op_err);
					return 0;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					return 0;
				}
			}

			// Reached only for OPOK; null makes onPostExecute post nothing, so success shows no
			// dialog.
			return null;

		}

		protected void onPostExecute(Integer result) {
			// An IllegalArgumentException from dismissing the dialog is logged rather than
			// propagated, so the result is still delivered.
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "ActivateSceneAsyncTask: IllegalArgumentException");
			}
			if (result != null) {
				mInHandler.sendEmptyMessage(result);

			}
			super.onPostExecute(result);
		}


	}



	/**
	 * Row view cache stored in each row's tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		SceneItem sceneItem;
		TextView tvZoneName;
		TextView tvInstruction;

	}

	private class SceneItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<SceneItem> fullList;


		public SceneItemAdapter(Context context, List<SceneItem> fullList) {
			this.fullList = fullList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return fullList.size();
		}

		public Object getItem(int position) {
			return fullList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;

			// Rows with no tag are inflated anew; a recycled row with a holder reuses it and only
			// its texts are rebound.
			if (convertView == null || (convertView != null && convertView.getTag() == null)) {

				convertView = mInflater.inflate(R.layout.scene_item_row, null);

				holder = new ViewHolder();

				holder.tvZoneName = (TextView) convertView.findViewById(R.id.tv_scene_item_zone_name);
				holder.tvInstruction = (TextView) convertView.findViewById(R.id.tv_scene_item_instruction);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.sceneItem = (SceneItem) getItem(position);

			holder.tvZoneName.setText(holder.sceneItem.getZone().getName());

			// A Utils is created per row to turn the item's module type, command and heating units
			// into display text.
			Utils u = new Utils(SceneActivation.this);
			holder.tvInstruction.setText(u.getActionAsString(holder.sceneItem.getModType(), holder.sceneItem.getCommand(), mHeatingUnits));

			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Static with a weak reference so pending messages do not keep the activity alive; a message
	 * arriving after it is collected is dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<SceneActivation> mActivity;

		IncomingHandler(SceneActivation activity)
		{
			mActivity = new WeakReference<SceneActivation>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SceneActivation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Code 0 shows the alert whose text the task already set; code 2 replaces it with the
	 * no-connection text first; other codes are ignored.
	 */
	private void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			mAlertBox.show();
			break;
		case 2://No se consiguió establecer conexión con el servidor.
			mAlertBox.setTitle(R.string.impossible_conn);
			mAlertBox.setMessage(R.string.check_conn);
			mAlertBox.show();
			break;
		}
	}

}
