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
 *   | date YYYY-MM-DD HH:MM | place LAT LON PROVINCE CITY DISTRICT NAME | pull ID | search ID TEXT | quit
 * where ID is the name of a view's id (as in R.id) on the screen or its dialog, tap clicks what shows
 * TEXT (a button, a list or grid row), press long-presses it, drag holds what shows the first TEXT and moves it onto the second, wheel turns the showing picker's N-th wheel (from 0) to V, ok /
 * cancel press the showing dialog's buttons, date sets the showing date dialog's date (and time, where it has one; ok
 * confirms it), place has the place picker on top hand back that place (AMap's POI search needs AMap's servers), pull
 * pulls down the refresh layout ID, search types TEXT into the search field of the action bar's item ID and submits it,
 * item clicks row N (from 0) of a list or grid; the device: gallery FILE (a picture into the gallery), camera FILE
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
                    case "date": host.date(date(w[1] + " " + w[2])); break;
                    case "place": place(host, line.split("\\s+", 7)); break;
                    case "pull": host.pull(w[1]); break;
                    case "search": host.search(w[1], w.length > 2 ? w[2] : ""); break;
                    case "gallery": host.addToGallery(new File(w[1])); break;
                    case "camera": host.camera = new File(w[1]); break;
                    case "mic": host.microphone(Double.parseDouble(w[1])); break;
                    case "show": break;
                    case "quit": host.saveStorage(); return;
                    default: System.out.println("? type ID TEXT | click ID | menu ID | back | wait MS | gps LAT LON | tap TEXT | press TEXT | drag TEXT TEXT | wheel N V | ok | cancel | item ID N | date YYYY-MM-DD HH:MM | place LAT LON PROVINCE CITY DISTRICT NAME | pull ID | search ID TEXT | gallery FILE | camera FILE | mic HZ | show | quit");
                }
            } catch (RuntimeException | AssertionError e) {   // AssertionError: pickPlace finds no place picker on top
                System.out.println("! " + e);
            }
            host.run(1000);
            report(host);
        }
        host.saveStorage();
    }

    /** YYYY-MM-DD HH:MM, as the date command takes it. */
    private static java.util.Calendar date(String text) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setLenient(false);
        java.util.Calendar c = java.util.Calendar.getInstance();
        try {
            c.setTime(f.parse(text));
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not YYYY-MM-DD HH:MM: " + text);
        }
        return c;
    }

    /** The place command's words: place LAT LON PROVINCE CITY DISTRICT NAME (the name may have spaces). */
    private static void place(AppHost host, String[] w) {
        host.pickPlace(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w[3], w[4], w[5], w[6]);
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
