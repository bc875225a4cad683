package com.lordezo.song.remixmp3.deckscreen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lordezo.song.remixmp3.PlaybackSettings;
import com.lannedor.scene.Group;
import com.lannedor.scene.Label;
import com.lannedor.scene.Node;
import com.lannedor.scene.Panel;
import com.lannedor.scene.Sprite;
import com.lannedor.scene.Themeable;
import com.lannedor.scene.TouchDispatcher;
import com.lannedor.scene.TouchEvent;
import com.lannedor.screen.Message;
import com.lannedor.screen.Utils;
import com.lannedor.tween.Tween;
import com.lannedor.tween.TweenCallback;
import com.lannedor.widget.Animator;
import com.lannedor.widget.Box;
import com.lannedor.widget.Frame;
import com.lordezo.song.remixmp3.deckscreen.Slider;
import com.lannedor.widget.ToggleButton;

import java.util.ArrayList;

public class DeskScreen extends BaseScreen {
	Vector3 basePosition;
	Animator animator;
	Box centerPanel;
	Box leftBoundary;
	Box meterCenter;
	Group faderA;
	Frame lidLeft;
	Sprite[] indicatorArrayA;
	Sprite[] indicatorArrayB;
	Sprite[] cellsA;
	Sprite[] cellsB;
	Sprite hintA;
	Sprite hintB;
	Sprite[] hintArrayA;
	Sprite[] hintArrayB;
	Slider[] cellLabelsA;
	Slider[] cellLabelsB;
	ToggleButton effectF;
	Tween discPulseAnim;
	Palette palette;
	ToggleButton eqGroupAux;
	Panel overlayPanelA;
	Panel overlayPanelB;
	Label dbLabelLeft;
	Label dbLabelRight;
	Sprite dbUpLeft;
	Sprite dbDownLeft;
	Sprite db0Left;
	float spanB;
	float spanC;
	TouchDispatcher rootNode;
	double startTime;
	double endTime;
	float labelScale;
	boolean enabled;
	float lastRotation;
	int count;
	Vector3 cameraAngles;
	Vector3 anchorPoint;
	Vector3 anchorOffset;
	Vector3 bounceC;
	public float frameTime = 0.016666668F;
	float meterOffset = 0f;
	float elapsed = 0f;
	Vector3 scratchA = new Vector3();
	Vector3 scratchB = new Vector3();
	Vector3 scratchC = new Vector3();
	int frameCount = 0;
	boolean animating = false;
	boolean isPressed = false;
	ArrayList<Node> leftBars;
	ArrayList<Label> ringSpheres;
	private boolean dragZActive;
	private boolean dragZoomActive;
	boolean isLoaded;
	boolean isPaused;

	public class DragInertia {
		Vector3 position = new Vector3();
		float accumulated = 0f;
		float delta = 0f;

		DragInertia(Vector3 start) {
			position.set(start);
		}

		/**
		 * The drag becomes a turn about the centre, judged from the previous point. Sideways
		 * motion counts negative above centreY and positive below it. Vertical motion counts
		 * positive right of centreX and negative left of it. A circular drag therefore keeps one
		 * sign, scaled by 0.4. For example, dx 5 above the centre gives a delta of -2.
		 */
		public void update(Vector3 point, float centerX, float centerY) {
			float dx = point.x - position.x;
			float dy = point.y - position.y;
			delta = 0f;
			if(dx != 0f) {
				if(position.y > centerY) {
					delta -= dx * 0.4f;
				}
				else {
					delta = dx * 0.4f + delta;
				}

			}

			if(dy != 0f) {
				if(position.x > centerX) {
					delta += dy * 0.4f;
				}
				else {
					delta -= dy * 0.4f;
				}

			}

			accumulated += delta;
			position.set(point);
		}
	}

	public static class Palette {
		Color orange = Color.valueOf("FF5500");
		/**
		 * Subtracting 0.5 pushes green and blue below zero. The libGDX Color constructor clamps
		 * them, which leaves about (0.5, 0, 0).
		 */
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
		Color cyan = Utils.rgb(0, 204, 255);
		Color accentOrange = Utils.rgb(255, 85, 0);
	}

