package com.oblato.zozo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device, as far as the app needs one: it launches the manifest's launcher activity in Robolectric
 * and then does what Android's activity manager does for the app: starts the activities and services
 * that the app asks for, keeps the back stack, hands results back, finishes what finishes. Both the
 * start program (Start) and the tests drive the app through it, by the ids of its real views.
 */
public class AppHost {
    static class Entry {
        ActivityController<? extends Activity> controller;
        int requestCode = -1;   // the request code its parent started it with, or -1
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<Entry>();
    private final Map<String, Service> services = new HashMap<String, Service>();

    /** Starts the launcher activity and lets the app run for up to {@code ms} of its clock. */
    public Activity launch(long ms) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        launch.setComponent(app.getPackageManager().resolveActivity(launch, 0).activityInfo.getComponentName());
        open(launch, -1);
        run(ms);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Lets the app's clock run for ms (in steps, also giving its background threads real time). */
    public void run(long ms) {
        long step = 50;
        for (long t = 0; t <= ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            follow();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs until the condition holds or ms of the app's clock has gone by; true if it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier cond, long ms) {
        for (long t = 0; t <= ms; t += 50) {
            if (cond.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        return cond.getAsBoolean();
    }

    /** The live activity of that class in the back stack, or null. */
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (cls.isInstance(a) && !a.isFinishing()) {
                return cls.cast(a);
            }
        }
        return null;
    }

    public <T extends Activity> boolean waitFor(Class<T> cls, long ms) {
        return runUntil(() -> top() != null && cls.isInstance(top()), ms);
    }

    // ------------------------------------------------------------------ what the activity manager does
    private void open(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            Entry cur = stack.get(stack.size() - 1);
            if (!cur.controller.get().isFinishing()) {
                cur.controller.pause();
            }
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Entry e : stack) {
                e.controller.get().finish();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    for (int j = stack.size() - 1; j >= i; j--) {
                        stack.get(j).controller.get().finish();
                    }
                    break;
                }
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Entry e = new Entry();
            e.requestCode = requestCode;
            e.controller = Robolectric.buildActivity(cls, intent);
            stack.add(e);
            e.controller.setup();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("no activity " + intent.getComponent(), ex);
        }
        for (int i = 0; i < stack.size() - 1; i++) {
            Entry below = stack.get(i);
            if (!below.controller.get().isFinishing()) {
                try {
                    below.controller.stop();
                } catch (RuntimeException ignored) {
                    // already stopped
                }
            }
        }
    }

    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent svc;
            while ((svc = shadowOf(app).getNextStartedService()) != null) {
                startService(svc);
                changed = true;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                int requestCode = -1;
                Activity top = top();
                if (top != null) {
                    ShadowActivity.IntentForResult r = shadowOf(top).peekNextStartedActivityForResult();
                    if (r != null && (r.intent == next || r.intent.filterEquals(next))) {
                        shadowOf(top).getNextStartedActivityForResult();
                        requestCode = r.requestCode;
                    }
                }
                if (next.getComponent() == null) {
                    android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
                    if (ri == null) {
                        System.out.println("[host] nothing handles " + next);
                        changed = true;
                        continue;
                    }
                    next.setComponent(ri.activityInfo.getComponentName());
                }
                open(next, requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                Activity a = e.controller.get();
                if (a.isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    try {
                        e.controller.pause().stop().destroy();
                    } catch (RuntimeException ignored) {
                        e.controller.destroy();
                    }
                    if (wasTop && !stack.isEmpty()) {
                        Entry parent = stack.get(stack.size() - 1);
                        if (e.requestCode >= 0) {
                            ShadowActivity sa = shadowOf(a);
                            shadowOf(parent.controller.get()).callOnActivityResult(e.requestCode, sa.getResultCode(), sa.getResultIntent());
                        }
                        if (!parent.controller.get().isFinishing()) {
                            parent.controller.restart().resume();
                        }
                    }
                    changed = true;
                }
            }
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service s = services.get(name);
        try {
            if (s == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                s = Robolectric.buildService(cls, intent).create().get();
                services.put(name, s);
            }
            s.onStartCommand(intent, 0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves the app's data folder to -Dzozo.host.storage (if given), as a device keeps it. */
    public void saveStorage() throws java.io.IOException {
        String storage = System.getProperty("zozo.host.storage");
        if (storage != null) {
            saveStorage(new File(storage));
        }
    }

    public void saveStorage(File dir) throws java.io.IOException {
        dir.mkdirs();
        HostApp.copy(app.getFilesDir().getParentFile().toPath(), dir.toPath());
    }

    // ------------------------------------------------------------------ what a user does
    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The view with that id name in the showing dialog, else in the top activity. */
    public View view(String name) {
        int id = id(name);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.findViewById(id) != null) {
            return d.findViewById(id);
        }
        View v = top().findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
        }
        return v;
    }

    public void type(String name, String text) {
        EditText e = (EditText) view(name);
        e.requestFocus();
        e.setText(text);
        run(100);
    }

    public void click(String name) {
        View v = view(name);
        if (!v.performClick()) {
            throw new IllegalStateException(name + " takes no click");
        }
        run(100);
    }

    public void menu(String name) {
        shadowOf(top()).clickMenuItem(id(name));
        run(100);
    }

    public void back() {
        top().onBackPressed();
        run(100);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What the screen shows: its activity, its title and the texts of its visible views. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        sb.append("screen: ").append(a == null ? "(none)" : a.getClass().getName());
        if (a != null) {
            sb.append("  title: ").append(a.getTitle()).append('\n');
            texts(a.getWindow().getDecorView(), sb, "  ");
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("dialog:\n");
            texts(d.getWindow().getDecorView(), sb, "  ");
        }
        if (toast() != null) {
            sb.append("last toast: ").append(toast()).append('\n');
        }
        return sb.toString();
    }

    private void texts(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String idName = v.getId() > 0 ? safeName(v.getId()) : "";
            CharSequence shown = t.getText().length() > 0 ? t.getText() : (t instanceof EditText ? "(" + t.getHint() + ")" : "");
            if (shown != null && shown.length() > 0) {
                sb.append(indent).append(v.getClass().getSimpleName()).append(' ').append(idName).append(": ").append(shown).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb, indent);
            }
        }
    }

    private String safeName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Saves what the screen shows as a PNG. */
    public void screenshot(File file) throws java.io.IOException {
        View root = top().getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
