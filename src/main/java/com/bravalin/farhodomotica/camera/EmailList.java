/*
 * Lets the user edit one camera's notification e-mail settings: up to four recipient addresses and
 * a Gmail sender account with its password. fillScreen loads both from the local database, keyed
 * by the camera's IP address. Add, edit and delete change only the adapter's in-memory list. Save
 * first checks the sender; SetEmailsTask then sends sender, password and list to the camera in the
 * background, and on HTTP 200 it replaces that camera's stored rows. Results reach the UI thread
 * either as managed dialog ids through publishProgress or as message code 22 through
 * IncomingHandler, which closes the screen.
 */
package com.bravalin.farhodomotica.camera;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravalin.farhodomotica.DataBaseHelper;
import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.BravalinApplication;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.dbentities.Camera;
import com.bravalin.farhodomotica.utils.dbentities.CameraEmail;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class EmailList extends ListActivity {
    private static final String LOG_TAG = "EmailList";
    /**
     * Ids for the managed dialogs built in onCreateDialog. SetEmailsTask also reports failures by
     * publishing DIALOG_NO_CONNECTION or DIALOG_CAMERA_ERROR as progress values, so these ids must
     * stay distinct from the success code 22.
     */
    private static final int DIALOG_NO_CONNECTION = 0;
    private static final int DIALOG_OPTIONS = 1;
    private static final int DIALOG_CAMERA_ERROR = 2;
    private static final int DIALOG_NEED_SENDER = 3;
    private static final int DIALOG_NEED_SENDER_PWD = 4;
    private static final int DIALOG_NEED_GMAIL_SENDER = 5;

    /**
     * Camera whose e-mails are edited. It comes from the "Camera" intent extra, and its IP address
     * is the database key, so the extra must be present before fillScreen runs.
     */
    private Camera mCamera = null;
    /**
     * Adapter position of the last tapped row; the options, edit and delete actions all act on
     * this index.
     */
    private int mSelectedPos = 0;
    /**
     * Holds the working copy of the recipients. Its emailList is what add, edit and delete change,
     * and what SetEmailsTask sends and stores.
     */
    private EmailAdapter mEmailAdapter;
    private EditText mETsender, mETsenderPwd;
    private BravalinApplication mApplication;
    /**
     * Carries the success code from SetEmailsTask back to the main thread.
     */
    private IncomingHandler mInHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_email_list);
        
        // The result is set to cancelled before the user does anything.
        setResult(RESULT_CANCELED);
        mApplication = (BravalinApplication) getApplication();
        mInHandler = new IncomingHandler(this);
        mCamera = (Camera)getIntent().getSerializableExtra("Camera");

        // One listener serves all three buttons and dispatches on the view id.
        Button b;
        b = (Button) findViewById(R.id.b_add_email);
        b.setOnClickListener(mListener);
        b = (Button) findViewById(R.id.b_cancel);
        b.setOnClickListener(mListener);
        b = (Button) findViewById(R.id.b_save);
        b.setOnClickListener(mListener);

        mETsender = (EditText) findViewById(R.id.et_sender);
        mETsenderPwd = (EditText) findViewById(R.id.et_sender_pwd);

        // Must run after the sender fields are bound, since fillScreen writes into them.
        fillScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When MyLifecycleHandler reports the app was in the background, the flag is reset and
        // MainActivity is started with makeRestartActivityTask. That clears the current task, so
        // this screen is dropped along with any list edits not yet saved.
        if (MyLifecycleHandler.isApplicationInBackground())
        {
            MyLifecycleHandler.setApplicationIsInForeground();

            //restart the app
            Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
            ComponentName mComponentName = mStartActivity.getComponent();
            Intent mIntent = Intent.makeRestartActivityTask(mComponentName);
            startActivity(mIntent);
        }
    }

    /**
     * Splits the camera's stored rows. The list returned by CameraEmail.removeSenders feeds the
     * adapter. The first entry of CameraEmail.getSenders, if there is one, fills the sender
     * address and password fields; with no such entry those fields keep their layout contents.
     */
    private void fillScreen() {
        DataBaseHelper dbh = mApplication.getDbHelper();
        List<CameraEmail> emails = dbh.getCameraEmails(mCamera.getIpAddress());

        mEmailAdapter = new EmailAdapter(this, R.layout.email_list_item, R.id.tv_email, CameraEmail.removeSenders(emails));
        setListAdapter(mEmailAdapter);

        emails = CameraEmail.getSenders(emails);
        if (emails.size() > 0) {
            CameraEmail senderEmail = emails.get(0);
            mETsender.setText(senderEmail.toString());
            mETsenderPwd.setText(senderEmail.getPassword());
        }
    }

    /**
     * Legacy managed-dialog callback. The Activity builds each id once and then reuses the dialog,
     * so listeners here must read state such as mSelectedPos when clicked, not capture it. An
     * unknown id, or a BadTokenException while building, falls through to the superclass result.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        try {
            switch (id) {
                // The informational dialogs have empty OK listeners; pressing the button just
                // dismisses them.
                case DIALOG_NO_CONNECTION:
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.impossible_conn_camera_title)
                            .setMessage(R.string.impossible_conn_camera_msg)
                            .setPositiveButton(R.string.ok_alertbox,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
                case DIALOG_CAMERA_ERROR:
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(false)
                            .setTitle(R.string.camera_conn_error_title)
                            .setMessage(R.string.camera_conn_error_msg)
                            .setPositiveButton(R.string.ok_alertbox,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
                // Shown for a tapped row. Edit opens the edition dialog; delete removes the row
                // from the working list only, and nothing is stored until Save succeeds.
                case DIALOG_OPTIONS:
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setCancelable(true)
                            .setTitle(R.string.camera_email)
                            .setMessage(R.string.camera_email_options_question)
                            .setPositiveButton(R.string.camera_email_edit,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            showEditionDialog();
                                        }
                                    })
                            .setNegativeButton(R.string.delete,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mEmailAdapter.emailList.remove(mSelectedPos);
                                            mEmailAdapter.notifyDataSetChanged();
                                        }
                                    }).create();
                // These three say which Save check failed. Unlike the two connection dialogs, they
                // stay cancelable.
                case DIALOG_NEED_SENDER:
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setTitle(R.string.error)
                            .setMessage(R.string.camera_insert_sender)
                            .setPositiveButton(R.string.ok_alertbox,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
                case DIALOG_NEED_SENDER_PWD:
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setTitle(R.string.error)
                            .setMessage(R.string.camera_insert_sender_pwd)
                            .setPositiveButton(R.string.ok_alertbox,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
                case DIALOG_NEED_GMAIL_SENDER:
                    return new AlertDialog.Builder(this, R.style.MyDialogTheme)
                            .setTitle(R.string.error)
                            .setMessage(R.string.camera_sender_gmail)
                            .setPositiveButton(R.string.ok_alertbox,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
            }
        } catch (WindowManager.BadTokenException e) {
            //Exception showing the dialog with an invalid context
            Log.e(LOG_TAG, "BadTokenException: " + e.getMessage());
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position is saved first because the cached options dialog reads it when a button is
        // pressed.
        mSelectedPos = position;
        showDialog(DIALOG_OPTIONS);
    }

    protected void newEmailDialog() {
        final EditText input;
        AlertDialog.Builder builder;

        input = new EditText(EmailList.this);
        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        builder.setTitle(R.string.camera_introduce_email);
        builder.setView(input);

        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        InputMethodManager mInputManager = (InputMethodManager) EmailList.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        builder.setNegativeButton(R.string.cancel_alertbox,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        builder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString().trim();
                        value = value.replaceAll(" ", "");
                        if (!value.equals("")) {
                            mEmailAdapter.emailList.add(new CameraEmail(0L, value, mCamera.getIpAddress()));
                            mEmailAdapter.notifyDataSetChanged();
                        }
                    }
                });

        if (!EmailList.this.isFinishing()) { //in that case we cannot show dialogs
            builder.show();
        }
    }

    /**
     * Works like newEmailDialog but is prefilled with the selected row. On accept it replaces the
     * row at mSelectedPos with a new CameraEmail (id 0, this camera's IP). Blank input leaves the
     * row unchanged.
     */
    protected void showEditionDialog() {
        final EditText input;
        AlertDialog.Builder builder;

        input = new EditText(EmailList.this);
        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        builder.setTitle(R.string.camera_introduce_email);

        // The prefill uses CameraEmail.toString, while list rows display getEmail.
        input.setText(mEmailAdapter.getItem(mSelectedPos).toString());
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        InputMethodManager mInputManager = (InputMethodManager) EmailList.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInputManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

        builder.setNegativeButton(R.string.cancel_alertbox,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        builder.setPositiveButton(R.string.accept,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString().trim();
                        value = value.replaceAll(" ", "");
                        if (!value.equals("")) {
                            mEmailAdapter.emailList.set(mSelectedPos,
                                    new CameraEmail(0L, value, mCamera.getIpAddress()));
                            mEmailAdapter.notifyDataSetChanged();
                        }
                    }
                });

        if (!EmailList.this.isFinishing()) { //in that case we cannot show dialogs
            builder.show();
        }
    }

    /**
     * Handles the three buttons. Only Save can lead to network work, and only after its checks
     * pass.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.b_cancel:
                    finish();
                    break;
                case R.id.b_add_email:
                    // Add opens only while the list holds fewer than four entries, so a tap at
                    // four does nothing.
                    if (mEmailAdapter.emailList.size() < 4) {
                        newEmailDialog();
                    }
                    break;
                case R.id.b_save:
                    String sender = mETsender.getText().toString();
                    String senderPwd = mETsenderPwd.getText().toString();

                    // The sender is rejected when blank or when it equals the at_gmail string
                    // resource unchanged.
                    if (sender == null || sender.equals(getString(R.string.at_gmail))
                            || sender.trim().equals("")) {
                        showDialog(DIALOG_NEED_SENDER);
                    } else {
                        sender = sender.trim();
                        if (sender.endsWith("@gmail.com")) {
                            if (senderPwd == null || senderPwd.equals("")) {
                                showDialog(DIALOG_NEED_SENDER_PWD);
                            } else {
                                // The trimmed sender and the raw password become params[0] and
                                // params[1] of doInBackground.
                                new SetEmailsTask().execute(new String[] {
                                        sender, senderPwd
                                });
                            }
                        } else { //not gmail
                            showDialog(DIALOG_NEED_GMAIL_SENDER);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Static, so it holds no implicit reference to the activity. The weak reference lets a closed
     * screen be collected; messages that arrive after that are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<EmailList> mActivity;

        IncomingHandler(EmailList activity) {
            mActivity = new WeakReference<EmailList>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EmailList activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Code 22 is the success value returned by SetEmailsTask; any other code is ignored.
     */
    private void handleMessage(Message msg) {
        // 22: emails saved successfully
        if (msg.what == 22) {
            finish();
        }
    }

    /**
     * Adapter over the very list object it was given, exposed as emailList. Edits go straight to
     * that list and are followed by notifyDataSetChanged; getCount and getItem read it directly.
     */
    private class EmailAdapter extends ArrayAdapter<CameraEmail> {
        private int textViewResourceName;
        private int resource;
        List<CameraEmail> emailList;
        private LayoutInflater mInflater;

        public EmailAdapter(Context context, int resource,
                            int textViewResourceName, List<CameraEmail> emails) {
            super(context, resource, textViewResourceName, emails);
            this.emailList = emails;
            this.resource = resource;
            this.textViewResourceName = textViewResourceName;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return emailList.size();
        }

        @Override
        public CameraEmail getItem(int position) {
            return emailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a row is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A recycled row is reused only if it carries a ViewHolder tag; otherwise the row
            // layout is inflated without a parent.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(resource, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder records which CameraEmail the row shows; the visible text is its getEmail
            // address.
            holder.camEmail = getItem(position);

            TextView text;
            text = (TextView) convertView.findViewById(textViewResourceName);
            text.setText(holder.camEmail.getEmail());

            convertView.setTag(holder);

            return convertView;
        }
    }

    private static class ViewHolder {
        CameraEmail camEmail;
    }

    /**
     * Runs the camera update off the UI thread under a non-cancelable spinner. It takes sender and
     * password as its two string params and reads the adapter's list directly.
     */
    private class SetEmailsTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialog dialog;

        public SetEmailsTask() {
            dialog = new ProgressDialog(EmailList.this, R.style.MyDialogTheme);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getString(R.string.waiting));
            dialog.setCancelable(false);
            dialog.setIndeterminate(true);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            HttpResponse hr = null;
            // ret starts as the camera-error dialog id, which the guard and the non-200 branch
            // publish. It becomes 22 only on success.
            Integer ret = DIALOG_CAMERA_ERROR;
            String sender = params[0];
            String password = params[1];

            // A failure never returns a value. The dialog id is published as progress so
            // onProgressUpdate shows it on the UI thread, and returning null makes onPostExecute
            // send no message.
            if (sender == null || password == null) {
                publishProgress(ret);
                return null;
            }

            try {
                // An unknown host is swallowed and leaves hr null, which is then reported the same
                // way as a connection that gave no response.
                hr = CameraConnection.createConnection(mCamera,
                        mApplication.getConnection()).setMail(sender, password, mEmailAdapter.emailList);
            } catch (UnknownHostException e) {
                //do nothing
            }

            if (hr == null) {
                publishProgress(DIALOG_NO_CONNECTION);
                return null;
            } else if (hr.getStatusLine().getStatusCode() == 200) {
                // The body is read only to consume it. Its content is not examined, and a read
                // failure does not stop the save.
                try {
                    EntityUtils.toString(hr.getEntity());
                } catch (IOException e) {
                    //do nothing
                }

                // Local rows change only after the camera answers 200. All existing rows for this
                // IP are deleted, each listed recipient is inserted, then the sender is inserted
                // with the extra value 1 and its password, so the store mirrors what was sent.
                DataBaseHelper dbh = mApplication.getDbHelper();
                dbh.deleteCameraEmails(mCamera.getIpAddress());
                for (CameraEmail emails : mEmailAdapter.emailList) {
                    dbh.insert(emails);
                }
                dbh.insert(new CameraEmail(0L, sender, mCamera.getIpAddress(), 1, password));

                ret = 22;
            } else {
                publishProgress(ret);
                return null;
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is a dialog id, DIALOG_NO_CONNECTION or DIALOG_CAMERA_ERROR, shown through
            // the managed-dialog mechanism.
            showDialog(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer value) {
            // Dismissing can throw IllegalArgumentException when the dialog's window is no longer
            // attached, e.g. after the activity has gone. It is ignored so the result is still
            // delivered.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                //do nothing...
            }

            // Only a successful run returns non-null (22), which the handler turns into finish().
            if (value != null) {
                mInHandler.sendEmptyMessage(value);
            }
            super.onPostExecute(value);
        }
    }

}