	private void animateHints(boolean show) {
		if(show) {
			// Running tweens on faderA and hintA are killed so that a show started during a hide,
			// or the reverse, does not fight the earlier tween.
			tweenManager.killTweensOf(faderA);
			tweenManager.killTweensOf(hintA);
			isLoaded = true;
			isPaused = false;
			Tween.create(hintA, 19, 0.5f).from(-225.0f).setEasing(Interpolation.pow2Out).setManager(tweenManager);
			// hintA is placed 0.2 below hintB.
			hintA.setY(hintB.getY() - 0.1f - 0.1f);
			// The children become visible only once the 2 s slide has finished.
			Tween.create(faderA, 1, 2f).setDelay(0.5f).from(centerPanel.getY() + centerPanel.getHeight())
					.setEasing(Interpolation.pow2Out).setCallback(new TweenCallback() {
						@Override
						public void onEvent(Tween tween) {
							int childCount = faderA.getChildCount();
							for(int child = 0; child < childCount; ++child) {
								faderA.getChild(child).setVisible(true);
							}

						}
					}).setManager(tweenManager);
			Tween.create(faderA, -1, 1f).setDelay(0.5f).to(anchorPoint.y)
					.from((centerPanel.getHeight() + lidLeft.getHeight()) / 2.3f)
					.setEasing(Interpolation.pow2Out).setUpdateCallback(new Tween.UpdateCallback() {
						@Override
						public void onUpdate(Object target, Tween tween, float[] values, float time, float step) {
							anchorPoint.y = values[0];
							updateCamera();
						}
					}).setManager(tweenManager);
		}
		else {
			tweenManager.killTweensOf(faderA);
			tweenManager.killTweensOf(hintA);
			isLoaded = false;
			Tween.create(hintA, 19, 0.5f).setDelay(2f).from(-90f).setEasing(Interpolation.pow2Out).setManager(tweenManager);
			Tween.create(hintA, 1, 0.5f).setDelay(2f).from(hintB.getY() + 0.1f).setEasing(Interpolation.pow5In)
					.setManager(tweenManager);
			// The children are hidden and isPaused is set only after the slide-out completes.
			Tween.create(faderA, 1, 2f).from(centerPanel.getY() + centerPanel.getHeight() - faderA.getHeight() - 5f)
					.setEasing(Interpolation.pow2Out).setCallback(new TweenCallback() {
						@Override
						public void onEvent(Tween tween) {
							isPaused = true;
							int childCount = faderA.getChildCount();
							for(int child = 0; child < childCount; ++child) {
								faderA.getChild(child).setVisible(false);
							}

						}
					}).setManager(tweenManager);
			Tween.create(faderA, -1, 1f).setDelay(0.5f).to(anchorPoint.y).from(0f).setEasing(Interpolation.pow2Out)
					.setUpdateCallback(new Tween.UpdateCallback() {
						@Override
						public void onUpdate(Object target, Tween tween, float[] values, float time, float step) {
							anchorPoint.y = values[0];
							updateCamera();
						}
					}).setManager(tweenManager);
		}

	}

