/*
 * Shows a list of scene types a user may configure: the general type and a fixed set of sensor
 * types, each offered only while the Scene table in the app's database still has room for it.
 * Tapping the general type opens the configuration screen directly. Tapping a sensor type may
 * first ask for a numeric password, built into a command and checked against the module on a
 * background task. The task's integer outcome is posted to a handler, which then opens the
 * configuration screen, asks for the password again or shows an error box. The shared field
 * mSensorSelectedType carries the tapped type from the click to that handler.
 */
package com.bravalin.farhodomotica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.utils.DirectMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * List screen whose rows are ItemHolder entries built once in onCreate; it closes itself when the
 * configuration screen it launched returns RESULT_OK.
 */
public class SceneSelectionList extends ListActivity{

        private static final String LOG_TAG = "SceneSelectionList";
        /**
         * Reusable OK-only error box; its title and message are set by whichever path shows it.
         */
        private AlertDialog.Builder mAlertBox = null;
        /**
         * Rebuilt on every password prompt so the title can switch between the first request and
         * the wrong-password retry.
         */
        private AlertDialog.Builder mNumericPasswordDialog;
        private BravalinApplication mApplication = null;
        private IncomingHandler mInHandler;
        private ArrayList<ItemHolder> mOptions = null;
        private IconListViewAdapter mAdapter;
        private TextView mTVheader;
        /**
         * Type of the last tapped row, read later by handleMessage when the password check
         * succeeds.
         */
        private int mSensorSelectedType;
        /**
         * Index of the first visible row, saved in onPause and restored in onResume.
         */
        private int mCurrentPosition = 0;
        /**
         * Pixel offset of that first row from the list top, so the scroll position is restored
         * exactly rather than snapped to a row edge.
         */
        private int mTopOffset = 0;

        /** Called when the activity is first created. */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must be requested before setContentView; setFeatureInt below then installs the
            // custom title layout.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.list_simple_menu_with_header);

            mApplication = (BravalinApplication)getApplication();
            // Created before any click can post to it, since both the click path and the password
            // task send messages here.
            mInHandler = new IncomingHandler(this);

            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
            TextView textTitle = (TextView)findViewById(R.id.textTitle);
            textTitle.setText(R.string.scenes_title);

            createAlertBox();

            mTVheader = (TextView)findViewById(R.id.tv_simple_list_header);
            mTVheader.setText(R.string.select_scene_type);

