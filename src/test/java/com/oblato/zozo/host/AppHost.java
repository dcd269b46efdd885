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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.oblato.zozo.manager.LocationMgr;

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
            feedGps();
            follow();
            try {
                Thread.sleep(5);
                awaitWeb();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Waits (up to 20 s of real time) while WebMgr's HTTP client has a request in flight: the app's clock
     * stands meanwhile, so that on a slow or busy machine the network is as quick, to the app, as on a fast one.
     */
    private static void awaitWeb() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool;
        try {
            java.lang.reflect.Field f = com.oblato.zozo.manager.WebMgr.class.getDeclaredField("client");
            f.setAccessible(true);
            pool = (java.util.concurrent.ThreadPoolExecutor) ((com.loopj.android.http.AsyncHttpClient) f.get(null)).getThreadPool();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        long end = java.time.Instant.now().toEpochMilli() + 20000;
        while (pool.getActiveCount() > 0 && java.time.Instant.now().toEpochMilli() < end) {
            Thread.sleep(2);
        }
    }

    /**
     * Runs until the condition holds or ms of the app's clock has gone by; true if it holds. On a slow machine
     * the app's background threads (network, pictures) may need more than the real time that took: then the
     * clock stands and the main thread goes on taking their answers until ms of real time have gone by too.
     */
    public boolean runUntil(java.util.function.BooleanSupplier cond, long ms) {
        long end = java.time.Instant.now().toEpochMilli() + ms;   // real time: Robolectric's System.currentTimeMillis is the app's clock
        for (long t = 0; t <= ms; t += 50) {
            if (cond.getAsBoolean()) {
                return true;
            }
            run(50);
        }
        while (!cond.getAsBoolean() && java.time.Instant.now().toEpochMilli() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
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
    private AMapLocationClient gpsClient;

    /**
     * Puts the device at (latitude, longitude) (WGS-84, as a receiver reports it). From now on the GPS
     * provider of Robolectric's LocationManager gives whoever listens a satellite fix there, at once and then
     * once a second (AMap's location client takes a fix without satellites or altitude for a mock).
     * <p>
     * AMap's client (LocationMgr's, one-shot, high accuracy) runs here: it listens to that provider, takes the
     * fix and turns it into its own coordinates (GCJ-02). But it also asks its network positioning, which needs
     * cell or Wi-Fi data and AMap's servers, none of which this host has; once the device clock is past a few
     * seconds that answers first (error 13) and the one-shot client stops. So when LocationMgr starts a client,
     * the host hands LocationMgr the fix at once, as the client's GPS result (converted by AMap's own
     * CoordinateConverter); what the client itself answers after that changes nothing.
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

    /** Gives the GPS listeners a fix when they start listening and once a second after; hands LocationMgr's new client's result over. */
    private void feedGps() {
        if (gpsFix == null) {
            return;
        }
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        boolean listened = !lm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
        if (listened && (!gpsListened || SystemClock.elapsedRealtime() - gpsSentAt >= 1000)) {
            gpsSentAt = SystemClock.elapsedRealtime();
            lm.simulateLocation(fix());
        }
        gpsListened = listened;
        LocationMgr mgr = LocationMgr.instance();
        if (mgr.mLocationClient != null && mgr.mLocationClient != gpsClient) {
            gpsClient = mgr.mLocationClient;
            try {
                DPoint p = new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS)
                        .coord(new DPoint(gpsFix.getLatitude(), gpsFix.getLongitude())).convert();
                AMapLocation result = new AMapLocation(fix());
                result.setLatitude(p.getLatitude());
                result.setLongitude(p.getLongitude());
                result.setLocationType(AMapLocation.LOCATION_TYPE_GPS);
                mgr.onLocationChanged(result);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private Location fix() {
        Location fix = new Location(gpsFix);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    // ------------------------------------------------------------------ AMap's map view (no GPU here)
    /**
     * The place picker on top (SearchQureyLocationActivity) hands back poi as the chosen place: its POI
     * search needs AMap's servers, which this host has not.
     */
    public void pickPlace(com.amap.api.services.core.PoiItem poi) {
        Activity picker = top();
        if (!(picker instanceof com.oblato.zozo.activity.SearchQureyLocationActivity)) {
            throw new AssertionError("no place picker: " + describe());
        }
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra(com.oblato.zozo.activity.SearchQureyLocationActivity.CHOOSE_LOCATION, poi));
        picker.finish();
    }

    /** The same for the place named name at lat, lon in that province, city and district (each may be null). */
    public void pickPlace(double lat, double lon, String province, String city, String district, String name) {
        com.amap.api.services.core.PoiItem poi = new com.amap.api.services.core.PoiItem("",
                new com.amap.api.services.core.LatLonPoint(lat, lon), name, "");
        poi.setProvinceName(province);
        poi.setCityName(city);
        poi.setAdName(district);
        pickPlace(poi);
    }

    /**
     * The markers that an AMap map holds (its overlay layer's table). Nothing is drawn without a GPU, so the
     * map has no size and getMapScreenMarkers() is always empty; the markers are added all the same.
     */
    public List<com.amap.api.maps.model.Marker> markers(com.amap.api.maps.MapView map) {
        List<com.amap.api.maps.model.Marker> list = new ArrayList<com.amap.api.maps.model.Marker>();
        Object layer = field(field(map.getMap(), "mapDelegate"), com.amap.api.maps.interfaces.IGlOverlayLayer.class);
        for (Object o : ((Map<?, ?>) field(layer, Map.class)).values()) {
            if (o instanceof com.amap.api.maps.model.Marker) {
                list.add((com.amap.api.maps.model.Marker) o);
            }
        }
        return list;
    }

    /** A tap on a marker: AMap's hit test needs the GPU, so hands the marker to the map's marker click listeners as it does after one. */
    @SuppressWarnings("unchecked")
    public void tapMarker(com.amap.api.maps.MapView map, com.amap.api.maps.model.Marker marker) {
        Object listeners = field(field(map.getMap(), "mapDelegate"), "v");   // AMap 8.0.0's listener table
        try {
            for (Object l : (List<Object>) listeners.getClass().getMethod("a", int.class)
                    .invoke(listeners, com.amap.api.maps.AMap.OnMarkerClickListener.class.hashCode())) {
                ((com.amap.api.maps.AMap.OnMarkerClickListener) l).onMarkerClick(marker);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        run(300);
    }

    /** The value of obj's field, by name (a String) or by type (a Class). */
    private static Object field(Object obj, Object nameOrType) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getName().equals(nameOrType) || f.getType() == nameOrType) {
                    try {
                        f.setAccessible(true);
                        return f.get(obj);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(obj.getClass() + " has no field " + nameOrType);
    }

    // ------------------------------------------------------------------ what a user does
    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /** The view with that id name in a dialog showing over the top activity, else in the top activity. */
    public View view(String name) {
        int id = id(name);
        for (Dialog d : showingDialogs()) {
            if (d.findViewById(id) != null) {
                return d.findViewById(id);
            }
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

    /** The device turns: the top screen is built again from what it saved. */
    public void rotate() {
        stack.get(stack.size() - 1).controller.recreate();
        run(100);
    }

    /**
     * The dialogs that show over the top activity, the newest first: a later dialog may have come and gone, and one
     * of a closed screen is not shown.
     */
    private List<Dialog> showingDialogs() {
        List<Dialog> out = new ArrayList<Dialog>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context c = shown.get(i).getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (shown.get(i).isShowing() && c == top()) {
                out.add(shown.get(i));
            }
        }
        return out;
    }

    /** The dialog on top of the top activity, else null. */
    private Dialog showing() {
        List<Dialog> all = showingDialogs();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Clicks a button of the showing AlertDialog: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public void dialogButton(int which) {
        for (Dialog d : showingDialogs()) {
            if (d instanceof android.app.AlertDialog) {
                ((android.app.AlertDialog) d).getButton(which).performClick();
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

    /** Clicks the view with id name inside the row of the list with id list whose views show text. */
    public void clickInItem(String list, String text, String name) {
        android.widget.AdapterView<?> av = (android.widget.AdapterView<?>) view(list);
        for (int i = 0; i < av.getAdapter().getCount(); i++) {
            View row = av.getAdapter().getView(i, null, av);
            StringBuilder sb = new StringBuilder();
            texts(row, sb, "");
            if (sb.toString().contains(": " + text + "\n")) {
                row.findViewById(id(name)).performClick();
                run(100);
                return;
            }
        }
        throw new IllegalArgumentException("no row showing " + text + " in " + list);
    }

    /** Clicks what shows text (in the showing dialog, else on the screen): the nearest view around it that takes clicks, or its row in a list or grid. */
    public void clickText(String text) {
        Dialog d = showing();
        View v = d != null ? findText(d.getWindow().getDecorView(), text) : null;   // the showing dialog first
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

    /** Drags what shows fromText onto what shows toText: the finger goes down on it, is held for a long press, moves there and lifts. */
    public void drag(String fromText, String toText) {
        View root = top().getWindow().getDecorView();
        int[] a = new int[2], b = new int[2];
        View from = findText(root, fromText), to = findText(root, toText);
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        float x = a[0] + from.getWidth() / 2f, y = a[1] + from.getHeight() / 2f;
        float dx = (b[0] + to.getWidth() / 2f - x) / 10, dy = (b[1] + to.getHeight() / 2f - y) / 10;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        run(1000);
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy, 0));
            run(50);
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x + 10 * dx, y + 10 * dy, 0));
        run(100);
    }

    /** Opens the search field of the action bar's menu item with id name, types text into it and submits it. */
    public void search(String name, String text) {
        android.view.MenuItem item = toolbar(top().getWindow().getDecorView()).getMenu().findItem(id(name));
        item.expandActionView();
        ((android.support.v7.widget.SearchView) item.getActionView()).setQuery(text, true);
        run(100);
    }

    private static android.support.v7.widget.Toolbar toolbar(View v) {
        if (v instanceof android.support.v7.widget.Toolbar) {
            return (android.support.v7.widget.Toolbar) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.support.v7.widget.Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) {
                return t;
            }
        }
        return null;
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
        views(showing().getWindow().getDecorView(), android.widget.NumberPicker.class, wheels);
        try {
            java.lang.reflect.Method m = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            m.setAccessible(true);
            m.invoke(wheels.get(n), value, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        run(100);
    }

    /**
     * Sets the showing date dialog to when: its DatePicker's date and, where it has a TimePicker too (the app's
     * view.DatePickerDialog), the hour and minute, as a user turns them; the dialog's OK button then confirms it.
     */
    public void date(java.util.Calendar when) {
        Dialog d = showing();
        List<android.widget.DatePicker> dates = new ArrayList<android.widget.DatePicker>();
        List<android.widget.TimePicker> times = new ArrayList<android.widget.TimePicker>();
        if (d != null) {
            views(d.getWindow().getDecorView(), android.widget.DatePicker.class, dates);
            views(d.getWindow().getDecorView(), android.widget.TimePicker.class, times);
        }
        if (dates.isEmpty()) {
            throw new IllegalStateException("no date dialog showing on " + top().getClass().getSimpleName());
        }
        dates.get(0).updateDate(when.get(java.util.Calendar.YEAR), when.get(java.util.Calendar.MONTH), when.get(java.util.Calendar.DATE));
        for (android.widget.TimePicker t : times) {
            t.setHour(when.get(java.util.Calendar.HOUR_OF_DAY));
            t.setMinute(when.get(java.util.Calendar.MINUTE));
        }
        run(100);
    }

    /** The views of type cls in v's tree, in layout order. */
    private static <T extends View> void views(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v)) {
            out.add(cls.cast(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    /** Clicks the item showing text in the list of the showing AlertDialog (a menu made by setItems). */
    public void dialogItem(String text) {
        android.widget.ListView lv = ((android.app.AlertDialog) showing()).getListView();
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

    /** A JPEG of w x h pixels in one colour. */
    public static byte[] jpeg(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A file named name with data in the device's camera folder (DCIM), where pictures taken or picked are. */
    public static File picture(String name, byte[] data) throws java.io.IOException {
        File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File f = new File(dir, name);
        java.nio.file.Files.write(f.toPath(), data);
        return f;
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
        Dialog d = showing();
        if (d != null) {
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
