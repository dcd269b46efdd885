/*
 * Callback for a click on a map marker that represents a cluster.
 */
package com.oblato.zozo.support.map;

import com.amap.api.maps.model.Marker;

public interface ClusterClickListener {
	public void onClick(Marker marker, Cluster clusterItems);
}
