/*
 * Logs in, waits for the IM link, and saves the app's storage to a temporary directory. It then
 * starts `Start` as a separate JVM on that storage. The web server address there is unreachable,
 * so the link can come up only from the saved login. The test passes when the child exits with 0
 * and its output shows the main screen and the Messages title with one unread message.
 */
package com.oblato.zozo.im;

import static org.junit.Assert.assertTrue;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Start;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.xframe.XFMgrStateEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImRestartTest {
    @Test
    public void theNextStartWithTheSavedLoginBringsTheLinkBackEvenBeforeAWebLogin() throws Exception {
        Users.register("13800000044", "孙七", "secret44");
        AppHost host = new AppHost();
        Users.login(host, "13800000044", "secret44");
        assertTrue(host.runUntil(() -> XFrameMgr.instance(null).getSocketStatus() == XFMgrStateEvent.STATE_XFMGR_CONNECTED, 10000));
        // The working directory of the child process; the storage is saved under it as "appdata".
        File work = Files.createTempDirectory("zozo-restart").toFile();
        // Saved while the link is up, so the stored login is a valid one.
        host.saveStorage(new File(work, "appdata"));
        // Closes this JVM's link so the user is offline before the child logs in again.
        XFrameMgr.instance(null).disconnect();   // this run ends: its link closes

        // The program's start again (Start, a new process) on the saved storage; there the web server does not
        // answer, so only the saved login and XServer host can bring the link up (to this JVM's IM server).
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Dzozo.host.storage=appdata", "-Dzozo.server=http://127.0.0.1:1/", Start.class.getName())
                .directory(work).redirectErrorStream(true).start();
        // The child gets a single command on standard input; closing the stream right after ends
        // its input.
        p.getOutputStream().write("wait 5000\n".getBytes("UTF-8"));
        p.getOutputStream().close();
        // All output is read before `waitFor`, so the child cannot block on a full output pipe.
        String out = read(p.getInputStream());
        // On failure, the message is the last 4000 characters of the child's output.
        assertTrue(out.substring(Math.max(0, out.length() - 4000)), p.waitFor() == 0 && out.contains("screen: com.oblato.zozo.activity.MainActivity") && out.contains(": 消息(1)\n"));
    }

    /**
     * Collects raw bytes until end of stream and decodes them once at the end. Chinese characters
     * split across two reads still decode whole.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toString("UTF-8");
    }
}
