/*
 * Base for map layers. It holds the projection that turns coordinates into screen points, a scale
 * factor for pixel sizes, and a read/write lock that guards layer data. Subclasses implement draw
 * and wrap access to their data in layerDataRead or layerDataWrite, which run a Runnable while the
 * lock is held.
 */
package com.eldatia.core.layers;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.eldatia.core.Boundary;
import com.eldatia.core.GeoPoint;
import com.eldatia.core.Rotation;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DisplayLayer {

	protected LayerProjection projection;
	protected double sscale = 1.0;
	protected ReadWriteLock layerDataLock = new ReentrantReadWriteLock();

	public DisplayLayer(LayerProjection projection, double sscale) {
		this.projection = projection;
		this.sscale = sscale;
	}

	public void viewportChanged() {
		// layers may implement
	}

	public abstract void draw(android.graphics.Canvas canvas, double xoff);

	public boolean reduceMemory() {
		return false;
	}

	/*
	 * lock writing to all data that the layer keeps
	 */
	protected boolean layerDataWrite(Runnable runnable) {
		return layerDataExecute(null, runnable, false);
	}

	protected boolean layerDataWrite(Lock extra, Runnable runnable) {
		return layerDataExecute(extra, runnable, false);
	}

	protected boolean layerDataRead(Runnable runnable) {
		return layerDataExecute(null, runnable, true);
	}

	protected boolean layerDataRead(Lock extra, Runnable runnable) {
		return layerDataExecute(extra, runnable, true);
	}

	/**
	 * Readers wait at most 10 ms and then give up, and an interrupt counts as not acquired.
	 * Writers block until the lock is free. The optional extra lock is taken only after the layer
	 * lock and is released before it. Returns false when the lock was not obtained or the runnable
	 * threw; the exception is dropped, and both locks are still released.
	 */
	private boolean layerDataExecute(Lock extra, Runnable runnable, boolean read) {
		Lock lock = read ? layerDataLock.readLock() : layerDataLock.writeLock();
		boolean locked = false;
		if (read) {
			try {
				locked = lock.tryLock(10, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		} else {
			lock.lock();
			locked = true;
		}
		if (locked) {
			try {
				if (extra != null)
					extra.lock();
				runnable.run();
			} catch (Exception e) {
				return false;
			} finally {
				if (extra != null)
					extra.unlock();
				lock.unlock();
			}
		}
		return locked;
	}

	public interface LayerProjection {
		PointF locToXY(double lat, double lon);
		PointF locToAbsXY(double lat, double lon);
		PointF locToNonrotatedXY(double lat, double lon);
		Boundary getLatLonBoundary();
		GeoPoint getCenterLocation();
		Rotation getMapRotation();
		int getMyWidth();
		void postDraw();
	}

	public interface HandleTouchEvent {
		public Object onTouch(MotionEvent event);
		public void drawTouch(Canvas canvas, double xoff, Object o);
	}

	protected float S(float i) {
		return (float)(i * sscale);
	}

	protected int S(int i) {
		// Rounds to the nearest pixel: with sscale 1.5, S(5) gives 7.5 + 0.5 = 8, while the float
		// form keeps the fraction.
		return (int)(i * sscale + 0.5);
	}

}
