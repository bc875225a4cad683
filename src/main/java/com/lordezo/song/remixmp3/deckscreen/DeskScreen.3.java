package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lordezo.song.remixmp3.pad.Pad;
import com.lannedor.scene.Actor;
import com.lannedor.scene.Bounds;
import com.lannedor.scene.Control;
import com.lannedor.scene.Group;
import com.lannedor.scene.Layer;
import com.lannedor.scene.Node;
import com.lannedor.scene.Panel;
import com.lannedor.screen.Culler;
import com.lannedor.tween.Timeline;
import com.lannedor.tween.Tween;
import com.lannedor.tween.TweenManager;
import com.lannedor.widget.Effect;
import com.lannedor.widget.Reel;
import com.lordezo.song.remixmp3.deckscreen.Slider;

import java.util.ArrayList;

public class DeskScreen extends BaseScreen {
	Culler culler;
	Bounds bounds;
	Layer faderA;
	Layer groupOneLayer;
	Layer groupTwoLayer;
	Layer groupThreeLayer;
	Layer groupFourLayer;
	Layer groupFiveLayer;
	Node groupOneNode;
	Node groupTwoNode;
	Node[] groupThreeNodes;
	Node[] groupFourNodes;
	Slider leftSlider;
	Slider rightSlider;
	Slider crossfader;
	Control sliderBase;
	Control mixerFrame;
	Control mixerPanel;
	Control leftMeter;
	Reel leftReel;
	Reel rightReel;
	Effect effectTwelve;
	Effect leftCueButton;
	Effect leftPlayButton;
	Control rightMeter;
	Control leftFill;
	Control rightFill;
	Control leftTrack;
	Control rightTrack;
	Control leftHighlight;
	Control rightHighlight;
	Control mixerLabel;
	Effect effectOne;
	Effect effectTwo;
	Effect effectThree;
	Effect effectFour;
	Effect effectAux;
	Effect effectFive;
	Effect effectSix;
	Effect effectSeven;
	Effect effectEight;
	Effect effectNine;
	Effect effectTen;
	Effect effectEleven;
	Effect effectA;
	Effect effectB;
	Effect effectC;
	Effect effectD;
	Effect effectG;
	Effect effectH;
	Effect rightCueButton;
	Effect rightPlayButton;
	Effect effectQ;
	Effect effectR;
	Tween pulseTween;
	Tween blinkTween;
	Control popupControl;
	Panel popupPanel;
	Node popupNode;
	Palette palette;
	Control extraBadge;
	Node leftMarker;
	Node rightMarker;
	Group leftGroup;
	int leftCueMode;
	int hoverIndex;
	Tween leftCueTween;
	Tween leftHoldTween;
	Tween leftFastCueTween;
	Tween rightCueTween;
	Tween rightHoldTween;
	Tween rightFastCueTween;
	Control badgeA;
	Control badgeB;
	Control badgeC;
	Control[] sceneryControls;
	Control backdropA;
	Control backdropB;
	Control backdropC;
	boolean leftCueBlink;
	boolean leftCueHold;
	boolean rightCueBlink;
	boolean rightCueHold;
	Group rightGroup;
	float deltaTime;
	float totalTime;
	int count;
	PerspectiveCamera camera;
	Environment environment;
	DirectionalLight sunLight;
	Vector3 cameraAngles;
	Vector3 dragOffsetA;
	Vector3 anchorPoint;
	Vector3 anchorOffset;
	Vector3 cameraOffset;
	public float frameTime = 0.016666668f;
	float pendingTime = 0.0f;
	float elapsed = 0.0f;
	Vector3 tempVector = new Vector3();
	Vector3 tempVectorB = new Vector3();
	int frameCount = 0;
	boolean isPressed = false;
	ArrayList<Actor> actors;
	ArrayList<Node> nodes;
	ArrayList<Actor> groupOneActors;
	ArrayList<Actor> groupTwoActors;
	ArrayList<Actor> groupThreeActors;
	ArrayList<Actor> groupFourActors;
	private boolean groupOneHidden;
	private boolean groupTwoHidden;
	private boolean groupThreeHidden;
	private boolean groupFourHidden;
	private boolean groupFiveHidden;
	ArrayList<Actor> backActors;
	ArrayList<Actor> frontActors;
	private float lastProgressValue;
	Effect[] groupsA;
	Effect[] groupsB;
	double leftElapsed;
	double rightElapsed;
	Color accentColor;
	boolean hasFocus;
	boolean rightHasFocus;
	int leftMode;
	int rightMode;
	int shownLeftMode;
	int shownRightMode;
	float leftScale;
	float rightScale;
	Pad[] leftChannels;
	Pad[] padsRight;
	ArrayList<Control> extraControls;
	boolean actorsHidden;
	boolean hasTrail;
	boolean rightHasTrail;
	float lastTapTime;
	
