/*
 * Groups map points into screen-space clusters and keeps their markers on an AMap in step with
 * them. Points are stored by key, so a key that is already present is skipped. resetPoints
 * replaces all points and recomputes every cluster, while appendPoints places only the new keys
 * into the saved clusters. Clustering runs on a single-thread executor, so jobs run in the order
 * they are submitted. Drawing is posted through a Handler to the thread that created the manager.
 * Marker clicks reach the listener only when the renderer has set a Cluster as the marker's
 * object.
 */
package com.oblato.zozo.support.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClusterMgr implements AMap.OnMarkerClickListener{
	private AMap amap;
	private int clusterRadius;
	private Context context;
	private Map<Long, ClusterItem> pointSource;
	private List<Cluster> savedClusters;
	private ClusterClickListener mClusterClickListener;
	private MarkerRender markerRender;
	private Projection mProjection;
	/**
	 * Bound to the looper of the constructing thread, so every map drawing posted here runs on
	 * that thread.
	 */
	private Handler handler = new Handler();
	private ExecutorService executor;

	public ClusterMgr(AMap amap, int pixelDistance, Context context) {
		this.amap = amap;
		this.clusterRadius = pixelDistance;
		this.context = context;
		pointSource = new HashMap<Long, ClusterItem>();
		savedClusters = new ArrayList<Cluster>();
		// Captured once here and reused by every clustering job to turn positions into screen
		// pixels.
		mProjection = amap.getProjection();
		executor = Executors.newSingleThreadExecutor();
		
		this.amap.setOnMarkerClickListener(this);
	}

	/**
	 * The executor becomes null after this, so resetPoints and appendPoints with new keys must not
	 * be called afterwards.
	 */
	public void fini() {
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}
	
	public void setMarkerRenderer(MarkerRender render) {
		markerRender = render;
	}

	public void setOnClusterClickListener(ClusterClickListener clusterClickListener) {
		mClusterClickListener = clusterClickListener;
	}

	public void resetPoints(List<ClusterItem> list) {
		Log.v("[ZOZO]", "resetPoints:" + list.size());
		// The lock is the class object, so every instance shares it for pointSource.
		synchronized(ClusterMgr.class) {
			pointSource.clear();
			for (ClusterItem item : list) {
				// When keys repeat within the list, the first item with that key is kept.
				if (!pointSource.containsKey(item.getkey())) {
					pointSource.put(item.getkey(), item);
				}
			}
		}

		reCalcClusters();
	}

	public void appendPoints(List<ClusterItem> list) {
		Log.v("[ZOZO]", "appendPoints:" + list.size());
		
		List<ClusterItem> needClacItems = new ArrayList<ClusterItem>();
		
		synchronized(ClusterMgr.class) {
			for (ClusterItem item : list) {
				if (!pointSource.containsKey(item.getkey())) {
					pointSource.put(item.getkey(), item);
					needClacItems.add(item);
				}
			}
		}
		
		// No job is queued when every key is already known. For example, appending A and B when A
		// already exists queues only B.
		if (needClacItems.size() > 0) {
			appendCalcCluster(needClacItems);
		}
		
	}

	public void reCalcClusters() {
		executor.execute(new Runnable() {	
			@Override
			public void run() {
				List<ClusterItem> list = new ArrayList<ClusterItem>();
				synchronized(ClusterMgr.class) {
					list.addAll(pointSource.values());
				}				
				ArrayList<Cluster> clusters = new ArrayList<Cluster>();

				// Clustering is greedy: each point joins the first cluster whose center lies
				// within clusterRadius pixels, otherwise it starts a cluster at its own position.
				// The result depends on the map's iteration order. With a radius of 100, a point
				// at (60,0) joins a cluster created at (0,0), because 60 < 100.
				for (ClusterItem item : list) {
					LatLng latlng = item.getPosition();
					Point point = mProjection.toScreenLocation(latlng); //make sure use screenlocation
					Cluster cluster = null;
					for (Cluster c : clusters) {
						Point poi = c.getCenterPoint();
						double distance = getDistanceBetweenTwoPoints(point.x, point.y, poi.x, poi.y);
						if (distance < clusterRadius) {
							cluster = c;
							break;
						}
					}
					if (cluster != null) {
						cluster.addClusterItem(item);
					} else {
						Cluster c = new Cluster(point, latlng);
						clusters.add(c);
						c.addClusterItem(item);
					}
				}
				
				// savedClusters is touched only by executor jobs, which run one at a time, so it
				// needs no lock. Later append jobs build on this list.
				savedClusters.clear();
				savedClusters.addAll(clusters);
				// The local list is drawn, so a later job that rewrites savedClusters does not
				// change what this post draws.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showClusters(clusters);
					}
				});
			}
		});

	}

	private void appendCalcCluster(List<ClusterItem> list) {
		executor.execute(new Runnable() {	
			@Override
			public void run() {
				Log.i("[ZOZO]", "appendCalcCluster:" + list.size());
				List<ClusterItem> needClacItems = list;
				final ArrayList<Cluster> clusters = new ArrayList<Cluster>();
				final ArrayList<Cluster> appendclusters = new ArrayList<Cluster>();
				//find all the existing clusters whose item count needs refreshing
				final ArrayList<Cluster> refreshclusters = new ArrayList<Cluster>();
				// Starting from the saved clusters lets new points join clusters that already have
				// markers.
				clusters.addAll(savedClusters);
				
				for (ClusterItem item : needClacItems) {
					LatLng latlng = item.getPosition();
					Point point = mProjection.toScreenLocation(latlng); //make sure use screenlocation
					Cluster cluster = null;
					for (Cluster c : clusters) {
						Point poi = c.getCenterPoint();
						double distance = getDistanceBetweenTwoPoints(point.x, point.y, poi.x, poi.y);
						if (distance < clusterRadius) {
							cluster = c;
							break;
						}
					}
					if (cluster != null) {
						cluster.addClusterItem(item);
						boolean isexist = false;
						// The reference comparison keeps each touched cluster only once, even when
						// several new points join it.
						for (Cluster s : refreshclusters) {
							if (s == cluster) {
								isexist = true;
								break;
							}
						}
						if (!isexist) {
							refreshclusters.add(cluster);
						}
					} else {
						Cluster c = new Cluster(point, latlng);
						clusters.add(c);
						// New clusters get a marker through addAMarker. Existing clusters that
						// gained items are redrawn through updateAMarker.
						appendclusters.add(c);
						c.addClusterItem(item);
					}
				}

				savedClusters.clear();
				savedClusters.addAll(clusters);

				handler.post(new Runnable() {
					@Override
					public void run() {
						appendClusters(refreshclusters, appendclusters);
					}
				});
			}
		});
	}

	/**
	 * The squares are computed in int before sqrt. For example, (0,0) and (3,4) give sqrt(25) = 5.
	 */
	private double getDistanceBetweenTwoPoints(int x1, int y1, int x2, int y2) {
		double distance = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		return distance;
	}

	private void showClusters(List<Cluster> clusters) {
		Log.i("[ZOZO]", "showClusters:" + clusters.size());
		// clear removes every marker and overlay on the map, not only cluster markers, before one
		// marker per cluster is added.
		amap.clear();
		if (markerRender != null) {
			for (Cluster c : clusters) {
				markerRender.addAMarker(amap, c);
			}
		}
	}
	
	private void appendClusters(List<Cluster> refreshclusters, List<Cluster> appendclusters) {
		Log.i("[ZOZO]", "appendClusters: refresh=" + refreshclusters.size() + " append=" + appendclusters.size());
		if (markerRender != null) {
			for (Cluster c : refreshclusters) {
				markerRender.updateAMarker(amap, c);
			}
			for (Cluster c : appendclusters) {
				markerRender.addAMarker(amap, c);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		boolean ret = false;
		Log.d("[ZOZO]", "onMarkerClick");
		Object obj = marker.getObject();
		Cluster datas = (Cluster) obj;
		if (datas != null) {
			if (mClusterClickListener != null) {
				mClusterClickListener.onClick(marker, datas);
				ret = true;
			}
		}
		return ret;
	}


}
