/*
 * Stand-in for Google Play services, which needs the Google Play services app and Google's servers that
 * these machines lack. Only the members the app calls; nothing is drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Web Mercator with 256-px tiles: the camera target is at the centre of the map's view. */
public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng location) {
        LatLng target = map.getCameraTarget() != null ? map.getCameraTarget() : new LatLng(0, 0);
        double scale = 256 * Math.pow(2, map.zoom);
        int w = map.view != null ? map.view.getWidth() : 0;
        int h = map.view != null ? map.view.getHeight() : 0;
        return new Point((int) Math.round(w / 2.0 + (x(location) - x(target)) * scale),
                (int) Math.round(h / 2.0 + (y(location) - y(target)) * scale));
    }

    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }
}