	/**
	 * Tracks a dragged point and sums how far the drag has turned around a pivot.
	 */
	public class DragInertia {
		Vector3 position;
		float accumulated = 0.0f;
		float delta = 0.0f;
		
		DragInertia(Vector3 start) {
			// Copies start so later changes to the caller's vector do not move the stored
			// position.
			this.position = new Vector3();
			this.position.set(start);
		}
		
		/**
		 * Turns a drag step into a signed turn around (pivotX, pivotY). Horizontal motion counts
		 * negative above the pivot and positive at or below it. Vertical motion counts positive
		 * right of the pivot and negative at or left of it. Each unit is worth 0.4, so moving from
		 * (10, 50) to (20, 50) with pivot (0, 0) gives delta -4.
		 */
		public void update(Vector3 target, float pivotX, float pivotY) {
			float dx = target.x - this.position.x;
			float dy = target.y - this.position.y;
			// delta holds only this call's step, while accumulated keeps the running total across
			// calls.
			this.delta = 0.0f;
			if(dx != 0.0f) {
				if(this.position.y > pivotY) {
					this.delta = this.delta - dx * 0.4f;
				} else {
					this.delta = this.delta + dx * 0.4f;
				}
			}
			
			if(dy != 0.0f) {
				if(this.position.x > pivotX) {
					this.delta = this.delta + dy * 0.4f;
				} else {
					this.delta = this.delta - dy * 0.4f;
				}
			}
			
			this.accumulated = this.accumulated + this.delta;
			// The next call measures from here, so each update sees only the movement since the
			// previous one.
			this.position.set(target);
		}
	}

