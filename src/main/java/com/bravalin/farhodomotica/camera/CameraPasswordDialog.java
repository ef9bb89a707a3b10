/*
 * Shows a dialog-style screen that asks for one camera's password and returns the camera with that
 * password set. The Camera arrives as the "Camera" serializable extra. OK stores the typed text in
 * it and returns it under the same extra with RESULT_FIRST_USER, while Cancel or any other exit
 * reports RESULT_CANCELED. OK stays disabled until the field holds at least six characters.
 */
package com.bravalin.farhodomotica.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravalin.farhodomotica.MainActivity;
import com.bravalin.farhodomotica.MyLifecycleHandler;
import com.bravalin.farhodomotica.R;
import com.bravalin.farhodomotica.utils.dbentities.Camera;

public class CameraPasswordDialog extends Activity {

    private static final String LOG_TAG = "CameraPswDialog";

    private Camera mCamera;

    private Button mBtn_OK, mBtn_CANCEL;
    private EditText mPasswordText;
    private TextView mTittle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_password_dialog);

        // Set first so that back, or any finish without OK, reports cancellation.
        setResult(RESULT_CANCELED);

        mCamera = (Camera) getIntent().getSerializableExtra("Camera");

        mBtn_OK = (Button) findViewById(R.id.btn_ok);
        mBtn_CANCEL = (Button) findViewById(R.id.btn_cancel);
        mPasswordText = (EditText) findViewById(R.id.et_password);
        mTittle = (TextView) findViewById(R.id.tv_tittle);

        initializeElements();
        setElementsActions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the app is flagged as coming back from the background, this marks it as foreground
        // and starts MainActivity as the root of a cleared task.
        if (MyLifecycleHandler.isApplicationInBackground()) {
            MyLifecycleHandler.setApplicationIsInForeground();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
            startActivity(restartIntent);
        }
    }

    private void initializeElements() {
        // Starts disabled because the watcher reacts only to edits.
        mBtn_OK.setEnabled(false);
        mTittle.setText(getString(R.string.camera_pwd) + " [" + mCamera.getName() + "]");
    }

    private void setElementsActions() {

        mBtn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCamera.setPwd(mPasswordText.getText().toString());
                setResult(RESULT_FIRST_USER, new Intent().putExtra("Camera", mCamera));
                finish();
            }
        });

        mBtn_CANCEL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Needs more than five characters: "abc12" keeps OK disabled and "abc123" enables
                // it, and deleting back below six disables it again.
                if (mPasswordText.getText().toString().length() > 5)
                    mBtn_OK.setEnabled(true);
                else
                    mBtn_OK.setEnabled(false);
            }
        });
    }
}
