package com.lordezo.song.remixmp3;

import android.graphics.Bitmap;
import android.graphics.drawable.NinePatchDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.lordezo.song.remixmp3.deckscreen.DeskScreen;

public class TutorialAnimator {

	/**
	 * This is static, so every instance shares the same launcher.
	 */
	static AndroidLauncher launcher;
	ImageView targetView = null;
	DeskScreen atlas;
	DeckView bottomPanel;
	RelativeLayout.LayoutParams handParams;
	/**
	 * These are the defaults: the pulse grows to twice its size over 250 ms, and the tap lasts 200
	 * ms.
	 */
	float pulseScale = 2f;
	int delayMs = 200;
	int pulseDuration = 250;
	/**
	 * The simulated touch is sent this many pixels above the drawn centre. With 0, the two
	 * coincide.
	 */
	int touchYOffset = 0;
	
	int stepIndex;
	DeckView cancelButton;
	Bitmap touchBitmap;
	Bitmap bubbleBitmap;
	Bitmap arrowBitmap;
	Bitmap hintBitmap;
	
	int anchorX;
	
	int offsetX;
	int offsetY;
	int paddingX;
	int paddingY;
	
	float textSize;
	int textColor;
	
	boolean disabled;
	
	int animationMode = 0;
	RelativeLayout container2;

	// Translate animation that carries an arbitrary tag for its listeners
	class TaggedTranslateAnimation extends TranslateAnimation {
		Object tag;

		public TaggedTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		public TaggedTranslateAnimation withTag(Object value) {
			tag = value;
			return this;
		}

		public TaggedTranslateAnimation withTag(Object... values) {
			tag = values;
			return this;
		}
	}

