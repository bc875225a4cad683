package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lannedor.controls.Cell;
import com.lannedor.controls.CellGroup;
import com.lannedor.controls.ControlPair;
import com.lannedor.render.ScreenCamera;
import com.lannedor.render.ScreenUtils;
import com.lannedor.scene.Anchor;
import com.lannedor.scene.Element;
import com.lannedor.scene.Label;
import com.lannedor.scene.Node;
import com.lannedor.scene.PadGroup;
import com.lannedor.scene.Sprite;
import com.lannedor.timing.Timeline;
import com.lannedor.tween.Tween;

import java.util.ArrayList;

public class DeskScreen extends BaseScreen {

	Vector3 camUp;

	Vector3 basePosition;
	float cameraDistance;
	float cameraPitch, cameraZoom;
	ScreenCamera camera;

	Anchor bpmAnchorA;
	Anchor bpmAnchorB;

	Sprite volumeTrack;
	Sprite leftVolumeBar;
	Sprite rightVolumeBar;

	public static class Palette {
		Color orange = Color.valueOf("FF5500");
		Color darkOrange = new Color(orange.r - 0.5f, orange.g - 0.5f, orange.b - 0.5f, 1f);

		Color darkTeal = Color.valueOf("002222");
		Color red = Color.valueOf("FF0000");
		Color yellow = Color.valueOf("FFFF00");
		Color green = Color.valueOf("00FF00");
		Color darkGreen = Color.valueOf("006600");
		Color white = Color.valueOf("FFFFFF");
		Color translucentWhite = Color.valueOf("FFFFFF88");

		Color accentAlt = Color.valueOf("FF5500");
		Color accentGreen = Color.valueOf("00FF00");
		Color deepGreen = Color.valueOf("004400");
		Color accentAlt2 = Color.valueOf("FF5500");

		Color darkRed = Color.valueOf("440000");
		Color brightGreen = Color.GREEN;
		Color brightYellow = Color.YELLOW;
		Color cyan = ScreenUtils.rgb(0, 204, 255);
		Color accentOrange = ScreenUtils.rgb(255, 85, 0);

	}

	Palette palette;

	Sprite repeatButtonA, barStripB, barMarkerB, repeatButtonB;

	Sprite barStripA;
	Sprite barMarkerA;

	Label bpmLabelA, bpmLabelB;

	Node rootNode;
	boolean enabledA;

