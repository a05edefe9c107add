/*
 * Keeps one value per geographic point in a HashMap and returns the values whose points lie inside
 * a boundary. Each method locks the instance and then the map.
 */
package com.eldatia.core.weather;

import com.eldatia.core.BaseGeoPoint;
import com.eldatia.core.Boundary;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A location to data map.
 */
public class LocationData<E> {
    HashMap<BaseGeoPoint, E> data = new HashMap<BaseGeoPoint, E>();

    /**
     * An equal key replaces the earlier value.
     */
    public synchronized void add(BaseGeoPoint pt, E e) {
        synchronized(data) {
                data.put(pt, e);
        }
    }

    /**
     * Linear scan in hash order; removes only the first point holding an equal value and returns
     * null when none matches.
     */
    public synchronized E remove(E e) {
        synchronized(data) {
            for (BaseGeoPoint pt : data.keySet()) {
                if (data.get(pt).equals(e)) {
                    return data.remove(pt);
                }
            }
        }
        return null;
    }

    public synchronized E remove(BaseGeoPoint pt) {
        synchronized(data) {
                return data.remove(pt);
        }
    }

    public synchronized void reset() {
        synchronized(data) {
                data.clear();
        }
    }

    public synchronized LinkedList<E> getForBoundary(Boundary boundary) {
        LinkedList<E> elems = new LinkedList<E>();
        // A null boundary yields an empty list; results follow hash order.
        if(boundary == null)   {
            return elems;
        }

        synchronized(data) {
                for(final BaseGeoPoint pt : data.keySet()) {
                    if(boundary.containsPoint(pt.lat, pt.lon)) {
                        elems.add(data.get(pt));
                    }
                }
        }
        return elems;
    }

    public synchronized int size() {
        synchronized(data) {
                return data.size();
        }
    }
}
