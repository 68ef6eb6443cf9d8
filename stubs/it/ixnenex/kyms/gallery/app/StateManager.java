// Stands in for the absent GL gallery engine: a stack of gallery states following the host's resume/pause.
package it.ixnenex.kyms.gallery.app;

import android.os.Bundle;

import java.util.ArrayList;

public class StateManager {
	private final GalleryHost host;
	private final ArrayList<GalleryBaseState> stack = new ArrayList<>();
	private boolean resumed;

	public StateManager(GalleryHost host) {
		this.host = host;
	}

	public void startState(Class<? extends GalleryBaseState> klass, int requestCode, Bundle data) {
		GalleryBaseState state;
		try {
			state = klass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		GalleryBaseState top = getTopState();
		if (top != null && resumed) top.onPause();
		state.host = host;
		stack.add(state);
		state.onCreate(data);
		if (resumed) state.onResume();
	}

	public boolean isActive(Class<? extends GalleryBaseState> klass) {
		for (GalleryBaseState state : stack) {
			if (klass.isInstance(state)) return true;
		}
		return false;
	}

	public GalleryBaseState getTopState() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public void stopAll() {
		while (!stack.isEmpty()) {
			GalleryBaseState state = stack.remove(stack.size() - 1);
			if (resumed) state.onPause();
			state.onDestroy();
		}
	}

	public void saveState(Bundle outState) {
		for (GalleryBaseState state : stack) {
			state.onSaveState(outState);
		}
	}

	public void resume() {
		if (resumed) return;
		resumed = true;
		GalleryBaseState top = getTopState();
		if (top != null) top.onResume();
	}

	public void pause() {
		if (!resumed) return;
		resumed = false;
		GalleryBaseState top = getTopState();
		if (top != null) top.onPause();
	}
}
