package com.lordezo.song.remixmp3.deckscreen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lordezo.song.remixmp3.model.Caption;
import com.lordezo.song.remixmp3.model.Channel;
import com.lannedor.async.TaskRunner;
import com.lannedor.controls.Bar;
import com.lannedor.controls.ControlGroup;
import com.lannedor.controls.Glow;
import com.lannedor.controls.Indicator;
import com.lannedor.controls.Panel;
import com.lannedor.controls.Reel;
import com.lannedor.scene.Actor;
import com.lannedor.scene.Anchor;
import com.lannedor.scene.Effect;
import com.lannedor.scene.Layer;
import com.lannedor.scene.Payload;
import com.lannedor.scene.TextLabel;
import com.lannedor.scene.Widget;
import com.lannedor.tween.Tween;
import com.lannedor.tween.TweenCallback;
import com.lannedor.util.Config;
import com.lannedor.screen.Message;
import com.lannedor.util.Util;

import java.util.ArrayList;

public class DeskScreen extends BaseScreen {

	Vector3 cameraTarget;

	TextureAtlas deskAtlas;

	Config config;

	Panel centerPanel;

	ControlGroup[] leftIndicators;
	ControlGroup[] rightIndicators;
	TextLabel[] knobArrayLeft;
	TextLabel[] knobArrayRight;

	Effect haloEffect;

	Widget lampE;
	Widget lampF;

	ControlGroup bufferC;

	Bar barC;
	Bar barF;
	Bar barG;

	Widget crossfader;

	Reel leftReel;
	Reel rightReel;

	Widget ledK;
	Widget ledL;
	Widget ledM;
	Widget ledN;

	Anchor bpmAnchorA;
	Anchor bpmAnchorB;

	Widget indicatorA;
	Widget indicatorB;

	Anchor leftTimeline;

	Anchor panelD;

	Widget leftFader;
	Widget rightFader;

	ControlGroup effectGroupA;
	ControlGroup effectGroupB;

	Palette palette;

	Texture leftWaveTexture;
	Texture rightWaveTexture;
	Texture loopTexture;

	Texture leftLoopTexture;
	Texture rightLoopTexture;

	Widget leftWave;

	Actor deskActor;

	float pixelScale;
	float spanG;

	Layer layer;

	Widget badgeA;
	Widget badgeB;
	Widget badgeC;

	TextureAtlas roomAtlas;

	boolean assetsLoaded;
	float aspectRatio;
	int frameCount;

	PerspectiveCamera camera2;
	Environment environment;
	ColorAttribute ambientLight;

	Vector3 startPosition;
	Vector3 endPosition;
	Vector3 moveDelta;

	/**
	 * One sixtieth of a second.
	 */
	public float fixedStep = 0.016666668F;
	float elapsed = 0.0F;
	float accumulator = 0.0F;
	float cameraFar = 582.0F;

	Vector3 touchPoint = new Vector3();
	Vector3 lastTouchPoint = new Vector3();
	Vector3 touchDelta = new Vector3();

	int activePointer = 0;

	boolean dragging = false;
	boolean scratching = false;
	boolean paused = false;

 	final float boundsWidth;

	private boolean haloHidden;
	double durationA;
	double durationB;

	int headphoneMode;

	Color colorB;
	int leftSelection;
	int pendingIndex;
	Channel[] leftChannels;
	Channel[] padsRight;
	ArrayList<Widget> buttons;

	public class SpinTracker {
		Vector3 lastPoint = new Vector3();
		float angle = 0.0F;
		float delta = 0.0F;

		SpinTracker(Vector3 start) {
			lastPoint.set(start);
		}

