/*
 * A map point to cluster, with its position, key and attached object.
 */
package com.oblato.zozo.support.map;

import com.amap.api.maps.model.LatLng;

public interface ClusterItem {
	LatLng getPosition();

	long getkey();
	
	Object getObject();
	
}
