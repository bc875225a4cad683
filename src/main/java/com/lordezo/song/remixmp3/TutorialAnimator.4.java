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

/**
 * Provides an animated tutorial for the user, walking them through the lock button and drag rotate.
 */
public class TutorialAnimator {
	
	/**
	 * Every view this class adds goes into launcher.rootLayout, and every callback is posted on
	 * launcher.handler.
	 */
	static AndroidLauncher launcher;
	
	Bitmap touchBitmap;
	Bitmap bubbleBitmap;
	Bitmap hintBitmap;
	Bitmap arrowBitmap;
	Bitmap arrowRightBitmap;
	
	RelativeLayout.LayoutParams handParams;
	ImageView targetView = null;
	int offsetX;
	int offsetY;
	int paddingX;
	int paddingY;
	int anchorX;
	int animationMode;
	
	RelativeLayout container2;
	DeckView bottomPanel;
	DeckView cancelButton;
	
	// For drag rotate animation only, receives the current translation of the hand
	float matrixValues[] = new float[9];
	
	float textSize;
	
	/**
	 * Color the text
	 */
	int textColor;
	
	/**
	 * How big the pulse grows after a press
	 */
	float pulseScale = 2.0f;
	
	/**
	 * Delay before the press is released
	 */
	int delayMs = 200;	
	
	/**
	 * Duration of the pulse animation
	 */
	int pulseDuration = 250;
	
	int stepIndex = 0;
	
	/**
	 * If we want to disable the animation entirely
	 */
	boolean disabled;
	
	/**
	 * A TranslateAnimation that carries an extra object for its listeners to read back.
	 */
	class TaggedTranslateAnimation extends TranslateAnimation {
		Object tag;

		public TaggedTranslateAnimation(float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}
	
		public TaggedTranslateAnimation setTag(Object tag) {
			this.tag = tag;
			return this;
		}
		
		/**
		 * Several arguments arrive here as an Object[]. A single argument resolves to the overload
		 * above, so the tag is the object itself, not a one-element array.
		 */
		public TaggedTranslateAnimation setTag(Object...tag) {
			this.tag = tag;
			return this;
		}
	}
	