		// turns the move from the last point into a turn around (centerX, centerY) and adds it to the angle
		public void update(Vector3 point, float centerX, float centerY) {
			// delta is reset on each call, so it holds only this move's turn. Its sign depends on
			// which side of the center the previous point was on. A 10 px horizontal drag above
			// the center adds -4 to angle, and the same drag below it adds +4.
			float dx = point.x - lastPoint.x;
			float dy = point.y - lastPoint.y;
			delta = 0.0F;
			if (dx != 0.0F) {
				if (lastPoint.y > centerY) {
					delta -= dx * 0.4F;
				} else {
					delta = dx * 0.4F + delta;
				}
			}
			if (dy != 0.0F) {
				if (lastPoint.x > centerX) {
					delta += dy * 0.4F;
				} else {
					delta -= dy * 0.4F;
				}
			}
			angle += delta;
			lastPoint.set(point);
		}
	}

	public static class Palette {
		Color orange = Color.valueOf("FF5500");
		/**
		 * Subtracting 0.5 from FF5500 gives (0.5, -0.17, -0.5). The Color constructor clamps this
		 * to (0.5, 0, 0).
		 */
		Color darkOrange = new Color(orange.r-0.5f, orange.g-0.5f, orange.b-0.5f, 1.0f);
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
		Color cyan = Util.color(0, 204, 255);
		Color accentOrange = Util.color(255, 85, 0);
	}

