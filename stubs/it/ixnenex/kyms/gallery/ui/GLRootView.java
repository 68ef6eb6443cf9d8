// Stands in for the absent GL gallery engine's GL root view: a SurfaceView that draws its ItemView with a plain Canvas.
package it.ixnenex.kyms.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.concurrent.locks.ReentrantLock;

public class GLRootView extends SurfaceView implements GalleryView {
	private final ReentrantLock renderLock = new ReentrantLock();
	private final int touchSlop;
	private ItemView content;

	public GLRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// SurfaceView skips onDraw by default.
		setWillNotDraw(false);
	}

	@Override
	public void lock() {
		renderLock.lock();
	}

	@Override
	public void unlock() {
		renderLock.unlock();
	}

	public void onResume() {
		invalidate();
	}

	public void onPause() {
	}

	/** Without a GL thread there is no frame to wait for: the callback runs from the message queue. */
	public void requestSnapshot(Runnable callback) {
		post(callback);
	}

	/** No snapshot cover is drawn without GL, so there is none to hide. */
	public void hideCover() {
	}

	@Override
	public void setContentPane(ItemView content) {
		this.content = content;
		content.attach(this);
		invalidate();
	}

	@Override
	public void setLightsOutMode(boolean enabled) {
		setSystemUiVisibility(enabled ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_VISIBLE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (content != null) content.setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		renderLock.lock();
		try {
			if (content != null) content.draw(canvas);
		} finally {
			renderLock.unlock();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return content != null ? content.onTouch(event, touchSlop) : super.onTouchEvent(event);
	}
}
