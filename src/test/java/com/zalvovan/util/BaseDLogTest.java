/*
 * Tests the debug log behind BaseDLog and DLog. Logcat output is read through ShadowLog by the tag
 * ZalvovanNative, and calls given a Context also append lines to DebugLog.txt in the app's files
 * dir. useLog is static, so logOff turns it off after each test to keep the tests independent.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalvovan.pushnotification.util.DLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseDLogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void logOff() {
        BaseDLog.useLog = false;
    }

    private static List<ShadowLog.LogItem> logged() {
        return ShadowLog.getLogsForTag("ZalvovanNative");
    }

    @Test
    public void nothingIsLoggedWhileLoggingIsOff() {
        BaseDLog.d("hidden", app);
        DLog.e("hidden too", app);
        assertTrue(logged().isEmpty());
        assertFalse(app.getFileStreamPath("DebugLog.txt").exists());
    }

    @Test
    public void messagesCarryTheirCallerAndGoToTheFileLineByLine() throws Exception {
        BaseDLog.useLog = true;
        BaseDLog.i("first", app);
        DLog.w("second", app);
        // No Context is passed here, so this message reaches Logcat only: that gives three log
        // items but only two file lines.
        BaseDLog.d("console only");

        assertEquals(3, logged().size());
        for (ShadowLog.LogItem item : logged()) {
            // Every message must end with ' || [' followed by a non-empty bracketed caller.
            assertTrue(item.msg, item.msg.matches(".* \\|\\| \\[[^\\]]+\\]"));
        }
        assertTrue(logged().get(1).msg.startsWith("second || ["));
        File file = app.getFileStreamPath("DebugLog.txt");
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        // File lines start with a yyyy-MM-dd HH:mm:ss stamp and ' | ' before the message.
        assertTrue(lines[0], lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\| first \\|\\| \\[.*\\]"));
        assertTrue(lines[1].contains(" | second || ["));
    }
}
