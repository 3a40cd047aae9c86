package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

import org.webrtc.aoq.utils.AlivcLog;

/**
 * A see-through activity that asks the user for the screen-capture consent and hands the answer
 * to the manager currently bound in AoqScreenShareLifecycleBridge, tagged with the capture
 * generation it was launched for. It finishes as soon as it has an answer.
 */
public class AoqScreenCaptureAssistantActivity extends Activity {
    private static final String TAG = "AoqScreenAssist";
    private static final String EXTRA_GENERATION = "aoq_screen_capture_generation";
    /**
     * Only this request code is matched in onActivityResult; any other result is ignored.
     */
    private static final int REQUEST_SCREEN_CAPTURE = 0x5343;

    private long generation;

    /** Starts the activity in a new task, since context is usually the application. */
    static void launch(Context context, long generation) {
        Intent intent = new Intent(context, AoqScreenCaptureAssistantActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_GENERATION, generation);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the extra is missing. Generations start at 1, so such an answer matches no
        // capture.
        generation = getIntent().getLongExtra(EXTRA_GENERATION, -1);
        // A recreated activity already has its request out; the answer comes to onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        MediaProjectionManager manager =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            reportFailure("stage=authorization_request reason=no MediaProjectionManager");
            return;
        }
        try {
            // Opens the system consent dialog. A failure to start it, such as no activity to
            // handle it, is reported as an authorization failure.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE);
        } catch (RuntimeException e) {
            reportFailure("stage=authorization_request exception=" + Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SCREEN_CAPTURE) {
            return;
        }
        // The manager is looked up when the answer arrives, not at launch. If none is bound, the
        // answer is dropped.
        AoqScreenShareManager current = AoqScreenShareLifecycleBridge.current();
        AlivcLog.i(TAG, "capture=" + generation + " authorization result=" + resultCode
                + " manager=" + (current != null));
        if (current != null) {
            current.onActivityResult(generation, resultCode, data);
        }
        // The activity finishes whether or not anyone took the answer.
        finish();
    }

    /**
     * Failures go to the same bound manager with the stage text and also end the activity.
     */
    private void reportFailure(String stage) {
        AlivcLog.e(TAG, "capture=" + generation + " " + stage);
        AoqScreenShareManager current = AoqScreenShareLifecycleBridge.current();
        if (current != null) {
            current.onAuthorizationFailure(generation, stage);
        }
        finish();
    }
}