	/**
	 * This moves the hand to the keylock control, taps it, shows a fading hint bubble and then
	 * chains to the sync hint. When disabled is set, it removes the guide views instead, which
	 * ends the chain.
	 */
	private void showKeylockHint() {
		if(disabled) {
			removeGuideViews(); 
			return;
		}
		updateStepText();
		
		float[] srcb = atlas.getControlBounds("keylock2");
		// Control bounds use a bottom-up y axis, while the layout uses a top-down one, so the top
		// edge is rebuilt as waveHeight - y - height. For example, with waveHeight 720, y 100 and
		// height 50, the top is 570. The same array is changed in place.
		srcb[1] = AppGlobals.waveHeight-srcb[1]-srcb[3];
		
		View srcv = launcher.renderView;
		float[] xy1 = {srcb[0], srcb[1]};
		float[] dim1 = {srcb[2], srcb[3]};
		int[] center1 = {(int)(xy1[0]+dim1[0]/2f), (int)(xy1[1]+dim1[1]/2f)};
		
		// TranslateAnimation deltas are relative to where the hand is laid out now, so its current
		// margins are subtracted. For example, centre 400, offsetX 30 and leftMargin 100 give a
		// delta of 270.
		int targetX1 = center1[0]-offsetX-handParams.leftMargin;
		int targetY1 = center1[1]-offsetY-handParams.topMargin;
		TranslateAnimation ttt1 = new TranslateAnimation(0f, targetX1, 0f, targetY1);
		ttt1.setInterpolator(new Interpolators.AccelerateInterpolator());
		ttt1.setDuration(1000);
		ttt1.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The rest runs from a handler post instead of inside the animation callback.
				// Touch dispatch and view changes therefore happen after the callback returns.
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						// Argument order matches withPayload(srcv, center1): the target view, then
						// the centre point.
						final View t1 = (View)((Object[])args)[0];
						final int[] center1 = (int[])((Object[])args)[1];
						
						// simulate a finger press on the control once the hand arrives
						t1.dispatchTouchEvent(MotionEvent.obtain(
								System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 
								center1[0], center1[1]-touchYOffset, 0));
						
						// Without fillAfter the hand would snap back when the translation ends, so
						// its margins are moved to the end point. The next hint's deltas are
						// computed from these margins, so this must happen before that hint
						// starts.
						handParams.leftMargin = center1[0]-offsetX;
						handParams.topMargin = center1[1]-offsetY;
						targetView.requestLayout();
						
						ImageView effectView = new ImageView(launcher);
						effectView.setImageBitmap(touchBitmap);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						// This centres the touch effect bitmap on the control.
						params1.leftMargin = center1[0]-touchBitmap.getWidth()/2;
						params1.topMargin = center1[1]-touchBitmap.getHeight()/2;
						launcher.rootLayout.addView(effectView, params1);
						
						launcher.handler.postDelayed(new ArgRunnable() {
							@Override
							public void run() {
								final View t1 = (View)((Object[])args)[0];
								final View t2 = (View)((Object[])args)[1];
								final int[] center1 = (int[])((Object[])args)[2];
								
								// The release comes delayMs after the press (200 ms by default),
								// so the control sees a tap of that length at the same point.
								t1.dispatchTouchEvent(MotionEvent.obtain(
										System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 
										center1[0], center1[1]-touchYOffset, 0));
								
								// The pivot is the bitmap centre in pixels, so the ring grows
								// around the touch point. With the defaults it doubles in size
								// over 250 ms.
								ScaleAnimation sa = new ScaleAnimation(1, pulseScale, 1, pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
								sa.setDuration(pulseDuration);
								sa.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AlphaAnimation aa1 = new AlphaAnimation(1f, 0f);
								aa1.setDuration(pulseDuration);
								aa1.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								// With false, each child keeps its own interpolator instead of
								// sharing the set's.
								AnimationSet as1 = new AnimationSet(false);
								as1.addAnimation(sa);
								as1.addAnimation(aa1);
								as1.setAnimationListener(new AnimationListeners.AnimationEndListener() {
									@Override
									public void onAnimationEnd(Animation animation) {
										launcher.handler.post(new ArgRunnable() {
											@Override
											public void run() {
												View t3 = (View)args;
												launcher.rootLayout.removeView(t3);
											}
										}.withArgs(payload));
									}
								}.withPayload(t2));
								
								t2.startAnimation(as1);
								
								// This chains to the next hint 1500 ms after the release, while
								// the pulse (250 ms by default) has long finished.
								launcher.handler.postDelayed(
										new ArgRunnable() {
											@Override
											public void run() {
												showSyncHint();
											}
										}, 1500L);
							}
						}.withArgs(t1, effectView, center1), delayMs);
					}
				}.withArgs(payload));
			}
		}.withPayload(srcv, center1));
		targetView.startAnimation(ttt1);
		
		
		ImageView arrow1 = new ImageView(launcher);
		arrow1.setImageBitmap(arrowBitmap);
		
		TextView text1 = new TextView(launcher);
        text1.setText("Keylock / Master Tempo\nAvoid chipmunk sound");
        
        NinePatchBuilder ninePatchBuilder1 = new NinePatchBuilder(launcher.getResources(),bubbleBitmap).setStretchX(1).setStretchY(1);
        NinePatchDrawable ninePatch1 = ninePatchBuilder1.build();
        
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text1.setPadding(paddingX, paddingY, paddingX, paddingY);
		
        // The bubble is measured before it is attached, so its measured width and height can be
        // used to centre it above the control.
        text1.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        text1.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(text1, ninePatch1);
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.leftMargin = (int)(xy1[0]+(dim1[0]-hintBitmap.getWidth())/2f);
        params1.topMargin = (int)(xy1[1]-arrowBitmap.getHeight());
        
        
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        params2.leftMargin = (int)(xy1[0]+(dim1[0]-text1.getMeasuredWidth())/2f);
        // The arrow sits directly on top of the control, and the bubble sits on top of the arrow.
        params2.topMargin = (int)(xy1[1]-text1.getMeasuredHeight()-arrowBitmap.getHeight());
        // If the bubble is wider than waveWidth, w is negative. The next check then pins the
        // bubble to 0, so the left edge wins.
        int w = AppGlobals.waveWidth-text1.getMeasuredWidth();

        // keep the bubble inside the screen horizontally
        if (params2.leftMargin>w)
        {
        	params2.leftMargin = w;
        }

        if (params2.leftMargin<0)
        {
        	params2.leftMargin = 0;
        }
        
        launcher.rootLayout.addView(arrow1, params1);
		launcher.rootLayout.addView(text1, params2);
		
		// Both fades start at once. The view fades in over 1000 ms, holds, then fades out from
		// 3000 ms to 3500 ms.
		AlphaAnimation alphaIn1 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut1 = new AlphaAnimation(1f, 0f);
        
        alphaIn1.setDuration(1000);
        alphaOut1.setStartOffset(3000);
        alphaOut1.setDuration(500);
        AnimationSet set1 = new AnimationSet(false);
 
        set1.addAnimation(alphaIn1);
        set1.addAnimation(alphaOut1);
        
        text1.startAnimation(set1);

        
		AlphaAnimation alphaIn2 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut2 = new AlphaAnimation(1f, 0f);
        
        alphaIn2.setDuration(1000);
        alphaOut2.setStartOffset(3000);
        alphaOut2.setDuration(500);
        AnimationSet set2 = new AnimationSet(false);
 
        set2.addAnimation(alphaIn2);
        set2.addAnimation(alphaOut2);
	    // Only the arrow's set has a listener, and it removes both the arrow and the bubble. Both
	    // fade sets must keep the same timings, or the bubble would be removed early or left
	    // behind.
	    set2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						Object[] t1 = (Object[])args;
						launcher.rootLayout.removeView((View)t1[0]);
						launcher.rootLayout.removeView((View)t1[1]);
					}
				}.withArgs(payload));
			}
		}.withPayload(arrow1, text1));
	    arrow1.startAnimation(set2);

	    // Views added later draw on top, so the hand is raised above the new arrow and bubble.
	    targetView.bringToFront();
	}
	
	/**
	 * This follows the same steps as showKeylockHint, but for the sync control, and chains to the
	 * crossfader hint.
	 */
	private void showSyncHint() {
		if(disabled) {
			removeGuideViews(); 
			return;
		}
		updateStepText();
		
		float[] srcb = atlas.getControlBounds("sync2");
		srcb[1] = AppGlobals.waveHeight-srcb[1]-srcb[3];
		
		View srcv = launcher.renderView;
		float[] xy1 = {srcb[0], srcb[1]};
		float[] dim1 = {srcb[2], srcb[3]};
		int[] center1 = {(int)(xy1[0]+dim1[0]/2f), (int)(xy1[1]+dim1[1]/2f)};

		int targetX1 = center1[0]-offsetX-handParams.leftMargin;
		int targetY1 = center1[1]-offsetY-handParams.topMargin;
		TranslateAnimation ttt1 = new TranslateAnimation(0f, targetX1, 0f, targetY1);
		ttt1.setInterpolator(new Interpolators.AccelerateInterpolator());
		ttt1.setDuration(1000);
		
		ttt1.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						final View t1 = (View)((Object[])args)[0];
						final int[] center1 = (int[])((Object[])args)[1];
						
						// simulate a finger press on the control once the hand arrives
						t1.dispatchTouchEvent(MotionEvent.obtain(
								System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 
								center1[0], center1[1]-touchYOffset, 0));
						
						handParams.leftMargin = center1[0]-offsetX;
						handParams.topMargin = center1[1]-offsetY;
						targetView.requestLayout();
						
						ImageView effectView = new ImageView(launcher);
						effectView.setImageBitmap(touchBitmap);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params1.leftMargin = center1[0]-touchBitmap.getWidth()/2;
						params1.topMargin = center1[1]-touchBitmap.getHeight()/2;
						launcher.rootLayout.addView(effectView, params1);
						
						launcher.handler.postDelayed(new ArgRunnable() {
							@Override
							public void run() {
								final View t1 = (View)((Object[])args)[0];
								final View t2 = (View)((Object[])args)[1];
								final int[] center1 = (int[])((Object[])args)[2];
								
								t1.dispatchTouchEvent(MotionEvent.obtain(
										System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_UP, 
										center1[0], center1[1]-touchYOffset, 0));
								
								ScaleAnimation sa = new ScaleAnimation(1, pulseScale, 1, pulseScale, touchBitmap.getWidth()/2, touchBitmap.getHeight()/2);
								sa.setDuration(pulseDuration);
								sa.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AlphaAnimation aa1 = new AlphaAnimation(1f, 0f);
								aa1.setDuration(pulseDuration);
								aa1.setInterpolator(new Interpolators.DecelerateInterpolator());
								
								AnimationSet as1 = new AnimationSet(false);
								as1.addAnimation(sa);
								as1.addAnimation(aa1);
								as1.setAnimationListener(new AnimationListeners.AnimationEndListener() {
									@Override
									public void onAnimationEnd(Animation animation) {
										launcher.handler.post(new ArgRunnable() {
											@Override
											public void run() {
												View t3 = (View)args;
												launcher.rootLayout.removeView(t3);
											}
										}.withArgs(payload));
									}
								}.withPayload(t2));
								
								t2.startAnimation(as1);
								
								// This chains to the crossfader hint 1250 ms after the release.
								launcher.handler.postDelayed(
										new ArgRunnable() {
											@Override
											public void run() {
												showCrossfaderHint();
											}
										}, 1250L);
							}
						}.withArgs(t1, effectView, center1), delayMs);
					}
				}.withArgs(payload));
			}
		}.withPayload(srcv, center1));
		targetView.startAnimation(ttt1);
		
		
		ImageView arrow1 = new ImageView(launcher);
		arrow1.setImageBitmap(arrowBitmap);
		
		TextView text1 = new TextView(launcher);
        text1.setText(launcher.getResources().getString(R.string.synctracks));
        
        NinePatchBuilder ninePatchBuilder1 = new NinePatchBuilder(launcher.getResources(),bubbleBitmap).setStretchX(1).setStretchY(1);
        NinePatchDrawable ninePatch1 = ninePatchBuilder1.build();
        
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		text1.setPadding(paddingX, paddingY, paddingX, paddingY);
		
        text1.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        text1.setTextColor(textColor);
        AppGlobals.setBackgroundCompat(text1, ninePatch1);
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.leftMargin = (int)(xy1[0]+(dim1[0]-hintBitmap.getWidth())/2f);
        params1.topMargin = (int)(xy1[1]-arrowBitmap.getHeight());
        
        
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        params2.leftMargin = (int)(xy1[0]+(dim1[0]-text1.getMeasuredWidth())/2f);
        params2.topMargin = (int)(xy1[1]-text1.getMeasuredHeight()-arrowBitmap.getHeight());
        int w = AppGlobals.waveWidth-text1.getMeasuredWidth();

        // keep the bubble inside the screen horizontally
        if (params2.leftMargin>w)
        {
        	params2.leftMargin = w;
        }

        if (params2.leftMargin<0)
        {
        	params2.leftMargin = 0;
        }
        
        launcher.rootLayout.addView(arrow1, params1);
		launcher.rootLayout.addView(text1, params2);
		
		AlphaAnimation alphaIn1 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut1 = new AlphaAnimation(1f, 0f);
        
        alphaIn1.setDuration(1000);
        alphaOut1.setStartOffset(3000);
        alphaOut1.setDuration(500);
        AnimationSet set1 = new AnimationSet(false);
 
        set1.addAnimation(alphaIn1);
        set1.addAnimation(alphaOut1);
        
        text1.startAnimation(set1);

        
		AlphaAnimation alphaIn2 = new AlphaAnimation(0f, 1f);
        AlphaAnimation alphaOut2 = new AlphaAnimation(1f, 0f);
        
        alphaIn2.setDuration(1000);
        alphaOut2.setStartOffset(3000);
        alphaOut2.setDuration(500);
        AnimationSet set2 = new AnimationSet(false);
 
        set2.addAnimation(alphaIn2);
        set2.addAnimation(alphaOut2);
	    set2.setAnimationListener(new AnimationListeners.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				launcher.handler.post(new ArgRunnable() {
					@Override
					public void run() {
						Object[] t1 = (Object[])args;
						launcher.rootLayout.removeView((View)t1[0]);
						launcher.rootLayout.removeView((View)t1[1]);
					}
				}.withArgs(payload));
			}
		}.withPayload(arrow1, text1));
	    arrow1.startAnimation(set2);

	    targetView.bringToFront();
	}
}
