/*
 * Shows nearby people on an AMap map as markers that group people close together on screen and
 * show how many they hold. onCreate centres the camera on the stored current location at zoom 14,
 * builds a ClusterMgr with a 50 dp grouping distance and starts one fetch. The reply turns each
 * person with a real position into a PersonItem and hands the list to the cluster manager, which
 * calls back addAMarker and updateAMarker to draw. The markers map ties each Cluster to its drawn
 * Marker and is emptied before resetPoints and before reCalcClusters. Tapping a cluster passes its
 * people on to the group screen.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.MapNearbyPerson;
import com.oblato.zozo.support.map.Cluster;
import com.oblato.zozo.support.map.ClusterClickListener;
import com.oblato.zozo.support.map.ClusterItem;
import com.oblato.zozo.support.map.ClusterMgr;
import com.oblato.zozo.support.map.MarkerRender;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "找一找": the people near me on the map, grouped into clusters by screen distance. Tapping a
 * cluster opens its people in E2_3_FriendGroupActivity.
 */
public class E2_MapFriendsActivity extends BaseActivity implements MarkerRender, ClusterClickListener, AMap.OnCameraChangeListener {

	private MapView mapView;
	private AMap aMap;
	private ClusterMgr clusterMgr;
	/**
	 * Maps each Cluster to the Marker drawn for it, so updateAMarker can remove the stale marker
	 * before adding a new one.
	 */
	private Map<Cluster, Marker> markers = new HashMap<Cluster, Marker>();
	/**
	 * Zoom of the previous finished camera move; -1 means none yet, so the first finished move
	 * only records the zoom and does not recalculate.
	 */
	private float lastZoom = -1;
	/**
	 * Blocks overlapping findperson2 requests; it is set before the request and cleared in
	 * parseJson.
	 */
	private boolean bIsWebFetching = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.e2_activity_map_friends);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mapView = (MapView) findViewById(R.id.map);
		// MapView needs the activity lifecycle forwarded to it: onCreate here, and onResume,
		// onPause, onSaveInstanceState and onDestroy below.
		mapView.onCreate(savedInstanceState);
		aMap = mapView.getMap();
		aMap.getUiSettings().setZoomControlsEnabled(true);
		aMap.setOnCameraChangeListener(this);

		LatLng me = SettingMgr.instance(this).currentLocation;
		// The camera centres on the stored location even when it is the (0,0) that
		// webFetchMapPerson treats as unknown.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(me, 14));

		// Items closer than 50 dp on screen share a cluster; this activity both renders the
		// markers and receives the cluster taps.
		clusterMgr = new ClusterMgr(aMap, Helper.dip2px(this, 50), this);
		clusterMgr.setMarkerRenderer(this);
		clusterMgr.setOnClusterClickListener(this);

		webFetchMapPerson();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The cluster manager is shut down before the MapView it draws on is destroyed.
		clusterMgr.fini();
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * People who showed their position in the last three days around my location. With no
	 * location yet (0,0) nothing is asked.
	 */
	private void webFetchMapPerson() {
		LatLng me = SettingMgr.instance(this).currentLocation;
		// Only one request runs at a time; a call during a fetch does nothing.
		if (bIsWebFetching) {
			return;
		}
		if (me.latitude == 0 && me.longitude == 0) {
			showMiddleToast(R.string.mapfriend_no_location);
			return;
		}
		bIsWebFetching = true;
		showProgressBar(true);
		RequestParams params = new RequestParams();
		params.put("type", "findperson2");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("latitude", me.latitude);
		params.put("longitude", me.longitude);
		// Lower time bound in Unix seconds, now minus 3 × 86400; e.g. now 1,000,000 gives 740,800.
		params.put("date", System.currentTimeMillis() / 1000 - 3 * 86400);
		WebMgr.instance().request_LBSActionWithZip(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				// The flag and progress bar are reset first, so every reply, success or failure,
				// allows the next fetch.
				bIsWebFetching = false;
				showProgressBar(false);
				// json is read only when error is 0.
				if (error == 0 && json.optInt("status") == 1) {
					List<ClusterItem> items = new ArrayList<ClusterItem>();
					JSONArray personArray = json.optJSONArray("data");
					if (personArray != null) {
						for (int i = 0; i < personArray.length(); i++) {
							JSONObject pjson = personArray.optJSONObject(i);
							if (pjson != null) {
								MapNearbyPerson person = new MapNearbyPerson();
								person.fromJson(pjson);
								// A coordinate of NaN drops the person, so each cluster item has a
								// usable position.
								if (!Double.isNaN(person.latitude) && !Double.isNaN(person.longitude)) {
									items.add(new PersonItem(person));
								}
							}
						}
					}
					Log.d("[ZOZO]", "E2 findperson2 count=" + items.size());
					// An empty result only adds a toast; the empty list is still handed to the
					// cluster manager below.
					if (items.size() == 0) {
						showMiddleToast(R.string.home_webload_nomore_data);
					}
					// Drawn markers are forgotten before resetPoints, so updateAMarker does not
					// look up markers from the previous result.
					markers.clear();
					clusterMgr.resetPoints(items);
				} else {
					showMiddleToast(R.string.error_network_error);
				}
			}

			@Override
			public void done() {
			}
		});
	}

	/**
	 * Only the finished camera move matters here.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
	}

	/**
	 * Clusters are made in screen pixels, so they are rebuilt when the zoom changes.
	 */
	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		// Panning without a zoom change keeps the current clusters; the first finished move only
		// records the zoom because lastZoom is still -1.
		if (lastZoom >= 0 && lastZoom != position.zoom) {
			// a full recalculation clears the map and draws every cluster again
			markers.clear();
			clusterMgr.reCalcClusters();
		}
		lastZoom = position.zoom;
	}

	@Override
	public void addAMarker(AMap amap, Cluster cluster) {
		// An empty or missing item list draws nothing and leaves no entry in markers.
		List<ClusterItem> items = cluster.getClusterItems();
		if (items == null || items.size() == 0) {
			return;
		}
		// the first item started the cluster, its position is the cluster's
		MarkerOptions options = new MarkerOptions()
				.position(items.get(0).getPosition())
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromView(makeClusterView(items.size())));
		Marker marker = amap.addMarker(options);
		// The Cluster is stored on the Marker and used as the key in markers, linking the two both
		// ways.
		marker.setObject(cluster);
		markers.put(cluster, marker);
	}

	@Override
	public void updateAMarker(AMap amap, Cluster cluster) {
		// Removing the old marker first keeps one marker per cluster; a cluster not drawn before
		// simply gets a new one.
		Marker old = markers.remove(cluster);
		if (old != null) {
			old.remove();
		}
		addAMarker(amap, cluster);
	}

	/**
	 * Count badge, 36 dp square, white text over map_cluster_bg, turned into the marker icon in
	 * addAMarker.
	 */
	private TextView makeClusterView(int count) {
		TextView textView = new TextView(this);
		textView.setBackgroundResource(R.drawable.map_cluster_bg);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(0xFFFFFFFF);
		int size = Helper.dip2px(this, 36);
		textView.setWidth(size);
		textView.setHeight(size);
		textView.setText(String.valueOf(count));
		return textView;
	}

	@Override
	public void onClick(Marker marker, Cluster cluster) {
		// Each item's object is the MapNearbyPerson stored by PersonItem, so the cast holds for
		// items this activity created.
		ArrayList<MapNearbyPerson> personlist = new ArrayList<MapNearbyPerson>();
		List<ClusterItem> items = cluster.getClusterItems();
		if (items != null) {
			for (ClusterItem item : items) {
				personlist.add((MapNearbyPerson) item.getObject());
			}
		}
		// A cluster without people opens nothing.
		if (personlist.size() > 0) {
			E2_3_FriendGroupActivity_.intent(this).personlist(personlist).start();
		}
	}

	/**
	 * Adapts one MapNearbyPerson to ClusterItem: its coordinates as position, its globalkey as
	 * key, the person itself as payload.
	 */
	private static class PersonItem implements ClusterItem {
		private MapNearbyPerson person;

		PersonItem(MapNearbyPerson person) {
			this.person = person;
		}

		@Override
		public LatLng getPosition() {
			// A new LatLng is built on each call from the person's current coordinates.
			return new LatLng(person.latitude, person.longitude);
		}

		@Override
		public long getkey() {
			return person.globalkey;
		}

		@Override
		public Object getObject() {
			return person;
		}
	}
}
