package com.oblato.zozo.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.C1_ChatActivity;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.activity.VoiceRecordActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.HostApp;
import com.oblato.zozo.host.ImPeer;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.support.audio.SpeexWriteClient;
import com.oblato.zozo.view.BubbleImageView;
import com.oblato.zozo.view.message.MsgCellVoiceView;
import com.oblato.zozospx.Speex;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Pictures and voice messages between the app's user and another phone (the peer). */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private final AppHost host = new AppHost();
    private long me;
    private ImPeer peer;

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void picturesGoBothWays() throws Exception {
        start("13800000051", "13800000052");
        byte[] peerPicture = AppHost.jpeg(200, 100, Color.BLUE);
        String name = peerUploads("jxapi/uppicture.php", "p.jpg", "image/jpeg", peerPicture);
        openChatAfterPeerSends('d', name + ";" + name);
        // the bubble shows the picture downloaded from resource/picture/
        assertTrue(host.runUntil(() -> shown(views(BubbleImageView.class).get(0)) != null, 10000));
        Bitmap bubble = shown(views(BubbleImageView.class).get(0));
        assertEquals(2.0, (double) bubble.getWidth() / bubble.getHeight(), 0.05);
        assertArrayEquals(peerPicture, Files.readAllBytes(new File(MsgMgr.instance(null).getLocalPicturePath(peer.gk, 5001)).toPath()));
        // tapping it opens the picture full screen
        views(BubbleImageView.class).get(0).performClick();
        assertTrue(host.waitFor(ImagePagerActivity_.class, 5000));
        assertTrue(host.runUntil(() -> shown(views(ImageView.class).get(0)) != null, 10000));
        assertEquals(200, shown(views(ImageView.class).get(0)).getWidth());
        host.back();

        // the user answers with a picture from the gallery and one from the camera
        host.addToGallery(AppHost.picture("gallery.jpg", AppHost.jpeg(120, 80, Color.RED)));
        host.click("chatMenuButton");
        host.clickText("照片");
        host.clickItemAt("gridView", 1);
        host.menu("action_pick_done");
        host.camera = AppHost.picture("camera.jpg", AppHost.jpeg(90, 60, Color.GREEN));
        host.click("chatMenuButton");
        host.clickText("拍摄");

        // the peer gets both and downloads what they name
        List<ImPeer.Frame> got = peerReceives('d', 2);
        int[][] sizes = {{120, 80, Color.RED}, {90, 60, Color.GREEN}};
        for (int i = 0; i < 2; i++) {
            String[] names = got.get(i).text.split(";");
            byte[] pic = download("resource/picture/" + names[0], "image/jpeg");
            Bitmap b = BitmapFactory.decodeByteArray(pic, 0, pic.length);
            assertEquals(sizes[i][0], b.getWidth());
            assertEquals(sizes[i][1], b.getHeight());
            int px = b.getPixel(10, 10);
            assertTrue(Integer.toHexString(px), Math.abs(Color.red(px) - Color.red(sizes[i][2])) + Math.abs(Color.green(px) - Color.green(sizes[i][2]))
                    + Math.abs(Color.blue(px) - Color.blue(sizes[i][2])) < 40);
        }
        assertEquals(3, views(BubbleImageView.class).size());
    }

    @Test
    public void voiceGoesBothWays() throws Exception {
        start("13800000061", "13800000062");
        // the peer records one second of a 440 Hz tone with the same codec and sends it
        File spx = new File(host.app.getCacheDir(), "peer.spx");
        Speex codec = new Speex();
        codec.init();
        SpeexWriteClient writer = new SpeexWriteClient();
        writer.setSampleRate(8000);
        writer.start(spx.getPath());
        short[] frame = new short[160];
        byte[] packet = new byte[200];
        for (int t = 0; t < 8000; t += 160) {
            for (int i = 0; i < 160; i++) {
                frame[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (t + i) / 8000.0));
            }
            writer.writeTag(packet, codec.encode(frame, 0, packet, 160));
        }
        writer.stop();
        codec.close();
        String name = peerUploads("jxapi/upspx.php", "v.spx", "audio/ogg", Files.readAllBytes(spx.toPath()));
        openChatAfterPeerSends('b', name + ";1");

        // the cell shows 1", unread; it downloads the file; a tap plays it
        MsgCellVoiceView cell = views(MsgCellVoiceView.class).get(0);
        assertEquals("1\"", ((android.widget.TextView) cell.findViewById(R.id.audio_duration)).getText().toString());
        View dot = cell.findViewById(R.id.audio_unread_notify);
        assertEquals(View.VISIBLE, dot.getVisibility());
        File local = new File(MsgMgr.instance(null).getLocalVoicePath(peer.gk, 5001));
        assertTrue(host.runUntil(local::exists, 10000));
        double[] played = play(0);
        assertEquals(View.GONE, dot.getVisibility());
        // what played: one second of a 440 Hz tone
        assertEquals(1.0, played[0], 0.05);
        assertEquals(440, played[1], 20);

        // the user answers with two seconds from the microphone
        host.microphone(440);
        host.click("voiceButton");
        assertTrue(host.top() instanceof VoiceRecordActivity);
        host.click("btnRecord");
        long end = System.currentTimeMillis() + 1900;
        host.runUntil(() -> System.currentTimeMillis() > end, 60000);
        host.click("btnRecord");
        assertTrue(host.waitFor(C1_ChatActivity.class, 10000));

        // the peer gets "name;2" and downloads the file the user recorded
        ImPeer.Frame f = peerReceives('b', 1).get(0);
        String[] msg = f.text.split(";");
        assertEquals("2", msg[1]);
        assertArrayEquals(Files.readAllBytes(new File(MsgMgr.instance(null).getLocalVoicePath(me, f.msgid)).toPath()),
                download("resource/voice/" + msg[0], "application/octet-stream"));
        // played in the chat, it is two seconds of the tone the microphone heard (once its cell is bound for the
        // last time: a state change while it starts would bind it again and drop the running animation)
        host.run(1000);
        played = play(1);
        assertEquals(2.0, played[0], 0.5);
        assertEquals(440, played[1], 20);
    }

    @Test
    public void aGalleryFileThatIsNoPictureIsNotSent() throws Exception {
        start("13800000071", "13800000072");
        openChatAfterPeerSends('a', "照片发我");
        host.addToGallery(AppHost.picture("broken.jpg", "no picture".getBytes("UTF-8")));
        host.click("chatMenuButton");
        host.clickText("照片");
        host.clickItemAt("gridView", 1);
        host.menu("action_pick_done");
        assertEquals(host.app.getString(R.string.chat_picture_failed), host.toast());
        assertTrue(views(BubbleImageView.class).isEmpty());
        host.run(2000);
        assertEquals(null, peer.take('d'));
    }

    @Test
    public void uploadsOfAnotherKindOrWithoutSessionAreRefused() throws Exception {
        peer = ImPeer.register("13800000082", "李四", "secret");
        String[] auth = {"globalkey", "" + peer.gk, "session", peer.session, "msgid", "9"};
        byte[] jpeg = AppHost.jpeg(20, 10, Color.BLUE);
        assertEquals(0, Users.upload("jxapi/uppicture.php", "a.jpg", "image/jpeg", "no picture".getBytes("UTF-8"), auth).getInt("status"));
        assertEquals(0, Users.upload("jxapi/upspx.php", "a.spx", "audio/ogg", jpeg, auth).getInt("status"));
        auth[3] = "stale";
        assertEquals(201, Users.upload("jxapi/uppicture.php", "a.jpg", "image/jpeg", jpeg, auth).getInt("status"));
        assertTrue(!HostApp.server().store().file("resource/picture", peer.gk + "_9.jpg").exists());
    }

    // ------------------------------------------------------------------ the peer: another phone

    /** The peer online on IM, the user logged in through the login screen. */
    private void start(String myPhone, String peerPhone) throws Exception {
        peer = ImPeer.register(peerPhone, "李四", "secret").connect();
        me = Users.register(myPhone, "王五", "secret");
        Users.login(host, myPhone, "secret");
        assertTrue(host.runUntil(() -> HostApp.server().imServer().isOnline(me), 10000));
    }

    /** The peer uploads the file of its next message (id 5001); the name the server gives it. */
    private String peerUploads(String endpoint, String fileName, String type, byte[] data) throws Exception {
        JSONObject r = Users.upload(endpoint, fileName, type, data, "globalkey", "" + peer.gk, "session", peer.session, "msgid", "5001");
        assertEquals(r.toString(), 1, r.getInt("status"));
        return r.getString("data");
    }

    /** The peer sends message 5001; the user opens the chat from the message list. */
    private void openChatAfterPeerSends(char frameType, String payload) throws Exception {
        peer.send(frameType, 5001, me, payload, 1);
        host.click("tab_message");
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("李四"), 10000));
        host.clickText("李四");
        assertTrue(host.waitFor(C1_ChatActivity.class, 5000));
        host.run(500);
    }

    /** The next count messages of that frame type that reach the peer. */
    private List<ImPeer.Frame> peerReceives(char frameType, int count) {
        List<ImPeer.Frame> got = new ArrayList<ImPeer.Frame>();
        host.runUntil(() -> {
            ImPeer.Frame f = peer.take(frameType);
            if (f != null) {
                got.add(f);
            }
            return got.size() >= count;
        }, 15000);
        assertEquals(count, got.size());
        return got;
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Taps the voice cell at index: its animation runs while it plays (the cell as the list shows it at each
     * look: a message's state change binds the cell again). What the speaker played: {seconds, Hz}.
     * The cell starts its animation on a thread of its own, and the stop is told on the main looper: that looper
     * stands until the animation runs, as a short voice here plays out at once.
     */
    private double[] play(int index) throws InterruptedException {
        host.played();
        views(MsgCellVoiceView.class).get(index).getMessageLayout().performClick();
        long end = java.time.Instant.now().toEpochMilli() + 5000;
        while (!animating(index) && java.time.Instant.now().toEpochMilli() < end) {
            Thread.sleep(5);
        }
        assertTrue(animating(index));
        assertTrue(host.runUntil(() -> !animating(index), 10000));
        return host.played();
    }

    private boolean animating(int index) {
        return ((AnimationDrawable) views(MsgCellVoiceView.class).get(index).findViewById(R.id.audio_antt_view).getBackground()).isRunning();
    }

    private static Bitmap shown(ImageView v) {
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    private <T extends View> List<T> views(Class<T> cls) {
        List<T> found = new ArrayList<T>();
        collect(host.top().getWindow().getDecorView(), cls, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> cls, List<T> found) {
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, found);
            }
        }
    }

    private static byte[] download(String path, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zozo.server") + path).openConnection();
        assertEquals(type, c.getContentType());
        return c.getInputStream().readAllBytes();
    }
}
