package com.oblato.zozo.host;

import com.oblato.zozo.ZozoApp;

import org.robolectric.shadows.ShadowAlarmManager;

import zozoserver.ZozoServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The app as the host (Robolectric, robolectric.properties) creates it: ZozoApp itself, with two
 * things a device has before the app starts. Its storage: with -Dzozo.host.storage=DIR the app's data
 * folder is restored from DIR first (AppHost.saveStorage writes it), so that a second start finds what
 * the first one saved. Its backend: unless -Dzozo.server points the app at a server, the replacement
 * server is started in this JVM (once) and the app pointed at it.
 */
public class HostApp extends ZozoApp {
    static ZozoServer server;

    @Override
    public void onCreate() {
        try {
            if (System.getProperty("zozo.server") == null) {
                if (System.getProperty("zozo.server.host") == null) {
                    // a loopback address of its own, so that test JVMs running at once each have the IM port 5555
                    java.util.Random r = new java.util.Random();
                    String own = "127." + (1 + r.nextInt(254)) + "." + r.nextInt(256) + "." + (1 + r.nextInt(254));
                    System.setProperty("zozo.server.host", own);
                    System.setProperty("zozo.server.bind", own);
                }
                server = ZozoServer.start();
                System.setProperty("zozo.server", server.baseUrl());
            }
            String storage = System.getProperty("zozo.host.storage");
            if (storage != null && new File(storage).isDirectory()) {
                copy(new File(storage).toPath(), getFilesDir().getParentFile().toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowAlarmManager.setAutoSchedule(true);   // alarms fire when their time comes, as on a device
        super.onCreate();
    }

    /** The replacement server this JVM started, or null when the app uses another one. */
    public static ZozoServer server() {
        return server;
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