	Timeline clock;
	private void tweenCamera(final float duration, final Vector3 targetAnchor, final Vector3 targetTranslation) {
		// The timeline is created once and reused by later camera moves.
		if (clock == null) clock = new Timeline(6);
		tweenManager.add(clock);
		// The six values are packed as anchor x, y, z and then angles x, y, z. The callback
		// unpacks them in the same order and refreshes the camera on every step.
		Tween.create(clock, -1, duration).setEasing(Interpolation.pow2Out).to(new float[]{anchorPoint.x, anchorPoint.y, anchorPoint.z,
		               cameraAngles.x, cameraAngles.y, cameraAngles.z})
		         .from(new float[]{targetAnchor.x, targetAnchor.y, targetAnchor.z,
		               targetTranslation.x, targetTranslation.y, targetTranslation.z})
		         .setUpdateCallback(new Tween.UpdateCallback() {
			         @Override
			         public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				         anchorPoint.x = newValues[0];
				         anchorPoint.y = newValues[1];
				         anchorPoint.z = newValues[2];
				         cameraAngles.x = newValues[3];
				         cameraAngles.y = newValues[4];
				         cameraAngles.z = newValues[5];
				         updateCamera();
			         }
		         }).setManager(tweenManager);
	}

	private void animateCameraIntro() {
		Timeline timeline = new Timeline(6);
		tweenManager.add(clock);

		float delay = 2f;
		float duration = 1f;

		// The pitch and distance tweens run from 0 to 1 s. Their return tweens wait delay +
		// duration, 3 s, and run from 3 to 4 s.
		Tween.create(timeline, 3, duration)
		     .setEasing(Interpolation.pow2).to(0f).from(55f).setUpdateCallback(new Tween.UpdateCallback() {
			     @Override
			     public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				     cameraAngles.x = newValues[0];
			     }
		     }).setManager(tweenManager);

		Tween.create(timeline, 3, duration).setEasing(Interpolation.pow2Out)
		     .to(55f).from(0f).setDelay(delay + duration).setUpdateCallback(new Tween.UpdateCallback() {
			     @Override
			     public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				     cameraAngles.x = newValues[0];
			     }
		     }).setManager(tweenManager);

		duration = 1f;
		Tween.create(timeline, 2, duration).setEasing(Interpolation.pow2).to(0f).from(3000f).setUpdateCallback(new Tween.UpdateCallback() {
			@Override
			public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				anchorPoint.z = newValues[0];
				updateCamera();
			}
		}).setManager(tweenManager);

		Tween.create(timeline, 2, duration).setEasing(Interpolation.pow2Out)
		     .to(3000f).from(0f).setDelay(delay + duration).setUpdateCallback(new Tween.UpdateCallback() {
			     @Override
			     public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				     anchorPoint.z = newValues[0];
				     updateCamera();
			     }
		     }).setManager(tweenManager);

		// The spin starts at 1 s and lasts 2 s, ending at 3 s just as the return tweens begin.
		Tween.create(timeline, 5, 2f).setDelay(1f).setEasing(Interpolation.pow2).to(360f).from(0f).setUpdateCallback(new Tween.UpdateCallback() {
			@Override
			public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				cameraAngles.z = newValues[0];
				updateCamera();
			}
		}).setManager(tweenManager);
	}

	// Turns drag movement into a rotation around a center point and accumulates it.
	public class DragInertia {

		DragInertia(Vector3 position) {
			this.position.set(position);
		}

		Vector3 position = new Vector3();
		float accumulated = 0f;

		/**
		 * The sign depends on which side of the centre the previous point lies, so a circular drag
		 * adds up in one direction. For example, 10 units rightward above centerY gives delta -4.
		 */
		public void update(Vector3 newPosition, float centerX, float centerY) {
			float x = newPosition.x - position.x;
			float y = newPosition.y - position.y;

			// delta holds only this call's change, while accumulated keeps the running sum.
			delta = 0f;

			if (x != 0) {
				if (position.y > centerY) {
					delta -= x * 0.4f;
				} else {
					delta = x * 0.4f + delta;
				}
			}

			if (y != 0) {
				if (position.x > centerX) {
					delta += y * 0.4f;
				} else {
					delta -= y * 0.4f;
				}
			}

			accumulated += delta;
			position.set(newPosition);
		}

		float delta = 0f;
	}

	@Override
	public void dispose2() {
		super.dispose2();
	}

	public float frameTime = 1 / 60f;
	float elapsed = 0f;
	float pendingTime = 0f;

	Vector3 scratchA = new Vector3();
	Vector3 scratchB = new Vector3();
	Vector3 offset = new Vector3();
	Vector3 scratchC = new Vector3();

	Vector3 orbitTranslation;

	Vector3 cameraTarget;
	Vector3 anchorPoint;
	Vector3 anchorOffset;
	Vector3 cameraAngles;

	PerspectiveCamera camera2;
	ColorAttribute ambientAttribute;
	DirectionalLight sunLight;

	// Orbits the camera around its target by the current angles; near and far planes follow the distance.
	private void updateCamera() {
		cameraTarget.set(basePosition).add(anchorPoint.x, anchorPoint.y, 0f);

		// The inner set builds orbitTranslation plus anchorPoint as the point to orbit. The result
		// then overwrites the same position vector.
		camera2.position.set(ScreenUtils.orbit(camera2.position.set(orbitTranslation).add(anchorPoint), cameraTarget, cameraAngles));

		// shift is how far the camera sits beyond cameraDistance. For example, at distance 1200
		// with cameraDistance 1000 and cameraPitch 100, near becomes 300 and far becomes 200 plus
		// cameraZoom.
		float shift = cameraTarget.dst(camera2.position) - cameraDistance;
		camera2.near = cameraPitch + shift;
		camera2.far = shift + cameraZoom;

		// Only near is clamped, to between 50 and 1000. far follows shift with no bound.
		if (camera2.near < 50f) {
			camera2.near = 50f;
		} else if (camera2.near > 1000f) {
			camera2.near = 1000f;
		}

		// The base vectors are copied before orbiting, so baseDirection and camUp keep their
		// unrotated values.
		camera2.direction.set(ScreenUtils.orbit(new Vector3(baseDirection), null, cameraAngles));
		camera2.up.set(ScreenUtils.orbit(new Vector3(camUp), null, cameraAngles));
	}

	Vector3 baseDirection;

	int frameCount = 0;
	boolean active = false;
	boolean paused = false;

	private void updateRepeatButton(int deck, int repeatState) {
		TextureRegion frame = null;

		// Here deck 1 selects A and any other value selects B, while drawBpmLabel uses 0 for A.
		if (deck == 1) {
			repeatButtonA.setFrame(repeatState);

			// repeatState must be 0, 1 or 2. Any other value leaves frame null, and the UV copy
			// below then throws.
			switch (repeatState) {
				case 0:
					frame = atlas.findRegion("btnRepeat");
					repeatButtonA.setColor(palette.darkOrange);
					break;
				case 1:
					frame = atlas.findRegion("btnRepeatOne");
					repeatButtonA.setColor(palette.orange);
					break;
				case 2:
					frame = atlas.findRegion("btnRepeat");
					repeatButtonA.setColor(palette.orange);
					break;
				default:
					break;
			}
			repeatButtonA.setU(frame.getU());
			repeatButtonA.setU2(frame.getU2());
			repeatButtonA.setV(frame.getV());
			repeatButtonA.setV2(frame.getV2());
			repeatButtonA.setAlpha(1f);
		} else {
			repeatButtonB.setFrame(repeatState);

			switch (repeatState) {
				case 0:
					frame = atlas.findRegion("btnRepeat");
					repeatButtonB.setColor(palette.darkOrange);
					break;
				case 1:
					frame = atlas.findRegion("btnRepeatOne");
					repeatButtonB.setColor(palette.orange);
					break;
				case 2:
					frame = atlas.findRegion("btnRepeat");
					repeatButtonB.setColor(palette.orange);
					break;
				default:
					break;
			}
			repeatButtonB.setU(frame.getU());
			repeatButtonB.setU2(frame.getU2());
			repeatButtonB.setV(frame.getV());
			repeatButtonB.setV2(frame.getV2());
			repeatButtonB.setAlpha(1f);
		}
	}

	// Moves the marker over the current of the eight bar segments of the strip.
	private void updateBarMarker(int deck) {
		// The UV step comes from strip A for both decks, so both strips must share the same UV
		// width. With U from 0 to 0.8 the step is 0.1, and frame 3 maps the marker to U 0.3 to
		// 0.4.
		float scale = (barStripA.getU2() - barStripA.getU()) / 8f;

		if (deck == 1) {
			int frame = barStripA.getFrame();

			// The marker moves one marker width per frame, so it must be one eighth of the strip's
			// width. The extra 0.1 in z keeps it drawn above the strip.
			barMarkerA.setPosition(barStripA.getX() + frame * barMarkerA.getWidth(), barStripA.getY(), barStripA
			                                                                                          .getZ() + 0.1f);

			barMarkerA.setU(barStripA.getU() + frame * scale);
			barMarkerA.setU2(scale * (frame + 1f) + barStripA.getU());

			barMarkerA.setAlpha(1f);
			barMarkerA.setRotation(0f);
		} else {
			int frame = barStripB.getFrame();

			barMarkerB.setPosition(barStripB.getX() + frame * barMarkerB.getWidth(), barStripB.getY(), barStripB.getZ() + 0.1f);

			barMarkerB.setU(barStripB.getU() + frame * scale);
			barMarkerB.setU2(scale * (frame + 1f) + barStripB.getU());

			barMarkerB.setAlpha(1f);
			barMarkerB.setRotation(0f);
		}
	}

	public void dimInactiveCells(CellGroup cellGroup) {
		final int offset = cellGroup.half;
		// cellEnd is twice half, so the two loops together dim cells 0 to 2·half − 1.
		final int cellEnd = cellGroup.half + offset;
		final Color dim = ScreenUtils.rgb(80, 80, 80);

		for (int i = 0; i < cellGroup.half; i++)
			cellGroup.getCell(i).setColor(dim);

		for (int i = cellGroup.half; i < cellEnd; i++)
			cellGroup.getCell(i).setColor(dim);
	}

	public void colorStepPads(PadGroup padsLeft, boolean black) {
		Color brightColor = Color.BLACK;

		Color baseColor = ScreenUtils.rgb(51, 51, 51);
		if (!black) {
			baseColor = palette.orange;
			// In the orange case the "bright" colour is actually 0.2 darker per channel, clamped
			// at 0.
			brightColor = new Color(baseColor.r - 0.2f, baseColor.g - 0.2f, baseColor.b - 0.2f, 1f);
		}

		// The longer side picks which pads alternate between base and bright. Pad 4 always takes
		// the base colour.
		if (padsLeft.getWidth() > padsLeft.getHeight()) {
			padsLeft.getPad(0).setColor(baseColor);
			padsLeft.getPad(2).setColor(baseColor);

			padsLeft.getPad(1).setColor(brightColor);
			padsLeft.getPad(3).setColor(brightColor);
			padsLeft.getPad(4).setColor(baseColor);
		} else {
			padsLeft.getPad(1).setColor(baseColor);
			padsLeft.getPad(3).setColor(baseColor);

			padsLeft.getPad(0).setColor(brightColor);
			padsLeft.getPad(2).setColor(brightColor);
			padsLeft.getPad(4).setColor(baseColor);
		}
	}

	public void tintPairWithColor(ControlPair pair, Color color, boolean selected) {
		if (selected) {
			pair.faders.get(1).setColor(color);
			pair.buttons.get(0).setColor(color);

		} else {
			pair.faders.get(1).setColor(Color.BLACK);
			pair.buttons.get(0).setColor(color);
		}
	}

	public void tintPairByState(ControlPair pair, boolean selected) {
		if (selected) {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(palette.orange);

		} else {
			final Color dim = new Color(palette.orange.r - 0.5f, palette.orange.g - 0.5f, palette.orange.b - 0.5f, 1f);
			pair.faders.get(1).setColor(Color.BLACK);
			pair.buttons.get(0).setColor(dim);
		}
	}

	public void tintPairIfActive(ControlPair pair, Color color) {
		if (pair.isSelected()) {
			pair.faders.get(1).setColor(color);
			pair.buttons.get(0).setColor(color);

		} else {
			pair.faders.get(1).setColor(color);
			pair.buttons.get(0).setColor(Color.BLACK);
		}
	}

	public void setPairSelected(ControlPair pair, boolean selected) {
		if (selected) {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(palette.orange);

		} else {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(Color.BLACK);
		}
	}

	public void setPairFaded(ControlPair pair, boolean faded) {
		if (faded) {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(palette.orange);

		} else {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(accentColor);
		}
	}

	public void colorStepPadsAlt(PadGroup padsLeft) {
		Color brightColor = Color.BLACK;

		Color baseColor = ScreenUtils.rgb(20, 20, 20);
		Color highlight = ScreenUtils.rgb(51, 51, 51);

		if (padsLeft.getWidth() > padsLeft.getHeight()) {
			padsLeft.getPad(0).setColor(baseColor);
			padsLeft.getPad(2).setColor(baseColor);

			padsLeft.getPad(1).setColor(brightColor);
			padsLeft.getPad(3).setColor(brightColor);
			padsLeft.getPad(4).setColor(highlight);
		} else {
			padsLeft.getPad(1).setColor(baseColor);
			padsLeft.getPad(3).setColor(baseColor);

			padsLeft.getPad(0).setColor(brightColor);
			padsLeft.getPad(2).setColor(brightColor);
			padsLeft.getPad(4).setColor(highlight);
		}
	}

	public void animateFaderTo(ControlPair pair, boolean animated) {
		Element knob = pair.buttons.get(0);
		Element control = pair.buttons.get(1);

		Element fader = pair.faders.get(0);
		float x;
		if (pair.isSelected()) {
			// The fader goes 30 units right of the knob when selected and 30 units left otherwise.
			x = knob.getX() + 30f;
		} else {
			x = knob.getX() - 30f;
		}

		if (animated) {
			tweenManager.add(fader);
			// The callback moves the element passed as user data, not the tween target.
			Tween.create(fader, 0, 0.5f).from(x).setUserData(control).setEasing(Interpolation.pow2Out).setUpdateCallback(new Tween.UpdateCallback() {
				@Override
				public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
					((Element) tween.getUserData()).setX(newValues[0]);
				}
			}).setManager(tweenManager);
		} else {
			control.setX(x);
			fader.setX(x);
		}
	}

	ArrayList<Element> borderedCells;
	ArrayList<Element> borderSprites;
	double bpmA, bpmB;
	float tempoA, tempoB;
	boolean bpmUnknownA, bpmUnknownB;
	Color accentColor;

	// Gives the cell a border sprite on first use, then colours cell and border by state.
	public void highlightCell(Cell cell, boolean boolState) {
		Object tag = cell.getTag();
		Element highlight;
		// A null tag is taken as first use. The border is then created and recorded in both lists,
		// and the four pads get the base grey.
		if (tag == null) {
			highlight = new Sprite(atlas.findRegion("buttonBorder"));
			highlight.setColor(cell.getColor());
			cell.setContent(highlight);
			borderSprites.add(highlight);
			borderedCells.add(cell);

			Color baseColor = ScreenUtils.rgb(51, 51, 51);
			for (int i = 0; i < 4; i++) {
				cell.getPad(i).setColor(baseColor);
			}
		} else {
			highlight = (Element) tag;
		}

		if (boolState) {
			cell.setFrameColor(palette.orange);
			highlight.setColor(palette.orange);
		} else {
			for (int i = 0; i < 4; i++) {
				cell.getPad(i).setColor(Color.BLACK);
			}

			// The Color constructor clamps channels, so the orange minus 0.5 ends with no channel
			// below 0.
			final Color dim = new Color(palette.orange.r - 0.5f, palette.orange.g - 0.5f, palette.orange.b - 0.5f, 1f);
			cell.setFrameColor(Color.BLACK);

			highlight.setColor(dim);
		}
	}

	private void drawBpmLabel(int deck) {
		if (deck == 0) {
			if (bpmUnknownA) {
				bpmLabelA.setText("BPM...");
			} else {
				// The shown value is tempo times detected BPM, rounded. For example, 0.98 × 128 =
				// 125.44 shows "BPM:125".
				bpmLabelA.setText("BPM:" + (int) Math.round(tempoA * bpmA));
			}
			// This right-aligns the label 20 units inside the anchor's right edge. With an anchor
			// left edge of 100, width 300 and label width 80, x is 300.
			bpmLabelA.setX(bpmAnchorA.getX() - bpmAnchorA.getOriginX() + bpmAnchorA.getWidth() - bpmLabelA.getWidth() - 20f);
		} else {
			if (bpmUnknownB) {
				bpmLabelB.setText("BPM...");
			} else {
				bpmLabelB.setText("BPM:" + (int) Math.round(tempoB * bpmB));
			}
			bpmLabelB.setX(bpmAnchorB.getX() - bpmAnchorB.getOriginX() + bpmAnchorB.getWidth() - bpmLabelB.getWidth() - 20f);
		}
	}

	float lastRotation;

	private void setLeftVolume(float volume) {
		if (volume > 1f){
			volume = 1f;
		}
		
		// Volume is capped at 1 but not floored at 0. The height is truncated, so 0.5 of a
		// 201-unit track gives 100.
		final int height = (int) (volumeTrack.getHeight() * volume);
		// V runs from V2 at volume 0 to V at volume 1, so the bar shows the matching part of the
		// track texture.
		leftVolumeBar.setV(volumeTrack.getV2() + ((volumeTrack.getV() - volumeTrack.getV2()) * volume));
		leftVolumeBar.setHeight(height);
	}

	private void setRightVolume(float volume) {
		if (volume > 1f){
			volume = 1f;
		}
		
		final int height = (int) (volumeTrack.getHeight() * volume);
		rightVolumeBar.setV(volumeTrack.getV2() + ((volumeTrack.getV() - volumeTrack.getV2()) * volume));
		rightVolumeBar.setHeight(height);
	}

}
