package com.oblato.zozo.support.map;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of ClusterItems drawn as one marker. The center is the screen point and position of
 * the item that started the cluster; it does not move as items join.
 */
public class Cluster {

	private Point mPoint;
	private LatLng mLatLng;
	private List<ClusterItem> mClusterItems;

	public Cluster(Point point, LatLng latLng) {
		mPoint = point;
		mLatLng = latLng;
		mClusterItems = new ArrayList<ClusterItem>();
	}

	public void addClusterItem(ClusterItem clusterItem) {
		mClusterItems.add(clusterItem);
	}

	public Point getCenterPoint() {
		return mPoint;
	}

	public List<ClusterItem> getClusterItems() {
		return mClusterItems;
	}
}
