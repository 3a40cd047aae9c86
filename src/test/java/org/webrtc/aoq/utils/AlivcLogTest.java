/*
 * Robolectric tests of the native core's log file, the crash handler, the extension library loader
 * and the merged manifest. setUp loads the core and points the log at a fresh temporary directory.
 * tearDown restores the Info level and destroys the log, so each test writes a single file of its
 * own. logText requires exactly one file in that directory and reads it as UTF-8.
 */
package org.webrtc.aoq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.alibaba.aoq.clientsdk.AoqClientEngine;
import com.alibaba.aoq.clientsdk.screenshare.AoqScreenCaptureAssistantActivity;
import com.alibaba.aoq.clientsdk.screenshare.AoqScreenShareForegroundService;
import com.dralelio.common.crash.AlivcExceptionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The native core's log, crash report and library loading, and the library's manifest. */
@RunWith(RobolectricTestRunner.class)
public class AlivcLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File logDir;

    @Before
    public void setUp() throws Exception {
        AoqClientEngine.getVersion(); // loads the native core, as createEngine does in an app
        logDir = new File(tmp.getRoot(), "logs/sdk");
        // 0 means the directory was accepted.
        assertEquals(0, AlivcLog.setLogDirPath(logDir.getPath()));
    }

    @After
    public void tearDown() {
        // The level test raises the level to Warn, so tearDown puts Info back for the next test.
        AlivcLog.changeLogLevel(AlivcLog.AliRtcLogLevelInfo);
        AlivcLog.destroy();
    }

    private String logText() throws Exception {
        File[] files = logDir.listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void linesAtOrAboveTheLevelReachTheLogFile() throws Exception {
        // At Warn, the info line is dropped while the warn and error lines are kept.
        AlivcLog.changeLogLevel(AlivcLog.AliRtcLogLevelWarn);
        AlivcLog.i("LogTest", "info-line");
        AlivcLog.w("LogTest", "warn-line");
        // The throwable's message is written along with the error line.
        AlivcLog.e("LogTest", "error-line", new IllegalStateException("cause-line"));
        String text = logText();
        assertFalse(text.contains("info-line"));
        assertTrue(text.contains("warn-line"));
        assertTrue(text.contains("error-line") && text.contains("cause-line"));

        // A directory cannot be made under a regular file, so that path gives -1, as does an empty
        // path.
        File plainFile = tmp.newFile("not-a-dir");
        assertEquals(-1, AlivcLog.setLogDirPath(new File(plainFile, "logs").getPath()));
        assertEquals(-1, AlivcLog.setLogDirPath(""));
    }

    @Test
    public void uncaughtExceptionIsReportedToTheLog() throws Exception {
        // active() installs its own default handler. The previous one is saved and put back in
        // finally, so it outlives the test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        CountDownLatch handedOn = new CountDownLatch(1);
        // This handler acts as the previous one. Its latch shows that the crash is passed on after
        // it is logged.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.countDown());
        try {
            new AlivcExceptionHandler().active();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash-marker");
            }, "crash-thread");
            crashing.start();
            crashing.join(5000);
            assertTrue("the previous handler gets the crash", handedOn.await(5, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The report names the crashing thread and carries the exception message.
        String text = logText();
        assertTrue(text.contains("crash-thread"));
        assertTrue(text.contains("crash-marker"));
    }

    @Test
    public void extensionLibrariesLoadOnlyWhenTheyExist() {
        // An existing library loads and returns true. A missing one returns false rather than
        // throwing.
        assertTrue(ExtensionLibLoader.SystemLoadLib("aoq_client_sdk"));
        assertFalse(ExtensionLibLoader.SystemLoadLib("aoq_no_such_library"));
    }

    @Test
    public void manifestDeclaresTheScreenShareComponents() throws Exception {
        // The service must declare the media projection foreground type. getActivityInfo throws if
        // the assistant activity is not declared, and RECORD_AUDIO must be among the requested
        // permissions.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ServiceInfo service = pm.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(),
                AoqScreenShareForegroundService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.getForegroundServiceType());
        pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(),
                AoqScreenCaptureAssistantActivity.class), 0);
        String[] permissions = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(java.util.Arrays.asList(permissions).contains(android.Manifest.permission.RECORD_AUDIO));
    }
}
