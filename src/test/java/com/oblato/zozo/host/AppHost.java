package com.oblato.zozo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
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
    /** What the app asked other apps to do that no app on this device does (SMS, dialer, browser...), oldest first. */
    public final List<Intent> outside = new ArrayList<Intent>();

    /** Starts the launcher activity and lets the app run for up to {@code ms} of its clock. */
    public Activity launch(long ms) {
        Gallery.host = this;
        Robolectric.setupContentProvider(Gallery.class, android.provider.MediaStore.AUTHORITY);
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker.write(data, 0, data.length);
                speakerRate = format.getSampleRate();
            }
        });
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
            boolean gpsOn = feedGps();
            follow();
            try {
                Thread.sleep(gpsOn ? step : 5);   // while the GPS is on, the clock keeps the real pace: AMap's client times on both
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
                if (camera != null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) && top != null) {
                    takePicture(top, next, requestCode);
                    changed = true;
                    continue;
                }
                if ("com.android.camera.action.CROP".equals(next.getAction()) && top != null) {
                    cropPicture(top, next, requestCode);
                    changed = true;
                    continue;
                }
                if (next.getComponent() == null) {
                    android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(next, 0);
                    if (ri == null) {
                        System.out.println("[host] nothing handles " + next);
                        outside.add(next);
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

    // ------------------------------------------------------------------ the device's GPS receiver
    private Location gpsFix;
    private long gpsSentAt;
    private boolean gpsListened;

    /**
     * Puts the device at (latitude, longitude) (WGS-84, as a receiver reports it): from now on the GPS
     * provider of Robolectric's LocationManager gives whoever listens a satellite fix there, at once and then
     * once a second (AMap's location client takes a fix without satellites or altitude for a mock). While
     * anyone listens, run() keeps the app's clock at the real pace, as a device's.
     */
    public void gps(double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gpsFix = new Location(LocationManager.GPS_PROVIDER);
        gpsFix.setLatitude(latitude);
        gpsFix.setLongitude(longitude);
        gpsFix.setAltitude(10);
        gpsFix.setAccuracy(5);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        gpsFix.setExtras(extras);
    }

    /** Gives the GPS listeners a fix when they start listening and once a second after; true while any listens. */
    private boolean feedGps() {
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        boolean listened = gpsFix != null && !lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
        if (listened && (!gpsListened || SystemClock.elapsedRealtime() - gpsSentAt >= 1000)) {
            gpsSentAt = SystemClock.elapsedRealtime();
            Location fix = new Location(gpsFix);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            lm.simulateLocation(fix);
        }
        gpsListened = listened;
        return listened;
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

    /** The user leaves the app (home key): its screen stops. */
    public void background() {
        stack.get(stack.size() - 1).controller.pause().stop();
        run(100);
    }

    /** The user comes back to the app: its screen starts again. */
    public void foreground() {
        stack.get(stack.size() - 1).controller.restart().resume();
        run(100);
    }

    /** Clicks a button of the showing AlertDialog: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public void dialogButton(int which) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof android.app.AlertDialog && shown.get(i).isShowing()) {
                ((android.app.AlertDialog) shown.get(i)).getButton(which).performClick();
                run(100);
                return;
            }
        }
        throw new IllegalStateException("no dialog showing on " + top().getClass().getSimpleName());
    }

    /** Clicks the row of the list or grid with that id name whose views show text. */
    public void clickItem(String name, String text) {
        android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) view(name);
        android.widget.Adapter ad = av.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View row = ad.getView(i, null, av);
            StringBuilder sb = new StringBuilder();
            texts(row, sb, "");
            if (sb.toString().contains(text)) {
                av.performItemClick(row, i, ad.getItemId(i));
                run(100);
                return;
            }
        }
        throw new IllegalArgumentException("no row showing " + text + " in " + name);
    }

    /** Clicks what shows text (in the showing dialog, else on the screen): the nearest view around it that takes clicks, or its row in a list or grid. */
    public void clickText(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? findText(d.getWindow().getDecorView(), text) : null;   // the showing dialog first
        v = v != null ? v : findText(top().getWindow().getDecorView(), text);
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners() || c instanceof android.widget.CompoundButton) {
                c.performClick();
                run(100);
                return;
            }
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) c.getParent();
                int pos = av.getPositionForView(c);
                av.performItemClick(c, pos, av.getItemIdAtPosition(pos));
                run(100);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to click shows " + text + " on " + top().getClass().getSimpleName());
    }

    /** Long-presses what shows text: the nearest view around it that takes long clicks. */
    public void longClickText(String text) {
        View v = findText(top().getWindow().getDecorView(), text);
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isLongClickable() && c.performLongClick()) {
                run(100);
                return;
            }
        }
        throw new IllegalArgumentException("nothing to long-press shows " + text + " on " + top().getClass().getSimpleName());
    }

    /** Pulls down the SwipeRefreshLayout with that id name: it shows its spinner and calls its listener, as a pull does. */
    public void pull(String name) {
        android.support.v4.widget.SwipeRefreshLayout l = (android.support.v4.widget.SwipeRefreshLayout) view(name);
        try {
            java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            l.setRefreshing(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(l)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        run(100);
    }

    /** Turns the n-th wheel (NumberPicker) of the showing dialog to value, as a fling does: the picker tells its listener. */
    public void wheel(int n, int value) {
        List<android.widget.NumberPicker> wheels = new ArrayList<android.widget.NumberPicker>();
        wheels(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wheels);
        try {
            java.lang.reflect.Method m = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(wheels.get(n), value, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        run(100);
    }

    private static void wheels(View v, List<android.widget.NumberPicker> out) {
        if (v instanceof android.widget.NumberPicker) {
            out.add((android.widget.NumberPicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                wheels(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Clicks the item showing text in the list of the showing AlertDialog (a menu made by setItems). */
    public void dialogItem(String text) {
        android.widget.ListView lv = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
                run(100);
                return;
            }
        }
        throw new IllegalArgumentException("no dialog item " + text);
    }

    private View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Clicks the row at position of the list or grid with that id name. */
    public void clickItemAt(String name, int position) {
        android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) view(name);
        av.performItemClick(av.getChildAt(position - av.getFirstVisiblePosition()), position, av.getItemIdAtPosition(position));
        run(100);
    }

    // ------------------------------------------------------------------ the device's camera and gallery
    /** The picture the camera app takes (copied to the EXTRA_OUTPUT of ACTION_IMAGE_CAPTURE); null: no camera app. */
    public File camera;
    private final List<String> gallery = new ArrayList<String>();

    private void takePicture(Activity caller, Intent capture, int requestCode) {
        android.net.Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try {
            java.nio.file.Files.copy(camera.toPath(), new File(out.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
    }

    /** The device's crop app, a plain stand-in: hands the picture back scaled to outputX x outputY (JPEG) in EXTRA_OUTPUT. */
    private void cropPicture(Activity caller, Intent crop, int requestCode) {
        android.net.Uri out = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            byte[] picture = java.nio.file.Files.readAllBytes(new File(crop.getData().getPath()).toPath());
            Bitmap in = android.graphics.BitmapFactory.decodeByteArray(picture, 0, picture.length);
            Bitmap.createScaledBitmap(in, crop.getIntExtra("outputX", in.getWidth()), crop.getIntExtra("outputY", in.getHeight()), true)
                    .compress(Bitmap.CompressFormat.JPEG, 90, f);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent());
    }

    /** Puts a picture file into the device's gallery (the media provider's images), newest first. */
    public void addToGallery(File picture) {
        gallery.add(0, picture.getAbsolutePath());
    }

    // ------------------------------------------------------------------ the device's microphone and speaker
    private final java.io.ByteArrayOutputStream speaker = new java.io.ByteArrayOutputStream();
    private int speakerRate;

    /** What the microphone hears from now on: a tone of hz (0: silence). */
    public void microphone(double hz) {
        org.robolectric.shadows.ShadowAudioRecord.setSourceProvider(record -> new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            long t;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * t++ / record.getSampleRate()));
                }
                return size;
            }
        });
    }

    /** What the speaker played (16-bit PCM) since the last call: {seconds, pitch in Hz from its zero crossings}. */
    public double[] played() {
        synchronized (speaker) {
            byte[] pcm = speaker.toByteArray();
            speaker.reset();
            int n = 0;
            for (int i = 2; i + 1 < pcm.length; i += 2) {
                if ((pcm[i + 1] < 0) != (pcm[i - 1] < 0)) {
                    n++;
                }
            }
            double seconds = pcm.length == 0 ? 0 : pcm.length / 2.0 / speakerRate;
            return new double[] {seconds, seconds == 0 ? 0 : n / 2.0 / seconds};
        }
    }

    /**
     * The media provider as far as a gallery and a camera need it: the pictures added (columns _id
     * and _data); a file scanned (MediaStore.scanFile, as Intent does for EXTRA_OUTPUT) keeps its uri.
     */
    public static class Gallery extends android.content.ContentProvider {
        static AppHost host;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] cols = projection != null ? projection : new String[] {"_id", "_data"};
            android.database.MatrixCursor c = new android.database.MatrixCursor(cols);
            for (int i = 0; i < host.gallery.size(); i++) {
                Object[] row = new Object[cols.length];
                for (int j = 0; j < cols.length; j++) {
                    row[j] = cols[j].equals("_data") ? host.gallery.get(i) : cols[j].equals("_id") ? (Object) (long) (i + 1) : null;
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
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
