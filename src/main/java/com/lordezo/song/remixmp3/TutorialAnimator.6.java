package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;
import java.util.Arrays;

/**
 * Manages animations in the view
 */
public class TutorialAnimator {
	static AndroidLauncher launcher;

	int stepIndex;
	boolean disabled;//Cancels the animations when set
	DeskScreen atlas;

	//Required for animation
	RelativeLayout container2;
	RelativeLayout.LayoutParams handParams;
	ImageView targetView = null;
	DeckView topPanel;
	DeckView bottomPanel;
	int offsetX,offsetY;

	float[] matrixValues = new float[9];

	//Assets and assets dimensions
	Bitmap touchBitmap;//The touch icon
	Bitmap bubbleBitmap;//The tooltip bubble
	Bitmap arrowBitmap;//The arrow pointing to the button
	Bitmap hintBitmap;
	Bitmap arrowLeftBitmap;
	int paddingX,paddingY;
	int anchorX;
	float textSize;
	int textColor;

	//Constant animation values
	int delayMs = 200;//How long to hold a tap before releasing it
	float pulseScale = 2.0F;// Scale up to this at the end of a touch
	int pulseDuration = 250;// How long to take for the pulse effect
	int touchYOffset = 0;//Subtracted from the Y of dispatched touch events

	int animationMode = 0;

	/**
	 * A translate animation carrying arbitrary data for its overrides
	 */
	class TaggedTranslateAnimation extends TranslateAnimation {
		Object tag;

		public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		public TaggedTranslateAnimation setTag(Object tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * Calls with two or more arguments land here and store an Object[]. The
		 * applyTransformation overrides cast tag to Object[], so they must be built this way. A
		 * single argument goes to setTag(Object) and is stored as is.
		 */
		public TaggedTranslateAnimation setTag(Object... tags) {
			this.tag = tags;
			return this;
		}
	}

	private void animateEqualizerHint() {
		//Cancel animation if disabled
		if (disabled) {
			removeGuideViews();
			return;
		}
		updateStepText();

		//This bound is a AABB with the origin at bottom left
		float[] bound = atlas.getControlBounds("3bandeq");
		// The control bounds have their origin at the bottom left. This flips y to a top-left
		// origin and makes it the top edge: waveHeight 1000, y 100 and height 200 give 700. It
		// writes into the array that getControlBounds returned.
		bound[1] = AppUtils.waveHeight - bound[1] - bound[3];

		View glView = launcher.glView;
		//1. First move to the control
		// destination is 20% into the control
		float[] pos = Arrays.copyOfRange(bound, 0, 2);
		float[] sub = Arrays.copyOfRange(bound, 2, 4);
		// The press point is 20% into the control from its top-left corner: x 50 and width 200
		// give 90.
		int[] destEndPoint = {(int)(pos[0] + sub[0]*0.2), (int)(pos[1]+sub[1]*0.2)};

		// The delta is measured from the hand's current margins. Subtracting offsetX/offsetY puts
		// the point at that offset inside the hand view on destEndPoint.
		int deltaX = destEndPoint[0] - offsetX - handParams.leftMargin;
		int deltaY = destEndPoint[1] - offsetY - handParams.topMargin;
		TranslateAnimation dragDown = new TranslateAnimation(0,deltaX,0,deltaY);
		dragDown.setInterpolator(new Interpolators.Accelerate());
		dragDown.setDuration(750);
		dragDown.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// State is passed through setTag/setData arrays, not captured locals. The index
				// order read here must match the setTag call this listener was built with (glView,
				// destEndPoint), and the same holds for every nested step.
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View hand = (View)((Object[])data)[0];
					int[] destEndPoint = (int[]) ((Object[])data)[1];
					// The first tag entry is the gl view, so the DOWN goes there. Y is shifted by
					// touchYOffset, as in every event this class sends.
					hand.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, destEndPoint[0], destEndPoint[1] - touchYOffset, 0));
					// A TranslateAnimation only shifts the drawing. Writing the end point into the
					// margins keeps the hand at the control once the animation ends, and the next
					// step measures its delta from here.
					handParams.leftMargin = destEndPoint[0]-offsetX;
					handParams.topMargin = destEndPoint[1]-offsetY;
					targetView.requestLayout();

