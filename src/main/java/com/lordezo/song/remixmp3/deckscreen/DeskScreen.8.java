package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lannedor.scene.CompositeNode;
import com.lannedor.scene.GroupNode;
import com.lannedor.scene.MeshNode;
import com.lannedor.scene.SceneNode;
import com.lannedor.screen.DisplayUtils;
import com.lannedor.ui.Widget;

import java.util.ArrayList;

public class DeskScreen extends BaseScreen {
	MeshNode fxCloseButton;
	Widget precueButton;
	GroupNode fadeTimeControl;
	MeshNode crossfader;
	MeshNode hubRight;
	MeshNode keyLockButton;
	Widget syncButton;
	Widget fx1Button;
	Widget pausePlayMainButton;
	Widget nowPlayingButton;
	Widget browseButton;
	Widget pausePlayButton;
	Widget effectThree;
	Widget effectSeven;
	Widget effectOne;
	MeshNode shuffleControl;
	Widget pausePlayButton2;
	GroupNode arrowCenter;
	GroupNode musicGrid;
	GroupNode equalizerGroup;
	CompositeNode deskActor;
	boolean dragging;
	CompositeNode panelActor;
	int selectedIndex;
	PerspectiveCamera camera2;
	Vector3 touchStart;
	Vector3 touchCurrent;
	/**
	 * One 60 Hz frame in seconds, since 1 / 60 = 0.016666668.
	 */
	public float frameTime = 0.016666668F;
	float timer = 0.0F;
	float elapsed = 0.0F;
	Vector3 scratchA = new Vector3();
	int counter = 0;
	boolean loaded = false;
	boolean paused = false;

    /**
     * Returns {x, y, width, height} in screen space projected through camera2. For "3bandeq" and
     * "shufflerepeat" the box runs from the primary's lower-left corner to the companion's
     * upper-right corner.
     */
    public float[] getControlBounds(String controlName) {

        // 1. Find the primary and optional secondary (companion) button.
        SceneNode primaryButton = null;
        SceneNode secondaryButton = null;

        // Names match case-sensitively, and a null controlName throws here.
        if (controlName.equals("pauseplay1")) {
            primaryButton = pausePlayButton;

        } else if (controlName.equals("pauseplay2")) {
            primaryButton = pausePlayButton2;
        } else if (controlName.equals("pauseplay")) {
            primaryButton = pausePlayMainButton;
        } else if (controlName.equals("fx1")) {
            primaryButton = fx1Button;
        } else if (controlName.equals("fxclose1")) {
            primaryButton = fxCloseButton;
        } else if (controlName.equals("keylock2")) {
            primaryButton = keyLockButton;
        } else if (controlName.equals("sync2")) {
            primaryButton = syncButton;
        } else if (controlName.equals("crossfader")) {
            primaryButton = crossfader;
        } else if (controlName.equals("filter1")) {
            primaryButton = effectOne;
        } else if (controlName.equals("3bandeq")) {
            primaryButton = effectThree;
            secondaryButton = effectSeven;
        } else if (controlName.equals("nowplaying")) {
            primaryButton = nowPlayingButton;
        } else if (controlName.equals("browse")) {
            primaryButton = browseButton;
        } else if (controlName.equals("equalizer")) {
            primaryButton = equalizerGroup;
        } else if (controlName.equals("precueing")) {
            primaryButton = precueButton;
        } else if (controlName.equals("fadetime")) {
            primaryButton = fadeTimeControl;
        } else if (controlName.equals("shufflerepeat")) {
            primaryButton = shuffleControl;
            secondaryButton = musicGrid;
        } else if (controlName.equals("volume2")) {
            primaryButton = hubRight;
        } else if (controlName.equals("shiftcenter")) {
            primaryButton = arrowCenter;
        }

        // If no secondary defined, treat it as the same as primary (fallback)
        if (secondaryButton == null) {
            // An unrecognised name leaves both nodes null, so the first getX call below throws
            // NullPointerException.
            secondaryButton = primaryButton;
        }

        float[] bounds = new float[4]; // x, y, width, height in screen coordinates

        // 2. First corner in world → screen-space
        scratchA.set(primaryButton.getX() - primaryButton.getOriginX(),
            primaryButton.getY() - primaryButton.getOriginY(),
            primaryButton.getZ());
        // This reuses the shared scratchA vector, so its earlier contents are overwritten.
        camera2.project(scratchA);
        bounds[0] = scratchA.x;
        bounds[1] = scratchA.y;

        // 3. Opposite corner of the secondary button in world → screen-space
        //    When there is no companion, the bounds cover the primary button alone.
        final float ex = secondaryButton.getWidth();
        final float right = secondaryButton.getX() - secondaryButton.getOriginX() + ex;
        final float bottom = secondaryButton.getY() - secondaryButton.getOriginY();
        final float bottom2 = bottom + secondaryButton.getHeight();
        scratchA.set(right, bottom2, primaryButton.getZ()); // use z of primary for consistent depth
        camera2.project(scratchA);

        // 4. Convert to size in screen pixels
        bounds[2] = scratchA.x - bounds[0];
        // Sizes are differences of two projected corners, so they follow the camera's screen axes
        // rather than the node's world size.
        bounds[3] = scratchA.y - bounds[1];

        return bounds;
    }

