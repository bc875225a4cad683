/*
 * Switches the game between screens. setScreen starts loading an incoming BaseScreen and removes
 * input, and render then takes it through loading, a timed cross-transition and handover. While it
 * loads, the current screen keeps drawing; once loaded, both draw into offscreen buffers each
 * frame and go to the ScreenTransition with a rising alpha. At handover the old screen is hidden,
 * the new one's input processors are installed after the game itself, and the new screen becomes
 * current.
 */
package com.lannedor.screen;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

public abstract class TransitionGame implements ApplicationListener, InputProcessor {
	private float deltaTime = 0f;
	/**
	 * Longest step one frame may advance: a 0.2-second stall counts as 0.04, so transitions and
	 * animations do not jump ahead.
	 */
	private float maxDelta = 0.04f;
	public boolean running = false;
	
	private float transitionTime;
	
	/**
	 * Becomes true once the incoming screen's assets are loaded and it has been prepared; the
	 * buffered transition only runs after that.
	 */
	private boolean transitioning;
	
	private Batch batch;
	private ScreenTransition transition;
	private BaseScreen screen;
	private BaseScreen nextScreen;
	
	private FrameBuffer fromBuffer;
	private FrameBuffer toBuffer;

	public void setScreen(BaseScreen scr) {
		setScreen(scr, null);
	}
	
	public void setScreen(BaseScreen scr, ScreenTransition trans) {
		int w = getWidth();
		int h = getHeight();
		
		// Both buffers are created at the size in effect at the switch, and again when it changes.
		if (fromBuffer == null || fromBuffer.getWidth() != w || fromBuffer.getHeight() != h) {
			if (fromBuffer != null) {
				fromBuffer.dispose();
				toBuffer.dispose();
			}
			try {
				fromBuffer = new FrameBuffer(Pixmap.Format.RGB888, w, h, false);
				toBuffer = new FrameBuffer(Pixmap.Format.RGB888, w, h, false);
			} catch (Exception ex) {}
		}
		
		if (batch == null) batch = new SpriteBatch();
		
		transitioning = false;
				
		// An incoming screen that has not taken over yet is dropped.
		if (nextScreen != null && nextScreen != scr) nextScreen.hide();
		nextScreen = scr;
		nextScreen.show();
		
		// When the screen already reports ready, setup happens here and render skips the loading
		// phase.
		if (nextScreen.isReady()) {
			nextScreen.prepare();
			nextScreen.resize(getWidth(), getHeight());
			
			if (screen != null) screen.onReady();
			nextScreen.onReady();
			
			transitioning = true;
		}
		
		// No processor gets input until handover installs the new screen's processors.
		Gdx.input.setInputProcessor(null);
		
		transition = trans;
		transitionTime = 0f;
	}

	@Override
	public void render() {
		deltaTime = Math.min(Gdx.graphics.getDeltaTime(), maxDelta);

		if (nextScreen == null) {
			if (screen != null) screen.render(deltaTime);
		} else if (!transitioning) {
			if (screen != null) screen.render(deltaTime);
			
			if (nextScreen.assets.update()) {				
				nextScreen.prepare();				
				nextScreen.resize(getWidth(), getHeight());
				if (screen != null) screen.onReady();
				nextScreen.onReady();
				transitioning = true;
			}
		} else {
			float duration = 0f;
			if (transition != null) duration = transition.getDuration();
			
			transitionTime = Math.min(transitionTime + deltaTime, duration);
			
			// A null transition or a zero duration ends at once; since transitionTime is clamped
			// to duration, the alpha below never divides by zero.
			if (transition == null || transitionTime >= duration) {
                if (screen != null) screen.hide();
                
                setInputProcessors(nextScreen.getInputProcessors());

                nextScreen.onEnter();

                screen = nextScreen;
                nextScreen = null;
                
                // Drawn at once so the frame of the switch still shows a screen.
                screen.render(deltaTime);
			} else {
				fromBuffer.begin();
                if (screen != null) screen.render(deltaTime);
				fromBuffer.end();
				if (transitioning) {
					toBuffer.begin();
					nextScreen.render(deltaTime);
					toBuffer.end();

					// Rises from 0 to 1: with duration 0.5 and transitionTime 0.125, alpha is
					// 0.25.
					float alpha = transitionTime / duration;
					transition.render(batch, fromBuffer.getColorBufferTexture(), toBuffer.getColorBufferTexture(), alpha);
				} else {
					render();
				}
			}
		}
	}

	/**
	 * The game goes first so it sees each event before the screen; its own input methods return
	 * false, so events pass on to the screen's processors. Null entries are skipped, and a null or
	 * empty array leaves only the game.
	 */
	public void setInputProcessors(InputProcessor[] processors) {
		if (processors == null || processors.length <= 0) {
			Gdx.input.setInputProcessor(this);
		} else {
			InputMultiplexer multiplex = new InputMultiplexer();
			
			multiplex.addProcessor(this);		
			for (InputProcessor p : processors)
				if (p != null) multiplex.addProcessor(p);
				
			Gdx.input.setInputProcessor(multiplex);
		}
	}
	
	/**
	 * While a screen is pending, returns that one, so callers reach the screen about to take over.
	 */
	public BaseScreen getScreen() {
		return nextScreen == null ? screen : nextScreen;
	}

	@Override
	public void resize(int width, int height) {
		if (screen != null) screen.resize(width, height);
		if (nextScreen != null) nextScreen.resize(width, height);
	}

	@Override
	public void pause() {
		if (screen != null) screen.pause();
	}

	@Override
	public void resume() {
		if (screen != null) screen.resume();
	}

	@Override
	public void dispose() {
		if (screen != null) screen.hide();
		if (nextScreen != null) nextScreen.hide();

		if (fromBuffer != null) {
			fromBuffer.dispose();
			toBuffer.dispose();
			fromBuffer = null;
			toBuffer = null;
		}
		
		screen = nextScreen = null;
		if (batch != null) batch.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(int amount) {
		return false;
	}

	public int getWidth() {
		return Gdx.graphics.getWidth();
	}

	public int getHeight() {
		return Gdx.graphics.getHeight();
	}
	
}