					// Show fingertip
					ImageView fingertip = new ImageView(launcher);
					fingertip.setImageBitmap(touchBitmap);
					RelativeLayout.LayoutParams fingerLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// Subtracting half the bitmap centres the fingertip on the press point: a 64
					// px bitmap at x 300 gives margin 268.
					fingerLyt.leftMargin = destEndPoint[0] - (touchBitmap.getWidth()/2);
					fingerLyt.topMargin = destEndPoint[1] - (touchBitmap.getHeight()/2);
					launcher.rootLayout.addView(fingertip, fingerLyt);

					launcher.handler.post(new ArgRunnable() {@Override public void run() {
						View hand = (View)((Object[])data)[0];
						View fingertip = (View)((Object[])data)[1];
						int[] destEndPoint = (int[]) ((Object[])data)[2];

						//2. Then linear move up by 20% of the height
						int jerkYOffset = (int) (AppUtils.waveHeight * -0.2);
						TaggedTranslateAnimation moveUp = new TaggedTranslateAnimation(0, 0, 0, jerkYOffset){
							@Override
							protected void applyTransformation(float interpolatedTime, Transformation t) {
								super.applyTransformation(interpolatedTime, t);

								Object[] args = (Object[])tag;
								int[] destEndPoint = (int[])args[0];
								int jerkYOffset = (int) args[1];
								// Each frame sends the gl view a MOVE that follows the hand from
								// the press point up by jerkYOffset. With waveHeight 1000 the
								// offset is -200, so halfway through y is dest - 100, less
								// touchYOffset.
								launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, destEndPoint[0], destEndPoint[1]+jerkYOffset*interpolatedTime - touchYOffset, 0));
							}
						}.setTag(destEndPoint, jerkYOffset);
						// The fingertip gets a plain copy of the same translation, so the dot
						// moves with the hand. The two durations must stay equal in every step.
						TranslateAnimation fingerMoveUp = new TranslateAnimation(0,0,0,jerkYOffset);
						moveUp.setDuration(400);
						fingerMoveUp.setDuration(400);
						targetView.startAnimation(moveUp);
						fingertip.startAnimation(fingerMoveUp);
						moveUp.setAnimationListener(new AnimationListeners.AnimationEndListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								launcher.handler.post(new ArgRunnable() {@Override
								public void run() {
									View fingertip = (View)((Object[])data)[0];
									int[] destEndPoint = (int[]) ((Object[])data)[1];
									int jerkYOffset = (int) ((Object[])data)[2];

									//3. Slowly drag down by half the height
									int finalHeight = (int)(AppUtils.waveHeight * 0.5);
									TaggedTranslateAnimation moveup = new TaggedTranslateAnimation(0,0,jerkYOffset, finalHeight){
										@Override
										protected void applyTransformation(float interpolatedTime, Transformation t) {
											super.applyTransformation(interpolatedTime, t);

											Object[] args = (Object[])tag;
											int[] destEndPoint = (int[])args[0];
											int initYOffset = (Integer)args[1];
											int destYOffset = (Integer)args[2];

											// Y runs from initYOffset to destYOffset. With -200
											// and 500, at t 0.5 the MOVE lands at dest + 150.
											launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, destEndPoint[0], destEndPoint[1]+initYOffset +(destYOffset - initYOffset)*interpolatedTime - touchYOffset, 0));
										}
									}.setTag(destEndPoint, jerkYOffset, finalHeight);
									TranslateAnimation fingerMoveUp = new TranslateAnimation(0,0,jerkYOffset, finalHeight);
									moveup.setDuration(1000);
									fingerMoveUp.setDuration(1000);
									targetView.startAnimation(moveup);
									fingertip.startAnimation(fingerMoveUp);
									moveup.setAnimationListener(new AnimationListeners.AnimationEndListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											launcher.handler.post(new ArgRunnable() {@Override
											public void run() {
												View fingertip = (View)((Object[])data)[0];
												int[] destEndPoint = (int[]) ((Object[])data)[1];
												int finalOffset = (int) ((Object[])data)[2];

												//4. Move back to the origin
												int midHeight = 0;
												TaggedTranslateAnimation moveup = new TaggedTranslateAnimation(0,0,finalOffset, midHeight){
													@Override
													protected void applyTransformation(float interpolatedTime, Transformation t) {
														super.applyTransformation(interpolatedTime, t);

														Object[] args = (Object[])tag;
														int[] destEndPoint = (int[])args[0];
														int initYOffset = (Integer)args[1];
														// Y returns from the previous offset to the press
														// point, so the UP at the end lands where the DOWN
														// was.
														launcher.glView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, destEndPoint[0], destEndPoint[1]+initYOffset*(1-interpolatedTime) - touchYOffset, 0));
													}
												}.setTag(destEndPoint, finalOffset);
												TranslateAnimation fingerMoveUp = new TranslateAnimation(0,0,finalOffset, midHeight);
												moveup.setDuration(600);
												fingerMoveUp.setDuration(600);
												targetView.startAnimation(moveup);
												fingertip.startAnimation(fingerMoveUp);
												moveup.setAnimationListener(new AnimationListeners.AnimationEndListener() {
													@Override
													public void onAnimationEnd(Animation animation) {
														View fingertip = (View)((Object[])tag)[0];
														int[] destEndPoint = (int[]) ((Object[])tag)[1];
														int finalOffset = (int) ((Object[])tag)[2];
														//5. Release the touch at the origin
														MotionEvent e = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, destEndPoint[0], destEndPoint[1] - touchYOffset, 0);
														launcher.glView.dispatchTouchEvent(e);

														//6. Release the fingertip, remove fingertip view
														ScaleAnimation pulse = new ScaleAnimation(1,pulseScale,1,pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
														pulse.setDuration(pulseDuration);
														pulse.setInterpolator(new Interpolators.Decelerate());
														AlphaAnimation fade = new AlphaAnimation(1,0);
														fade.setDuration(pulseDuration);
														fade.setInterpolator(new Interpolators.Decelerate());
														// false lets pulse and fade each keep their own
														// decelerate interpolator.
														AnimationSet fadeAndPulse = new AnimationSet(false);
														fadeAndPulse.addAnimation(pulse);
														fadeAndPulse.addAnimation(fade);
														fadeAndPulse.setAnimationListener(new AnimationListeners.AnimationEndListener() {
															@Override
															public void onAnimationEnd(Animation animation) {
																launcher.handler.post(new ArgRunnable() {@Override
																public void run() {
																	View fingertip = (View)data;
																	// This removes the fingertip added when the press
																	// started.
																	launcher.rootLayout.removeView(fingertip);

																	try {
																		Object[] params2 = { 7, 0.0F, true };
																		launcher.handleMessage(25, params2);

																		Object[] params3 = { 7, (float)AppUtils.player.engine.mixer.decks.getValue(2) };
																		atlas.handleMessage(25, params3);
																	} catch (Exception e) {
																	}
																}
																}.setData(tag));
															}
														}.setTag(fingertip));
														fingertip.startAnimation(fadeAndPulse);
														// This is posted 500 ms after the release, past the
														// 250 ms pulse. animatePlayHint checks disabled on
														// entry, so setting it stops the chain between
														// steps, not mid-step.
														launcher.handler.postDelayed(new ArgRunnable() { @Override
														public void run() {
															animatePlayHint();
														}
														}, 500);
													}
												}.setTag(fingertip, destEndPoint, finalOffset));
											}
											}.setData(tag));
										}
									}.setTag(fingertip, destEndPoint, finalHeight));
								}
								}.setData(tag));
							}
						}.setTag(fingertip, destEndPoint, jerkYOffset));
					}
					}.setData(hand, fingertip, destEndPoint));
				}
				}.setData(tag));
			}
		}.setTag(glView, destEndPoint));

		//Start moving to the control
		targetView.startAnimation(dragDown);
		//Show arrow
		ImageView arrow = new ImageView(launcher);
		arrow.setImageBitmap(arrowLeftBitmap);
		//Build the text bubble
		TextView textBubble = new TextView(launcher);
		textBubble.setText(launcher.getResources().getString(R.string.threebandequalizer));
		NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
		textBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textBubble.setPadding(paddingX, paddingY, paddingX, paddingY);
		// measure(0, 0) asks for the natural size, so the measured width and height can place the
		// bubble before layout. Text, size and padding must be set before this call.
		textBubble.measure(0, 0);
		textBubble.setTextColor(textColor);
		AppUtils.setBackgroundCompat(textBubble, bubbleDrawable);

		RelativeLayout.LayoutParams arrowLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The arrow sits right of the control, half its own width away: control x 50, width 200
		// and a 40 px arrow give 270.
		arrowLyt.leftMargin = (int) (pos[0] + sub[0] + arrowLeftBitmap.getWidth() /2);
		arrowLyt.topMargin = (int) (pos[1] + (sub[1] - arrowLeftBitmap.getHeight())/2f);

		RelativeLayout.LayoutParams textLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The bubble starts where the arrow ends.
		textLyt.leftMargin = arrowLyt.leftMargin + arrowLeftBitmap.getWidth();
		textLyt.topMargin = (int) (pos[1] + (sub[1] - textBubble.getMeasuredHeight())/2f);
		//Avoid Text running off screen
		int maxX = AppUtils.waveWidth-textBubble.getMeasuredWidth();
		// If the bubble is wider than waveWidth, maxX goes negative and the zero check below wins,
		// pinning the bubble to the left edge.
		if (textLyt.leftMargin > maxX) textLyt.leftMargin = maxX;
		if (textLyt.leftMargin < 0) textLyt.leftMargin = 0;
		launcher.rootLayout.addView(arrow, arrowLyt);
		launcher.rootLayout.addView(textBubble, textLyt);
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeIn.setDuration(750);
		// Text and arrow both fade out from 3750 to 4250 ms. The arrow's end listener removes both
		// views, so the text animation must not outlast the arrow's.
		fadeOut.setStartOffset(3750);
		fadeOut.setDuration(500);
		AnimationSet textAnim = new AnimationSet(false);
		textAnim.addAnimation(fadeIn);
		textAnim.addAnimation(fadeOut);
		textBubble.startAnimation(textAnim);

		AlphaAnimation fadeIn2 = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut2 = new AlphaAnimation(1, 0);
		fadeIn2.setDuration(750);
		fadeOut2.setStartOffset(3750);
		fadeOut2.setDuration(500);
		AnimationSet arrowAnim = new AnimationSet(false);
		arrowAnim.addAnimation(fadeIn2);
		arrowAnim.addAnimation(fadeOut2);
		arrowAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View arrow = (View)((Object[])data)[0];
					View text = (View)((Object[])data)[1];
					launcher.rootLayout.removeView(arrow);
					launcher.rootLayout.removeView(text);
				}
				}.setData(tag));
			}
		}.setTag(arrow, textBubble));
		arrow.startAnimation(arrowAnim);
		// Views added after the hand draw over it, so this puts the hand back on top of the arrow
		// and bubble.
		targetView.bringToFront();
	}

	private void animatePlayHint() {
		//Cancel animation if disabled
		if (disabled) {
			removeGuideViews();
			return;
		}
		updateStepText();

		float[] bound = atlas.getControlBounds("pauseplay2");
		bound[1] = AppUtils.waveHeight - bound[1] - bound[3];

		View glView = launcher.glView;
		//1. Move to the play button
		// destination is the center of the button
		float[] pos = Arrays.copyOfRange(bound, 0, 2);
		float[] sub = Arrays.copyOfRange(bound, 2, 4);
		// The press point is the centre of the button: x 50 and width 100 give 100.
		int[] destEndPoint = {(int)(pos[0] + sub[0]/2f), (int)(pos[1]+sub[1]/2f)};

		int deltaX = destEndPoint[0] - offsetX - handParams.leftMargin;
		int deltaY = destEndPoint[1] - offsetY - handParams.topMargin;
		TranslateAnimation holdCenter = new TranslateAnimation(0, deltaX, 0, deltaY);
		holdCenter.setInterpolator(new Interpolators.Accelerate());
		holdCenter.setDuration(1000);
		holdCenter.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View hand = (View)((Object[])data)[0];
					int[] destEndPoint = (int[]) ((Object[])data)[1];
					hand.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, destEndPoint[0], destEndPoint[1] - touchYOffset, 0));
					handParams.leftMargin = destEndPoint[0]-offsetX;
					handParams.topMargin = destEndPoint[1]-offsetY;
					targetView.requestLayout();

					// 2. Show fingertip
					final ImageView fingertip = new ImageView(launcher);
					fingertip.setImageBitmap(touchBitmap);
					RelativeLayout.LayoutParams fingerLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					fingerLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					fingerLyt.leftMargin = destEndPoint[0] - (touchBitmap.getWidth()/2);
					fingerLyt.topMargin = destEndPoint[1] - (touchBitmap.getHeight()/2);
					launcher.rootLayout.addView(fingertip, fingerLyt);

					// The press is held for delayMs before the UP is sent at the same point.
					launcher.handler.postDelayed(new ArgRunnable() {@Override
					public void run() {
						View handClick = (View)((Object[])data)[0];
						final View fingerClick = (View)((Object[])data)[1];
						int[] endPoint = (int[]) ((Object[])data)[2];
						handClick.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, endPoint[0], endPoint[1] - touchYOffset, 0));

						ScaleAnimation pulse = new ScaleAnimation(1,pulseScale,1,pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
						pulse.setDuration(pulseDuration);
						pulse.setInterpolator(new Interpolators.Decelerate());
						AlphaAnimation fade = new AlphaAnimation(1,0);
						fade.setDuration(pulseDuration);
						fade.setInterpolator(new Interpolators.Decelerate());
						AnimationSet fadeAndPulse = new AnimationSet(false);
						fadeAndPulse.addAnimation(pulse);
						fadeAndPulse.addAnimation(fade);
						fadeAndPulse.setAnimationListener(new AnimationListeners.AnimationEndListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								launcher.handler.post(new ArgRunnable() {@Override
								public void run() {
									View fingerAgain = (View)data;
									launcher.rootLayout.removeView(fingerAgain);
								}
								}.setData(tag));
							}
						}.setTag(fingerClick));
						fingerClick.startAnimation(fadeAndPulse);

						// The keylock step starts 1500 ms after the release, well after the 250 ms
						// pulse ends.
						launcher.handler.postDelayed(new ArgRunnable() { @Override
						public void run() {
							showKeylockHint();
						}
						}, 1500);
					}
					}.setData(hand, fingertip, destEndPoint), delayMs);

				}
				}.setData(tag));
			}
		}.setTag(glView, destEndPoint));

		//Start moving to play button
		targetView.startAnimation(holdCenter);
		//Show arrow
		ImageView arrow = new ImageView(launcher);
		arrow.setImageBitmap(arrowBitmap);
		TextView textBubble = new TextView(launcher);
		textBubble.setText(launcher.getResources().getString(R.string.play) + " Deck 2");
		NinePatchDrawable bubbleDrawable = new NinePatchBuilder(launcher.getResources(), bubbleBitmap).stretchX(1).stretchY(1).build();
		textBubble.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		textBubble.setPadding(paddingX, paddingY, paddingX, paddingY);
		textBubble.measure(0, 0);
		textBubble.setTextColor(textColor);
		AppUtils.setBackgroundCompat(textBubble, bubbleDrawable);

		RelativeLayout.LayoutParams arrowLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		arrowLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		arrowLyt.leftMargin = (int) (pos[0]+ (sub[0]-hintBitmap.getWidth())/2f);
		// The arrow sits directly above the button, and the bubble sits above the arrow.
		arrowLyt.topMargin = (int) (pos[1] - arrowBitmap.getHeight());

		RelativeLayout.LayoutParams textLyt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLyt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		textLyt.leftMargin = (int) (pos[0] + (sub[0]-textBubble.getMeasuredWidth())/2f);
		textLyt.topMargin = (int) (pos[1] - textBubble.getMeasuredHeight() - arrowBitmap.getHeight());
		int maxX = AppUtils.waveWidth-textBubble.getMeasuredWidth();
		//Avoid Text running off screen
		if (textLyt.leftMargin > maxX) textLyt.leftMargin = maxX;
		if (textLyt.leftMargin < 0) textLyt.leftMargin = 0;
		launcher.rootLayout.addView(arrow, arrowLyt);
		launcher.rootLayout.addView(textBubble, textLyt);
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeIn.setDuration(1000);
		// Text and arrow fade out from 3000 to 3500 ms. The arrow's listener removes both, so
		// their timings must stay matched.
		fadeOut.setStartOffset(3000);
		fadeOut.setDuration(500);
		AnimationSet textAnim = new AnimationSet(false);
		textAnim.addAnimation(fadeIn);
		textAnim.addAnimation(fadeOut);
		textBubble.startAnimation(textAnim);

		AlphaAnimation fadeIn2 = new AlphaAnimation(0, 1);
		AlphaAnimation fadeOut2 = new AlphaAnimation(1, 0);
		fadeIn2.setDuration(1000);
		fadeOut2.setStartOffset(3000);
		fadeOut2.setDuration(500);
		AnimationSet arrowAnim = new AnimationSet(false);
		arrowAnim.addAnimation(fadeIn2);
		arrowAnim.addAnimation(fadeOut2);
		arrowAnim.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {@Override
				public void run() {
					View arrow = (View)((Object[])data)[0];
					View text = (View)((Object[])data)[1];
					launcher.rootLayout.removeView(arrow);
					launcher.rootLayout.removeView(text);
				}
				}.setData(tag));
			}
		}.setTag(arrow, textBubble));
		arrow.startAnimation(arrowAnim);
		targetView.bringToFront();
	}
}