    /**
     * Turns touch movement around a centre point into a signed rotation amount. Moving on opposite
     * sides of the centre counts in opposite directions.
     */
    public class DragInertia {
        Vector3 position = new Vector3();
        float accumulated = 0;
        float delta = 0;

        DragInertia(Vector3 position) {
            this.position.set(position);
        }
        public void update(Vector3 position, float midX, float midY) {
            float dx = position.x - this.position.x, dy = position.y - this.position.y;
            delta = 0;
            // direction depends on which side of the centre the touch is
            if (dx != 0) {
                if (this.position.y > midY) {
                    // A touch above midY moving 10 units right gives delta = -4.
                    delta -= dx * 0.4f;
                }
                else {
                    delta += dx * 0.4f;
                }
            }
            if (dy != 0) {
                if (this.position.x > midX) {
                    delta += dy * 0.4f;
                }
                else {
                    delta -= dy * 0.4f;
                }
            }
            // accumulated keeps the running total across every update since construction.
            accumulated += delta;
            // Storing the latest touch makes the next call measure only the new movement.
            this.position.set(position);
        }
    }

    public static class Palette {
		Color orange = Color.valueOf("FF5500");
		/**
		 * Color's constructor clamps each channel, so orange (1, 0.333, 0) becomes (0.5, 0, 0, 1).
		 */
		Color darkOrange = new Color(orange.r - 0.5f, orange.g - 0.5f, orange.b - 0.5f, 1);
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
		Color cyan = DisplayUtils.rgb(0, 204, 255);
		Color accentOrange = DisplayUtils.rgb(0xFF, 0x55, 0);
    }

	/**
	 * Maps a track position between startPosition and endPosition onto a value between minValue
	 * and maxValue. Optional gaps around each step are skipped when the position is converted.
	 */
	public class Slider {
		float minValue;
		float maxValue;
		float targetPosition;
		float currentValue;
		double ratio;
		Vector3 trackPoint = new Vector3();
		private float position = 0;
		float velocity = 0;
		private ArrayList<Double> stepPoints = new ArrayList<Double>();

		boolean isLinear = true;

		private final float startPosition;
		private final float endPosition;
		private double lowerBound;
		private double stepSize;

		String label = null;
		int decimals = 1;

		// by default, the slider is linear between the range ends, otherwise centred on zero
		// starting value, ending value, separator steps, step size
		Slider(float startValue, float endValue, int stepsMax, float stepSize) {

			// number of start, end, and steps max 
			int count = stepsMax + 2;

			startPosition = startValue;
			endPosition = endValue;
			// This uses the stepSize argument, not the spacing field. It equals endValue minus the
			// total width of all gaps, which is (count - 1) * stepSize.
			this.lowerBound = endValue - (double) (count - 1) * stepSize;
			this.position = startValue;
			
			// must have positive count and size
			if (!(count > 0 && stepSize > 0)) {
				// Leaving stepPoints empty makes updateRatio use the plain gapless formula.
				return;
			}
			
			double closeBy = stepSize / 2.0;

			// spacing between steps.
			this.stepSize = (double) (endValue - startValue) / (count - 1);
			// stepPoints holds (start, end) gap pairs. With start 0, end 100, stepsMax 3 and
			// stepSize 4 it becomes 0,2 23,27 48,52 73,77 98,100, and lowerBound is 84.
			stepPoints.add((double) startValue);
			
			// add first step.
			stepPoints.add((double) (startValue + closeBy));

			// add it in to build up step points.
			for (int i = 1; i < count - 1; i++) {
				
				stepPoints.add((double) startValue + this.stepSize * i - closeBy); 
				stepPoints.add((double) startValue + this.stepSize * i + closeBy); 
				
				// remember the start of the last inner step.
				this.position = (float) (startValue + this.stepSize * i - closeBy); 
			}			

			// add final step
			stepPoints.add((double) endValue - closeBy);
			stepPoints.add((double) endValue);
		}
		
		public Slider setRange(float minValue , float maxValue, boolean linear) {
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.isLinear = linear;
			return this;
		}
		
		public Slider setLabel(String label, int decimals) {
			this.label = label;
			this.decimals = decimals;
			return this;
		}
		
		public String getDisplayText() {
			// The value is multiplied by decimals and always shown with 2 places, with label
			// appended when set.
			return (label == null) ? DisplayUtils.formatDecimals(currentValue * decimals, 2) : DisplayUtils.formatDecimals(currentValue * decimals, 2) + label;
		}

