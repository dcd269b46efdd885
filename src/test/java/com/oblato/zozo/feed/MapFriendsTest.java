/*
 * Checks that the nearby-people map asks the server for people near the device's location and
 * shows them. A second user is registered and placed about half a kilometre away through the raw
 * API, the host gets a GPS position before login, and the test waits until the app has that
 * location. It then opens the map, finds the single cluster marker, taps it to list the people
 * inside, and opens the one at a non-zero distance.
 */
package com.oblato.zozo.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.oblato.zozo.activity.E2_3_FriendGroupActivity;
import com.oblato.zozo.activity.E2_MapFriendsActivity;
import com.oblato.zozo.activity.F2_StrangerViewActivity;
import com.oblato.zozo.host.AppHost;
import com.oblato.zozo.host.Users;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.support.map.Cluster;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Apps → 找一找 with a fix from the device asks findperson2; the people's marker opens their group, one of them his page. */
@RunWith(RobolectricTestRunner.class)
public class MapFriendsTest {
    private final AppHost host = new AppHost();

    @Test
    public void theMapShowsThePeopleNearByAndTheirMarkerOpensThem() {
        Users.register("13800001071", "郑九", "secret");
        // Registered through the raw API, not Users.register, so the reply's globalkey and session
        // can be used for setpos.
        JSONObject other = Users.post("jxapi/register.php", "type", "register", "phone", "13800001072", "name", "吴二",
                "password", Users.loginHash("pw"), "sex", "0", "area", "0", "devid", "phone-13800001072", "devtype", "2", "logintype", "2");
        Users.post("jxapi/lbs.php", "type", "setpos", "globalkey", "" + other.optLong("globalkey"), "session", other.optString("session"),
                "latitude", "31.2330", "longitude", "121.4790", "sex", "0", "hidepos", "0");   // 吴二's phone, some 500 m away
        // The device position must be set before login so the app records it; the loop below waits
        // for a non-zero latitude.
        host.gps(31.2304, 121.4737);
        Users.login(host, "13800001071", "secret");
        assertTrue(host.runUntil(() -> SettingMgr.instance(null).currentLocation.latitude != 0, 10000));   // the app has the fix
        host.click("tab_func");
        host.click("zyz");
        assertTrue(host.describe(), host.waitFor(E2_MapFriendsActivity.class, 5000));
        MapView map = (MapView) host.view("map");
        // Markers appear only after the server's reply to the nearby query.
        assertTrue(host.describe(), host.runUntil(() -> host.markers(map).size() > 0, 10000));   // findperson2 came back
        // without the map's GL engine its projection puts every point at (0,0): one cluster holds all, me and 吴二
        List<Marker> markers = host.markers(map);
        assertEquals(1, markers.size());
        // The single cluster holds both the logged-in user and 吴二.
        assertEquals(2, ((Cluster) markers.get(0).getObject()).getClusterItems().size());

        host.tapMarker(map, markers.get(0));
        assertTrue(host.describe(), host.waitFor(E2_3_FriendGroupActivity.class, 5000));
        // The regex matches a distance line with a positive whole number of metres, i.e. 吴二's
        // entry; the logged-in user's own entry reads 0米.
        Matcher m = Pattern.compile("distence: ([1-9]\\d*米)").matcher(host.describe());
        assertTrue(host.describe(), host.describe().contains("distence: 0米") && m.find());
        // Clicking that distance text opens 吴二's stranger page.
        host.clickText(m.group(1));
        assertTrue(host.describe(), host.waitFor(F2_StrangerViewActivity.class, 5000));
        assertTrue(host.describe(), host.runUntil(() -> host.describe().contains("nameView: 吴二"), 5000));
    }
}