            // The adapter keeps this list object; initOptions later adds the rows through the
            // adapter, so they end up in this list.
            mOptions = new ArrayList<ItemHolder>();
            mAdapter = new IconListViewAdapter(this, R.layout.main_row, mOptions);
            setListAdapter(mAdapter);
            initOptions();
        }


        protected void onResume() {
            // Restores the scroll state saved in onPause; on first start both values are 0, which
            // shows the top of the list.
            getListView().setSelectionFromTop(mCurrentPosition, mTopOffset);
            super.onResume();
            // If the whole app was in the background, it marks itself foreground and restarts the
            // task at MainActivity instead of resuming here.
            if(MyLifecycleHandler.isApplicationInBackground()){
                MyLifecycleHandler.setApplicationIsInForeground();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
            }
        }

        protected void onPause() {
            // Saves the scroll state so onResume can restore it after the screen returns from
            // configuration or the background.
            mCurrentPosition = getListView().getFirstVisiblePosition();
            View currentView = getListView().getChildAt(0);
            // Space used by items above the current item
            mTopOffset = (currentView == null) ? 0 : currentView.getTop();
            super.onPause();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Request code 1 is the one used for every launch of the configuration screen, so a
            // successful configuration also closes this selection list.
            if (resultCode == Activity.RESULT_OK && requestCode == 1) {
                finish();
            }
            else
                super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
            Object o = l.getItemAtPosition(position);
            ItemHolder item = (ItemHolder)o;
            mSensorSelectedType = item.getSensorType();
            // Type 0 is the general scene and never needs a password.
            if(mSensorSelectedType == 0)
            {
                Intent it = new Intent(this, SceneItemsConfigurationMenu.class);
                it.putExtra("ModuleType", mSensorSelectedType);
                startActivityForResult(it, 1);
            }
            else
            {
                // For sensor types the General table setting decides; when no password is needed,
                // message 27 takes the same route a successful password check would.
                if(requestPassword())
                {
                    askForSecurityPassword(true);
                }
                else
                    mInHandler.sendEmptyMessage(27);
            }
        }

        /**
         * Builds and shows a modal prompt that accepts digits only; passing false gives the
         * wrong-password title used after a failed check.
         */
        private void askForSecurityPassword(boolean showSecPwdTitle)
        {
            final EditText e1 = new EditText(this);
            e1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            e1.setKeyListener(new DigitsKeyListener());

            mNumericPasswordDialog = new AlertDialog.Builder(this,R.style.MyDialogTheme);
            // Not cancelable, so the prompt closes only through its two buttons; Cancel does
            // nothing more than close it.
            mNumericPasswordDialog.setCancelable(false);
            if(showSecPwdTitle)
                mNumericPasswordDialog.setTitle(R.string.security_pwd);
            else
                mNumericPasswordDialog.setTitle(R.string.wrong_pwd);
            mNumericPasswordDialog.setView(e1);
            mNumericPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which){

                }
            });
            // On OK the digits are turned into a command and checked against the module off the UI
            // thread.
            mNumericPasswordDialog.setPositiveButton(R.string.ok_alertbox, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String command = "";
                    char c[] = e1.getText().toString().toCharArray();
                    int num_chars = c.length;
                    int i;

                    // Each digit is separated by a comma, so entering 1234 gives OPKT1,2,3,4/ (12
                    // characters).
                    command = "OPKT";
                    for(i = 0; i < num_chars; i++)
                    {
                        if(i != 0)
                        {
                            command = command + "," + c[i];
                        }
                        else
                        {
                            command = command + c[0];
                        }
                    }

                    // The trailing slash ends the command; with n digits the length is 4 + 2n,
                    // which the background task checks against 11.
                    command = command + "/";
                    Message msg = new Message();
                    msg.obj = command;
                    new CheckSecPwdAsyncTask().execute(msg);
                }
            });
            mNumericPasswordDialog.show();
        }

        /**
         * Only the OK button is set here; title and message are filled in just before each show.
         */
        private void createAlertBox()
        {
            mAlertBox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            mAlertBox.setPositiveButton(R.string.ok_alertbox, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        }

        /**
         * One row of the list: a display name and the scene type code that is passed to the
         * configuration screen.
         */
        public class ItemHolder {
            private String itemName;
            private int sensorType;

            public String getItemName() {
                return itemName;
            }

            public void setItemName(String itemName) {
                this.itemName = itemName;
            }

            public int getSensorType() {
                return sensorType;
            }

            public void setSensorType(int sensorType) {
                this.sensorType = sensorType;
            }

        }

        /**
         * Fills simple_icon_row views with the row name and an icon: the scene icon for type 0,
         * the security icon for any other type.
         */
        public class IconListViewAdapter extends ArrayAdapter<ItemHolder>{

            private ArrayList<ItemHolder> items;

            public IconListViewAdapter(Context context, int textViewResourceId, ArrayList<ItemHolder> items) {
                super(context, textViewResourceId, items);
                this.items = items;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Reuses a recycled row view when the list offers one and inflates a new one only
                // when it does not.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.simple_icon_row, null);
                }
                ItemHolder o = items.get(position);
                if (o != null) {
                    TextView tt = (TextView) v.findViewById(R.id.tv_simple_icon_row);
                    if (tt != null) {
                        tt.setText(o.getItemName());
                    }
                    ImageView iv = (ImageView)v.findViewById(R.id.iv_simple_icon_row);
                    if(o.getSensorType() == 0)
                        iv.setImageResource(R.drawable.icn_escena);
                    else
                        iv.setImageResource(R.drawable.icn_seguridad);
                }
                return v;
            }
        }

        /**
         * Adds one row per scene type that sceneAlreadyExists does not report as used, always in
         * the same order: general first, then the sensor types by code.
         */
        private void initOptions()
        {
            mOptions = new ArrayList<ItemHolder>();
            try
            {
                // Type 0 stays available until ten general scenes exist; each sensor type is
                // hidden once a single scene of that type exists.
                if(!sceneAlreadyExists(0))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.general));
                    item.setSensorType(0);
                    mOptions.add(item);
                }

                if(!sceneAlreadyExists(211))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_presence));
                    item.setSensorType(211);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(212))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_flooding));
                    item.setSensorType(212);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(213))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_fire));
                    item.setSensorType(213);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(214))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_gas));
                    item.setSensorType(214);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(225))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_generec1));
                    item.setSensorType(225);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(226))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_generec2));
                    item.setSensorType(226);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(227))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_generec3));
                    item.setSensorType(227);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(228))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_generec4));
                    item.setSensorType(228);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(229))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_generec5));
                    item.setSensorType(229);
                    mOptions.add(item);
                }
                if(!sceneAlreadyExists(230))
                {
                    ItemHolder item = new ItemHolder();
                    item.setItemName(getString(R.string.sensor_generec6));
                    item.setSensorType(230);
                    mOptions.add(item);
                }
            }
            catch(Exception e)
            {
                // A database failure while building the list closes the screen rather than showing
                // a partial list.
                e.printStackTrace();
                finish();
                return;
            }

            // Adding through the adapter puts each row into the list the adapter was created with,
            // since mOptions now points to a new list.
            if ((mOptions != null) && (mOptions.size() > 0))
            {
                for(int item=0; item < mOptions.size(); item++)
                {
                    mAdapter.add(mOptions.get(item));
                }
            }

            mAdapter.notifyDataSetChanged();
        }

        /**
         * Reads the requestPasswdInSensorConf flag from the first General row; 0 means no
         * password, any other value means a password is needed.
         */
        private boolean requestPassword()
        {
            Cursor c = null;
            int reqPwd = 0;
            try
            {
                c = mApplication.getDb().query("General", new String[] {"requestPasswdInSensorConf"}, null, null, null, null, null); //First parameter is TABLE_NAME
                // With no General row at all a password is still requested.
                if ((c != null) && (c.moveToFirst()))
                {
                    reqPwd = c.getInt(0);
                    if(reqPwd == 0)
                        return false;
                    else
                        return true;
                }
                else
                    return true;
            }
            catch(Exception e)
            {
                // On a query failure the screen is closed.
                e.printStackTrace();
                finish();
            } finally
            {
                // The cursor is closed on every path, including the early returns inside the try
                // block.
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return true;
        }

        /**
         * Returns whether no more scenes of the given type may be added, by querying Scene rows
         * whose sceneType equals moduleType.
         */
        private boolean sceneAlreadyExists(int moduleType)
        {
            Cursor c = null;
            // The filter is written straight into the selection string, e.g. moduleType 211 gives
            // sceneType=211.
            String queryString = "sceneType" + "=" + moduleType;
            String columns[] = { "id"};
            try
            {
                c = mApplication.getDb().query("Scene", columns, queryString, null, null, null, null); //First parameter is TABLE_NAME
                if ((c != null) && (c.moveToFirst()))
                {
                    if(moduleType == 0)
                    {
                        // Only general scenes have a limit above one: with 9 rows type 0 is still
                        // offered, with 10 it is hidden.
                        if(c.getCount() < 10)
                            return false;
                        else
                            return true;
                    }
                    else
                        return true;
                }
                return false;
            }
            catch(Exception e)
            {
                // A failed query reports the type as not existing, so its row is still offered.
                e.printStackTrace();
            } finally
            {
                if (c != null && !c.isClosed())
                {
                    c.close();
                }
            }
            return false;
        }


        /**
         * Sends the password command to the module behind a blocking progress dialog and turns the
         * reply into a handler message code.
         */
        private class CheckSecPwdAsyncTask extends AsyncTask<Message, Void, Integer>
        {

            /**
             * Created with the task, so each check gets its own progress dialog.
             */
            private ProgressDialog dialog = new ProgressDialog(SceneSelectionList.this, R.style.MyDialogTheme);
            @Override
            protected void onPreExecute()
            {
                this.dialog.setMessage(getString(R.string.waiting_for_module));
                this.dialog.setCancelable(false);
                this.dialog.setIndeterminate(true);
                this.dialog.show();

                super.onPreExecute();
            }

            @Override
            protected Integer doInBackground(Message... msg)
            {
                // 19 is the wrong-password code, so too short an input is rejected without
                // contacting the module.
                int result = 19;
                String str_cmd = (String)msg[0].obj;
                // Under 11 characters means fewer than four digits: three digits give OPKT1,2,3/
                // with length 10.
                if(str_cmd.length() < 11)
                    return result;

                // Blocking send and wait for a reply over the app connection; a null reply is
                // treated as no connection.
                String resp = mApplication.getConnection().sendDataAndRcvResp(str_cmd, 5, 5000);

                if (resp == null)
                    return 2;

                // OPER means the password was refused and OPOK means it was accepted; any other
                // reply code is treated as a command error.
                switch(DirectMessage.getRespCode(resp))
                {
                    case OPER:
                        return 19;
                    case OPOK:
                        return 27;
                    default:
                        // The title and message are set here because handler code 0 only shows the
                        // box without setting text.
                        mAlertBox.setTitle(R.string.command_error_title);
                        mAlertBox.setMessage(R.string.command_error_msg);
                        return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                try {
                    // The dialog is dismissed only if still showing; an IllegalArgumentException
                    // raised while dismissing is ignored.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (IllegalArgumentException ex){}

                // The result goes through the handler so the follow-up action runs on the UI
                // thread.
                if(result != null){
                    mInHandler.sendEmptyMessage(result);
                }

                super.onPostExecute(result);
            }
        }

        // Handler of incoming messages
        static class IncomingHandler extends Handler {
            /**
             * Weak reference so a pending message does not keep a finished activity alive;
             * messages arriving after it is gone are dropped.
             */
            private final WeakReference<SceneSelectionList> mActivity;

            IncomingHandler(SceneSelectionList activity) {
                mActivity = new WeakReference<SceneSelectionList>(activity);
            }
            @Override
            public void handleMessage(Message msg) {
                SceneSelectionList activity = mActivity.get();
                if (activity != null) {
                    activity.handleMessage(msg);
                }
            }
        }

        /**
         * Acts on the result codes: 27 opens configuration for mSensorSelectedType, 19 asks again
         * with the wrong-password title, 0 shows the command error set by the task, and 2 shows a
         * connection error.
         */
        private void handleMessage(Message msg){
            switch(msg.what){
                case 27:
                    Intent it = new Intent(this, SceneItemsConfigurationMenu.class);
                    it.putExtra("ModuleType", mSensorSelectedType);
                    // Started with request code 1 so that onActivityResult closes this list after
                    // a successful configuration.
                    startActivityForResult(it, 1);
                    break;

                case 19:
                    askForSecurityPassword(false);
                    break;

                case 0:
                    mAlertBox.show();
                    break;

                case 2:
                    // This path sets its own text because the box may still hold the text of an
                    // earlier error.
                    mAlertBox.setTitle(R.string.impossible_conn);
                    mAlertBox.setMessage(R.string.check_conn);
                    mAlertBox.show();
                    break;

                // Any other code is ignored.
                default:
                    break;
            }
        }
    }