		public float getVisualPosition() {
			// Linear sliders draw the dragged position, while centred ones draw the animation
			// target.
			return isLinear ? position : targetPosition;
		}
		
		public float getKnobOffset() {
			// In linear mode this reduces to span * ratio, so a span of 100 at ratio 0.3 gives 30.
			if (isLinear) {
				final double startValue = this.startPosition;
				final double distance = (endPosition - startPosition) * (1.0 - ratio);
				return (float)(endPosition - (startValue + distance));

			} else {
				return (endPosition - startPosition) / 2 - (targetPosition - startPosition);
			}
		}
		
		// set current value and target animation position.
		public void setValue(float startValue) {
			
			// bind data to valid range.
			if (startValue < minValue) {
				// Clamping keeps ratio within 0..1. In centred mode zero maps to 0.5, maxValue to
				// 1 and minValue to 0, so with range -12..12 the value 6 gives 0.75. minValue must
				// differ from maxValue.
				startValue = minValue;
			} else if (startValue > maxValue) {
				startValue = maxValue;
			}

			// firstly, compute absolute ratio linear/centred
			this.ratio = isLinear? (startValue - minValue) / (maxValue - minValue) :
					 (0.5 + 0.5 * (startValue > 0 ? (startValue / maxValue) : (-startValue / minValue)));

			// store the clamped value
			this.currentValue =  startValue;
		
			// now use ratio to set target position for animation.
			setTargetFromRatio(ratio); 
			
			// update position data to target position, used for drawing.
			this.position = (float) (startPosition + (endPosition - startPosition) * (1 - ratio));
		}		
		
		public float getPosition() {
			return position;
		}

		public void setTargetFromRatio(double ratio) {
			// A ratio of 1 puts the target at startPosition and a ratio of 0 puts it at
			// endPosition.
			this.targetPosition = (float) (endPosition - (endPosition - startPosition) * ratio);
		}
		
		public void setValueFromRatio(double ratio) {
			if (isLinear) { 	
				this.currentValue = (float) (minValue + (maxValue - minValue) * ratio);
			} else {	
				// This inverts the centred mapping, so with minValue -12 a ratio of 0.25 gives
				// newX -0.5 and a value of -6.
				double newX = 2 * ratio - 1;
				if (newX > 0) {
					currentValue = (float) (newX * maxValue);
				}
				else {
					currentValue = (float) (-newX * minValue);
				}
			}
		}
		
		public void updateRatio() {
			
			// no step points, easy to interpolate.
			if (stepPoints.size() == 0) {
				this.ratio = (endPosition - position) / (endPosition - startPosition);
				return;
			}
					
			double delta0 = position;
			double delta = 0;
			
			// remove the step gaps that lie before the position.
			for (int i = 0; i < stepPoints.size(); i += 2) {
					
				// get sub-step start and end.
				double start = stepPoints.get(i);
				// The loop reads i + 1, so stepPoints must always hold complete pairs.
				double end = stepPoints.get(i + 1);
				
				// if before start, then don't do anything, otherwise jump to value.
				if (!(delta0 > start)) {		
					break;
				}
				
				// otherwise after start, check if within this section
				if (delta0 > end) {
					delta += (end - start);
				} else {
					// A position inside a gap snaps to that gap's start.
					delta0 = start;
				}
			}
						
			delta0 -= delta;
			// In the example above, position 50 removes gaps 2 and 4 and snaps to 48. That gives
			// 42 and a ratio of (84 - 42) / 84 = 0.5.
			this.ratio = (double) (lowerBound - delta0) / (lowerBound - startPosition);
		}
		
		public void setTrackPoint(Vector3 touch) {
			// Call this at touch-down. Otherwise the first drag is measured from the origin.
			trackPoint.set(touch);
		};

		// dragged around the control's centre, then converted to a slider value
		// based on the side of the centre and the direction of movement.
		public void applyDrag(Vector3 touching, float midX, float midY) {
			// Works like DragInertia.update but with half the gain.
			float dx = touching.x - trackPoint.x, dy = touching.y - trackPoint.y;
			velocity = 0;
			// direction depends on which side of the centre the touch is
			if (dx != 0) {
				if (trackPoint.y > midY) {
					velocity -= dx * 0.2f;
				}
				else {
					velocity += dx * 0.2f;
				}
			}
			if (dy != 0) {
				if (trackPoint.x > midX) {
					velocity += dy * 0.2f;
				}
				else {
					velocity -= dy * 0.2f;
				}
			}
			position = position + velocity;
			// The position is clamped to the track before the ratio is derived from it.
			if (position > endPosition) {
				position = endPosition;
			}
			else if (position < startPosition) {
				position = startPosition;
			}
			trackPoint.set(touching);
			// The ratio must be refreshed first, because the target and the value are both
			// computed from it.
			updateRatio();
			setTargetFromRatio(ratio);
			setValueFromRatio(ratio);
		}
	}

	
}