	@Override
	public boolean isReady() {
		// This always reports ready, whatever the base returns.
		super.isReady();
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		// The base screen gets each message first. Types that neither it nor this switch handles
		// return false.
		if (super.handleMessage(msg))
			return true;
		switch (msg.type) {

		case 23: // left waveform
			if (msg.data != null) {
				if (leftWaveTexture != null) {
					leftWaveTexture.dispose();
				}
				if (leftWave != null) {
					tweenManager.addActor(leftWave);
				}
				leftWaveTexture = (Texture) msg.data;
				leftWave = new Widget(leftWaveTexture);
				leftWave.setColor(palette.darkTeal);
				// The 10 px offset matches the 10 px margin taken off each side in visibleWidth
				// below.
				leftWave.setPosition(bpmAnchorA.getX() - bpmAnchorA.getInset() + 10,
										bpmAnchorA.getY(),
										bpmAnchorA.getZ() + 2);
				leftWave.setOrigin(0, bpmAnchorA.getTop() - bpmAnchorA.getHeight()*0.7f +
								  leftWave.getHeight()/2);
				leftWave.setRotation(bpmAnchorA.getRotation());
				
				// a waveform wider than the anchor scrolls back and forth
				float visibleWidth = bpmAnchorA.getWidth() - 2*10;
				if (visibleWidth < leftWave.getWidth()) {
					float w = visibleWidth/leftWave.getWidth();
					// The sweep takes 0.0075 s per hidden pixel, so 800 hidden pixels give a 6 s
					// pass each way. Yoyo with endless repeats sends it back and forth.
					float dur =  (leftWave.getWidth() - visibleWidth) * 0.0075f;
					leftWave.setWidth(visibleWidth);
					Tween.create(leftWave, -1, dur)
					.setUserData(w)
					.to(0)
					.from(1)
					.setYoyo(true)
					.setRepeatCount(-1)
					.setEasing(Interpolation.pow2)
					.setUpdateCallback(new Tween.UpdateCallback() {
						@Override
						public void onUpdate(Object userData, Tween tween, 
								float[] values, float delta, 
								float time) {
							// w is the visible fraction of the texture. u slides from 0 to 1 - w,
							// and U2 = u + w keeps the window the same width. With a 1000 px wave
							// in a 220 px anchor, w is 0.2 and u runs from 0 to 0.8.
							float w = (Float) tween.getUserData();
							float u = values[0];
							u = (1 - w) * u;
							leftWave.setU(u);
							leftWave.setU2(w + u);
							leftWave.setOffset(0);
						}
					}).setManager(tweenManager);
				}
			}
			break;

		case 24: // right waveform
			if (msg.data != null) {
				if (rightWaveTexture != null) {
					rightWaveTexture.dispose();
				}
				if (badgeA != null) {
					tweenManager.addActor(badgeA);
				}
				rightWaveTexture = (Texture) msg.data;
				badgeA = new Widget(rightWaveTexture);
				badgeA.setColor(palette.darkTeal);
				badgeA.setPosition(bpmAnchorB.getX() - bpmAnchorB.getInset() + 10,
								   bpmAnchorB.getY(),
								   bpmAnchorB.getZ() + 2);
				badgeA.setOrigin(0, bpmAnchorB.getTop() - bpmAnchorB.getHeight()*0.7f +
								  badgeA.getHeight()/2);
				badgeA.setRotation(bpmAnchorB.getRotation());
				
				float visibleWidth = bpmAnchorB.getWidth() - 2*10;
				if (visibleWidth < badgeA.getWidth()) {
					float w = visibleWidth/badgeA.getWidth();
					float dur = (badgeA.getWidth() - visibleWidth) * 0.0075f;
					badgeA.setWidth(visibleWidth);
					Tween.create(badgeA, -1, dur)
					.setUserData(w)
					.to(0)
					.from(1)
					.setYoyo(true)
					.setRepeatCount(-1)
					.setEasing(Interpolation.pow2)
					.setUpdateCallback(new Tween.UpdateCallback() {
						@Override
						public void onUpdate(Object userData, Tween tween, 
								float[] values, float delta, 
								float time) {
							float w = (Float) tween.getUserData();
							float u = values[0];
							u = (1 - w) * u;
							badgeA.setU(u);
							badgeA.setU2(w + u);
							badgeA.setOffset(0);
						}
					}).setManager(tweenManager);
				}
			}


			break;

		case 25: // shared loop texture
			if (msg.data != null) {
				if (loopTexture != null) {
					loopTexture.dispose();
				}
				loopTexture = (Texture) msg.data;
				// The shared texture creates only badges that do not exist yet, so widgets built
				// from per-deck textures in 26 and 27 are kept.
				if (badgeB == null) {
					badgeB = new Widget(loopTexture);
					badgeB.setSize(cameraFar,cameraFar);
					// The origin sits at the center of the cameraFar square, so the badge turns
					// about its middle. It is placed the reel's height plus 5 above the reel.
					badgeB.setOrigin(cameraFar/2, cameraFar/2);
					badgeB.setPosition(leftReel.getX(), leftReel.getY(),
							leftReel.getZ() + leftReel.getHeight() + 5);
					badgeB.setOffset(leftReel.getAngle());
				}
					
				if (badgeC == null) {
					badgeC = new Widget(loopTexture);
					badgeC.setSize(cameraFar,cameraFar);
					badgeC.setOrigin(cameraFar/2, cameraFar/2);
					badgeC.setPosition(rightReel.getX(), rightReel.getY(),
							rightReel.getZ() + rightReel.getHeight() + 5);
					badgeC.setOffset(rightReel.getAngle());
				}
			}
			break;

		case 26: // left loop texture
			// Null data falls back to the shared loop texture. If that is null too, badgeB is left
			// as it was.
			if (msg.data != null) {
				if (leftLoopTexture != null) {
					leftLoopTexture.dispose();
				}
				leftLoopTexture = (Texture) msg.data;
				badgeB = new Widget(leftLoopTexture);
				badgeB.setSize(cameraFar,cameraFar);
				badgeB.setOrigin(cameraFar/2, cameraFar/2);
				badgeB.setPosition(leftReel.getX(), leftReel.getY(),
						leftReel.getZ() + leftReel.getHeight() + 5);
				badgeB.setOffset(leftReel.getAngle());
				
			} else if (loopTexture != null) {
				badgeB = new Widget(loopTexture);
				badgeB.setSize(cameraFar,cameraFar);
				badgeB.setOrigin(cameraFar/2, cameraFar/2);
				badgeB.setPosition(leftReel.getX(), leftReel.getY(),
						leftReel.getZ() + leftReel.getHeight() + 5);
				badgeB.setOffset(leftReel.getAngle());
			}
			
			break;

		case 27: // right loop texture
			// Null data falls back to the shared loop texture. If that is null too, badgeC is left
			// as it was.
			if (msg.data != null) {
				if (rightLoopTexture != null) {
					rightLoopTexture.dispose();
				}
				rightLoopTexture = (Texture) msg.data;
				badgeC = new Widget(rightLoopTexture);
				badgeC.setSize(cameraFar,cameraFar);
				badgeC.setOrigin(cameraFar/2, cameraFar/2);
				badgeC.setPosition(rightReel.getX(), rightReel.getY(),
						rightReel.getZ() + rightReel.getHeight() + 5);
				badgeC.setOffset(rightReel.getAngle());
				
			} else if (loopTexture != null) {
				badgeC = new Widget(loopTexture);
				badgeC.setSize(cameraFar, cameraFar);
				badgeC.setOrigin(cameraFar/2, cameraFar/2);
				badgeC.setPosition(rightReel.getX(), rightReel.getY(),
						rightReel.getZ() + rightReel.getHeight() + 5);
				badgeC.setOffset(rightReel.getAngle());
			}
			
			break;

		case 40:
			deskActor.getStage().dispatch(deskActor,
					new Vector3(0, 0, 0),
					new Payload().setCode((short) 3));
			break;

		case 41: // left cue points
			leftChannels = (Channel[]) msg.args;
			// The selection is reset because indexes into the previous cue list no longer apply.
			leftSelection = -1;
			rebuildCurves();
			break;

		case 42: // right cue points
			padsRight = (Channel[]) msg.args;
			pendingIndex = -1;
			rebuildCurves();
			break;

		case 45:
			Caption[] leftCaptions = (Caption[]) msg.args;
			// msg.args must hold at least as many captions as there are knob labels. The first
			// space becomes a line break, and the origin is reset after the text changes size.
			for (int i = 0; i < knobArrayLeft.length; ++ i) {
				Caption text = leftCaptions[i];
				knobArrayLeft[i].setText(text.text.replaceFirst(" ", "\n"));
				knobArrayLeft[i].setOrigin(knobArrayLeft[i].getWidth()/2, knobArrayLeft[i].getHeight()/2);
				if (text.highlighted) {
					leftIndicators[i].setColor(palette.accentOrange);
				} else {
					// A colorIndex outside 1 to 3 leaves the indicator color as it was.
					switch (text.colorIndex) {
					case 1:
						leftIndicators[i].setColor(palette.brightGreen);
						break;
					case 2:
						leftIndicators[i].setColor(palette.brightYellow);
						break;
					case 3:
						leftIndicators[i].setColor(palette.cyan);
						break;
					}
				}
			}

			// msg.data must be a non-null Float here, because unboxing null throws.
			float intensityA = (Float) msg.data;
			float x1 = ledK.getY() + 16;
			// The fill runs from 16 px above the LED's y to 16 px below its top. With y 100 and
			// height 232, intensity 0.5 gives 116 + 200 * 0.5 = 216.
			float x2 = x1 + (ledK.getY() + ledK.getHeight() - 16 - x1) * intensityA;
			barF.setFill(x2);
			tweenManager.addActor(ledM);
			ledM.setHeight(intensityA * spanG);
			break;

		case 46:
			Caption[] rightCaptions = (Caption[]) msg.args;
			for (int i = 0; i < knobArrayRight.length; ++ i) {
				Caption text = rightCaptions[i];
				knobArrayRight[i].setText(text.text.replaceFirst(" ", "\n"));
				knobArrayRight[i].setOrigin(knobArrayRight[i].getWidth()/2, knobArrayRight[i].getHeight()/2);
				if (text.highlighted) {
					rightIndicators[i].setColor(palette.accentOrange);
				} else {
					switch (text.colorIndex) {
					case 1:
						rightIndicators[i].setColor(palette.brightGreen);
						break;
					case 2:
						rightIndicators[i].setColor(palette.brightYellow);
						break;
					case 3:
						rightIndicators[i].setColor(palette.cyan);
						break;
					}
				}
			}

			float intensityB = (Float) msg.data;
			float l1 = ledL.getY() + 26;
			float l2 = l1 + (ledL.getY() + ledL.getHeight() - 16 - l1) * intensityB;
			barG.setFill(l2);
			tweenManager.addActor(ledN);
			ledN.setHeight(intensityB * spanG);
			break;

		case 49:
			headphoneMode = (Integer) msg.data;
			setPairSelected(bufferC, headphoneMode != 0);

			if (headphoneMode == 1 || headphoneMode == 2) {

				haloEffect.setVisible(true);
				// haloHidden stops the slide-in from replaying on every mode 1 or 2 message. It
				// turns true only when the slide-out tween completes.
				if (haloHidden) {
					haloHidden = false;
					Tween.create(haloEffect, 4,
							2)
							.to(camera2.position.x - haloEffect.getWidth() / 2, camera2.position.y, camera2.position.z)
							.from(-haloEffect.getWidth() / 2, centerPanel.getY() + centerPanel.getHeight() * 0.265f, 80)
							.setEasing(Interpolation.pow2)
							.setManager(tweenManager);
				}
				// In modes 1 and 2, msg.args must hold two Booleans followed by two Floats.
				lampE.setActive(((Boolean) msg.args[0]).booleanValue());
				lampF.setActive(((Boolean) msg.args[1]).booleanValue());
				lampE.setColor(lampE.isActive() ? palette.orange : colorB);
				lampF.setColor(lampF.isActive() ? palette.orange : colorB);


				{
					float offsetA = (Float) msg.args[2];
					ControlGroup ctrl = effectGroupA;
					// The group's child 3 must be an Indicator and child 1 a Glow, or the casts
					// fail.
					Indicator meter = (Indicator) ctrl.children.get(3);
					Glow overlay = (Glow) ctrl.children.get(1);

					Slider slider = (Slider) ctrl.getController();
					// The value is set before the visual position and knob offset are read, so the
					// meter and glow follow the new value.
					slider.setValue(offsetA);
					meter.setLevel(slider.getVisualPosition());
					overlay.setIntensity(slider.getKnobOffset());
				}


				{
					float offsetB = (Float) msg.args[3];
					ControlGroup ctrl = this.effectGroupB;
					Indicator meter = (Indicator) ctrl.children.get(3);
					Glow overlay = (Glow) ctrl.children.get(1);

					Slider slider = (Slider) ctrl.getController();
					slider.setValue(offsetB);
					meter.setLevel(slider.getVisualPosition());
					overlay.setIntensity(slider.getKnobOffset());
				}


			} else if (headphoneMode == 3) {
				// Mode 3 hides the crossfader controls and leaves the halo as it is.
				crossfader.setVisible(false);
				barC.setAlpha(0);
				leftFader.setAlpha(0);
				rightFader.setAlpha(0);
			} else {
				haloEffect.setVisible(false);

				if (!haloHidden) {
					Tween.create(haloEffect, 4,
							0.5f)
							.from(camera2.position.x - haloEffect.getWidth() / 2, camera2.position.y, camera2.position.z)
							.setEasing(Interpolation.pow2Out)
							.setCallback(new TweenCallback() {
								@Override
								public void onComplete(Tween tween) {
									haloHidden = true;
								}
							})
							.setManager(tweenManager);
				}

				// This restores the crossfader only when mode 3 had hidden it.
				if (!crossfader.isVisible()) {
					crossfader.setVisible(true);
					barC.setAlpha(1);
					leftFader.setAlpha(1);
					rightFader.setAlpha(1);
				}
			}
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}


	@Override
	public void unloadAssets() {

		if (deskAtlas != null)
			deskAtlas.dispose();
		// Fields are nulled after disposal so a second call disposes nothing twice.
		deskAtlas = null;

		if (roomAtlas != null)
			roomAtlas.dispose();
		roomAtlas = null;
		
		if (leftWaveTexture != null)
			leftWaveTexture.dispose();
		leftWaveTexture  = null;
		
		if (rightWaveTexture != null)
			rightWaveTexture.dispose();
		rightWaveTexture = null;
		System.out.println("Unloaded Desk Screen Assets -  dispose() is calling");
	}


	private void rebuildCurves() {

		// Each call rebuilds the cue widgets of both decks, so leftChannels and padsRight must
		// both be non-null by then.
		buttons.clear();
		TextureRegion mark = Util.inset(skinAtlas.findRegion("whitebox64"), 30);
		Widget marker = null;
		// One cue widget serves the whole deck. Each marker section moves it, so it ends at the
		// last marker and is added to buttons once per marker.
		Widget start = new Widget(skinAtlas.createSprite("curcue"));
		for (int i = 0; i < leftChannels.length; ++ i) {
			Channel section = leftChannels[i];
			// Sections with a negative start are skipped.
			if (!(section.start < 0)) {
				marker = new Widget(mark);
				if (section.hasEnd) {
					marker.setOrigin(0,0);
					marker.setSize((float) ((section.end - section.start) *
							pixelScale / durationA) , leftTimeline.getHeight());
					marker.setColor(palette.translucentWhite);
				} else {
					marker.setHeight(leftTimeline.getHeight());
					marker.setDepth(0);
					marker.setColor(palette.white);
				}

				// Time maps to pixels as start * pixelScale / durationA. With pixelScale 400 and
				// durationA 200, a start of 50 sits 100 px right of indicatorA. A durationA of
				// zero makes the result infinite or NaN.
				marker.setPosition((float) (indicatorA.getX() + section.start *
						pixelScale / durationA), leftTimeline.getY(), indicatorA.getZ() + 2);
				if (section.isMarker) {
					start.setDepth(0);
					start.setPosition(marker.getX(), leftTimeline.getY() - start.getHeight(), marker.getZ());
					start.setColor(palette.accentAlt);
					buttons.add(start);
				}
				buttons.add(marker);
			}
		}

		Widget end = new Widget(skinAtlas.createSprite("curcue"));
		for (int i = 0; i < padsRight.length; ++ i) {
			Channel section = padsRight[i];
			if (!(section.start < 0)) {
				marker = new Widget(mark);
				if (section.hasEnd) {
					marker.setOrigin(0,0);
					marker.setSize((float) ((section.end -
							section.start) * pixelScale / durationB), panelD.getHeight());
				} else {
					marker.setHeight(panelD.getHeight());
					marker.setDepth(0);
				}
				marker.setColor(palette.white);
				marker.setPosition((float) (indicatorB.getX() + section.start *
						pixelScale / durationB), panelD.getY(), indicatorB.getZ()+2);
				if (section.isMarker) {
					end.setDepth(0);
					end.setPosition(marker.getX(), leftTimeline.getY() - end.getHeight(), marker.getZ());
					end.setColor(palette.accentAlt);
					buttons.add(end);
				}
				buttons.add(marker);
			}
		}

	}


	private void setLabelAsync(final TextLabel label,
			final String text, final float width) {
		// A null text posts no task.
		if (text != null) {
			taskRunner.post(new TaskRunner.Task() {
				@Override
				public void run() {
					// The task reads label, text and width back from args in the order given to
					// withArgs.
					Object[] args = (Object[]) args();
					TextLabel target = (TextLabel) args[0];
					target.setText((String) args[1]);
					Util.fit(target, (Float) args[2]);
				}
			}.withArgs(new Object[] {label, text, width}));
		}
	}


}