	@Override
	public void render(float delta) {
		this.deltaTime = delta;
		Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		// Clears both the colour and depth buffers (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT).
		Gdx.gl.glClear(16640);
		boolean cameraMoved = false;
		// libGDX key codes. The up and down arrows tilt cameraAngles.x one degree per frame within
		// 0 to 80, and up wins when both are held.
		if (Gdx.input.isKeyPressed(19)) {
			if (this.cameraAngles.x < 80.0F) {
				++this.cameraAngles.x;
				cameraMoved = true;
			}
		} else if (Gdx.input.isKeyPressed(20) && this.cameraAngles.x > 0.0F) {
			--this.cameraAngles.x;
			cameraMoved = true;
		}

		// The left and right arrows turn cameraAngles.z one degree per frame, wrapping through 0
		// and 360.
		if (Gdx.input.isKeyPressed(21)) {
			--this.cameraAngles.z;
			if (this.cameraAngles.z < 0.0F) {
				this.cameraAngles.z = 360.0F;
			}

			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(22)) {
			++this.cameraAngles.z;
			if (this.cameraAngles.z > 360.0F) {
				this.cameraAngles.z = 0.0F;
			}

			cameraMoved = true;
		}

		float limit;
		// EQUALS and MINUS move anchorPoint.z by 10 per frame with no limit.
		if (Gdx.input.isKeyPressed(70)) {
			limit = this.anchorPoint.z - 10.0F;
			this.anchorPoint.z = limit;
			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(69)) {
			limit = this.anchorPoint.z + 10.0F;
			this.anchorPoint.z = limit;
			cameraMoved = true;
		}

		// A and D move anchorPoint.x by 10, clamped to plus or minus half the bounds width.
		if (Gdx.input.isKeyPressed(29)) {
			limit = this.anchorPoint.x - 10.0F;
			this.anchorPoint.x = limit;
			limit = -this.bounds.halfWidth();
			if (this.anchorPoint.x < limit) {
				this.anchorPoint.x = limit;
			}

			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(32)) {
			limit = this.anchorPoint.x + 10.0F;
			this.anchorPoint.x = limit;
			limit = this.bounds.halfWidth();
			if (this.anchorPoint.x > limit) {
				this.anchorPoint.x = limit;
			}

			cameraMoved = true;
		}

		// S and W move anchorPoint.y by 10, clamped from one half-height below the bounds centre
		// to two half-heights above it. Example: centerY 100 and halfHeight 50 give a range of 50
		// to 200.
		if (Gdx.input.isKeyPressed(47)) {
			limit = this.anchorPoint.y - 10.0F;
			this.anchorPoint.y = limit;
			limit = this.bounds.centerY() - this.bounds.halfHeight();
			if (this.anchorPoint.y < limit) {
				this.anchorPoint.y = limit;
			}

			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(51)) {
			limit = this.anchorPoint.y + 10.0F;
			this.anchorPoint.y = limit;
			limit = this.bounds.centerY() + this.bounds.halfHeight() * 2.0F;
			if (this.anchorPoint.y > limit) {
				this.anchorPoint.y = limit;
			}

			cameraMoved = true;
		}

		// The camera is rebuilt only on frames where a key changed something.
		if (cameraMoved) {
			this.updateCamera();
		}

		// The light points from the camera toward the look-at target, so it follows the view.
		this.sunLight.setDirection((new Vector3()).set(this.dragOffsetA).sub(this.camera.position));
		this.camera.lookAt(this.dragOffsetA);
		// Must come after lookAt so the camera matrices used by the batch include the new
		// direction.
		this.camera.update();
		this.modelBatch.prepare(true);
		this.modelBatch.begin(this.camera);
		
		Control control;
		// count is a field shared by every loop in this method, so none of these loops may nest.
		for (this.count = 0; this.count < this.sceneryControls.length; ++this.count) {
			control = this.sceneryControls[this.count];
			boolean visible;
			// Scenery outside the camera view is skipped; the backdrops below are always drawn.
			if (this.culler.isInView(this.camera, control)) {
				visible = true;
			} else {
				visible = false;
			}

			if (visible) {
				control.render(this.modelBatch, this.environment);
			}
		}

		this.backdropA.render(this.modelBatch, this.environment);
		this.backdropB.render(this.modelBatch, this.environment);
		this.backdropC.render(this.modelBatch, this.environment);
		this.faderA.update(this.deltaTime);
		if (!this.actorsHidden) {
			for (this.count = 0; this.count < this.actors.size(); ++this.count) {
				Actor actor = this.actors.get(this.count);
				actor.render(this.modelBatch, this.environment);
			}
		}

		// Tints are applied only when the mode changes, so a pad's loaded or looped state changing
		// under an unchanged mode is not shown until the next mode change. Modes 0 and 2 colour
		// each of the first four pads red when not loaded, yellow when looped, else green. Mode 1
		// turns all four red. Mode 1 reds effectG's second layer and mode 2 reds effectH's.
		// leftChannels and groupsA need at least four entries.
		if (this.shownLeftMode != this.leftMode) {
			switch (this.leftMode) {
				case 0:
					if (!this.leftChannels[0].isLoaded()) {
						this.tintPairIfActive(groupsA[0], this.palette.red);
					} else if (this.leftChannels[0].looped) {
						this.tintPairIfActive(groupsA[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[0], this.palette.green);
					}

					if (!this.leftChannels[1].isLoaded()) {
						this.tintPairIfActive(groupsA[1], this.palette.red);
					} else if (this.leftChannels[1].looped) {
						this.tintPairIfActive(groupsA[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[1], this.palette.green);
					}

					if (!this.leftChannels[2].isLoaded()) {
						this.tintPairIfActive(groupsA[2], this.palette.red);
					} else if (this.leftChannels[2].looped) {
						this.tintPairIfActive(groupsA[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[2], this.palette.green);
					}

					if (!this.leftChannels[3].isLoaded()) {
						this.tintPairIfActive(groupsA[3], this.palette.red);
					} else if (this.leftChannels[3].looped) {
						this.tintPairIfActive(groupsA[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[3], this.palette.green);
					}

					this.effectG.layers.get(1).setColor(this.accentColor);
					this.effectH.layers.get(1).setColor(this.accentColor);
					break;
				case 1:
					this.tintPairIfActive(groupsA[0], this.palette.red);
					this.tintPairIfActive(groupsA[1], this.palette.red);
					this.tintPairIfActive(groupsA[2], this.palette.red);
					this.tintPairIfActive(groupsA[3], this.palette.red);
					this.effectG.layers.get(1).setColor(this.palette.red);
					this.effectH.layers.get(1).setColor(this.accentColor);
					break;
				case 2:
					if (!this.leftChannels[0].isLoaded()) {
						this.tintPairIfActive(groupsA[0], this.palette.red);
					} else if (this.leftChannels[0].looped) {
						this.tintPairIfActive(groupsA[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[0], this.palette.green);
					}

					if (!this.leftChannels[1].isLoaded()) {
						this.tintPairIfActive(groupsA[1], this.palette.red);
					} else if (this.leftChannels[1].looped) {
						this.tintPairIfActive(groupsA[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[1], this.palette.green);
					}

					if (!this.leftChannels[2].isLoaded()) {
						this.tintPairIfActive(groupsA[2], this.palette.red);
					} else if (this.leftChannels[2].looped) {
						this.tintPairIfActive(groupsA[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[2], this.palette.green);
					}

					if (!this.leftChannels[3].isLoaded()) {
						this.tintPairIfActive(groupsA[3], this.palette.red);
					} else if (this.leftChannels[3].looped) {
						this.tintPairIfActive(groupsA[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsA[3], this.palette.green);
					}

					this.effectG.layers.get(1).setColor(this.accentColor);
					this.effectH.layers.get(1).setColor(this.palette.red);
					break;
				default:
					break;
			}

			// Recorded even for an unknown mode, which keeps the old tints and is not retried.
			this.shownLeftMode = this.leftMode;
		}

		// Mirrors the left deck with padsRight, groupsB, effectQ and effectR.
		if (this.shownRightMode != this.rightMode) {
			switch (this.rightMode) {
				case 0:
					if (!this.padsRight[0].isLoaded()) {
						this.tintPairIfActive(groupsB[0], this.palette.red);
					} else if (this.padsRight[0].looped) {
						this.tintPairIfActive(groupsB[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[0], this.palette.green);
					}

					if (!this.padsRight[1].isLoaded()) {
						this.tintPairIfActive(groupsB[1], this.palette.red);
					} else if (this.padsRight[1].looped) {
						this.tintPairIfActive(groupsB[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[1], this.palette.green);
					}

					if (!this.padsRight[2].isLoaded()) {
						this.tintPairIfActive(groupsB[2], this.palette.red);
					} else if (this.padsRight[2].looped) {
						this.tintPairIfActive(groupsB[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[2], this.palette.green);
					}

					if (!this.padsRight[3].isLoaded()) {
						this.tintPairIfActive(groupsB[3], this.palette.red);
					} else if (this.padsRight[3].looped) {
						this.tintPairIfActive(groupsB[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[3], this.palette.green);
					}

					this.effectQ.layers.get(1).setColor(this.accentColor);
					this.effectR.layers.get(1).setColor(this.accentColor);
					break;
				case 1:
					this.tintPairIfActive(groupsB[0], this.palette.red);
					this.tintPairIfActive(groupsB[1], this.palette.red);
					this.tintPairIfActive(groupsB[2], this.palette.red);
					this.tintPairIfActive(groupsB[3], this.palette.red);
					this.effectQ.layers.get(1).setColor(this.palette.red);
					this.effectR.layers.get(1).setColor(this.accentColor);
					break;
				case 2:
					if (!this.padsRight[0].isLoaded()) {
						this.tintPairIfActive(groupsB[0], this.palette.red);
					} else if (this.padsRight[0].looped) {
						this.tintPairIfActive(groupsB[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[0], this.palette.green);
					}

					if (!this.padsRight[1].isLoaded()) {
						this.tintPairIfActive(groupsB[1], this.palette.red);
					} else if (this.padsRight[1].looped) {
						this.tintPairIfActive(groupsB[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[1], this.palette.green);
					}

					if (!this.padsRight[2].isLoaded()) {
						this.tintPairIfActive(groupsB[2], this.palette.red);
					} else if (this.padsRight[2].looped) {
						this.tintPairIfActive(groupsB[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[2], this.palette.green);
					}

					if (!this.padsRight[3].isLoaded()) {
						this.tintPairIfActive(groupsB[3], this.palette.red);
					} else if (this.padsRight[3].looped) {
						this.tintPairIfActive(groupsB[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(groupsB[3], this.palette.green);
					}

					this.effectQ.layers.get(1).setColor(this.accentColor);
					this.effectR.layers.get(1).setColor(this.palette.red);
					break;
				default:
					break;
			}

			this.shownRightMode = this.rightMode;
		}

		// Blink takes priority over hold. Each tween is created once, on first need, and is only
		// advanced while its state is on, so otherwise it pauses mid-cycle. Colour follows the
		// yoyo direction: yellow while reversed, darkGreen while forward.
		if (this.leftCueBlink) {
			if (this.leftCueTween == null) {
				this.leftCueTween = Tween.create(this.effectA, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
					@Override
					public void onComplete(Tween tween) {
					}

					@Override
					public void onEvent(Tween tween, int type) {
						super.onEvent(tween, type);
						Color color;
						if (tween.isReversed()) {
							color = DeskScreen.this.palette.yellow;
						} else {
							color = DeskScreen.this.palette.darkGreen;
						}

						DeskScreen.this.effectA.setColor(color);
						DeskScreen.this.effectB.setColor(color);
					}
				}).addToTimeline((Timeline) null);
			}

			// leftCueMode 0 blinks effectA and effectB together on the 0.4 tween. Any other value
			// uses a 0.2 tween that blinks one of them and holds the other at darkGreen.
			if (this.leftCueMode == 0) {
				this.leftCueTween.update(this.deltaTime);
			} else {
				if (this.leftFastCueTween == null) {
					this.leftFastCueTween = Tween.create(this.effectA, -1, 0.2F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
						@Override
						public void onComplete(Tween tween) {
						}

						@Override
						public void onEvent(Tween tween, int type) {
							super.onEvent(tween, type);
							Color color;
							if (tween.isReversed()) {
								color = DeskScreen.this.palette.yellow;
							} else {
								color = DeskScreen.this.palette.darkGreen;
							}

							// Mode 1 blinks effectA; every other non-zero mode blinks effectB.
							if (DeskScreen.this.leftCueMode == 1) {
								DeskScreen.this.effectA.setColor(color);
								DeskScreen.this.effectB.setColor(DeskScreen.this.palette.darkGreen);
							} else {
								DeskScreen.this.effectA.setColor(DeskScreen.this.palette.darkGreen);
								DeskScreen.this.effectB.setColor(color);
							}

						}
					}).addToTimeline((Timeline) null);
				}

				this.leftFastCueTween.update(this.deltaTime);
			}
		} else if (this.leftCueHold) {
			// Hold blinks effectA while effectB stays steady yellow.
			if (this.leftHoldTween == null) {
				this.leftHoldTween = Tween.create(this.effectA, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
					@Override
					public void onComplete(Tween tween) {
					}

					@Override
					public void onEvent(Tween tween, int type) {
						super.onEvent(tween, type);
						Color color;
						if (tween.isReversed()) {
							color = DeskScreen.this.palette.yellow;
						} else {
							color = DeskScreen.this.palette.darkGreen;
						}

						DeskScreen.this.effectA.setColor(color);
						DeskScreen.this.effectB.setColor(DeskScreen.this.palette.yellow);
					}
				}).addToTimeline((Timeline) null);
			}

			this.leftHoldTween.update(this.deltaTime);
		}

		if (this.rightCueBlink) {
			if (this.rightCueTween == null) {
				this.rightCueTween = Tween.create(this.effectC, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
					@Override
					public void onComplete(Tween tween) {
					}

					@Override
					public void onEvent(Tween tween, int type) {
						super.onEvent(tween, type);
						Color color;
						if (tween.isReversed()) {
							color = DeskScreen.this.palette.yellow;
						} else {
							color = DeskScreen.this.palette.darkGreen;
						}

						DeskScreen.this.effectC.setColor(color);
						DeskScreen.this.effectD.setColor(color);
					}
				}).addToTimeline((Timeline) null);
			}

			// hoverIndex plays the role leftCueMode has on the left deck: 0 uses the slower tween,
			// 1 blinks effectC, and other values blink effectD.
			if (this.hoverIndex == 0) {
				this.rightCueTween.update(this.deltaTime);
			} else {
				if (this.rightFastCueTween == null) {
					this.rightFastCueTween = Tween.create(this.effectC, -1, 0.2F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
						@Override
						public void onComplete(Tween tween) {
						}

						@Override
						public void onEvent(Tween tween, int type) {
							super.onEvent(tween, type);
							Color color;
							if (tween.isReversed()) {
								color = DeskScreen.this.palette.yellow;
							} else {
								color = DeskScreen.this.palette.darkGreen;
							}

							if (DeskScreen.this.hoverIndex == 1) {
								DeskScreen.this.effectC.setColor(color);
								DeskScreen.this.effectD.setColor(DeskScreen.this.palette.darkGreen);
							} else {
								DeskScreen.this.effectC.setColor(DeskScreen.this.palette.darkGreen);
								DeskScreen.this.effectD.setColor(color);
							}

						}
					}).addToTimeline((Timeline) null);
				}

				this.rightFastCueTween.update(this.deltaTime);
			}
		} else if (this.rightCueHold) {
			if (this.rightHoldTween == null) {
				this.rightHoldTween = Tween.create(this.effectC, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
					@Override
					public void onComplete(Tween tween) {
					}

					@Override
					public void onEvent(Tween tween, int type) {
						super.onEvent(tween, type);
						Color color;
						if (tween.isReversed()) {
							color = DeskScreen.this.palette.yellow;
						} else {
							color = DeskScreen.this.palette.darkGreen;
						}

						DeskScreen.this.effectC.setColor(color);
						DeskScreen.this.effectD.setColor(DeskScreen.this.palette.yellow);
					}
				}).addToTimeline((Timeline) null);
			}

			this.rightHoldTween.update(this.deltaTime);
		}

		// Left wheel / reel animation
		Object leftState = AppBridge.handler.request(45, (Object) null);
		float angle;
		// A null reply skips this deck for the frame. Otherwise the reply is read as an array of
		// elapsed (Double), focus (Boolean) and volume (Float), in that order; other element types
		// throw ClassCastException.
		if (leftState != null) {
			Object[] values = (Object[]) ((Object[]) leftState);
			this.leftElapsed = ((Double) values[0]).doubleValue();
			this.hasFocus = ((Boolean) values[1]).booleanValue();
			// Without a trail the reel moves 10% of the way to its target angle each frame; with a
			// trail it jumps straight there. The target is -360 degrees per leftScale of elapsed
			// time. Example: elapsed 3, leftScale 2 and current angle -500 give a target of -540
			// and a new angle of -504.
			if (!this.hasTrail) {
				// ease the reel towards the playback position
				angle = (float) ((double) this.leftReel.getAngle() + 0.1D * (this.leftElapsed / (double) this.leftScale * -360.0D - (double) this.leftReel.getAngle()));
				// A leftScale of zero makes the target infinite or NaN; such a frame leaves the
				// reel and badgeB where they are.
				if (!Float.isNaN(angle) && !Float.isInfinite(angle)) {
					this.leftReel.setAngle(angle);
					if (this.badgeB != null) {
						this.badgeB.setAngle(this.leftReel.getAngle());
					}
				}
			} else {
				this.leftReel.setAngle((float) this.leftElapsed / this.leftScale * -360.0f);
				if (this.badgeB != null) {
					this.badgeB.setAngle(this.leftReel.getAngle());
				}
			}

			// Volume is applied on every non-null reply, whichever reel branch ran.
			this.setLeftVolume(((Float) values[2]).floatValue());
		}

		// Right wheel / reel animation
		Object rightState = AppBridge.handler.request(46, (Object) null);
		// Same layout and easing as the left deck, using rightScale, rightHasTrail and badgeC.
		if (rightState != null) {
			Object[] values = (Object[]) ((Object[]) rightState);
			this.rightElapsed = ((Double) values[0]).doubleValue();
			this.rightHasFocus = ((Boolean) values[1]).booleanValue();
			if (!this.rightHasTrail) {
				angle = (float) ((double) this.rightReel.getAngle() + 0.1D * (this.rightElapsed / (double) this.rightScale * -360.0D - (double) this.rightReel.getAngle()));
				if (!Float.isNaN(angle) && !Float.isInfinite(angle)) {
					this.rightReel.setAngle(angle);
					if (this.badgeC != null) {
						this.badgeC.setAngle(this.rightReel.getAngle());
					}
				}
			} else {
				this.rightReel.setAngle((float) this.rightElapsed / this.rightScale * -360.0f);
				if (this.badgeC != null) {
					this.badgeC.setAngle(this.rightReel.getAngle());
				}
			}

			this.setRightVolume(((Float) values[2]).floatValue());
		}

		// One tween, created on the first frame, drives the cue buttons of both decks.
		if (this.blinkTween == null) {
			this.blinkTween = Tween.create(this.leftCueButton, -1, 0.5F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
				@Override
				public void onEvent(Tween tween, int type) {
					super.onEvent(tween, type);
					Color color;
					if (tween.isReversed()) {
						color = DeskScreen.this.palette.blinkOnColor;
					} else {
						color = DeskScreen.this.palette.blinkOffColor;
					}

					// A focused deck whose play button is hidden shows a steady blinkOnColor cue;
					// otherwise the cue blinks.
					if (DeskScreen.this.hasFocus && !DeskScreen.this.leftPlayButton.isVisible()) {
						DeskScreen.this.applyEffectColor(DeskScreen.this.leftCueButton, DeskScreen.this.palette.blinkOnColor, DeskScreen.this.leftCueButton.isVisible());
					} else {
						DeskScreen.this.applyEffectColor(DeskScreen.this.leftCueButton, color, DeskScreen.this.leftCueButton.isVisible());
					}

					if (DeskScreen.this.rightHasFocus && !DeskScreen.this.rightPlayButton.isVisible()) {
						DeskScreen.this.applyEffectColor(DeskScreen.this.rightCueButton, DeskScreen.this.palette.blinkOnColor, DeskScreen.this.rightCueButton.isVisible());
					} else {
						DeskScreen.this.applyEffectColor(DeskScreen.this.rightCueButton, color, DeskScreen.this.rightCueButton.isVisible());
					}
				}

				@Override
				public void onComplete(Tween tween) {
				}
			}).addToTimeline((Timeline) null);
		}

		this.blinkTween.update(this.deltaTime);
		if (this.pulseTween == null) {
			this.pulseTween = Tween.create(this.leftPlayButton, -1, 0.3F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
				@Override
				public void onEvent(Tween tween, int type) {
					super.onEvent(tween, type);
					Color color;
					if (tween.isReversed()) {
						color = DeskScreen.this.palette.pulseOnColor;
					} else {
						color = DeskScreen.this.palette.pulseOffColor;
					}

					// A focused deck, or one whose elapsed time equals the first assigned pad's
					// cuePosition, shows a steady pulseOnColor; otherwise the play button pulses.
					// The test is exact double equality, so a position merely near the cue still
					// pulses.
					if (!DeskScreen.this.hasFocus) {
						// only the first assigned pad is compared with the playback position
						boolean atCue = false;
						for (int index = 0; index < DeskScreen.this.leftChannels.length; index++) {
							Pad pad = DeskScreen.this.leftChannels[index];
							if (pad.assigned) {
								atCue = DeskScreen.this.leftElapsed == pad.cuePosition;
								break;
							}
						}

						if (!atCue) {
							DeskScreen.this.applyEffectColor(DeskScreen.this.leftPlayButton, color, DeskScreen.this.leftPlayButton.isVisible());
						} else {
							DeskScreen.this.applyEffectColor(DeskScreen.this.leftPlayButton, DeskScreen.this.palette.pulseOnColor, DeskScreen.this.leftPlayButton.isVisible());
						}
					} else {
						DeskScreen.this.applyEffectColor(DeskScreen.this.leftPlayButton, DeskScreen.this.palette.pulseOnColor, DeskScreen.this.leftPlayButton.isVisible());
					}

					if (!DeskScreen.this.rightHasFocus) {
						boolean atCue = false;
						for (int index = 0; index < DeskScreen.this.padsRight.length; index++) {
							Pad pad = DeskScreen.this.padsRight[index];
							if (pad.assigned) {
								atCue = DeskScreen.this.rightElapsed == pad.cuePosition;
								break;
							}
						}

						if (!atCue) {
							DeskScreen.this.applyEffectColor(DeskScreen.this.rightPlayButton, color, DeskScreen.this.rightPlayButton.isVisible());
							// These returns only end this callback, since the right button is the
							// last one coloured.
							return;
						}

						DeskScreen.this.applyEffectColor(DeskScreen.this.rightPlayButton, DeskScreen.this.palette.pulseOnColor, DeskScreen.this.rightPlayButton.isVisible());
						return;
					}

					DeskScreen.this.applyEffectColor(DeskScreen.this.rightPlayButton, DeskScreen.this.palette.pulseOnColor, DeskScreen.this.rightPlayButton.isVisible());
				}

				@Override
				public void onComplete(Tween tween) {
				}
			}).addToTimeline((Timeline) null);
		}

		this.pulseTween.update(this.deltaTime);
		for (this.count = 0; this.count < this.backActors.size(); ++this.count) {
			Actor actor = this.backActors.get(this.count);
			actor.update(this.deltaTime);
			actor.render(this.modelBatch, this.environment);
		}

		for (this.count = 0; this.count < this.extraControls.size(); ++this.count) {
			Actor actor = this.extraControls.get(this.count);
			actor.update(this.deltaTime);
			actor.render(this.modelBatch, this.environment);
		}

		// resize the fills on both sides of the crossfader when it moves
		if (this.lastProgressValue != this.crossfader.getValue()) {
			this.lastProgressValue = this.crossfader.getValue();
			// offset is how far the crossfader sits from the base position, and the side it moves
			// toward has its fill shortened from the full 155. A value 20 past the base gives left
			// 135 and right 155; 30 short of it gives left 155 and right 125.
			float offset = this.lastProgressValue - this.sliderBase.getPosition();
			if (offset > 0.0F) {
				this.leftFill.setLength(155.0F - offset);
				this.rightFill.setLength(155.0F);
			} else {
				this.leftFill.setLength(155.0F);
				this.rightFill.setLength(155.0F + offset);
			}

			this.leftFill.update(0.0F);
			this.rightFill.update(0.0F);
		}

		this.sliderBase.render(this.modelBatch, this.environment);
		this.leftTrack.render(this.modelBatch, this.environment);
		this.rightTrack.render(this.modelBatch, this.environment);
		if (this.leftHighlight.isVisible()) {
			this.leftHighlight.update(0.0F);
			this.leftHighlight.render(this.modelBatch, this.environment);
		}

		this.leftFill.render(this.modelBatch, this.environment);
		this.rightFill.render(this.modelBatch, this.environment);
		this.mixerFrame.render(this.modelBatch, this.environment);
		this.mixerPanel.render(this.modelBatch, this.environment);
		if (this.rightHighlight.isVisible()) {
			this.rightHighlight.update(0.0F);
			this.rightHighlight.render(this.modelBatch, this.environment);
		}

		this.leftMeter.update(this.deltaTime);
		this.rightMeter.update(this.deltaTime);
		this.leftMeter.render(this.modelBatch, this.environment);
		this.rightMeter.render(this.modelBatch, this.environment);
		this.mixerLabel.render(this.modelBatch, this.environment);
		this.leftSlider.update(this.deltaTime);
		this.rightSlider.update(this.deltaTime);
		this.crossfader.update(this.deltaTime);
		this.leftSlider.render(this.modelBatch, this.environment);
		this.rightSlider.render(this.modelBatch, this.environment);
		this.crossfader.render(this.modelBatch, this.environment);
		this.effectAux.update(this.deltaTime);
		this.effectAux.render(this.modelBatch, this.environment);
		this.effectSeven.update(this.deltaTime);
		this.effectEight.update(this.deltaTime);
		this.effectOne.update(this.deltaTime);
		this.effectTwo.update(this.deltaTime);
		this.effectFive.update(this.deltaTime);
		this.effectSix.update(this.deltaTime);
		this.effectThree.update(this.deltaTime);
		this.effectFour.update(this.deltaTime);
		this.effectNine.update(this.deltaTime);
		this.effectTen.update(this.deltaTime);
		this.effectEleven.update(this.deltaTime);
		this.effectTwelve.update(this.deltaTime);
		this.effectSeven.render(this.modelBatch, this.environment);
		this.effectEight.render(this.modelBatch, this.environment);
		this.effectOne.render(this.modelBatch, this.environment);
		this.effectTwo.render(this.modelBatch, this.environment);
		this.effectFive.render(this.modelBatch, this.environment);
		this.effectSix.render(this.modelBatch, this.environment);
		this.effectThree.render(this.modelBatch, this.environment);
		this.effectFour.render(this.modelBatch, this.environment);
		this.effectNine.render(this.modelBatch, this.environment);
		this.effectTen.render(this.modelBatch, this.environment);
		this.effectEleven.render(this.modelBatch, this.environment);
		this.effectTwelve.render(this.modelBatch, this.environment);
		if (!this.groupOneHidden) {
			this.groupOneLayer.update(this.deltaTime);
			for (this.count = 0; this.count < this.groupOneActors.size(); ++this.count) {
				this.groupOneActors.get(this.count).render(this.modelBatch, this.environment);
			}
		}

		if (!this.groupTwoHidden) {
			this.groupTwoLayer.update(this.deltaTime);
			for (this.count = 0; this.count < this.groupTwoActors.size(); ++this.count) {
				this.groupTwoActors.get(this.count).render(this.modelBatch, this.environment);
			}
		}

		if (!this.groupThreeHidden) {
			this.groupThreeLayer.update(this.deltaTime);
			for (this.count = 0; this.count < this.groupThreeActors.size(); ++this.count) {
				this.groupThreeActors.get(this.count).render(this.modelBatch, this.environment);
			}
		}

		if (!this.groupFourHidden) {
			this.groupFourLayer.update(this.deltaTime);
			for (this.count = 0; this.count < this.groupFourActors.size(); ++this.count) {
				this.groupFourActors.get(this.count).render(this.modelBatch, this.environment);
			}
		}

		if (!this.groupFiveHidden) {
			this.groupFiveLayer.update(this.deltaTime);
			this.groupFiveLayer.render(this.modelBatch, this.environment);
		}

		if (this.popupPanel.isVisible()) {
			this.popupPanel.update(this.deltaTime);
			this.popupNode.update(this.deltaTime);
			this.popupControl.update(this.deltaTime);
			this.popupPanel.render(this.modelBatch, this.environment);
			this.popupControl.render(this.modelBatch, this.environment);
			this.popupNode.render(this.modelBatch, this.environment);
		}

		if (!this.actorsHidden) {
			for (this.count = 0; this.count < this.nodes.size(); ++this.count) {
				((Actor) this.nodes.get(this.count)).render(this.modelBatch, this.environment);
			}
		}

		for (this.count = 0; this.count < this.frontActors.size(); ++this.count) {
			Actor actor = this.frontActors.get(this.count);
			actor.update(this.deltaTime);
			actor.render(this.modelBatch, this.environment);
		}

		this.leftMarker.update(this.deltaTime);
		this.leftMarker.render(this.modelBatch, this.environment);
		this.rightMarker.update(this.deltaTime);
		this.rightMarker.render(this.modelBatch, this.environment);
		if (!this.groupOneHidden) {
			this.groupOneNode.render(this.modelBatch, this.environment);
		}

		if (!this.groupTwoHidden) {
			this.groupTwoNode.render(this.modelBatch, this.environment);
		}

		if (!this.groupThreeHidden) {
			for (this.count = 0; this.count < this.groupThreeNodes.length; ++this.count) {
				this.groupThreeNodes[this.count].update(delta);
				this.groupThreeNodes[this.count].render(this.modelBatch, this.environment);
			}
		}

		if (!this.groupFourHidden) {
			for (this.count = 0; this.count < this.groupFourNodes.length; ++this.count) {
				this.groupFourNodes[this.count].update(delta);
				this.groupFourNodes[this.count].render(this.modelBatch, this.environment);
			}
		}

		if (this.extraBadge != null) {
			this.extraBadge.update(this.deltaTime);
			this.extraBadge.render(this.modelBatch, this.environment);
		}

		if (this.badgeA != null) {
			this.badgeA.update(this.deltaTime);
			this.badgeA.render(this.modelBatch, this.environment);
		}

		if (this.badgeB != null) {
			this.badgeB.update(this.deltaTime);
			this.badgeB.render(this.modelBatch, this.environment);
		}

		if (this.badgeC != null) {
			this.badgeC.update(this.deltaTime);
			this.badgeC.render(this.modelBatch, this.environment);
		}

		// Everything from begin to here goes into the one batch; the overlay and hud are updated
		// after it ends.
		this.modelBatch.end();
		this.overlay.update(this.deltaTime);
		this.hud.update(this.deltaTime);
		this.afterRender(delta);
	}
}
