/*
 * Hosts one child screen inside this screen and switches it in stages. A subclass's load queues
 * assets on its own AssetManager, and afterRender advances tweens, the timeline and posted tasks
 * before calling renderFrame. A pending child first waits for its assets, then fades in as an
 * overlay drawn from an offscreen buffer, then takes over. With reverse set the child becomes
 * active; otherwise the current child is hidden and input returns to this screen.
 */
package com.lannedor.screen;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.scene.Node;
import com.lannedor.resource.DisposableResources;
import com.lannedor.tween.Timeline;
import com.lannedor.tween.TweenManager;

import java.util.ArrayList;

public abstract class BaseScreen implements Screen {
	public DisposableResources resources;

	public BaseScreen screen;
	public BaseScreen activeScreen;
	private BaseScreen nextScreen;

	public Timeline timeline;
	public TweenManager tweenManager = new TweenManager();

	public TransitionGame game;
	public AssetManager assets;
	public Batch spriteBatch;
	public TextureAtlas atlas;
	public ShapeRenderer shapeRenderer;
	
	private Batch transitionBatch;
	private float transitionTime;
	ScreenTransition transition;
	
	private FrameBuffer frameBuffer;
	private boolean reverse;
	private boolean ready;
	
	public ScreenLayer screenLayer;
	public ArrayList<Node> objects;
	
	/**
	 * assets exists from construction so that TransitionGame can poll nextScreen.assets.update()
	 * right after show queues the loads.
	 */
	public BaseScreen(TransitionGame g) {
		game = g;
		screen = this;
		
		assets = new AssetManager();
	}

	public void renderFrame(float delta) {
		if (nextScreen == null) {
			if (activeScreen != null) activeScreen.render(delta);
		} else if (!ready) {
			if (nextScreen.assets.update()) {				
				nextScreen.prepare();				
				nextScreen.resize(game.getWidth(), game.getHeight());
				onReady();
				nextScreen.onReady();
				ready = true;
			}
		} else {
			float duration = 0f;
			// Without a transition the duration stays 0, so the clamp keeps the time at 0 and
			// handover happens at once, and the alpha division never sees zero.
			if (transition != null) duration = transition.getDuration();
			
			transitionTime = Math.min(transitionTime + delta, duration);
			
			if (transition == null || transitionTime >= duration) {
				if (reverse) {
					if (activeScreen != null) activeScreen.hide();
					game.setInputProcessors(nextScreen.getInputProcessors());
					
					onEnter();
					nextScreen.onEnter();
					activeScreen = nextScreen;
					nextScreen = null;
					
					// nextScreen is null now, so this call draws the new active child in the same
					// frame.
					renderFrame(delta);
				} else {
					onEnter();
					activeScreen.hide();
					activeScreen = null;
					nextScreen = null;

					game.setInputProcessors(getInputProcessors());
					frameBuffer.dispose();
					frameBuffer = null;
				}

				transitionBatch.dispose();
				transitionBatch = null;
			} else {
				frameBuffer.begin();
				nextScreen.render(delta);
				frameBuffer.end();

				// Example: duration 0.5 and time 0.2 give 0.4; without reverse this becomes 0.6,
				// so the overlay fades from 1 to 0.
				float alpha = transitionTime / duration;
				if (!reverse) alpha = 1f - alpha;
				transition.renderOverlay(transitionBatch, frameBuffer.getColorBufferTexture(), alpha);
			}
		}
	}

	/**
	 * Input is only handed back to this screen when there was a child to hide.
	 */
	public void clearScreens() {
		if (activeScreen != null) {
			activeScreen.hide();
			game.setInputProcessors(getInputProcessors());
		}
		
		activeScreen = null;
		nextScreen = null;
	}

	public Object getValue(int id, Object args) {
		return args;
	}

	public boolean handle(int id, Object args) {
		return handleMessage(id, args);
	}

	public boolean handleMessage(int id, Object args) {
		return false;
	}

	@Override
	public void show() { loadAssets(); }

	public void loadAssets() { load(); }

	public boolean isFullscreen() { return false; }
	
	/**
	 * Walks down the chain of active children; the chain ends in false, so true can only come from
	 * an override along it.
	 */
	public boolean isTransitioning() {
		return activeScreen != null && activeScreen.isTransitioning();
	}

	public boolean handleMessage(Message msg) {
		return activeScreen != null && activeScreen.handleMessage(msg);
	}
	
	@Override
	public void hide() {
		// Children are hidden before this screen disposes its own resources and release runs.
		clearScreens();
		dispose();
		release();
	}

	@Override
	public void dispose() {
		if (atlas != null) atlas.dispose();
		if (assets != null) assets.dispose();
		if (spriteBatch != null) spriteBatch.dispose();
		if (resources != null) resources.dispose();
		if (shapeRenderer != null) shapeRenderer.dispose();
		
		if (transitionBatch != null) transitionBatch.dispose();
		if (frameBuffer != null) frameBuffer.dispose();
	}

	@Override
	public void resume() {}
	
	@Override
	public void resize(int width, int height) { }

	public void onEnter() { }
	public void onReady() { }

	/** The end of each frame: tweens advance, posted tasks run, then a child screen draws. */
	public void afterRender(float delta) {
		tweenManager.update(delta);
		if (timeline != null) timeline.update(delta);
		if (screenLayer != null) screenLayer.runTasks();
		renderFrame(delta);
	}
	
	public abstract void load();
	public boolean isReady() { return ready; }
	public abstract void prepare();
	public abstract InputProcessor[] getInputProcessors();
	public abstract void release();

	@Override
	public void pause() { }
}