	/**
	 * Animate hand from one place to the next pressing down and release the lock button
	 */
	private void animateToLockPosition() {
		
		// Each step checks this flag before it builds anything, so a cancel between steps clears
		// the guide views instead of starting the next step.
		if (disabled) // Possible we were cancelled in the middle of animation
		{
			removeGuideViews();
		}
		else {

			updateStepText();
			
			View b = launcher.lockButton;
			
			int[] loc = new int[2];
			b.getLocationOnScreen(loc);
			
			// Center of the lock button in screen pixels. A button at (100, 40) that is 80x60
			// gives (140, 70).
			int[] center = {loc[0] + b.getWidth() / 2, loc[1] + b.getHeight() / 2};

	        Interpolators.AccelerateInterpolator interp = new Interpolators.AccelerateInterpolator();
	        
	        // The hand starts from its current position, so the animation begins at 0
	        int dx = center[0] - offsetX - handParams.leftMargin;
	        int dy = center[1] - offsetY - handParams.topMargin;
	        
	        // dx and dy are relative to the hand's current margins, minus offsetX/offsetY. With
	        // center x 300, offsetX 40 and leftMargin 100, dx is 160.
	        TranslateAnimation toLock = new TranslateAnimation(
	        		0, dx, 
	        		0, dy);
	        toLock.setInterpolator(interp);
	        toLock.setDuration(1000); 
	        
	        toLock.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
			        
					// Posting runs this after the animation callback has returned rather than
					// inside it.
					launcher.handler.post(new TaggedRunnable() {
						@Override
						public void run() {
							// Perform the lock

							Object[] args = (Object[])tag;
							View b = (View)args[0];
							int[] anchor = (int[])args[1];
							
							// The press is sent straight to the button at (0, 0) and does not
							// depend on where the hand is drawn.
							b.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
									System.currentTimeMillis(), 
							        MotionEvent.ACTION_DOWN, 0, 0, 0));
							
							// Set position to new position
							handParams.leftMargin = anchor[0] - offsetX;
							handParams.topMargin = anchor[1] - offsetY;
					        // The translation does not keep its end state, so the margins are
					        // committed here to leave the hand at the anchor.
					        targetView.requestLayout();

							ImageView pulse = new ImageView(launcher);
					    	pulse.setImageBitmap(touchBitmap);
					    	RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
					    			RelativeLayout.LayoutParams.WRAP_CONTENT, 
					    			RelativeLayout.LayoutParams.WRAP_CONTENT);
					    	touchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					    	touchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					    	// Centers the touch sprite on the anchor. A 64 px bitmap at anchor x
					    	// 500 gives leftMargin 468.
					    	touchParams.leftMargin = anchor[0] - touchBitmap.getWidth() / 2;
					    	touchParams.topMargin = anchor[1] - touchBitmap.getHeight() / 2;
							launcher.rootLayout.addView(pulse, touchParams);
							
							// The button is held down for delayMs before ACTION_UP is sent.
							launcher.handler.postDelayed(new TaggedRunnable() {
					            @Override
					            public void run() {
					            	Object args[] = (Object[])tag;
					            	View b = (View)args[0];	
					            	View pulseView = (View)args[1];
					            	
					            	b.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
											System.currentTimeMillis(), 
									        MotionEvent.ACTION_UP, 0, 0, 0));
		
					            	// Animate the pulse now
					            	ScaleAnimation pulse = new ScaleAnimation(
					            			1f, 
					            			pulseScale, 
					            			1f, 
					            			pulseScale,
					            			touchBitmap.getWidth() / 2, 
					            			touchBitmap.getHeight() / 2);
					            	// Pivot at half the bitmap size, so the sprite grows about its
					            	// own center up to pulseScale.
					            	pulse.setDuration(pulseDuration);
					            	pulse.setInterpolator(new Interpolators.DecelerateInterpolator());
					            	
									// Alpha animation
									AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
									fadeOut.setDuration(pulseDuration);
									fadeOut.setInterpolator(new Interpolators.DecelerateInterpolator());
								    
								    // With false, each child keeps its own decelerate
								    // interpolator. Both children run for pulseDuration together.
								    AnimationSet fade = new AnimationSet(false);
								    fade.addAnimation(pulse);
								    fade.addAnimation(fadeOut);
								    fade.setAnimationListener(new AnimationListeners.AnimationEndListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											launcher.handler.post(new TaggedRunnable() {
												@Override
												public void run() {
													View pulseView = (View)tag;
													launcher.rootLayout.removeView(pulseView);
													// Proceed to the next hint
													playDragRotateHint();
												}
											}.withArgs(tag));
										}
									}.withTag(pulseView));
					            	
								    // The sprite is removed and the drag step starts only once
								    // this fade ends, so the steps never overlap.
								    pulseView.startAnimation(fade);
								}
					        }.withArgs(b, pulse), delayMs);
							
						}}.withArgs(tag));

				}
	        }.withTag(b, center));
	        
	        // Start with this animation
	        targetView.startAnimation(toLock);
	        
			ImageView arrow = new ImageView(launcher);
			arrow.setImageBitmap(arrowBitmap);

			TextView hint = new TextView(launcher);
			hint.setText(launcher.getResources().getString(R.string.lockdjposition));

			// Create and set nine-patch background for text
			NinePatchDrawable backgroundback = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
					.stretchX(1)
					.stretchY(1)
					.build();

			hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			hint.setPadding(paddingX, paddingY, paddingX, paddingY);
			// Measured after the text size and padding are set, because the margins below depend
			// on the measured width.
			hint.measure(0, 0);
			hint.setTextColor(textColor);
			
			AppUtils.setBackgroundCompat(hint, backgroundback);
			
	        RelativeLayout.LayoutParams arrowParms = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
	        		RelativeLayout.LayoutParams.WRAP_CONTENT);
	        arrowParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        arrowParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Arrow centered below the button
			arrowParms.leftMargin = loc[0] + (
					b.getWidth() - arrowBitmap.getWidth()) / 2;
			// The arrow sits under the button's bottom edge, centered on it. A button at x 100
			// that is 80 wide, with a 40 px arrow, gives x 120.
			arrowParms.topMargin = loc[1] + 
					b.getHeight();

			RelativeLayout.LayoutParams textParms = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
	        		RelativeLayout.LayoutParams.WRAP_CONTENT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Text centered below the arrow
			textParms.leftMargin = loc[0] + (
					b.getWidth() - hint.getMeasuredWidth()) / 2;
			// The text sits directly below the arrow, so its top adds the arrow's height.
			textParms.topMargin = loc[1] + 
					b.getHeight() +
					arrowBitmap.getHeight();
			
			// Keep the text on screen
			int maxWidth = AppUtils.waveWidth - hint.getMeasuredWidth();
			
			// Clamps the text into [0, waveWidth - width]. With a 720 px wave and 300 px text, a
			// computed 500 becomes 420.
			if (textParms.leftMargin > maxWidth)
				textParms.leftMargin = maxWidth;
			
			// This check runs last, so text wider than the wave makes maxWidth negative and still
			// ends at 0.
			if (textParms.leftMargin < 0)
				textParms.leftMargin = 0;			
			
	        // Add hint below button with arrow pointing to it
			launcher.rootLayout.addView(arrow, arrowParms);
			launcher.rootLayout.addView(hint, textParms);
	        
	        // Animate it
			AlphaAnimation on = new AlphaAnimation(0, 1);
			AlphaAnimation off = new AlphaAnimation(1, 0);
			
			on.setDuration(1000);

			// The hint fades in over 0–1000 ms, stays up, then fades out over 5500–6000 ms.
			off.setStartOffset(5500);
			off.setDuration(500);

		    AnimationSet s = new AnimationSet(false);
		    s.addAnimation(on);
		    s.addAnimation(off);
		    
		    hint.startAnimation(s);
		    
			// Alpha animation
			AlphaAnimation on2 = new AlphaAnimation(0, 1);
			AlphaAnimation off2 = new AlphaAnimation(1, 0);
			
			on2.setDuration(1000);

			off2.setStartOffset(5500);
			off2.setDuration(500);

			// Remove the arrow and hint once faded out
		    AnimationSet s2 = new AnimationSet(false);
		    s2.addAnimation(on2);
		    s2.addAnimation(off2);
		    // Only the arrow's set has a listener. It removes both views, which relies on s and s2
		    // having the same timing.
		    s2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					launcher.handler.post(new TaggedRunnable() {
						@Override
						public void run() {
							Object[] tags = (Object[])tag;
							launcher.rootLayout.removeView((View)tags[0]);
							launcher.rootLayout.removeView((View)tags[1]);
						}
					}.withArgs(tag));
				}
			}.withTag(arrow, hint));

		    arrow.startAnimation(s2);
		    
		    // Keeps the hand drawn above the arrow and hint that were added after it.
		    targetView.bringToFront();
		}
	}
	
	/**
	 *  Play the drag rotate animation: move the hand to the center of the screen, then drag it around
	 *  while sending touch events to the rotate button
	 */
	private void playDragRotateHint() {
		
		// Same cancel check as the lock step.
		if (disabled)
		{
			removeGuideViews();
		}
		else {
			updateStepText();
			
			View b = launcher.rotateButton;
			
			b.getLocationOnScreen(new int[2]);
			
			// The drag starts from the middle of the wave area.
			int[] center = {AppUtils.waveWidth / 2, AppUtils.waveHeight / 2};
			
	        int dx = center[0] - offsetX - handParams.leftMargin;
	        int dy = center[1] - offsetY - handParams.topMargin;
			
			targetView.setDrawingCacheEnabled(true);
	        
	        // Offsets are relative to the current margins, as in the lock step.
	        TranslateAnimation toCenter = new TranslateAnimation(
	        		0, dx, 
	        		0, dy);
	        toCenter.setDuration(1000L); 
	        
	        toCenter.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					launcher.handler.post(new TaggedRunnable() {
						@Override
						public void run() {
							// Set position to new position

							Object[] args = (Object[])tag;
							View b = (View)args[0];
							int[] center = (int[])args[1];

							// Committed so the hand stays at the center after the translation
							// ends. The drag offsets below are measured from this point.
							handParams.leftMargin = center[0] - offsetX;
							handParams.topMargin = center[1] - offsetY;
							
					        targetView.requestLayout();
					    	
							// Posted again so the hand's new layout is applied first
							launcher.handler.post(new TaggedRunnable() {
								@Override
								public void run() {

									Object[] args = (Object[])tag;
									View b = (View)args[0];
									int[] center = (int[])args[1];

									// The touch sprite that follows the hand
							    	ImageView pulse = new ImageView(launcher);
							    	pulse.setImageBitmap(touchBitmap);
							    	
									RelativeLayout.LayoutParams touchParams = new RelativeLayout.LayoutParams(
									        RelativeLayout.LayoutParams.WRAP_CONTENT, 
									        RelativeLayout.LayoutParams.WRAP_CONTENT);
							        
									touchParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									touchParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
									
									touchParams.leftMargin = center[0] - touchBitmap.getWidth() / 2;
									touchParams.topMargin = center[1] - touchBitmap.getHeight() / 2;
									
									launcher.rootLayout.addView(pulse, touchParams);
							        
									// ACTION_DOWN must come before any ACTION_MOVE, and the
									// matching ACTION_UP comes after moveBack ends.
									launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
											System.currentTimeMillis(), 
									        MotionEvent.ACTION_DOWN, 0, 0, 0));
									
									// 20% of wave height and width
									int amplitudeX = (int)(AppUtils.waveWidth * 0.2);
									int amplitudeY = (int)(AppUtils.waveHeight * 0.2);
							        
							        // With a wave width of 1080, amplitudeX is 216 px each way.
							        Interpolators.AccelerateInterpolator interp = new Interpolators.AccelerateInterpolator();

							        // The hand animations also send move events to the rotate button
							        TranslateAnimation moveRight = new TranslateAnimation(
							        		0, amplitudeX, 
							        		0, 0) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    // Frames before this step's start offset, or after it
						                    // has ended, send no move. Only the active step
						                    // reports.
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												// Indices 2 and 5 of an Android Matrix are its X and
												// Y translation. The move therefore carries this
												// step's offset from the hand's resting point, not
												// screen coordinates. The shared array is read right
												// after it is filled.
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
						                    }
						                }
						            };
					                moveRight.setInterpolator(interp);
							        moveRight.setDuration(500);
							        
									// Same values as moveRight, so the touch sprite follows the
									// hand without sending events.
									TranslateAnimation moveRightSprite = new TranslateAnimation(
							        		0, amplitudeX, 
							        		0, 0);
							        moveRightSprite.setInterpolator(interp);
							        moveRightSprite.setDuration(500);
							        
							        TranslateAnimation moveLeft = new TranslateAnimation(
							        		amplitudeX, -amplitudeX, 
							        		0, 0) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
						                    }
						                }
						            };
							        moveLeft.setInterpolator(interp);
							        // Each step starts where the previous one ended. Right ends at
							        // +amplitudeX, so left starts there. A mismatched start would
							        // make the hand jump.
							        moveLeft.setStartOffset(500);
							        moveLeft.setDuration(1000);
						    
							        TranslateAnimation moveLeftSprite = new TranslateAnimation(
							        		amplitudeX, -amplitudeX, 
							        		0, 0);
							        moveLeftSprite.setInterpolator(interp);
							        moveLeftSprite.setStartOffset(500);
							        moveLeftSprite.setDuration(1000);

							        // Up goes from (-amplitudeX, 0) back to x 0 while rising to
							        // -amplitudeY. Down and back then stay on x 0.
							        TranslateAnimation moveUp = new TranslateAnimation(
						                     -amplitudeX, 0, 
						                     0, -amplitudeY) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
						                    }
						                }
						            };
							        moveUp.setInterpolator(interp);
							        moveUp.setStartOffset(1500);
							        moveUp.setDuration(500);
							        
							        TranslateAnimation moveUpSprite = new TranslateAnimation(
					                     -amplitudeX, 0, 
					                     0, -amplitudeY);
							        moveUpSprite.setInterpolator(interp);
							        moveUpSprite.setStartOffset(1500);
							        moveUpSprite.setDuration(500);
							        
							        TranslateAnimation moveDown = new TranslateAnimation(
					                     0, 0, 
					                     -amplitudeY, amplitudeY) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
						                    }
						                }
						            };					                    
							        moveDown.setInterpolator(interp);
							        moveDown.setStartOffset(2000);
							        moveDown.setDuration(1000);

							        TranslateAnimation moveDownSprite = new TranslateAnimation(
					                     0, 0, 
					                     -amplitudeY, amplitudeY);
							        moveDownSprite.setInterpolator(interp);
							        moveDownSprite.setStartOffset(2000);
							        moveDownSprite.setDuration(1000);

							        TranslateAnimation moveBack = new TranslateAnimation(
					                     0, 0, 
					                     amplitudeY, 0) {
						                @Override
						                protected void applyTransformation(float interpolatedTime, Transformation t) {
						                    super.applyTransformation(interpolatedTime, t);
						                    if (interpolatedTime > 0 && !hasEnded()) {
						                    	
							                    // Get the new location of the hand
							                    t.getMatrix().getValues(matrixValues);
							                    
												launcher.rotateButton.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
														System.currentTimeMillis(), 
												        MotionEvent.ACTION_MOVE, matrixValues[2], matrixValues[5], 0));
						                    }
						                }
						            };
							        moveBack.setInterpolator(interp);
							        moveBack.setStartOffset(3000);
							        moveBack.setDuration(500);

							        TranslateAnimation moveBackSprite = new TranslateAnimation(
					                     0, 0, 
					                     amplitudeY, 0);
							        moveBackSprite.setInterpolator(interp);
							        moveBackSprite.setStartOffset(3000);
							        moveBackSprite.setDuration(500);
					                    
							        // Release the touch once the last move is done
							        moveBack.setAnimationListener(new AnimationListeners.AnimationEndListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											launcher.handler.post(new TaggedRunnable() {
												@Override
												public void run() {
													Object[] args = (Object[])tag;
													View b = (View)args[0];
													View pulse = (View)args[1];
													
													// Up touch and get rid of the pulse
													b.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), 
													System.currentTimeMillis(), 
											        MotionEvent.ACTION_UP, 0, 0, 0));
													
													// Animate the pulse now
							            	ScaleAnimation pulse2 = new ScaleAnimation(
							            			1f, 
							            			pulseScale, 
							            			1f, 
							            			pulseScale, 
							            			touchBitmap.getWidth() / 2, 
							            			touchBitmap.getHeight() / 2);
							            	pulse2.setDuration(pulseDuration);
							            	pulse2.setInterpolator(new Interpolators.DecelerateInterpolator());
							            	
											// Alpha animation
											AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
											fadeOut.setDuration(pulseDuration);
											fadeOut.setInterpolator(new Interpolators.DecelerateInterpolator());
										    
										    AnimationSet fade = new AnimationSet(false);
										    fade.addAnimation(pulse2);
										    fade.addAnimation(fadeOut);
										    fade.setAnimationListener(new AnimationListeners.AnimationEndListener() {
												@Override
												public void onAnimationEnd(Animation animation) {
													launcher.handler.post(new TaggedRunnable() {
														@Override
														public void run() {
															View pulseView = (View)tag;
															launcher.rootLayout.removeView(pulseView);
															restart();
														}
													}.withArgs(tag));
												}
											}.withTag(pulse));
											
										    pulse.startAnimation(fade);						            	
												}
											}.withArgs(tag));
										}
					                }.withTag(b, pulse));
							        
							        // These animations move the hand and send the real touch events
							        AnimationSet spriteSet = new AnimationSet(false);
								    // Timeline: right 0–500, left 500–1500, up 1500–2000, down
								    // 2000–3000, back 3000–3500 ms.
								    spriteSet.addAnimation(moveRight);
								    spriteSet.addAnimation(moveLeft);
								    spriteSet.addAnimation(moveUp);
								    spriteSet.addAnimation(moveDown);
								    spriteSet.addAnimation(moveBack);
									targetView.startAnimation(spriteSet);
									
							        // These animations only move the touch sprite
							        AnimationSet spriteSpriteSet = new AnimationSet(false);
								    // Every offset, duration and interpolator here must match the
								    // hand's set, or the sprite drifts away from the hand.
								    spriteSpriteSet.addAnimation(moveRightSprite);
								    spriteSpriteSet.addAnimation(moveLeftSprite);
								    spriteSpriteSet.addAnimation(moveUpSprite);
								    spriteSpriteSet.addAnimation(moveDownSprite);
								    spriteSpriteSet.addAnimation(moveBackSprite);
									pulse.startAnimation(spriteSpriteSet);
								}
							}.withArgs(b, center));
							
						}
					}.withArgs(tag));
				}

	        }.withTag(b, center));
	        
	        // Start with this animation then move to the circle swipe
	        targetView.startAnimation(toCenter);

			TextView hint = new TextView(launcher);
			hint.setText(launcher.getResources().getString(R.string.dragrotatelocked));

			// Create and set nine-patch background for text
			NinePatchDrawable backgroundback = new NinePatchBuilder(launcher.getResources(), bubbleBitmap)
					.stretchX(1)
					.stretchY(1)
					.build();

			hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			hint.setPadding(paddingX, paddingY, paddingX, paddingY);
			hint.measure(0, 0);
			hint.setTextColor(textColor);
			
			AppUtils.setBackgroundCompat(hint, backgroundback);

			RelativeLayout.LayoutParams textParms = new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.WRAP_CONTENT, 
	        		RelativeLayout.LayoutParams.WRAP_CONTENT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        textParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			// Centered horizontally, at 20% of the height
			textParms.leftMargin = (AppUtils.waveWidth - hint.getMeasuredWidth()) / 2;
			// The hint is centered horizontally. A 1280 px tall wave puts it at y 256.
			textParms.topMargin = (int)(AppUtils.waveHeight * 0.2);
			
			launcher.rootLayout.addView(hint, textParms);
	        
	        // Animate it
			AlphaAnimation on = new AlphaAnimation(0, 1);
			AlphaAnimation off = new AlphaAnimation(1, 0);
			
			on.setDuration(1000);

			// Fades out over 5000–5500 ms, then the listener removes it. This is independent of
			// the hand's steps.
			off.setStartOffset(5000);
			off.setDuration(500);

			// Remove the hint once faded out
		    AnimationSet s = new AnimationSet(false);
		    s.addAnimation(on);
		    s.addAnimation(off);
		    s.setAnimationListener(new AnimationListeners.AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					launcher.handler.post(new TaggedRunnable() {
						@Override
						public void run() {
							launcher.rootLayout.removeView((View)tag);
						}
					}.withArgs(tag));
				}
			}.withTag(hint));
		    hint.startAnimation(s);

		}
					
	}
	
	/**
	 * Called after the drag step's pulse is removed. It hands control to animatePauseButton.
	 */
	private void restart() {
		animatePauseButton();
	}
}
