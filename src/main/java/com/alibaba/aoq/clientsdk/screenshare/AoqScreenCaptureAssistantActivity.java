package com.alibaba.aoq.clientsdk.screenshare;

import android.app.Activity;
import android.content.Context;

public class AoqScreenCaptureAssistantActivity extends Activity {
    static void launch(Context context, long generation) {
    }
}
