package com.oblato.zozo.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * One session of the app, started by Start: launches the app (HostApp restores its storage and starts
 * the replacement server), prints which screen it reached and saves a
 * screenshot under target/screens/, then reads commands, one a line, until the input ends:
 *   type ID TEXT | click ID | menu ID | back | wait MS | gps LAT LON | tap TEXT | press TEXT | drag TEXT TEXT | wheel N V | ok | cancel | show
 *   | quit
 * where ID is the name of a view's id (as in R.id) on the screen or its dialog, tap clicks what shows
 * TEXT (a button, a list or grid row), press long-presses it, drag holds what shows the first TEXT and moves it onto the second, wheel turns the showing picker's N-th wheel (from 0) to V, ok /
 * cancel press the showing dialog's buttons, item clicks row N (from 0) of a list or grid; the device: gallery FILE (a picture into the gallery), camera FILE
 * (the picture the camera takes), mic HZ (the microphone hears a tone, 0 silence); what the speaker plays is
 * reported. At the end the app's
 * storage is saved for the next start (-Dzozo.host.storage).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    private int shot;

    @Test
    public void session() throws Exception {
        if (HostApp.server() != null) {
            System.out.println("replacement server: " + HostApp.server().baseUrl() + " (IM on port " + HostApp.server().imServer().port() + ")");
        }
        AppHost host = new AppHost();
        host.launch(5000);
        report(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "click": host.click(w[1]); break;
                    case "menu": host.menu(w[1]); break;
                    case "back": host.back(); break;
                    case "wait": host.run(Long.parseLong(w[1])); break;
                    case "gps": host.gps(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "tap": host.clickText(line.substring(4).trim()); break;
                    case "press": host.longClickText(line.substring(6).trim()); break;
                    case "drag": host.drag(w[1], w[2]); break;
                    case "wheel": host.wheel(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                    case "ok": host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); break;
                    case "cancel": host.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE); break;
                    case "item": host.clickItemAt(w[1], Integer.parseInt(w[2])); break;
                    case "gallery": host.addToGallery(new File(w[1])); break;
                    case "camera": host.camera = new File(w[1]); break;
                    case "mic": host.microphone(Double.parseDouble(w[1])); break;
                    case "show": break;
                    case "quit": host.saveStorage(); return;
                    default: System.out.println("? type ID TEXT | click ID | menu ID | back | wait MS | gps LAT LON | tap TEXT | press TEXT | drag TEXT TEXT | wheel N V | ok | cancel | item ID N | gallery FILE | camera FILE | mic HZ | show | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            host.run(1000);
            report(host);
        }
        host.saveStorage();
    }

    private void report(AppHost host) throws Exception {
        System.out.println(host.describe());
        double[] played = host.played();
        if (played[0] > 0) {
            System.out.println(String.format("speaker: %.2f s played, about %.0f Hz", played[0], played[1]));
        }
        if (host.top() != null) {
            File f = new File("target/screens", String.format("%02d-%s.png", shot++, host.top().getClass().getSimpleName()));
            host.screenshot(f);
            System.out.println("screenshot: " + f.getPath());
        }
        System.out.flush();
    }
}
