/*
 * Checks what a start does with a login saved in the app's storage. Each case prepares a storage
 * folder, then runs the program's start in a new JVM on that folder, so nothing from this JVM's
 * memory carries over. Only the child's printed output, which names the screen it reached, and the
 * server's account records are checked.
 */
package com.oblato.zozo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.model.Setting.NewlyLoginSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/** Starts of the program with a saved login: the app's storage is kept and the start runs again in a new JVM. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    /**
     * Gives each test its own folders for the saved storage and the child's working directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The program's start (Start) in a child JVM on the saved storage, with no commands; what it printed. */
    private String restart(File storage) throws Exception {
        // The child JVM gets this JVM's classpath and native library path, so it runs the same app
        // and host classes. The storage folder and the server address are passed as system
        // properties, and its entry point is the host's Start class.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
                "-Dzozo.host.storage=" + storage, "-Dzozo.server=" + System.getProperty("zozo.server"),
                "com.oblato.zozo.host.Start");
        // A fresh working folder keeps the child from touching this one. Error output is merged
        // into standard output so crashes show up in the captured text. Input comes from
        // /dev/null, so the child reads no commands.
        pb.directory(tmp.newFolder()).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[8192];
        // The output is read to end of stream before waiting for the process, so a full output
        // pipe cannot block the child while this side waits.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The child must end within 60 seconds and exit with 0; on failure its whole output is the
        // assertion message.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String shown = out.toString("UTF-8");
        assertEquals(shown, 0, p.exitValue());
        return shown;
    }

    @Test
    public void aSavedLoginStartsOnTheMainScreenByGlobalKey() throws Exception {
        long gk = Users.register("13800000041", "周八", "secret41");
        AppHost host = new AppHost();
        Users.login(host, "13800000041", "secret41");
        File storage = tmp.newFolder("storage");
        host.saveStorage(storage);
        // Deleting the message-id cache file shows that the saved login still leads to the main
        // screen when that cache is gone.
        new File(storage, "config/msgid_" + gk + ".set").delete();      // a cache file missing

        String shown = restart(storage);
        assertTrue(shown, shown.contains("screen: com.oblato.zozo.activity.MainActivity"));
        // The server records how the last login was made, and the restart must have logged in by
        // global key rather than by phone and password.
        assertEquals("loginbyglobalkey", HostApp.server().accounts().byGlobalkey(gk).optString("loginby"));
    }

    @Test
    public void aSavedLoginWithoutItsUserCacheStartsOnTheLoginScreen() throws Exception {
        long gk = Users.register("13800000042", "吴九", "secret42");
        File storage = tmp.newFolder("storage");
        NewlyLoginSetting saved = new NewlyLoginSetting();
        saved.globalkey = gk;
        saved.phone = "13800000042";
        saved.password = Users.loginHash("secret42");
        new File(storage, "config").mkdirs();
        // The storage holds only the saved login file. With no user cache for that global key, the
        // start falls back to the login screen.
        saved.saveToFile(storage + "/config/savegk.set");              // no userinfo_<gk>.set beside it

        String shown = restart(storage);
        assertTrue(shown, shown.contains("screen: com.oblato.zozo.activity.A1_LoginActivity_"));
        // The saved phone still appears on the login screen.
        assertTrue(shown, shown.contains("13800000042"));
    }
}