	/**
	 * bandCount must not exceed the ten band names. Both gain arrays need at least bandCount
	 * entries, and startTime must differ from endTime, or the fractions divide by zero.
	 */
	private void buildEqualizer(boolean leftOn, boolean rightOn, int bandCount, double endTime, double startTime,
			double[] leftGains, double[] rightGains, String leftLabel, String rightLabel, String leftHint,
			String rightHint) {
		this.startTime = startTime;
		this.endTime = endTime;
		TextureRegion region = atlas.findRegion("eqBarBg");
		float barsWidth = region.getRegionWidth() * bandCount * 2.0f;
		float gapsWidth = 30f * (bandCount * 2.0f);
		// The upper scale mark hangs from its top and the lower one stands on its bottom, so both
		// line up with the bar ends.
		dbUpLeft.setOriginY(dbUpLeft.getHeight());
		dbDownLeft.setOriginY(0f);
		Utils.alignNodes(true, false, new Node[] { dbUpLeft, db0Left, dbDownLeft });
		// The width needed is every bar and gap on both channels, plus the centre dB scale and a
		// 75 margin on each side.
		float neededWidth = barsWidth + dbUpLeft.getWidth() + gapsWidth + 75f + 75f;
		float availableWidth = meterCenter.getX() + meterCenter.getWidth() - leftBoundary.getX() - 50f;
		float gap;
		if(neededWidth > availableWidth) {
			// When space is short, only the gaps shrink. For example, with 10 bands and bars 40
			// wide: bars 800, gaps 600, scale 50, total 1600. If 1400 is available, the gaps
			// become 400 and each gap is 20.
			gapsWidth -= neededWidth - availableWidth;
			gap = gapsWidth / (bandCount * 2.0f);
		}
		else {
			availableWidth = neededWidth;
			gap = 30f;
		}

		// A wider layout grows the lid, and faderA is re-centred on the new width.
		if(availableWidth > lidLeft.getWidth()) {
			lidLeft.setWidth(availableWidth);
			faderA.setX(-lidLeft.getWidth() / 2f);
		}
		else {
			// When the lid is already wider, the spare width is spread over the gaps. For example,
			// a lid of 1800 with 1600 needed and gaps of 600 gives (200 + 600) / 20 = 40 per gap.
			gap = (lidLeft.getWidth() - availableWidth + gapsWidth) / (bandCount * 2.0f);
			lidLeft.getWidth();
		}

		float centerX = lidLeft.getX() + lidLeft.getWidth() / 2f;
		float depth = lidLeft.getZ() + lidLeft.getDepth() + 5f;
		float toggleY = lidLeft.getY() + lidLeft.getHeight() - 110f;
		effectF.setPosition(centerX - effectF.getOriginX() - 20f, toggleY, depth);
		eqGroupAux.setPosition(centerX + eqGroupAux.getOriginX() + 20f, toggleY, depth);
		effectF.setChecked(leftOn);
		eqGroupAux.setChecked(rightOn);
		animateFaderTo(effectF, false);
		animateFaderTo(eqGroupAux, false);
		faderA.addChild((Node) effectF);
		leftBars.add(effectF);
		faderA.addChild((Node) eqGroupAux);
		leftBars.add(eqGroupAux);
		// The labels are fitted to the 350 overlay width less 68, plus the label origin.
		labelScale = 350f - 68f + dbLabelLeft.getOriginX();
		dbLabelLeft.setText(leftLabel);
		dbLabelRight.setText(rightLabel);
		Utils.fitLabel(dbLabelLeft, labelScale);
		Utils.fitLabel(dbLabelRight, labelScale);
		overlayPanelA.setWidth(350f);
		overlayPanelB.setWidth(350f);
		overlayPanelA.setPosition(effectF.getX() - effectF.getOriginX() - overlayPanelA.getWidth() - 20f, effectF.getY(),
				effectF.getZ());
		overlayPanelB.setPosition(eqGroupAux.getX() + eqGroupAux.getOriginX() + 20f, eqGroupAux.getY(),
				eqGroupAux.getZ());
		dbLabelLeft.setPosition(overlayPanelA.getX(), overlayPanelA.getY(), overlayPanelA.getZ() + 1f);
		dbLabelRight.setPosition(overlayPanelB.getX(), dbLabelLeft.getY(), dbLabelLeft.getZ());
		faderA.addChild(overlayPanelA);
		leftBars.add(overlayPanelA);
		faderA.addChild(overlayPanelB);
		leftBars.add(overlayPanelB);
		faderA.addChild(dbLabelLeft);
		ringSpheres.add(dbLabelLeft);
		faderA.addChild(dbLabelRight);
		ringSpheres.add(dbLabelRight);
		rootNode.register(effectF);
		rootNode.register(eqGroupAux);
		rootNode.register(overlayPanelA);
		rootNode.register(overlayPanelB);
		hintA.setWidth(lidLeft.getWidth());
		hintB.setWidth(hintA.getWidth() + 20f);
		hintA.setOriginX(hintA.getWidth() / 2f);
		hintB.setOriginX(hintB.getWidth() / 2f);
		overlayPanelA.setTouchListener(new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				switch(event.type) {
				case 1: {
					overlayPanelA.setColor(palette.orange);
					dbLabelLeft.setColor(palette.orange);
					break;
				}
				case 3: {
					int width = (int) (node.getWidth() * PlaybackSettings.Caption);
					int height = (int) (node.getHeight() * PlaybackSettings.Caption);
					game.postMessage(new Message(30, new Object[] { Integer.valueOf(event.screenX),
							Integer.valueOf(event.screenY), Integer.valueOf(0), Integer.valueOf(0) }));
				}
				// release falls through to restore the colours
				case 4: {
					overlayPanelA.setColor(Color.WHITE);
					dbLabelLeft.setColor(Color.WHITE);
					break;
				}
				default:
					break;
				}

				return true;
			}
		});
		overlayPanelB.setTouchListener(new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				switch(event.type) {
				case 1: {
					overlayPanelB.setColor(palette.orange);
					dbLabelRight.setColor(palette.orange);
					break;
				}
				case 3: {
					game.postMessage(new Message(31, new Object[] { Integer.valueOf(event.screenX),
							Integer.valueOf(event.screenY), Integer.valueOf(0), Integer.valueOf(0) }));
				}
				// release falls through to restore the colours
				case 4: {
					overlayPanelB.setColor(Color.WHITE);
					dbLabelRight.setColor(Color.WHITE);
					break;
				}
				default:
					break;
				}

				return true;
			}
		});
		Node.TouchListener sliderListener = new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				int index = node.getId();
				float minY = node.getY() + 23f;
				float maxY = node.getY() + node.getHeight() - 23f;
				// ids past the left bands belong to the right channel
				int leftSide = 1;
				if(index >= indicatorArrayA.length) {
					index -= indicatorArrayA.length;
					leftSide = 0;
				}

				float y = point.y;
				// Indices past the left array belong to the right channel, because right bars get
				// ids bandCount + band. For example, with 10 bands, id 13 becomes right band 3.
				if(y < minY) {
					y = minY;
				}
				else if(y > maxY) {
					y = maxY;
				}

				// The finger is clamped 23 units inside the bar at each end. The fraction then
				// maps linearly onto the range: fraction 0 gives endTime and 1 gives startTime.
				// For example, endTime -12 and startTime 12 at fraction 0.25 gives -6.
				float fraction = (y - minY) / (maxY - minY);
				double offset = fraction * (startTime - endTime);
				double gain = endTime + offset;
				String text = Utils.format(gain, 2) + "db";
				// Press and drag events send the gain with false and move the knob and bar. Events
				// 3 and 4 resend the same gain with true and hide the value panel.
				switch(event.type) {
				case 1: 
				case 2: {
					if(leftSide != 0) {
						cellLabelsA[index].setY(y);
						tweenManager.killTweensOf(cellsA[index]);
						// Any running bar tween is killed first so that drag steps do not stack.
						// The target height uses the same spanC * fraction rule as the initial
						// layout.
						Tween.create(cellsA[index], 7, 0.5f).from(spanC * fraction).setEasing(Interpolation.pow2Out)
								.setManager(tweenManager);
						showPanel(text, true, cellLabelsA[index].getX(), cellLabelsA[index].getY(),
								cellLabelsA[index].getZ() + cellLabelsA[index].getDepth());
						game.audio.send(31, new Object[] { gain, index, false });
						break;
					}

					cellLabelsB[index].setY(y);
					tweenManager.killTweensOf(cellsB[index]);
					Tween.create(cellsB[index], 7, 0.5f).from(spanC * fraction).setEasing(Interpolation.pow2Out)
							.setManager(tweenManager);
					showPanel(text, true, cellLabelsB[index].getX(), cellLabelsB[index].getY(),
							cellLabelsB[index].getZ() + cellLabelsB[index].getDepth());
					game.audio.send(32, new Object[] { gain, index, false });
					break;
				}
				case 3: 
				case 4: {
					if(leftSide != 0) {
						game.audio.send(31, new Object[] { gain, index, true });
					}
					else {
						game.audio.send(32, new Object[] { gain, index, true });
					}

					showPanel(null, false, 0f, 0f, 0f);
					break;
				}
				default:
					break;
				}

				return true;
			}
		};
		indicatorArrayA = new Sprite[bandCount];
		indicatorArrayB = new Sprite[bandCount];
		cellsA = new Sprite[bandCount];
		cellsB = new Sprite[bandCount];
		hintArrayA = new Sprite[bandCount];
		hintArrayB = new Sprite[bandCount];
		cellLabelsA = new Slider[bandCount];
		cellLabelsB = new Slider[bandCount];
		Vector3 sliderSize = new Vector3(100f, 40f, 80f);
		TextureRegion topOverlay = Utils.insetRegion(atlas.findRegion("sliderNoobTopOverlay"), 8, 0, 8, 0);
		TextureRegion sideOverlay = Utils.insetRegion(atlas.findRegion("sliderNoobSideOverlayV"), 8, 0, 8, 0);
		TextureRegion whiteBox = Utils.shrinkRegion(atlas.findRegion("whitebox64"), 30);
		spanB = 13f;
		float eqCenterX = lidLeft.getX() + lidLeft.getWidth() / 2f;
		float barsY = lidLeft.getY() + 110f;
		dbDownLeft.setPosition(eqCenterX, barsY, depth);
		db0Left.setPosition(eqCenterX, region.getRegionHeight() / 2f + barsY, depth);
		dbUpLeft.setPosition(eqCenterX, region.getRegionHeight() + barsY, depth);
		faderA.addChild(dbDownLeft);
		leftBars.add(dbDownLeft);
		faderA.addChild(db0Left);
		leftBars.add(db0Left);
		faderA.addChild(dbUpLeft);
		leftBars.add(dbUpLeft);
		float rightStartX = eqCenterX + (dbUpLeft.getOriginX() + gap);
		TextureRegion barRegion = Utils.insetRegion(atlas.findRegion("eqBar"), 0, 9, 0, 9);
		spanC = 0f;
		String[] bandNames = new String[] { "hz31", "hz63", "hz125", "hz250", "hz500", "khz1", "khz2", "khz4", "khz8",
				"khz16" };
		for(int band = 0; band < bandCount; ++band) {
			indicatorArrayA[band] = new Sprite(region);
			indicatorArrayB[band] = new Sprite(region);
			cellsA[band] = new Sprite(barRegion);
			cellsB[band] = new Sprite(barRegion);
			cellLabelsA[band] = new Slider(0.1f, 0.4f, new Vector3(sliderSize), whiteBox, whiteBox, sideOverlay, topOverlay);
			cellLabelsB[band] = new Slider(0.1f, 0.4f, new Vector3(sliderSize), whiteBox, whiteBox, sideOverlay, topOverlay);
			hintArrayA[band] = new Sprite(atlas.findRegion(bandNames[band]));
			hintArrayB[band] = new Sprite(atlas.findRegion(bandNames[band]));
			hintArrayA[band].setOrigin(hintArrayA[band].getWidth() / 2f, 0f);
			hintArrayB[band].setOrigin(hintArrayA[band].getOriginX(), 0f);
			indicatorArrayA[band].setOriginY(0f);
			cellsA[band].setOriginY(0f);
			indicatorArrayB[band].setOriginY(0f);
			cellsB[band].setOriginY(0f);
			indicatorArrayA[band].setId(band);
			// Right bars get ids after all the left ids so that one shared listener can tell the
			// channels apart.
			indicatorArrayB[band].setId(bandCount + band);
			indicatorArrayA[band].setPosition(lidLeft.getX() + 75f + indicatorArrayA[band].getOriginX()
					+ (indicatorArrayA[band].getWidth() + gap) * band, barsY, depth);
			indicatorArrayB[band].setPosition(indicatorArrayB[band].getOriginX() + rightStartX
					+ (indicatorArrayA[band].getWidth() + gap) * band, barsY, depth);
			cellsA[band].setPosition(indicatorArrayA[band].getX(), indicatorArrayA[band].getY() + spanB, 1f + depth);
			cellsB[band].setPosition(indicatorArrayB[band].getX(), indicatorArrayB[band].getY() + spanB, 1f + depth);
			hintArrayA[band].setPosition(indicatorArrayA[band].getX(),
					indicatorArrayA[band].getY() - hintArrayA[band].getHeight() - 20f, indicatorArrayA[band].getZ());
			hintArrayB[band].setPosition(indicatorArrayB[band].getX(), hintArrayA[band].getY(), hintArrayA[band].getZ());
			cellsA[band].setColor(palette.orange);
			cellsB[band].setColor(palette.orange);
			colorStepPads((Themeable) cellLabelsA[band], true);
			colorStepPads((Themeable) cellLabelsB[band], true);
			// All bars share one region, so the travel span is taken once from the first bar. It
			// is the bar height less a 13 margin at top and bottom.
			if(spanC == 0f) {
				spanC = indicatorArrayA[band].getHeight() - spanB - spanB;
			}

			// Gains outside the range give fractions outside 0..1, so the bar is drawn shorter
			// than zero or taller than the span.
			float leftFraction = (float) ((leftGains[band] - this.endTime) / (this.startTime - this.endTime));
			cellsA[band].setHeight(leftFraction * spanC);
			float rightFraction = (float) ((rightGains[band] - this.endTime) / (this.startTime - this.endTime));
			cellsB[band].setHeight(rightFraction * spanC);
			// The knob sits on top of the bar, 6 in front of it in depth.
			cellLabelsA[band].setPosition(cellsA[band].getX(), cellsA[band].getY() + cellsA[band].getHeight(),
					cellsA[band].getZ() + 6f);
			cellLabelsB[band].setPosition(cellsB[band].getX(), cellsB[band].getY() + cellsB[band].getHeight(),
					cellsB[band].getZ() + 6f);
			faderA.addChild(indicatorArrayA[band]);
			leftBars.add(indicatorArrayA[band]);
			faderA.addChild(indicatorArrayB[band]);
			leftBars.add(indicatorArrayB[band]);
			faderA.addChild(cellsA[band]);
			leftBars.add(cellsA[band]);
			faderA.addChild(cellsB[band]);
			leftBars.add(cellsB[band]);
			faderA.addChild(cellLabelsA[band]);
			leftBars.add(cellLabelsA[band]);
			faderA.addChild(cellLabelsB[band]);
			leftBars.add(cellLabelsB[band]);
			faderA.addChild(hintArrayA[band]);
			leftBars.add(hintArrayA[band]);
			faderA.addChild(hintArrayB[band]);
			leftBars.add(hintArrayB[band]);
			indicatorArrayA[band].setTouchListener(sliderListener);
			indicatorArrayB[band].setTouchListener(sliderListener);
			rootNode.register(indicatorArrayA[band]);
			rootNode.register(indicatorArrayB[band]);
		}

		// the equalizer controls start hidden
		int childCount = faderA.getChildCount();
		for(int child = 0; child < childCount; ++child) {
			faderA.getChild(child).setVisible(false);
		}
	}

	@Override
	public Object getValue(int key, Object arg) {
		Object value;
		switch(key) {
		// This key returns six comma-joined numbers: the anchor x, y, z, then the camera angles x,
		// y, z.
		case 59: {
			value = anchorPoint.x + "," + anchorPoint.y + "," + anchorPoint.z + "," + cameraAngles.x + ","
					+ cameraAngles.y + "," + cameraAngles.z;
			break;
		}
		case 86: {
			value = dragZActive;
			break;
		}
		case 87: {
			value = dragZoomActive;
			break;
		}
		// Keys this screen does not know are passed to BaseScreen.
		default: {
			value = super.getValue(key, arg);
			break;
		}
		}

		return value;
	}

}
