/*
 * Emulates view property animation on old platforms: a zero-length Animation holds alpha, pivot,
 * rotation, scale and translation, and rebuilds the view's matrix from them on each
 * applyTransformation. attachTo keeps one instance per view and reuses it only while it is still
 * the view's animation. Each geometry setter captures the transformed bounds, stores the value,
 * then invalidates the parent over the union of old and new bounds, so the vacated area and the
 * newly covered area both repaint. buildMatrix serves both the bounds computation and drawing, so
 * the two always agree.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {
	/**
	 * Platforms below API level 11 have no property animation, so this animation is used instead.
	 */
	public final static boolean legacySdk = Integer.valueOf(Build.VERSION.SDK)
			.intValue() < 11;
	/**
	 * Weak keys let a discarded view and its animation be collected; entries are read and written
	 * only through attachTo.
	 */
	private final static WeakHashMap<View, ViewTransformAnimation> instances = new WeakHashMap<View, ViewTransformAnimation>();

	public static ViewTransformAnimation attachTo(View view) {
		ViewTransformAnimation instance = instances.get(view);
		// The cached instance is replaced once the view's animation has been changed elsewhere,
		// since only the view's own animation is applied at draw time.
		if (instance == null || instance != view.getAnimation()) {
			instance = new ViewTransformAnimation(view);
			instances.put(view, instance);
		}
		return instance;
	}

	// ViewTransformAnimation defaults
	private final Camera camera = new Camera();
	private float alpha = 1;
	/**
	 * Until a pivot setter runs, buildMatrix uses the view centre; after either setter both stored
	 * coordinates are used, so for a 100x50 view setPivotX(10) alone gives pivot (10, 0), not (10,
	 * 25).
	 */
	private boolean hasPivot;
	private float pivotX;
	private float pivotY;
	private float rotationZ;
	private float rotationX;
	private float rotationY;
	private float scaleX = 1;
	private float scaleY = 1;
	private float translationX;
	private float translationY;
	private final RectF prevBounds = new RectF();
	private final RectF tempBounds = new RectF();
	private final Matrix matrix = new Matrix();
	private final WeakReference<View> viewRef;

	/**
	 * Zero duration with fill-after ends the animation at once yet keeps its transformation
	 * applied on later draws, so property changes take effect through invalidation alone.
	 */
	private ViewTransformAnimation(View view) {
		setDuration(0);
		setFillAfter(true);
		view.setAnimation(this);
		this.viewRef = new WeakReference<View>(view);
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			final View view = viewRef.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	public float getPivotX() {
		return pivotX;
	}

	public void setPivotX(float pivotX) {
		if (!hasPivot || this.pivotX != pivotX) {
			// Old bounds must be captured before the field changes so invalidateView can also
			// repaint the area the view is leaving.
			captureBounds();
			hasPivot = true;
			this.pivotX = pivotX;
			invalidateView();
		}
	}

	public float getPivotY() {
		return pivotY;
	}

	public void setPivotY(float pivotY) {
		if (!hasPivot || this.pivotY != pivotY) {
			captureBounds();
			hasPivot = true;
			this.pivotY = pivotY;
			invalidateView();
		}
	}

	public float getRotationZ() {
		return rotationZ;
	}

	public void setRotationZ(float degrees) {
		if (rotationZ != degrees) {
			captureBounds();
			this.rotationZ = degrees;
			invalidateView();
		}
	}

	public float getRotationX() {
		return rotationX;
	}

	public void setRotationX(float degrees) {
		if (this.rotationX != degrees) {
			captureBounds();
			this.rotationX = degrees;
			invalidateView();
		}
	}

	public float getRotationY() {
		return rotationY;
	}

	public void setRotationY(float degrees) {
		if (this.rotationY != degrees) {
			captureBounds();
			this.rotationY = degrees;
			invalidateView();
		}
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			captureBounds();
			this.scaleX = scaleX;
			invalidateView();
		}
	}

	public float getScaleY() {
		return scaleY;
	}

	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			captureBounds();
			this.scaleY = scaleY;
			invalidateView();
		}
	}

	public int getScrollX() {
		final View view = viewRef.get();
		return view == null ? 0 : view.getScrollX();
	}

	public int getScrollY() {
		final View view = viewRef.get();
		return view == null ? 0 : view.getScrollY();
	}

	public float getTranslationX() {
		return translationX;
	}

	public void setTranslationX(float translationX) {
		if (this.translationX != translationX) {
			captureBounds();
			this.translationX = translationX;
			invalidateView();
		}
	}

	public float getTranslationY() {
		return translationY;
	}

	public void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			captureBounds();
			this.translationY = translationY;
			invalidateView();
		}
	}

	public float getX() {
		final View view = viewRef.get();
		return view == null ? 0 : view.getLeft() + translationX;
	}

	public void setX(float x) {
		final View view = viewRef.get();
		if (view != null) {
			// An absolute x becomes a translation from the layout left: with left 40, setX(100)
			// stores translationX 60.
			setTranslationX(x - view.getLeft());
		}
	}

	public float getY() {
		final View view = viewRef.get();
		return view == null ? 0 : view.getTop() + translationY;
	}

	public void setY(float y) {
		final View view = viewRef.get();
		if (view != null) {
			setTranslationY(y - view.getTop());
		}
	}

	private void captureBounds() {
		final View view = viewRef.get();
		if (view != null) {
			computeBounds(prevBounds, view);
		}
	}

	private void invalidateView() {
		final View view = viewRef.get();
		if (view != null && view.getParent() != null) {
			final RectF tempBounds = this.tempBounds;
			computeBounds(tempBounds, view);
			tempBounds.union(prevBounds);
			final View parent = (View) view.getParent();

			// Floor on the near edges and ceil on the far ones keep fractional bounds inside the
			// integer dirty rectangle.
			parent.invalidate(
					(int) Math.floor(tempBounds.left),
					(int) Math.floor(tempBounds.top),
					(int) Math.ceil(tempBounds.right),
					(int) Math.ceil(tempBounds.bottom)
					);
		}
	}

	/**
	 * Maps the local rectangle through the property matrix, then offsets it by the layout position
	 * into the parent's coordinates that invalidate expects.
	 */
	private void computeBounds(RectF bounds, View view) {
		bounds.set(0, 0, view.getWidth(), view.getHeight());
		final Matrix matrix = this.matrix;
		matrix.reset();
		buildMatrix(matrix, view);
		matrix.mapRect(bounds);
		bounds.offset(view.getLeft(), view.getTop());

		// The swaps keep left <= right and top <= bottom for the union and the floor/ceil
		// rounding.
		if (bounds.right < bounds.left) {
			final float left = bounds.right;
			bounds.right = bounds.left;
			bounds.left = left;
		}
		if (bounds.bottom < bounds.top) {
			final float top = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = top;
		}
	}

	private void buildMatrix(Matrix matrix, View view) {
		final float w = view.getWidth();
		final float h = view.getHeight();
		final float pivotX = hasPivot ? this.pivotX : w / 2;
		final float pivotY = hasPivot ? this.pivotY : h / 2;
		final float rotationX = this.rotationX;
		final float rotationY = this.rotationY;
		final float rotationZ = this.rotationZ;
		// Camera rotates about the origin; translating by minus the pivot before and plus the
		// pivot after makes the rotation turn about the pivot.
		if (rotationX != 0 || rotationY != 0 || rotationZ != 0) {
			final Camera camera = this.camera;
			camera.save();
			camera.rotateX(rotationX);
			camera.rotateY(rotationY);
			camera.rotateZ(-rotationZ);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
		final float scaleX = this.scaleX;
		final float scaleY = this.scaleY;
		if (scaleX != 1.0f || scaleY != 1.0f) {
			matrix.postScale(scaleX, scaleY);
			// Scaling about the origin moves the pivot by pivot*(scale-1), and this offset moves
			// it back: with w 100, pivotX 50 and scaleX 2 the offset is -(0.5)*(100) = -50, so the
			// point at 50 maps to 100 and then back to 50.
			final float scaleXOffset = -(pivotX / w) * ((w * scaleX) - w);
			final float scaleYOffset = -(pivotY / h) * ((h * scaleY) - h);
			matrix.postTranslate(scaleXOffset, scaleYOffset);
		}
		matrix.postTranslate(translationX, translationY);
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation transformation) {
		// Writes the stored alpha and matrix into the view's transformation; interpolatedTime is
		// ignored because the values change only through the setters.
		final View view = viewRef.get();
		if (view != null) {
			transformation.setAlpha(alpha);
			buildMatrix(transformation.getMatrix(), view);
		}
	}

}
