/*
 * Draws a cluster as a new marker or updates its existing marker.
 */
package com.oblato.zozo.support.map;

import com.amap.api.maps.AMap;

public interface MarkerRender {
	void addAMarker(AMap amap, Cluster cluster);
	
	void updateAMarker(AMap amap, Cluster cluster);

}
