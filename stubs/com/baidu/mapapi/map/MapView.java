// Stand-in for the map SDK's MapView: a plain view, not a map renderer. It keeps its controller's
// centre and zoom level, its overlays and popup, draws overlay items as markers where its
// Projection (a linear mapping around the centre, scaled by the zoom level) puts them, reports
// status changes and finished drags to its listeners, and hands taps on markers to the overlays.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

public class MapView extends View {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	PopupOverlay popup;
	private MKMapStatusChangeListener statusListener;
	private MKMapViewListener viewListener;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	private final Projection projection = new Projection() {

		public GeoPoint fromPixels(int x, int y) {
			GeoPoint c = controller.center;
			double s = scale();
			return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - getHeight() / 2) / s),
					(int) Math.round(c.getLongitudeE6() + (x - getWidth() / 2) / s));
		}

		// Latitude maps linearly here, while the SDK's map uses a Mercator projection. Away from
		// the equator, a point therefore lands north or south of where the real map would put it.
		public Point toPixels(GeoPoint p, Point out) {
			GeoPoint c = controller.center;
			double s = scale();
			if (out == null)
				out = new Point();
			out.set((int) Math.round(getWidth() / 2 + (p.getLongitudeE6() - c.getLongitudeE6()) * s),
					(int) Math.round(getHeight() / 2 - (p.getLatitudeE6() - c.getLatitudeE6()) * s));
			return out;
		}
	};

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Pixels per millionth of a degree: 256 pixels span the globe at level 0, twice as many per level.
	private double scale() {
		return 256 * Math.pow(2, controller.zoom) / 360e6;
	}

	public MapController getController() {
		return controller;
	}

	public float getZoomLevel() {
		return controller.zoom;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void refresh() {
		invalidate();
	}

	public void onPause() {
	}

	public void onResume() {
		invalidate();
	}

	public void destroy() {
		overlays.clear();
		popup = null;
		statusListener = null;
		viewListener = null;
	}

	public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		viewListener = listener;
	}

	void statusChanged(boolean animated) {
		if (statusListener != null)
			statusListener.onMapStatusChange(new MKMapStatus(controller.zoom, 0, 0, controller.center, null));
		if (animated && viewListener != null)
			viewListener.onMapAnimationFinish();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE8E4D8);
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this);
		if (popup != null)
			popup.draw(canvas, this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
				break;
			dragging = true;
			controller.center = projection.fromPixels(getWidth() / 2 - (int) (x - lastX), getHeight() / 2 - (int) (y - lastY));
			lastX = x;
			lastY = y;
			statusChanged(false);
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (viewListener != null)
					viewListener.onMapMoveFinish();
			} else if (controller.clickable) {
				tap((int) x, (int) y);
			}
			break;
		}
		return true;
	}

	// The popup is on top, then the overlays from the last added down; the first that takes the tap keeps it.
	private void tap(int x, int y) {
		if (popup != null && popup.tap(this, x, y))
			return;
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).tap(this, x, y))
				return;
	}
}
