/*
 * Launches a bare activity whose intent carries the permission names and a ResultReceiver, asks
 * the system for those permissions as soon as it is created, then pings the receiver and finishes
 * without a transition. The static entry point writes the two extras and onCreate reads them back
 * under the same keys, so both sides must stay in step. The receiver gets only a fixed code and an
 * empty Bundle, so callers have to re-read the grant state themselves.
 */
package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.zalvovan.pushnotification.R;

public class PermissionRequestActivity extends Activity {

    private final static String KEY_PERMISSIONS = "permissions";
    private final static String KEY_LISTENER = "listener";
    /**
     * Passed to requestPermissions and reused as the resultCode sent to the receiver; the result
     * callback never compares it.
     */
    private final static int REQUEST_CODE = 9999;

    public static void requestPermission(Context context, String[] permissions, ResultReceiver receiver) {
        startRequestPermissions(context, permissions, receiver);
    }

    private static void startRequestPermissions(Context context, String[] permissions, ResultReceiver receiver) {

        Intent intent = new Intent(context, PermissionRequestActivity.class);
        // ResultReceiver is Parcelable, so it can ride in the intent and later call back into the
        // process that created it.
        intent.putExtra(KEY_PERMISSIONS, permissions).putExtra(KEY_LISTENER, receiver);
        // NEW_TASK lets a non-activity Context start this activity; NO_ANIMATION hides the opening
        // transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //region value
    private ResultReceiver resultReceiver = null;
    private String[] permissions = null;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_request);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // From API 33 the typed getParcelable overload is used; older versions only have the
            // untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resultReceiver = bundle.getParcelable(KEY_LISTENER, ResultReceiver.class);
            } else {
                resultReceiver = bundle.getParcelable(KEY_LISTENER);
            }
            permissions = bundle.getStringArray(KEY_PERMISSIONS);
        }

        // With no permission array there is nothing to ask, so the activity closes at once and the
        // receiver is never called.
        if (permissions != null) {
            requestPermissions(permissions, REQUEST_CODE);
        } else {
            activityFinish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Signals only that the dialog closed; grant results are not forwarded and the Bundle
        // stays empty.
        if (resultReceiver != null) {
            resultReceiver.send(REQUEST_CODE, new Bundle());
        }
        activityFinish();
    }


    private void activityFinish() {
        finish();
        // Passing 0, 0 suppresses the exit animation, matching the NO_ANIMATION launch flag.
        overridePendingTransition(0, 0);
    }
}
