/*
 * Lets the user assign scenes to the slots of an association described by the "AssocResp" intent
 * extra, then sends the assignment back. The extra must split into exactly seven comma-separated
 * fields; field 1 gives the association id and field 6 the slot count, and one placeholder Scene
 * is listed per slot. Tapping a row opens the scene picker for a result, which fills that slot's
 * general scene id and name. Save builds an OPZA command from all slots and sends it on a
 * background task; its code goes to a handler that shows an alert, or closes the screen on success
 * (22). Malformed input sets mMustFinish so the alert's OK button ends the activity.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;
import com.bravalin.farhodomotica.utils.dbentities.Scene;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneAssociation extends ListActivity {
	private static final String LOG_TAG = "SceneAssociation";
	private BravalinApplication mApplication = null;

	private IncomingHandler mInHandler;

	private Button mBmade;
	private int mIconRsrcId;
	private int mIDassoc;
	private AlertDialog.Builder mAlertBox;
	private SceneAdapter mAdapter;
	/**
	 * Set when a row is tapped and read in onActivityResult to know which slot the picked scene
	 * belongs to.
	 */
	private int mSelectedPosition;
	/**
	 * When true, the alert's OK button ends the activity; set only by the input validation in
	 * onCreate.
	 */
	private boolean mMustFinish = false;
	/**
	 * Slot count from field 6 of the association reply; it also becomes the count field of the
	 * outgoing command.
	 */
	private int mNumberOfAlerts;
	List<Scene> mSceneList;


	// List scroll position, saved in onPause() and restored in onResume()
	private int mCurrentPosition = 0;
	private int mTopOffset = 0;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* REQUEST FEATURE MUST BE CALLED BEFORE 
		 * SETTING CONTENT VIEW */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_assoc_act_list);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.scenes_title);

		// Get global variables reference
		mApplication = (BravalinApplication) getApplication();

		mInHandler = new IncomingHandler(this);

		createAlertBox();

		String assocResp = getIntent().getStringExtra("AssocResp");

		// A missing extra closes the screen silently, without an alert.
		if(assocResp == null){
			finish();
			return;
		}

		String[] splitAssocResp = assocResp.split(",");

		// Any field count other than seven is rejected before parsing; for example
		// "a,12,b,c,d,e,3" passes and yields association 12 with 3 slots.
		if(splitAssocResp.length != 7){
			mMustFinish  = true;
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			mAlertBox.show();
			return;
		}

		// Integer.valueOf throws NumberFormatException if field 1 or 6 is not numeric; nothing
		// here catches it.
		mIDassoc			= Integer.valueOf(splitAssocResp[1]);
		mNumberOfAlerts		= Integer.valueOf(splitAssocResp[6]);	// n_es

		Button bcancel = (Button) findViewById(R.id.b_associate_cancel);
		// The shared layout's cancel button is hidden and its confirm button is relabelled Save
		// and centred.
		bcancel.setVisibility(View.GONE);
		mBmade = (Button) findViewById(R.id.b_associate_made);
		mBmade.setText(R.string.save);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.CENTER_HORIZONTAL;
		mBmade.setLayoutParams(lp1);

		setButtonsActions();
		mIconRsrcId = R.drawable.icn_escena;

		// A count of zero or less shows the error alert and returns before any adapter is set, so
		// OK then closes an empty list.
		if(mNumberOfAlerts <= 0){
			mMustFinish  = true;
			mAlertBox.setTitle(R.string.command_error_title);
			mAlertBox.setMessage(R.string.command_error_msg);
			mAlertBox.show();
			return;
		}
		
		mSceneList =new ArrayList<Scene>();
		// One placeholder per slot, built with the counter i running from 1 to the slot count.
		for(int i = 1; i <= mNumberOfAlerts; i++){
			mSceneList.add(new Scene(i, 0, 0, "", false));
		}

		mAdapter = new SceneAdapter(this, mSceneList);
		setListAdapter(mAdapter);

	}

	@Override
	protected void onResume() {
		// Restores the scroll position saved in onPause before the activity becomes visible.
		getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
		super.onResume();
		if (MyLifecycleHandler.isApplicationInBackground()) {
			MyLifecycleHandler.setApplicationIsInForeground();
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			ComponentName mComponentName = mStartActivity.getComponent();
			Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
			startActivity(mIntent);
		}
	}

	@Override
	protected void onPause() {
		// Saves the first visible row and the pixel top of the first child view, so onResume can
		// restore both the row and its partial offset.
		mCurrentPosition = getListView().getFirstVisiblePosition();
		int offsetIdentifier = 0;
		View v = getListView().getChildAt(offsetIdentifier);
		mTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// The row position is remembered and the scene picker opened with AssociationFlag set and
		// request code 1.
		mSelectedPosition = position;
		Intent i = new Intent(SceneAssociation.this, MenuSelectScene.class);
		i.putExtra("AssociationFlag", true);
		startActivityForResult(i, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only OK results for request 1 are handled; an OK result without a scene ends this screen
		// and discards any unsaved picks.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) { // Selected scene
			Scene selectedScene = (Scene) intent.getSerializableExtra("Scene");

			if(selectedScene == null){
				finish();
				return;
			}
			// The chosen scene's general id and name are copied into the slot in place, then the
			// adapter is told to redraw.
			mSceneList.get(mSelectedPosition).setIdGeneralScene(selectedScene.getIdGeneralScene());
			mSceneList.get(mSelectedPosition).setName(selectedScene.getName());
			mSceneList.get(mSelectedPosition).setAssociated(true);
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void createAlertBox() {
		mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		mAlertBox.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(mMustFinish){ // if there is an error in AssocResp message
					finishFromChild(SceneAssociation.this);
				}
			}
		});
	}

	/**
	 * With association 12, two slots, slot 1 holding scene 5 and slot 2 empty, the result is
	 * "OPZA203,0,0,2,12,K,2,5,0,0,0/".
	 */
	private String createMessage() {
		// One "scene id,0" pair per slot; unassociated slots send "0,0"
		String s = 	"OPZA203,0,0,2,"
					+mIDassoc+",K,"
					+mNumberOfAlerts;

		for (Scene scene: mSceneList) {
			if(scene.isAssociated()){
				s += ","+scene.getIdGeneralScene()+",0";
			}else{
				s += ",0,0";
			}
		}

		s += "/";
		return s;
	}

	private void setButtonsActions(){
		mBmade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The command is built on the UI thread at click time, so it reflects every pick
				// made so far.
				String msg = createMessage();
				new AssocAsyncTask().execute(new String[]{msg});
			}
		});
	}

	private class ViewHolder {
		Scene scene;
		TextView tvAction;
		ImageView ivIcon;
	}

	private class SceneAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<Scene> sceneList;


		public SceneAdapter(Context context, List<Scene> sceneList) {
			this.sceneList = sceneList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return sceneList.size();
		}

		public Object getItem(int position) {
			return sceneList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;

			// Untagged rows are inflated anew; tagged recycled rows reuse their holder.
			if (convertView == null || (convertView != null && convertView.getTag() == null)) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.conf_assoc_act_list_row, null);
				holder.tvAction = (TextView) convertView.findViewById(R.id.tv_action);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.scene = (Scene) getItem(position);

			// Associated slots show the picked scene's name; empty ones show the slot id followed
			// by the not-defined text.
			if(holder.scene.isAssociated()){
				holder.tvAction.setText(holder.scene.getName());
			}else{
				holder.tvAction.setText(holder.scene.getId() + " -> (" + getString(R.string.not_defined) + ")");
			}
			holder.ivIcon.setImageResource(mIconRsrcId);


			convertView.setTag(holder);
			return convertView;
		}
	}

	private class AssocAsyncTask extends AsyncTask<String, Void, Integer> {

		private ProgressDialog dialog = new ProgressDialog(SceneAssociation.this, R.style.MyDialogTheme);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getString(R.string.waiting_for_module));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.show();

			super.onPreExecute();
		}

		protected Integer doInBackground(String... assocMsg) {

			// Starts at 0 so OPER and unknown replies return 0, which shows the alert text set
			// below; a null reply gives 2 and OPOK gives 22. The result is never null, so
			// onPostExecute always posts a message.
			Integer handlerMsgId = 0;
			String msg = assocMsg[0];

			String resp;
			resp = mApplication.getConnection().sendDataAndRcvResp(msg, 5, 5000);

			if (resp == null) {
				handlerMsgId = 2;

			}else {
				switch (DirectMessage.getRespCode(resp)) {
				case OPOK:
					handlerMsgId = 22;
					break;
				case OPER:
					mAlertBox.setTitle(R.string.op_err);
					mAlertBox.setMessage(R.string.assoc_err);
					break;
				default:
					mAlertBox.setTitle(R.string.command_error_title);
					mAlertBox.setMessage(R.string.command_error_msg);
					break;
				}
				return handlerMsgId;
			}

			return handlerMsgId;

		}

		protected void onPostExecute(Integer result) {
			try {
				if (this.dialog.isShowing()) {
					this.dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {}
			if (result != null) {
				mInHandler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}


	}



	/**
	 * Static with a weak reference so queued messages do not keep the activity alive; messages
	 * arriving after it is collected are dropped.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<SceneAssociation> mActivity;

		IncomingHandler(SceneAssociation activity)
		{
			mActivity = new WeakReference<SceneAssociation>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SceneAssociation activity = mActivity.get();
			if (activity != null) {
				activity.handleMessage(msg);
			}
		}
	}

	/**
	 * Code 0 shows the alert prepared by the task, 2 shows the no-connection alert, and 22 closes
	 * the screen after a successful save.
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
		case 22://Association success
			finish();
			break;
		}
	}
}
