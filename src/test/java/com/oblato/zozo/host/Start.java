package com.oblato.zozo.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The program's start: runs the app in its host (Robolectric) from the manifest's launcher, as
 * StartSession does, and lets a user drive it from standard input. See README.md.
 */
public class Start {
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(StartSession.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
