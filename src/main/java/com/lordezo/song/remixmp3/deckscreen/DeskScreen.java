/*
 * Draws a two-deck DJ desk in 3D and turns touches on it into player commands. loadAssets blocks
 * until its atlases and font load, then load builds the room, decks, mixer, panels and equalizer,
 * and wireControls adds listeners that call game.audio.send and often handleMessage to move
 * widgets at once. Player state returns through both handleMessage overloads, some as screenLayer
 * tasks, and render polls AppBridge.handler.request(45) and (46) for reel angles and volumes, then
 * draws every layer in one modelBatch pass. Keys, tweens and drags write anchorPoint and
 * cameraAngles and then call updateCamera; load must run before render, resize or any message.
 */
package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector3;
import com.lannedor.audio.SoundClip;
import com.lannedor.controls.Cell;
import com.lannedor.controls.CellGroup;
import com.lannedor.controls.Glow;
import com.lannedor.controls.Reel;
import com.lannedor.engine.ScreenLayer;
import com.lannedor.scene.Group;
import com.lannedor.scene.InputStage;
import com.lannedor.scene.Layout;
import com.lannedor.scene.Node;
import com.lannedor.scene.PadGroup;
import com.lannedor.scene.SceneBatch;
import com.lannedor.scene.Sprite;
import com.lannedor.scene.TextLabel;
import com.lannedor.scene.TouchEvent;
import com.lannedor.screen.BaseScreen;
import com.lannedor.screen.Culler;
import com.lannedor.screen.Message;
import com.lannedor.screen.Utils;
import com.lannedor.tween.Timeline;
import com.lannedor.tween.Tween;
import com.lannedor.tween.TweenCallback;
import com.lannedor.tween.TweenManager;
import com.lannedor.ui.Animator;
import com.lannedor.ui.Indicator;
import com.lannedor.util.Config;
import com.lannedor.util.Painter;
import com.lannedor.widgets.Dial;
import com.lannedor.widgets.Effect;
import com.lannedor.widgets.Fader;
import com.lordezo.song.remixmp3.PlaybackSettings;
import com.lordezo.song.remixmp3.RemixGame;
import com.lordezo.song.remixmp3.model.Caption;
import com.lordezo.song.remixmp3.model.Channel;

import java.util.ArrayList;

/**
 * Inside this class the bare name Slider means the inner Slider declared near the end, which mix()
 * and message 49 use. The fully qualified deckscreen Slider is a separate widget type, used for
 * the crossfader, the deck sliders and the equalizer band knobs.
 */
public class DeskScreen extends BaseScreen {

	/**
	 * Turns successive drag points into a rotation step around a centre. Horizontal moves count
	 * negative above the centre and positive below it, vertical moves positive right of it and
	 * negative left of it, each at 0.4 per unit. knob() reads delta after each update to turn an
	 * effect knob.
	 */
	public class DragInertia {
		Vector3 position = new Vector3();
		float accumulated = 0;
		float delta = 0;

		/**
		 * Copies the press point's components, so the tracker keeps its own reference point
		 * whatever the caller later does with its vector.
		 */
		DragInertia(Vector3 vector) {
			position.set(vector);
		}

		// Turns the movement since the last call into a rotation step around (boundX, boundY)
		public void update(Vector3 target, float boundX, float boundY) {
			float dx = target.x - position.x;
			float dy = target.y - position.y;
			// delta holds only this call's step. For example, moving from (10, 20) to (15, 20)
			// around centre (0, 0) gives dx 5, and the old point lies above the centre, so delta
			// is -2.
			delta = 0;
			if (dx != 0) {
				if (position.y > boundY) {
					delta -= dx * .4f;
				} else {
					delta += dx * .4f;
				}
			}
			if (dy != 0) {
				if (position.x > boundX) {
					delta += dy * .4f;
				} else {
					delta -= dy * .4f;
				}
			}
			// accumulated keeps the running total of every step since construction. position moves
			// to the new point only afterwards, so the side tests in the next call use this call's
			// target.
			accumulated += delta;
			position.set(target);
		}
	}

	/**
	 * Colours shared by the desk's widgets. Some fields hold the very same Color objects as
	 * others, so a change made through one field shows through every field that shares it.
	 */
	public static class Palette {
		Color orange = Color.valueOf("FF5500");
		/**
		 * Each channel is cut by 0.5; libGDX's Color constructor clamps to 0..1, so any channel
		 * below 0.5 ends at zero.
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
		/**
		 * The blink and pulse fields hold the same objects as accentAlt2, darkRed, accentGreen and
		 * deepGreen; render's cue and play tweens read these names.
		 */
		Color blinkOnColor = accentAlt2;
		Color blinkOffColor = darkRed;
		Color pulseOnColor = accentGreen;
		Color pulseOffColor = deepGreen;
	}

	Vector3 dragStart;
	Vector3 dragOffset;
	CameraInputController cameraController;
	/**
	 * Orbit radius, 900 once load runs. updateCamera subtracts it from the real camera distance to
	 * shift the near and far planes, and camera panning uses it to turn screen pixels into world
	 * units.
	 */
	float cameraDistance;
	/**
	 * Added to that shift in updateCamera; load sets them to minDepth (-500) and maxDepth (2800).
	 */
	float nearOffset;
	float farOffset;
	TextureAtlas deskAtlas;
	Painter painter;
	Animator animator;
	Indicator meterLeft;
	Sprite rightGainFill;
	Indicator meterMaster;
	Sprite knobTop;
	Sprite knobBottom;
	Sprite knobMid;
	Sprite knobRight;
	Node bounds;
	Group equalizerPanel;
	Group leftTopPanel;
	Group rightTopPanel;
	Group leftBottomPanel;
	Sprite leftHinge;
	Sprite leftHingeBase;
	Sprite rightHinge;
	Sprite rightHingeBase;
	Sprite lampLeft;
	Sprite lampRight;
	Sprite backLight;
	Sprite fullscreenGlow;
	float lastRotation;
	Group gamePanel;
	Group sidePanel;
	TextLabel bpmLabelA;
	TextLabel bpmLabelB;
	Effect fxEnableLeft;
	Effect fxEnableRight;
	Effect[] leftIndicators;
	Effect[] rightIndicators;
	TextLabel[] leftCaptionLabels;
	TextLabel[] rightCaptionLabels;
	Group rightBottomPanel;
	Effect haloEffect;
	Vector3 leftTopHiddenPos;
	Vector3 fxPosLeft;
	Vector3 rightTopHiddenPos;
	Vector3 fxPosRight;
	Vector3 leftBottomHiddenPos;
	Vector3 leftBottomShownPos;
	Vector3 rightBottomHiddenPos;
	Vector3 rightBottomShownPos;
	float[] fxDragBoundsLeft;
	float[] fxDragBoundsRight;
	float[] levelsMaster;
	float[] levelsLeft;
	float[] levelsRight;
	Dial eqDialHigh;
	Dial eqDialMid;
	Dial eqDialLow;
	Dial gainDial;
	Dial filterDial;
	Texture defaultDiscTexture;
	Texture leftDiscTexture;
	Texture rightDiscTexture;
	Sprite leftWave;
	Sprite rightWave;
	Sprite filterKnob;
	Node cueGroupLeft;
	Node cueGroupRight;
	Node cueGroupMain;
	Sprite fxGraphLeft;
	Sprite fxGraphRight;
	Sprite softLeft;
	Sprite softRight;
	Node shuffleLeft;
	Node musicGrid;
	Node equalizerButton;
	TextLabel dbLabelLeft;
	TextLabel dbLabelRight;
	TextLabel backLightLabel;
	Indicator bottomLeftFxGain;
	Indicator bottomRightFxGain;
	Indicator crossfaderKnob;
	Indicator leftPitchMarker;
	Indicator rightPitchMarker;
	Indicator gainMarkerLeft;
	Indicator gainMarkerRight;
	com.lordezo.song.remixmp3.deckscreen.Slider crossfader;
	Sprite crossfaderTrack;
	Sprite lockSync;
	Sprite keyLockButton;
	Effect syncSwitchLeft;
	Effect syncSwitchRight;
	Sprite ledA;
	Sprite ledB;
	Sprite leftPitchTrack;
	Sprite rightPitchTrack;
	Sprite leftBend;
	Sprite rightBend;
	Sprite leftKeyLock;
	Sprite ledH;
	Sprite ledI;
	Sprite ledJ;
	Sprite leftLevelTrack;
	Sprite rightLevelTrack;
	Sprite leftLevelFill;
	Sprite rightLevelFill;
	Effect leftInButton;
	Effect leftOutButton;
	Effect rightInButton;
	Effect rightOutButton;
	Effect autoCrossfadeButton;
	Effect leftEqToggle;
	Effect leftHotButton;
	Effect leftLoopButton;
	Node effectI;
	Node effectJ;
	Node effectK;
	Node effectL;
	Group leftPanelA;
	Group rightPanelA;
	Sprite eqHinge;
	Sprite eqHingeBase;
	Node bpmAnchorA;
	Node bpmAnchorB;
	Sprite[] loopGridLeft;
	Sprite[] loopGridRight;
	Sprite[] leftBandTitles;
	Sprite[] rightBandTitles;
	Sprite meterCenter;
	Sprite hubRight;
	Sprite[] leftBandBars;
	Sprite[] rightBandBars;
	com.lordezo.song.remixmp3.deckscreen.Slider[] leftBandKnobs;
	com.lordezo.song.remixmp3.deckscreen.Slider[] rightBandKnobs;
	Node sliderGroupA;
	Node sliderGroupB;
	Node sliderGroupC;
	Node sliderGroupD;
	Sprite buttonA;
	Sprite buttonB;
	Sprite leftFxRowLine;
	Sprite rightFxRowLine;
	Sprite leftFxColumnLine;
	Sprite rightFxColumnLine;
	Sprite leftFxMarker;
	Sprite rightFxMarker;
	Sprite buttonI;
	Sprite buttonJ;
	Sprite buttonK;
	Sprite buttonL;
	Node controlA;
	Node controlB;
	Node controlC;
	Node controlD;
	Node controlE;
	Node controlF;
	Node controlG;
	Sprite controlH;
	Node controlI;
	Node controlJ;
	Node controlK;
	Node controlL;
	Node controlM;
	Node controlN;
	Sprite tileA;
	Sprite tileB;
	Sprite tileC;
	Sprite tileD;
	Sprite tileE;
	Sprite tileF;
	Sprite tileG;
	Sprite tileH;
	Sprite tileI;
	Sprite tileJ;
	Sprite tileK;
	Sprite tileL;
	Sprite tileM;
	Sprite tileN;
	Sprite tileO;
	Sprite tileP;
	boolean isPlaying;
	boolean isRecording;
	Group clipA;
	Group clipB;
	Node toggleA;
	Node toggleB;
	Node toggleC;
	Node toggleD;
	Node toggleE;
	Node toggleF;
	Node padButtonA;
	Node padButtonB;
	Node padButtonC;
	Node padButtonD;
	Node padButtonE;
	Node padButtonF;
	Node padButtonG;
	Node padButtonH;
	Node padButtonI;
	Node padButtonJ;
	Node padButtonK;
	Node padButtonL;
	Node padButtonM;
	Node padButtonN;
	Node padButtonO;
	SoundClip soundA;
	SoundClip soundB;
	Node arrowLeft;
	Node arrowRight;
	Node arrowCenter;
	Node boxA;
	Node boxB;
	Sprite loadA;
	Sprite loadB;
	float dragX;
	float dragY;
	Sprite leftBoundary;
	Sprite footerBar;
	TextLabel footerText;
	Palette palette;
	Texture textureA;
	Texture textureB;
	Texture textureC;
	Texture textureD;
	Texture textureE;
	Sprite loadC;
	Node cueButtonGroup;
	Node boxC;
	Node leftTimeline;
	Group rightTimeline;
	TextLabel fadeTimeLabelA;
	TextLabel fadeTimeLabelB;
	Sprite fxHingeA;
	Sprite fxHingeB;
	Sprite fxHingeCloseLabel;
	TextLabel fadeTimeLabelC;
	TextLabel bottomLeftFx;
	TextLabel bottomRightFx;
	TextLabel statusLabel;
	float sliderTop;
	float sliderBottom;
	float sliderLeft;
	float sliderRight;
	float sliderMargin;
	float bendTravel;
	float knobSize;
	InputStage rootNode;
	int leftLoopIndex;
	int rightLoopIndex;
	SoundClip soundC;
	SoundClip soundD;
	SoundClip soundE;
	SoundClip soundF;
	SoundClip soundG;
	SoundClip soundH;
	double positionLeft;
	double positionRight;
	float scaleLeft;
	float scaleRight;
	float rotationLeft;
	float rotationRight;
	float spinLeft;
	float spinRight;
	float spinMaster;
	Sprite loadD;
	Sprite loadE;
	Sprite loadF;
	TextureAtlas roomAtlas;
	Sprite[] originTiles;
	Sprite lockHot;
	Sprite loadTrigger;
	Sprite loadEnableRight;
	BitmapFont fnt;
	/**
	 * Set each frame from the left deck's reply to request 45, before the cue and play tweens run,
	 * so those tweens see this frame's playing state.
	 */
	boolean leftPlaying;
	boolean hasSound;
	boolean autoCrossfade;
	boolean autoGain;
	double durationLeft;
	double durationRight;
	double elapsedLeft;
	double elapsedRight;
	Node activeControl;
	long lastTick;
	long nextTick;
	/**
	 * Queued on screenLayer by message 65 with a Double speed as payload; a new message removes
	 * the pending task first, so only the newest speed waits to be drawn.
	 */
	ScreenLayer.Task leftPitchTask;
	ScreenLayer.Task rightPitchTask;
	long loadStartMillis;
	/**
	 * Tween target for tweenCamera. Killing it before each camera tween makes a new move replace
	 * the running one rather than both writing anchorPoint at once.
	 */
	Timeline clock;
	float fadeAlpha;
	float accumulator;
	int count;
	/**
	 * The camera that drawing, culling, both touch stages and getControlBounds use; created in
	 * load and resized by resize.
	 */
	PerspectiveCamera camera2;
	Environment environment;
	ColorAttribute ambientAttribute;
	DirectionalLight sunLight;
	/**
	 * Camera rotation in degrees as given to the orbit helper: x is the tilt, which the keys keep
	 * within 0..80, and z the spin around the desk, kept within 0..360.
	 */
	Vector3 cameraAngles;
	Vector3 camUp;
	Vector3 basePosition;
	/**
	 * Camera pan and zoom: x and y move the orbit target within the bounds, and z adds distance to
	 * the camera only. The intro tween raises z to 3000 and back.
	 */
	Vector3 anchorPoint;
	Vector3 anchorOffset;
	public float frameTime = 1 / 60f;
	float elapsed = 0;
	float pendingTime = 0;
	float farDistance = 582f;
	/**
	 * Scratch vector reused by getControlBounds for each projected corner.
	 */
	Vector3 scratchA = new Vector3();
	Vector3 scratchB = new Vector3();
	Vector3 offset = new Vector3();
	Vector3 scratchC = new Vector3();
	int frameCount = 0;
	boolean isReady = false;
	boolean isHovering = false;
	boolean busyA = false;
	/**
	 * Field of view in degrees for camera2, also used for the pixel-to-world scale of camera
	 * drags.
	 */
	final float viewAngle;
	final float minDepth;
	final float maxDepth;
	ArrayList<Node> elements;
	ArrayList<TextLabel> labels;
	int poolSize;
	int[] leftRange;
	int[] rightRange;
	boolean leftOpen;
	boolean rightOpen;
	boolean leftDragging;
	boolean rightDragging;
	ArrayList<Node> leftElements;
	ArrayList<Node> rightElements;
	ArrayList<Node> topElements;
	ArrayList<Node> bottomElements;
	private boolean leftFxOpen;
	private boolean rightFxOpen;
	private boolean mixerOpen;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private boolean musicEnabled;
	private boolean tutorialShown;
	private boolean keyLockLeft;
	private boolean keyLockRight;
	private boolean syncLeft;
	private boolean syncRight;
	ArrayList<Node> fxElementsLeft;
	ArrayList<Node> fxElementsRight;
	private float lastValue;
	private float gainLeft;
	private float gainRight;
	private float progress;
	Node[] fxSlotsLeft;
	Node[] fxSlotsRight;
	float scrollOffset;
	ArrayList<Node> hiddenElements;
	ArrayList<Node> visibleElements;
	float stepLarge;
	float stepSmall;
	double seekLeft;
	double seekRight;
	double tempoLeft;
	double tempoRight;
	double leftSpeed;
	double rightSpeed;
	float pitchLeft;
	float pitchRight;
	boolean leftLoaded;
	boolean rightLoaded;
	int leftBeats;
	int rightBeats;
	int beatIndex;
	Color shadowColor;
	Color greyColor;
	Layout layout;
	boolean leftLocked;
	boolean rightLocked;
	boolean hasMenu;
	boolean hasHelp;
	/**
	 * Loop blink pattern for the left deck in render: 0 blinks IN and OUT together, 1 blinks IN
	 * only, any other value blinks OUT only. Message 41 resets it to 0 when the blink state
	 * changes.
	 */
	int leftCueMode;
	int rightCueMode;
	int leftSelection;
	int rightSelection;
	/**
	 * One reel turn per leftScale of elapsed time: render aims the reel at elapsed / leftScale *
	 * -360, so leftScale 2 and elapsed 3 give -540 degrees. Message 43 sets it and shows it on
	 * fadeTimeLabelA.
	 */
	float leftScale;
	float rightScale;
	/**
	 * The left deck's pads; render tints and rebuildCurves draws from them. Message 41 of
	 * handleMessage(Message) replaces the whole array.
	 */
	Channel[] leftChannels;
	Channel[] rightChannels;
	ArrayList<Sprite> spriteList;
	boolean equalizerShown;
	boolean equalizerHidden;
	boolean isFading;
	boolean isShaking;
	boolean isLit;
	boolean isBlinking;
	boolean hasGlow;
	boolean hasTrail;
	float marginLeft;
	float marginRight;
	float marginTop;
	float fadeLevel;
	float angleStart;
	float angleEnd;
	/**
	 * Dial limits in degrees, 45 and 315, giving the effect knobs a 270-degree range that knob()
	 * and message 29 scale by.
	 */
	float dialAngleMin;
	float dialAngleMax;
	float fadeRatio;
	ScreenLayer.Task crossfaderTask;

	RemixGame game;
	SceneBatch modelBatch;
	Group sceneGroup;

	/**
	 * Sets defaults and the three screenLayer tasks only; the widgets, camera and lists those
	 * tasks touch are made in load, so they depend on load having run.
	 */
	public DeskScreen(RemixGame game) {
		super(game);
		this.game = game;
		palette = new Palette();
		// boundsWidth is final and assigned here though its declaration sits lower in the class;
		// load uses it for the desk's width and the camera pan limits.
		boundsWidth = 2400f;
		viewAngle = 80f;
		minDepth = -500f;
		maxDepth = 2800f;
		elements = new ArrayList<>();
		labels = new ArrayList<>();
		poolSize = 20;
		leftRange = new int[2];
		rightRange = new int[2];
		leftOpen = false;
		rightOpen = false;
		leftDragging = false;
		rightDragging = false;
		leftElements = new ArrayList<>();
		rightElements = new ArrayList<>();
		topElements = new ArrayList<>();
		bottomElements = new ArrayList<>();
		leftFxOpen = false;
		rightFxOpen = false;
		mixerOpen = false;
		soundEnabled = true;
		vibrationEnabled = false;
		musicEnabled = true;
		tutorialShown = false;
		keyLockLeft = true;
		keyLockRight = false;
		syncLeft = true;
		syncRight = true;
		fxElementsLeft = new ArrayList<>();
		fxElementsRight = new ArrayList<>();
		lastValue = -9999f;
		gainLeft = 1f;
		gainRight = 1f;
		progress = 0.5f;
		fxSlotsLeft = new Node[4];
		fxSlotsRight = new Node[4];
		scrollOffset = 0;
		hiddenElements = new ArrayList<>();
		visibleElements = new ArrayList<>();
		stepLarge = 10f;
		stepSmall = 5f;
		seekLeft = 0.0;
		seekRight = 0.0;
		tempoLeft = 111.0;
		tempoRight = 111.0;
		leftSpeed = 1.0;
		rightSpeed = 1.0;
		pitchLeft = 0;
		pitchRight = 0;
		leftLoaded = false;
		rightLoaded = false;
		leftBeats = 4;
		rightBeats = 4;
		beatIndex = 0;
		shadowColor = Utils.rgb(15, 15, 15);
		greyColor = Utils.rgb(100, 100, 100);
		layout = new Layout();
		leftLocked = false;
		rightLocked = false;
		hasMenu = true;
		hasHelp = true;
		leftCueMode = 0;
		rightCueMode = 0;
		leftSelection = -1;
		rightSelection = -1;
		leftScale = 1f;
		rightScale = 1f;
		// Four placeholder channels, so render and the pulse tween, which index the first four
		// entries, have something to read before any pad message arrives.
		leftChannels = new Channel[] {
			new Channel(-1), new Channel(-1),
			new Channel(-1), new Channel(-1)
		};
		// padsRight and rightChannels name one array until message 42 of handleMessage(Message)
		// replaces padsRight alone; load assigns padsRight from rightChannels again.
		padsRight = rightChannels = new Channel[] {
			new Channel(-1), new Channel(-1),
			new Channel(-1), new Channel(-1)
		};
		spriteList = new ArrayList<>();
		equalizerShown = false;
		equalizerHidden = true;
		isFading = false;
		isShaking = false;
		isLit = false;
		isBlinking = false;
		hasGlow = false;
		hasTrail = false;
		marginLeft = 1;
		marginRight = 800f;
		marginTop = .5f;
		fadeLevel = 2f;
		angleStart = -10;
		angleEnd = 10;
		dialAngleMin = 45;
		dialAngleMax = 315;
		fadeRatio = 0.65f;
		// Runs on screenLayer with a Double speed. The marker sits at top + (bottom - top) * (1 -
		// (speed - 0.5)), so speed 1.5 puts it at top, 1.0 midway and 0.5 at bottom, and the
		// orange bend bar spans from the marker to bottom.
		leftPitchTask = new ScreenLayer.Task() {
			@Override
			public void run() {
				// payload must be a Double; any other type throws ClassCastException here.
				leftSpeed = (Double) payload;
				float normalized = (float) (leftSpeed - .5f);
				float top = leftPitchTrack.getY() + sliderMargin;
				float bottom = leftPitchTrack.getY() + leftPitchTrack.getHeight() - sliderMargin;

				// Compute slider positions
				float travel = bendTravel * normalized;
				// With the track buildDeck makes (y -350, height 500, sliderMargin 20, bendTravel
				// 460): top is -330 and bottom 130, and speed 1.0 gives normalized 0.5, marker y
				// -100, bend travel 230 and bend y -100.
				float height = (bottom - top) * (1 - normalized);
				height += top;

				leftPitchMarker.setY(height);
				// Moves leftBend to the front of sceneGroup's children, which also hold the pitch
				// track and marker.
				sceneGroup.bringToFront(leftBend);
				float knobY = leftPitchTrack.getY() + leftPitchTrack.getHeight() - sliderMargin - travel;
				leftBend.setY(knobY);
				leftBend.setHeight(travel);

				// Index 0 selects the first BPM label. rightPitchTask passes 1 for the other deck.
				drawBpmLabel(0);
			}
		};
		rightPitchTask = new ScreenLayer.Task() {
			@Override
			public void run() {
				// Same mapping as leftPitchTask, for the second deck's track and knob.
				rightSpeed = (Double) payload;
				float normalized = (float) (rightSpeed - .5f);
				float top = rightPitchTrack.getY() + sliderMargin;
				float bottom = rightPitchTrack.getY() + rightPitchTrack.getHeight() - sliderMargin;

				// Compute slider positions
				float travel = bendTravel * normalized;
				float height = (bottom - top) * (1 - normalized);
				height += top;

				rightPitchMarker.setY(height);

				sceneGroup.bringToFront(rightBend);

				float knobY = rightPitchTrack.getY() + rightPitchTrack.getHeight() - sliderMargin - travel;
				rightBend.setY(knobY);
				rightBend.setHeight(travel);

				drawBpmLabel(1);
			}
		};
		// Moves the crossfader knob for a Float progress 0..1: knob x = base + 51 + 310 *
		// progress, where base is the crossfader's x less its origin. Progress 0.5 puts it 206
		// past base; the touch listener in buildMixer inverts the same mapping.
		crossfaderTask = new ScreenLayer.Task() {
			@Override
			public void run() {
				progress = (Float) payload;
				float base = crossfader.getX() - crossfader.getOriginX();
				float adjust = 51;
				float start = base + adjust;
				float range = (361 + base) - start;
				range *= progress;
				start += range;
				crossfaderKnob.setX(start);
			}
		};
		// Black clear colour set once here; render sets it again each frame before clearing.
		Gdx.gl.glClearColor(0, 0, 0, 1);
		// Created after the tasks above, which messages later post to it.
		this.screenLayer = new ScreenLayer();
	}

	@Override
	public void loadAssets() {
		// Queues the desk and room atlases and a mipmapped bold font with trilinear filtering;
		// finishLoading blocks until all three are ready, so load can fetch them with assets.get.
		loadStartMillis = System.currentTimeMillis();
		BitmapFontLoader.BitmapFontParameter param = new BitmapFontLoader.BitmapFontParameter();
		param.genMipMaps = true;
		param.magFilter = Texture.TextureFilter.Linear;
		param.minFilter = Texture.TextureFilter.MipMapLinearLinear;

		assets.load("deskscreen-TexAtlas.atlas", TextureAtlas.class);
		assets.load("room-TexAtlas.atlas", TextureAtlas.class);
		assets.load("Noto_Sans_Bold_s101_en.fnt", BitmapFont.class, param);
		assets.finishLoading();
		load();
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}

	PerspectiveCamera camera;

	Sprite volumeTrack;
	Sprite leftVolumeBar;
	Sprite rightVolumeBar;

	/**
	 * Repeat buttons per deck (messages 63, 64) and the eight-segment bar strips with their
	 * markers (messages 15, 20).
	 */
	Sprite repeatButtonA, barStripB, barMarkerB, repeatButtonB;

	Sprite barStripA;
	Sprite barMarkerA;

	boolean enabledA;

	/**
	 * Tweens six camera values, anchorPoint x, y, z then cameraAngles x, y, z, to the targets over
	 * duration with pow2Out easing; targetTranslation holds angles. Message 58 uses it to return
	 * home and message 59 to restore a saved view.
	 */
	private void tweenCamera(final float duration, final Vector3 targetAnchor, final Vector3 targetTranslation) {
		if (clock == null) clock = new Timeline(6);
		tweenManager.killTarget(clock);
		// Starting from the current values lets a second call carry on smoothly from wherever the
		// first one stopped.
		Tween.create(clock, -1, duration).setEasing(Interpolation.pow2Out).from(new float[]{anchorPoint.x, anchorPoint.y, anchorPoint.z,
		               cameraAngles.x, cameraAngles.y, cameraAngles.z})
		         .to(new float[]{targetAnchor.x, targetAnchor.y, targetAnchor.z,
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
				         // Each step rewrites both vectors and re-orbits the camera, so the view
				         // moves along with the tween rather than jumping at its end.
				         updateCamera();
			         }
		         }).setManager(tweenManager);
	}

	/**
	 * Opening fly-in: tilt rises 0 to 55 and anchor z 0 to 3000 over the first second, both hold,
	 * then return to 0 from second 3 to 4, while the spin runs 360 to 0 from second 1 to 3. All
	 * tweens run on tweenManager.
	 */
	private void animateCameraIntro() {
		Timeline timeline = new Timeline(6);
		// Stops any tweenCamera move, which would otherwise keep writing the same fields during
		// the intro.
		tweenManager.killTarget(clock);

		float delay = 2f;
		float duration = 1f;

		Tween.create(timeline, 3, duration)
		     .setEasing(Interpolation.pow2).from(0f).to(55f).setUpdateCallback(new Tween.UpdateCallback() {
			     @Override
			     public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				     // The tilt callbacks skip updateCamera; the anchor z tweens running over the
				     // same seconds re-orbit the camera each step.
				     cameraAngles.x = newValues[0];
			     }
		     }).setManager(tweenManager);

		Tween.create(timeline, 3, duration).setEasing(Interpolation.pow2Out)
		     .from(55f).to(0f).setDelay(delay + duration).setUpdateCallback(new Tween.UpdateCallback() {
			     @Override
			     public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				     cameraAngles.x = newValues[0];
			     }
		     }).setManager(tweenManager);

		duration = 1f;
		Tween.create(timeline, 2, duration).setEasing(Interpolation.pow2).from(0f).to(3000f).setUpdateCallback(new Tween.UpdateCallback() {
			@Override
			public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				anchorPoint.z = newValues[0];
				updateCamera();
			}
		}).setManager(tweenManager);

		Tween.create(timeline, 2, duration).setEasing(Interpolation.pow2Out)
		     .from(3000f).to(0f).setDelay(delay + duration).setUpdateCallback(new Tween.UpdateCallback() {
			     @Override
			     public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				     anchorPoint.z = newValues[0];
				     updateCamera();
			     }
		     }).setManager(tweenManager);

		Tween.create(timeline, 5, 2f).setDelay(1f).setEasing(Interpolation.pow2).from(360f).to(0f).setUpdateCallback(new Tween.UpdateCallback() {
			@Override
			public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
				cameraAngles.z = newValues[0];
				updateCamera();
			}
		}).setManager(tweenManager);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	Vector3 orbitTranslation;

	Vector3 cameraTarget;

	// Orbits the camera around its target by the current angles; near and far planes follow the distance.
	private void updateCamera() {
		// The target is basePosition moved by the pan in x and y only; anchor z moves the camera,
		// not the target.
		cameraTarget.set(basePosition).add(anchorPoint.x, anchorPoint.y, 0f);

		// The inner set places the camera at orbitTranslation plus anchorPoint, the orbit helper
		// turns that about the target by cameraAngles, and the result becomes the position.
		camera2.position.set(Utils.orbit(camera2.position.set(orbitTranslation).add(anchorPoint), cameraTarget, cameraAngles));

		// shift is how far the camera sits beyond cameraDistance. For example, at distance 1200
		// with cameraDistance 1000 and nearOffset 100, near becomes 300 and far becomes 200 plus
		// farOffset.
		float shift = cameraTarget.dst(camera2.position) - cameraDistance;
		camera2.near = nearOffset + shift;
		camera2.far = shift + farOffset;

		// With the defaults from load the camera sits 900 from the target, so shift is 0, near
		// becomes -500 and is raised to 50, and far is 2800. If the intro's anchor z puts it 3900
		// away, near 2500 is capped at 1000 and far is 5800.
		if (camera2.near < 50f) {
			camera2.near = 50f;
		} else if (camera2.near > 1000f) {
			camera2.near = 1000f;
		}

		// Direction and up are rotated by the same angles with no centre; render's lookAt then
		// re-aims the direction at cameraTarget.
		camera2.direction.set(Utils.orbit(new Vector3(baseDirection), null, cameraAngles));
		camera2.up.set(Utils.orbit(new Vector3(camUp), null, cameraAngles));
	}

	Vector3 baseDirection;

	boolean active = false;
	boolean paused = false;

	/**
	 * Deck 1 is repeatButtonA and any other deck repeatButtonB. State 0 shows the repeat icon in
	 * dark orange, 1 the repeat-one icon in orange, 2 the repeat icon in orange.
	 */
	private void updateRepeatButton(int deck, int repeatState) {
		TextureRegion frame = null;

		if (deck == 1) {
			repeatButtonA.setFrame(repeatState);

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
			// Copies the chosen region's texture coordinates onto the sprite, so the icon swaps
			// without making a new sprite.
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
		// Each segment is one eighth of the strip's U span. Frame 3 moves the marker three marker
		// widths right, 120 with buildDeck's 40-wide marker on the 320-wide strip, and shows U
		// from u + 3 * scale to u + 4 * scale. The right deck uses barStripA's span too.
		float scale = (barStripA.getU2() - barStripA.getU()) / 8f;

		if (deck == 1) {
			int frame = barStripA.getFrame();

			// Raised 0.1 in z so the marker draws over the strip.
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

	/**
	 * Tints cells 0 up to twice cellGroup.half with the same grey; both loops apply one colour, so
	 * the split at half changes nothing visible.
	 */
	public void dimInactiveCells(CellGroup cellGroup) {
		final int offset = cellGroup.half;
		final int cellEnd = cellGroup.half + offset;
		final Color dim = Utils.rgb(80, 80, 80);

		for (int i = 0; i < cellGroup.half; i++)
			cellGroup.getCell(i).setColor(dim);

		for (int i = cellGroup.half; i < cellEnd; i++)
			cellGroup.getCell(i).setColor(dim);
	}

	/**
	 * Colours five pads by orientation: a wider group puts the base colour on 0, 2 and 4 and the
	 * bright colour on 1 and 3, a taller group swaps the 0/2 and 1/3 pairs. black picks grey 51
	 * and black; otherwise orange and orange less 0.2.
	 */
	public void colorStepPads(PadGroup pads, boolean black) {
		Color brightColor = Color.BLACK;

		Color baseColor = Utils.rgb(51, 51, 51);
		if (!black) {
			baseColor = palette.orange;
			brightColor = new Color(baseColor.r - 0.2f, baseColor.g - 0.2f, baseColor.b - 0.2f, 1f);
		}

		if (pads.getWidth() > pads.getHeight()) {
			pads.getPad(0).setColor(baseColor);
			pads.getPad(2).setColor(baseColor);

			pads.getPad(1).setColor(brightColor);
			pads.getPad(3).setColor(brightColor);
			pads.getPad(4).setColor(baseColor);
		} else {
			pads.getPad(1).setColor(baseColor);
			pads.getPad(3).setColor(baseColor);

			pads.getPad(0).setColor(brightColor);
			pads.getPad(2).setColor(brightColor);
			pads.getPad(4).setColor(baseColor);
		}
	}

	/**
	 * In control(), faders.get(1) is the lamp or the node passed as one, and buttons.get(0) is the
	 * base. Selected lights both in color; unselected keeps the base tinted and blacks the lamp.
	 * render's blink and pulse tweens pass each control's visibility as selected.
	 */
	public void applyEffectColor(Effect pair, Color color, boolean selected) {
		if (selected) {
			pair.faders.get(1).setColor(color);
			pair.buttons.get(0).setColor(color);

		} else {
			pair.faders.get(1).setColor(Color.BLACK);
			pair.buttons.get(0).setColor(color);
		}
	}

	/**
	 * Selected tints lamp and base orange; otherwise the lamp goes black and the base dims to
	 * orange less 0.5 per channel.
	 */
	public void tintPairByState(Effect pair, boolean selected) {
		if (selected) {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(palette.orange);

		} else {
			final Color dim = new Color(palette.orange.r - 0.5f, palette.orange.g - 0.5f, palette.orange.b - 0.5f, 1f);
			pair.faders.get(1).setColor(Color.BLACK);
			pair.buttons.get(0).setColor(dim);
		}
	}

	/**
	 * An active pair has both parts in color; an inactive one keeps the lamp in color and blacks
	 * the base. render paints the deck pads with it.
	 */
	public void tintPairIfActive(Effect pair, Color color) {
		if (pair.isActive()) {
			pair.faders.get(1).setColor(color);
			pair.buttons.get(0).setColor(color);

		} else {
			pair.faders.get(1).setColor(color);
			pair.buttons.get(0).setColor(Color.BLACK);
		}
	}

	/**
	 * The lamp stays orange either way; selected also tints the base orange, unselected blacks it.
	 * Message 49 drives precueControl with it.
	 */
	public void setPairSelected(Effect pair, boolean selected) {
		if (selected) {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(palette.orange);

		} else {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(Color.BLACK);
		}
	}

	/**
	 * The lamp stays orange; faded tints the base orange too, otherwise the base takes
	 * accentColor, dark green after load.
	 */
	public void setPairFaded(Effect pair, boolean faded) {
		if (faded) {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(palette.orange);

		} else {
			pair.faders.get(1).setColor(palette.orange);
			pair.buttons.get(0).setColor(accentColor);
		}
	}

	/**
	 * Same orientation rule as colorStepPads with fixed dark tones: grey 20 and black on the
	 * pairs, grey 51 on pad 4.
	 */
	public void colorStepPadsAlt(PadGroup pads) {
		Color brightColor = Color.BLACK;

		Color baseColor = Utils.rgb(20, 20, 20);
		Color highlight = Utils.rgb(51, 51, 51);

		if (pads.getWidth() > pads.getHeight()) {
			pads.getPad(0).setColor(baseColor);
			pads.getPad(2).setColor(baseColor);

			pads.getPad(1).setColor(brightColor);
			pads.getPad(3).setColor(brightColor);
			pads.getPad(4).setColor(highlight);
		} else {
			pads.getPad(1).setColor(baseColor);
			pads.getPad(3).setColor(baseColor);

			pads.getPad(0).setColor(brightColor);
			pads.getPad(2).setColor(brightColor);
			pads.getPad(4).setColor(highlight);
		}
	}

	/**
	 * Moves the lever and knob 30 either side of the base: the base sits at x 60 in control's
	 * local layout, so active gives 90 and inactive 30. Animated runs a 0.5 s pow2Out tween on the
	 * knob whose callback moves the lever too; otherwise both jump.
	 */
	public void animateFaderTo(Effect pair, boolean animated) {
		Node knob = pair.buttons.get(0);
		Node control = pair.buttons.get(1);

		Node fader = pair.faders.get(0);
		float x;
		if (pair.isActive()) {
			x = knob.getX() + 30f;
		} else {
			x = knob.getX() - 30f;
		}

		if (animated) {
			// Cancels a running slide so quick toggles do not stack tweens on the knob.
			tweenManager.killTarget(fader);
			Tween.create(fader, 0, 0.5f).to(x).setUserData(control).setEasing(Interpolation.pow2Out).setUpdateCallback(new Tween.UpdateCallback() {
				@Override
				public void onUpdate(Object target, Tween tween, float[] newValues, float progress, float delta) {
					((Node) tween.getUserData()).setX(newValues[0]);
				}
			}).setManager(tweenManager);
		} else {
			control.setX(x);
			fader.setX(x);
		}
	}

	/**
	 * Cells given a border by highlightCell, kept in step with borderSprites; both lists are made
	 * in load.
	 */
	ArrayList<Node> borderedCells;
	ArrayList<Node> borderSprites;
	/**
	 * BPM per deck from messages 71 and 72; the flags make drawBpmLabel show "BPM..." while the
	 * tempo is unknown.
	 */
	float leftBpm, rightBpm;
	boolean bpmUnknownA, bpmUnknownB;
	/**
	 * Dark green after load; the idle tint for the HOT and LOOP lamps and for setPairFaded.
	 */
	Color accentColor;

	// Gives the cell a border sprite on first use, then colours cell and border by state.
	public void highlightCell(Cell cell, boolean highlighted) {
		Object tag = cell.getTag();
		Node highlight;
		// The cell's tag caches its border, so the border sprite and the grey pad tint are made on
		// the first call only.
		if (tag == null) {
			highlight = new Sprite(atlas.findRegion("buttonBorder"));
			highlight.setColor(cell.getColor());
			cell.setTag(highlight);
			borderSprites.add(highlight);
			borderedCells.add(cell);

			Color baseColor = Utils.rgb(51, 51, 51);
			for (int i = 0; i < 4; i++) {
				cell.getPad(i).setColor(baseColor);
			}
		} else {
			highlight = (Node) tag;
		}

		// Highlighted frames the cell and border in orange; otherwise the four pads and the frame
		// go black and the border dims to orange less 0.5.
		if (highlighted) {
			cell.setFrameColor(palette.orange);
			highlight.setColor(palette.orange);
		} else {
			for (int i = 0; i < 4; i++) {
				cell.getPad(i).setColor(Color.BLACK);
			}

			final Color dim = new Color(palette.orange.r - 0.5f, palette.orange.g - 0.5f, palette.orange.b - 0.5f, 1f);
			cell.setFrameColor(Color.BLACK);

			highlight.setColor(dim);
		}
	}

	/**
	 * Shows BPM times the deck's speed, rounded: 128 at speed 1.05 is 134.4, shown as BPM:134. The
	 * label is then right-aligned 20 inside the anchor: anchor x less origin, plus width, less
	 * label width, less 20.
	 */
	private void drawBpmLabel(int deck) {
		if (deck == 0) {
			if (bpmUnknownA) {
				bpmLabelA.setText("BPM...");
			} else {
				bpmLabelA.setText("BPM:" + (int) Math.round(leftBpm * leftSpeed));
			}
			bpmLabelA.setX(bpmAnchorA.getX() - bpmAnchorA.getOriginX() + bpmAnchorA.getWidth() - bpmLabelA.getWidth() - 20f);
		} else {
			if (bpmUnknownB) {
				bpmLabelB.setText("BPM...");
			} else {
				bpmLabelB.setText("BPM:" + (int) Math.round(rightBpm * rightSpeed));
			}
			bpmLabelB.setX(bpmAnchorB.getX() - bpmAnchorB.getOriginX() + bpmAnchorB.getWidth() - bpmLabelB.getWidth() - 20f);
		}
	}

	/**
	 * Volume above 1 is cut to 1. The bar's height is that fraction of the track, and its V moves
	 * from V2 toward V by the same fraction, so a 300-high track at volume 0.4 gives a 120-high
	 * bar showing 0.4 of the texture.
	 */
	private void setLeftVolume(float volume) {
		if (volume > 1f){
			volume = 1f;
		}
		
		final int height = (int) (volumeTrack.getHeight() * volume);
		leftVolumeBar.setV(volumeTrack.getV2() + ((volumeTrack.getV() - volumeTrack.getV2()) * volume));
		leftVolumeBar.setHeight(height);
	}

	/**
	 * Same mapping as setLeftVolume for the right bar.
	 */
	private void setRightVolume(float volume) {
		if (volume > 1f){
			volume = 1f;
		}
		
		final int height = (int) (volumeTrack.getHeight() * volume);
		rightVolumeBar.setV(volumeTrack.getV2() + ((volumeTrack.getV() - volumeTrack.getV2()) * volume));
		rightVolumeBar.setHeight(height);
	}

	/**
	 * Tests scenery against camera2 before render draws it.
	 */
	Culler culler;
	Group groupOneLayer;
	Group groupTwoLayer;
	Group groupThreeLayer;
	Group groupFourLayer;
	Group groupFiveLayer;
	Node groupOneNode;
	Node groupTwoNode;
	/**
	 * Each deck's lamp and caption pairs from buildDeck, stepped and drawn while that deck's group
	 * is shown.
	 */
	Node[] groupThreeNodes;
	Node[] groupFourNodes;
	com.lordezo.song.remixmp3.deckscreen.Slider leftSlider;
	com.lordezo.song.remixmp3.deckscreen.Slider rightSlider;
	com.lordezo.song.remixmp3.deckscreen.Slider sliderBase;
	Node mixerFrame;
	Node mixerPanel;
	Node leftMeter;
	Reel leftReel;
	Reel rightReel;
	Effect effectTwelve;
	Effect leftCueButton;
	Effect leftPlayButton;
	Node rightMeter;
	Indicator leftFill;
	Indicator rightFill;
	Node leftTrack;
	Node rightTrack;
	Node leftHighlight;
	Node rightHighlight;
	Node mixerLabel;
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
	Effect rightCueButton;
	Effect rightPlayButton;
	Effect rightHotButton;
	Effect rightLoopButton;
	Tween pulseTween;
	Tween blinkTween;
	Node popupControl;
	Sprite popupPanel;
	Node popupNode;
	Node extraBadge;
	Node leftMarker;
	Node rightMarker;
	Group leftGroup;
	/**
	 * Right deck's loop blink pattern, the counterpart of leftCueMode: 0 blinks both, 1 IN only,
	 * other values OUT only. Message 42 resets it to 0.
	 */
	int hoverIndex;
	/**
	 * Tweens built on first use in render and reused every later frame.
	 */
	Tween leftCueTween;
	Tween leftHoldTween;
	Tween leftFastCueTween;
	Tween rightCueTween;
	Tween rightHoldTween;
	Tween rightFastCueTween;
	Sprite badgeA;
	Sprite leftDisc;
	Sprite rightDisc;
	/**
	 * Floor and wall from load; the only nodes render tests with the culler.
	 */
	Node[] sceneryControls;
	Node backdropA;
	Node backdropB;
	Node backdropC;
	/**
	 * Blink and hold flags from messages 41 and 42; when both are set, render runs the blink
	 * pattern.
	 */
	boolean leftCueBlink;
	boolean leftCueHold;
	boolean rightCueBlink;
	boolean rightCueHold;
	Group rightGroup;
	float deltaTime;
	float totalTime;
	Vector3 dragOffsetA;
	Vector3 cameraOffset;
	Vector3 tempVector = new Vector3();
	Vector3 tempVectorB = new Vector3();
	boolean isPressed = false;
	ArrayList<Node> actors;
	ArrayList<Node> nodes;
	ArrayList<Node> groupOneActors;
	ArrayList<Node> groupTwoActors;
	ArrayList<Node> groupThreeActors;
	ArrayList<Node> groupFourActors;
	private boolean groupOneHidden;
	private boolean groupTwoHidden;
	private boolean groupThreeHidden;
	private boolean groupFourHidden;
	private boolean groupFiveHidden;
	ArrayList<Node> backActors;
	ArrayList<Node> frontActors;
	/**
	 * Last crossfader value whose fills were resized; render redoes the fills only when the value
	 * changes.
	 */
	private float lastProgressValue;
	/**
	 * Four pad controls per deck from buildDeck, tinted by render and wired by wireControls.
	 */
	Effect[] leftPadButtons;
	Effect[] rightPadButtons;
	/**
	 * Playback positions from requests 45 and 46, compared by the pulse tween with the first
	 * marker pad's start.
	 */
	double leftElapsed;
	double rightElapsed;
	boolean rightPlaying;
	/**
	 * Pad mode per deck: 0 normal, 1 after HOT, 2 after LOOP. The shown fields hold the mode last
	 * painted, so render repaints once per change.
	 */
	int leftMode;
	int rightMode;
	int shownLeftMode;
	int shownRightMode;
	/**
	 * The right deck's pads as render, rebuildCurves and the pulse tween read them.
	 */
	Channel[] padsRight;
	ArrayList<Node> extraControls;
	/**
	 * Hides the actors and nodes lists together in render, the equalizer included.
	 */
	boolean actorsHidden;
	boolean rightHasTrail;
	float lastTapTime;
	

	@Override
	public void render(float delta) {
		// Stored so the tweens and callbacks below all step by this frame's time.
		this.deltaTime = delta;
		Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		// Held keys move the camera one step per frame: UP and DOWN tilt within 0..80, LEFT and
		// RIGHT spin with wrap at 0 and 360, = and - zoom by 10, and WASD pan by 10.
		boolean cameraMoved = false;
		if (Gdx.input.isKeyPressed(Input.Keys.UP)) {
			if (this.cameraAngles.x < 80.0F) {
				++this.cameraAngles.x;
				cameraMoved = true;
			}
		} else if (Gdx.input.isKeyPressed(Input.Keys.DOWN) && this.cameraAngles.x > 0.0F) {
			--this.cameraAngles.x;
			cameraMoved = true;
		}

		if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) {
			--this.cameraAngles.z;
			// One step below 0 jumps to 360, which faces the same way.
			if (this.cameraAngles.z < 0.0F) {
				this.cameraAngles.z = 360.0F;
			}

			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) {
			++this.cameraAngles.z;
			if (this.cameraAngles.z > 360.0F) {
				this.cameraAngles.z = 0.0F;
			}

			cameraMoved = true;
		}

		float limit;
		// = brings the camera 10 closer through anchor z and - moves it back; neither key is
		// limited here, and updateCamera's near clamp absorbs the change.
		if (Gdx.input.isKeyPressed(Input.Keys.EQUALS)) {
			this.anchorPoint.z -= 10.0F;
			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(Input.Keys.MINUS)) {
			this.anchorPoint.z += 10.0F;
			cameraMoved = true;
		}

		// x stays within half the bounds width either side of zero, 1200 for the 2400 width load
		// gives.
		if (Gdx.input.isKeyPressed(Input.Keys.A)) {
			this.anchorPoint.x -= 10.0F;
			limit = -this.bounds.halfWidth();
			if (this.anchorPoint.x < limit) {
				this.anchorPoint.x = limit;
			}

			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(Input.Keys.D)) {
			this.anchorPoint.x += 10.0F;
			limit = this.bounds.halfWidth();
			if (this.anchorPoint.x > limit) {
				this.anchorPoint.x = limit;
			}

			cameraMoved = true;
		}

		if (Gdx.input.isKeyPressed(Input.Keys.S)) {
			this.anchorPoint.y -= 10.0F;
			// The y range runs from the bounds' bottom to two half-heights above its centre, so it
			// reaches further up than down.
			limit = this.bounds.centerY() - this.bounds.halfHeight();
			if (this.anchorPoint.y < limit) {
				this.anchorPoint.y = limit;
			}

			cameraMoved = true;
		} else if (Gdx.input.isKeyPressed(Input.Keys.W)) {
			this.anchorPoint.y += 10.0F;
			limit = this.bounds.centerY() + this.bounds.halfHeight() * 2.0F;
			if (this.anchorPoint.y > limit) {
				this.anchorPoint.y = limit;
			}

			cameraMoved = true;
		}

		// Only a key move re-orbits here; tweens and drags call updateCamera themselves.
		if (cameraMoved) {
			this.updateCamera();
		}

		// The light points from the camera to its target, so the desk is lit from the viewer's
		// side.
		this.sunLight.setDirection((new Vector3()).set(this.cameraTarget).sub(this.camera2.position));
		// lookAt re-aims the direction at cameraTarget each frame, and update rebuilds the
		// matrices before the batch starts.
		this.camera2.lookAt(this.cameraTarget);
		this.camera2.update();
		this.modelBatch.prepare(true);
		this.modelBatch.begin(this.camera2);
		
		Node control;
		// count is a field reused as the index of every loop in this method.
		for (this.count = 0; this.count < this.sceneryControls.length; ++this.count) {
			control = this.sceneryControls[this.count];
			boolean visible;
			if (this.culler.isInView(this.camera2, control)) {
				visible = true;
			} else {
				visible = false;
			}

			if (visible) {
				control.render(this.modelBatch, this.environment);
			}
		}

		// The three backdrops are drawn without culling.
		this.backdropA.render(this.modelBatch, this.environment);
		this.backdropB.render(this.modelBatch, this.environment);
		this.backdropC.render(this.modelBatch, this.environment);
		// The equalizer group steps its children here and is drawn later through the nodes list.
		this.equalizerPanel.update(this.deltaTime);
		if (!this.actorsHidden) {
			for (this.count = 0; this.count < this.actors.size(); ++this.count) {
				Node actor = this.actors.get(this.count);
				actor.render(this.modelBatch, this.environment);
			}
		}

		// Tints are applied when the mode changes or new pads arrive (messages 41, 42). Modes 0 and 2 colour
		// each of the first four pads red when not loaded, yellow when looped, else green. Mode 1
		// turns all four red. Mode 1 reds leftHotButton's second layer and mode 2 reds leftLoopButton's.
		// leftChannels and leftPadButtons need at least four entries.
		if (this.shownLeftMode != this.leftMode) {
			switch (this.leftMode) {
				case 0:
					if (!this.leftChannels[0].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[0], this.palette.red);
					} else if (this.leftChannels[0].hasEnd) {
						this.tintPairIfActive(leftPadButtons[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[0], this.palette.green);
					}

					if (!this.leftChannels[1].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[1], this.palette.red);
					} else if (this.leftChannels[1].hasEnd) {
						this.tintPairIfActive(leftPadButtons[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[1], this.palette.green);
					}

					if (!this.leftChannels[2].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[2], this.palette.red);
					} else if (this.leftChannels[2].hasEnd) {
						this.tintPairIfActive(leftPadButtons[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[2], this.palette.green);
					}

					if (!this.leftChannels[3].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[3], this.palette.red);
					} else if (this.leftChannels[3].hasEnd) {
						this.tintPairIfActive(leftPadButtons[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[3], this.palette.green);
					}

					// Mode 0 returns both the HOT and LOOP lamps to accentColor.
					this.leftHotButton.children.get(1).setColor(this.accentColor);
					this.leftLoopButton.children.get(1).setColor(this.accentColor);
					break;
				case 1:
					this.tintPairIfActive(leftPadButtons[0], this.palette.red);
					this.tintPairIfActive(leftPadButtons[1], this.palette.red);
					this.tintPairIfActive(leftPadButtons[2], this.palette.red);
					this.tintPairIfActive(leftPadButtons[3], this.palette.red);
					this.leftHotButton.children.get(1).setColor(this.palette.red);
					this.leftLoopButton.children.get(1).setColor(this.accentColor);
					break;
				case 2:
					if (!this.leftChannels[0].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[0], this.palette.red);
					} else if (this.leftChannels[0].hasEnd) {
						this.tintPairIfActive(leftPadButtons[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[0], this.palette.green);
					}

					if (!this.leftChannels[1].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[1], this.palette.red);
					} else if (this.leftChannels[1].hasEnd) {
						this.tintPairIfActive(leftPadButtons[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[1], this.palette.green);
					}

					if (!this.leftChannels[2].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[2], this.palette.red);
					} else if (this.leftChannels[2].hasEnd) {
						this.tintPairIfActive(leftPadButtons[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[2], this.palette.green);
					}

					if (!this.leftChannels[3].isLoaded()) {
						this.tintPairIfActive(leftPadButtons[3], this.palette.red);
					} else if (this.leftChannels[3].hasEnd) {
						this.tintPairIfActive(leftPadButtons[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(leftPadButtons[3], this.palette.green);
					}

					this.leftHotButton.children.get(1).setColor(this.accentColor);
					this.leftLoopButton.children.get(1).setColor(this.palette.red);
					break;
				default:
					break;
			}

			// Recording the painted mode stops this block until leftMode changes or message 41
			// sets the marker to -1. Both start at 0, so the pads keep their build colours until
			// then.
			this.shownLeftMode = this.leftMode;
		}

		// Mirrors the left deck with padsRight, rightPadButtons, rightHotButton and rightLoopButton.
		if (this.shownRightMode != this.rightMode) {
			switch (this.rightMode) {
				case 0:
					if (!this.padsRight[0].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[0], this.palette.red);
					} else if (this.padsRight[0].hasEnd) {
						this.tintPairIfActive(rightPadButtons[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[0], this.palette.green);
					}

					if (!this.padsRight[1].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[1], this.palette.red);
					} else if (this.padsRight[1].hasEnd) {
						this.tintPairIfActive(rightPadButtons[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[1], this.palette.green);
					}

					if (!this.padsRight[2].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[2], this.palette.red);
					} else if (this.padsRight[2].hasEnd) {
						this.tintPairIfActive(rightPadButtons[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[2], this.palette.green);
					}

					if (!this.padsRight[3].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[3], this.palette.red);
					} else if (this.padsRight[3].hasEnd) {
						this.tintPairIfActive(rightPadButtons[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[3], this.palette.green);
					}

					this.rightHotButton.children.get(1).setColor(this.accentColor);
					this.rightLoopButton.children.get(1).setColor(this.accentColor);
					break;
				case 1:
					this.tintPairIfActive(rightPadButtons[0], this.palette.red);
					this.tintPairIfActive(rightPadButtons[1], this.palette.red);
					this.tintPairIfActive(rightPadButtons[2], this.palette.red);
					this.tintPairIfActive(rightPadButtons[3], this.palette.red);
					this.rightHotButton.children.get(1).setColor(this.palette.red);
					this.rightLoopButton.children.get(1).setColor(this.accentColor);
					break;
				case 2:
					if (!this.padsRight[0].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[0], this.palette.red);
					} else if (this.padsRight[0].hasEnd) {
						this.tintPairIfActive(rightPadButtons[0], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[0], this.palette.green);
					}

					if (!this.padsRight[1].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[1], this.palette.red);
					} else if (this.padsRight[1].hasEnd) {
						this.tintPairIfActive(rightPadButtons[1], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[1], this.palette.green);
					}

					if (!this.padsRight[2].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[2], this.palette.red);
					} else if (this.padsRight[2].hasEnd) {
						this.tintPairIfActive(rightPadButtons[2], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[2], this.palette.green);
					}

					if (!this.padsRight[3].isLoaded()) {
						this.tintPairIfActive(rightPadButtons[3], this.palette.red);
					} else if (this.padsRight[3].hasEnd) {
						this.tintPairIfActive(rightPadButtons[3], this.palette.yellow);
					} else {
						this.tintPairIfActive(rightPadButtons[3], this.palette.green);
					}

					this.rightHotButton.children.get(1).setColor(this.accentColor);
					this.rightLoopButton.children.get(1).setColor(this.palette.red);
					break;
				default:
					break;
			}

			this.shownRightMode = this.rightMode;
		}

		// Each blink tween is built once on first use and then stepped here with deltaTime; its
		// colours change in its manager's onEvent as the yoyo turns.
		if (this.leftCueBlink) {
			if (this.leftCueTween == null) {
				// Yoyo with repeat count -1 keeps it cycling; its private manager's onComplete
				// does nothing.
				this.leftCueTween = Tween.create(this.leftInButton, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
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

						DeskScreen.this.leftInButton.setColor(color);
						DeskScreen.this.leftOutButton.setColor(color);
					}
				}).addToTimeline(null);
			}

			// leftCueMode 0 blinks leftInButton and leftOutButton together on the 0.4 tween. Any other value
			// uses a 0.2 tween that blinks one of them and holds the other at darkGreen.
			if (this.leftCueMode == 0) {
				this.leftCueTween.update(this.deltaTime);
			} else {
				if (this.leftFastCueTween == null) {
					this.leftFastCueTween = Tween.create(this.leftInButton, -1, 0.2F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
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

							// Mode 1 blinks leftInButton; every other non-zero mode blinks leftOutButton.
							if (DeskScreen.this.leftCueMode == 1) {
								DeskScreen.this.leftInButton.setColor(color);
								DeskScreen.this.leftOutButton.setColor(DeskScreen.this.palette.darkGreen);
							} else {
								DeskScreen.this.leftInButton.setColor(DeskScreen.this.palette.darkGreen);
								DeskScreen.this.leftOutButton.setColor(color);
							}

						}
					}).addToTimeline(null);
				}

				this.leftFastCueTween.update(this.deltaTime);
			}
		} else if (this.leftCueHold) {
			// Hold blinks leftInButton while leftOutButton stays steady yellow.
			if (this.leftHoldTween == null) {
				this.leftHoldTween = Tween.create(this.leftInButton, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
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

						DeskScreen.this.leftInButton.setColor(color);
						DeskScreen.this.leftOutButton.setColor(DeskScreen.this.palette.yellow);
					}
				}).addToTimeline(null);
			}

			this.leftHoldTween.update(this.deltaTime);
		}

		// The right deck repeats the same three patterns with its own tweens and hoverIndex.
		if (this.rightCueBlink) {
			if (this.rightCueTween == null) {
				this.rightCueTween = Tween.create(this.rightInButton, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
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

						DeskScreen.this.rightInButton.setColor(color);
						DeskScreen.this.rightOutButton.setColor(color);
					}
				}).addToTimeline(null);
			}

			// hoverIndex plays the role leftCueMode has on the left deck: 0 uses the slower tween,
			// 1 blinks rightInButton, and other values blink rightOutButton.
			if (this.hoverIndex == 0) {
				this.rightCueTween.update(this.deltaTime);
			} else {
				if (this.rightFastCueTween == null) {
					this.rightFastCueTween = Tween.create(this.rightInButton, -1, 0.2F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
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
								DeskScreen.this.rightInButton.setColor(color);
								DeskScreen.this.rightOutButton.setColor(DeskScreen.this.palette.darkGreen);
							} else {
								DeskScreen.this.rightInButton.setColor(DeskScreen.this.palette.darkGreen);
								DeskScreen.this.rightOutButton.setColor(color);
							}

						}
					}).addToTimeline(null);
				}

				this.rightFastCueTween.update(this.deltaTime);
			}
		} else if (this.rightCueHold) {
			if (this.rightHoldTween == null) {
				this.rightHoldTween = Tween.create(this.rightInButton, -1, 0.4F).setYoyo(true).setRepeatCount(-1).setManager(new TweenManager() {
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

						DeskScreen.this.rightInButton.setColor(color);
						DeskScreen.this.rightOutButton.setColor(DeskScreen.this.palette.yellow);
					}
				}).addToTimeline(null);
			}

			this.rightHoldTween.update(this.deltaTime);
		}

		// Left wheel / reel animation
		Object leftState = AppBridge.handler.request(45, null);
		float angle;
		// A null reply skips this deck for the frame. Otherwise the reply is read as an array of
		// elapsed (Double), playing (Boolean) and volume (Float), in that order; other element types
		// throw ClassCastException.
		if (leftState != null) {
			// Saved for the pulse tween, which compares it against the first marker pad's start.
			Object[] values = (Object[]) leftState;
			this.leftElapsed = ((Double) values[0]).doubleValue();
			this.leftPlaying = ((Boolean) values[1]).booleanValue();
			// Without trail the angle moves a tenth of the way to elapsed / leftScale * -360 each
			// frame: reel at 0, elapsed 2 and leftScale 4 give target -180 and a new angle of -18.
			if (!this.hasTrail) {
				// ease the reel towards the playback position
				angle = (float) (this.leftReel.getAngle() + 0.1D * (this.leftElapsed / this.leftScale * -360.0D - this.leftReel.getAngle()));
				// A leftScale of zero makes the target infinite or NaN; such a frame leaves the
				// reel and leftDisc where they are.
				if (!Float.isNaN(angle) && !Float.isInfinite(angle)) {
					this.leftReel.setAngle(angle);
					if (this.leftDisc != null) {
						this.leftDisc.setAngle(this.leftReel.getAngle());
					}
				}
			} else if (this.leftScale != 0) {
				// With trail the angle is set straight to the target, skipped only when leftScale
				// is 0.
				this.leftReel.setAngle((float) this.leftElapsed / this.leftScale * -360.0f);
				if (this.leftDisc != null) {
					this.leftDisc.setAngle(this.leftReel.getAngle());
				}
			}

			// The volume bar follows the third reply value each frame.
			this.setLeftVolume(((Float) values[2]).floatValue());
		}

		// Right wheel / reel animation
		Object rightState = AppBridge.handler.request(46, null);
		// Same layout and easing as the left deck, using rightScale, rightHasTrail and rightDisc.
		if (rightState != null) {
			Object[] values = (Object[]) rightState;
			this.rightElapsed = ((Double) values[0]).doubleValue();
			this.rightPlaying = ((Boolean) values[1]).booleanValue();
			if (!this.rightHasTrail) {
				angle = (float) (this.rightReel.getAngle() + 0.1D * (this.rightElapsed / this.rightScale * -360.0D - this.rightReel.getAngle()));
				if (!Float.isNaN(angle) && !Float.isInfinite(angle)) {
					this.rightReel.setAngle(angle);
					if (this.rightDisc != null) {
						this.rightDisc.setAngle(this.rightReel.getAngle());
					}
				}
			} else if (this.rightScale != 0) {
				this.rightReel.setAngle((float) this.rightElapsed / this.rightScale * -360.0f);
				if (this.rightDisc != null) {
					this.rightDisc.setAngle(this.rightReel.getAngle());
				}
			}

			this.setRightVolume(((Float) values[2]).floatValue());
		}

		// One shared 0.5 s yoyo tween repaints both decks' cue buttons on each of its events.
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

					// A playing deck whose play button is hidden shows a steady blinkOnColor cue;
					// otherwise the cue blinks.
					if (DeskScreen.this.leftPlaying && !DeskScreen.this.leftPlayButton.isVisible()) {
						DeskScreen.this.applyEffectColor(DeskScreen.this.leftCueButton, DeskScreen.this.palette.blinkOnColor, DeskScreen.this.leftCueButton.isVisible());
					} else {
						DeskScreen.this.applyEffectColor(DeskScreen.this.leftCueButton, color, DeskScreen.this.leftCueButton.isVisible());
					}

					if (DeskScreen.this.rightPlaying && !DeskScreen.this.rightPlayButton.isVisible()) {
						DeskScreen.this.applyEffectColor(DeskScreen.this.rightCueButton, DeskScreen.this.palette.blinkOnColor, DeskScreen.this.rightCueButton.isVisible());
					} else {
						DeskScreen.this.applyEffectColor(DeskScreen.this.rightCueButton, color, DeskScreen.this.rightCueButton.isVisible());
					}
				}

				@Override
				public void onComplete(Tween tween) {
				}
			}).addToTimeline(null);
		}

		this.blinkTween.update(this.deltaTime);
		// A shared 0.3 s yoyo tween repaints both decks' play buttons in the same way.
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

					// A playing deck, or one whose elapsed time equals the first assigned pad's
					// cuePosition, shows a steady pulseOnColor; otherwise the play button pulses.
					// The test is exact double equality, so a position merely near the cue still
					// pulses.
					if (!DeskScreen.this.leftPlaying) {
						// only the first assigned pad is compared with the playback position
						boolean atCue = false;
						// Stops at the first pad flagged isMarker; a deck with no such pad keeps
						// atCue false and pulses.
						for (int index = 0; index < DeskScreen.this.leftChannels.length; index++) {
							Channel pad = DeskScreen.this.leftChannels[index];
							if (pad.isMarker) {
								atCue = DeskScreen.this.leftElapsed == pad.start;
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

					if (!DeskScreen.this.rightPlaying) {
						boolean atCue = false;
						for (int index = 0; index < DeskScreen.this.padsRight.length; index++) {
							Channel pad = DeskScreen.this.padsRight[index];
							if (pad.isMarker) {
								atCue = DeskScreen.this.rightElapsed == pad.start;
								break;
							}
						}

						if (!atCue) {
							DeskScreen.this.applyEffectColor(DeskScreen.this.rightPlayButton, color, DeskScreen.this.rightPlayButton.isVisible());
							// return only ends this onEvent; the right deck is the last thing it
							// paints.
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
			}).addToTimeline(null);
		}

		this.pulseTween.update(this.deltaTime);
		// backActors holds the two deck sliders; each is stepped and then drawn.
		for (this.count = 0; this.count < this.backActors.size(); ++this.count) {
			Node actor = this.backActors.get(this.count);
			actor.update(this.deltaTime);
			actor.render(this.modelBatch, this.environment);
		}

		// buttons holds the cue marker sprites from rebuildCurves, cleared and refilled on each
		// pad message.
		for (this.count = 0; this.count < this.buttons.size(); ++this.count) {
			Node actor = this.buttons.get(this.count);
			actor.update(this.deltaTime);
			actor.render(this.modelBatch, this.environment);
		}

		// resize the fills on both sides of the crossfader when it moves
		if (this.lastProgressValue != this.crossfader.getValue()) {
			this.lastProgressValue = this.crossfader.getValue();
			// offset is the value's distance from sliderBase's position. Positive shortens the
			// left fill: offset 40 gives left 115 and right 155; negative shortens the right fill
			// by the same amount.
			float offset = this.lastProgressValue - this.sliderBase.getPosition();
			if (offset > 0.0F) {
				this.leftFill.setLength(155.0F - offset);
				this.rightFill.setLength(155.0F);
			} else {
				this.leftFill.setLength(155.0F);
				this.rightFill.setLength(155.0F + offset);
			}

			// update(0) applies the new lengths without stepping any animation.
			this.leftFill.update(0.0F);
			this.rightFill.update(0.0F);
		}

		// The mixer is drawn back to front: base, tracks, left highlight, fills, frame and panel,
		// right highlight, then meters.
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

		// Both meters step before either draws.
		this.leftMeter.update(this.deltaTime);
		this.rightMeter.update(this.deltaTime);
		this.leftMeter.render(this.modelBatch, this.environment);
		this.rightMeter.render(this.modelBatch, this.environment);
		this.mixerLabel.render(this.modelBatch, this.environment);
		// The sliders and effect knobs are all stepped before any of them draws.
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
		// Each shown deck group is stepped as a group but drawn from its actor list; group five,
		// holding the pitch tracks, is drawn as a group.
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

		// popupPanel is footerBar, so showPanel's visibility decides whether the bar, its label
		// and its text draw.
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
				(this.nodes.get(this.count)).render(this.modelBatch, this.environment);
			}
		}

		// frontActors hold the halo and the four slide-out panels, drawn after the desk.
		for (this.count = 0; this.count < this.frontActors.size(); ++this.count) {
			Node actor = this.frontActors.get(this.count);
			actor.update(this.deltaTime);
			actor.render(this.modelBatch, this.environment);
		}

		// Position markers on each deck's track display.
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

		// The lamp and caption pairs step with the raw delta, the same value deltaTime holds.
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

		// Waveforms and discs exist only after their texture messages arrive, hence the null
		// checks.
		if (this.leftWave != null) {
			this.leftWave.update(this.deltaTime);
			this.leftWave.render(this.modelBatch, this.environment);
		}

		if (this.badgeA != null) {
			this.badgeA.update(this.deltaTime);
			this.badgeA.render(this.modelBatch, this.environment);
		}

		if (this.leftDisc != null) {
			this.leftDisc.update(this.deltaTime);
			this.leftDisc.render(this.modelBatch, this.environment);
		}

		if (this.rightDisc != null) {
			this.rightDisc.update(this.deltaTime);
			this.rightDisc.render(this.modelBatch, this.environment);
		}

		// After the 3D pass, both input stages update, then the base class finishes the frame.
		this.modelBatch.end();
		this.overlayStage.update(this.deltaTime);
		this.stage.update(this.deltaTime);
		this.afterRender(delta);
	}
    /**
     * Screen with four sliding panels and two hinges. leftTopPanel and leftBottomPanel share the left hinge (leftHinge
     * moving against leftHingeBase). rightTopPanel and rightBottomPanel share the right hinge (rightHinge moving against
     * rightHingeBase). A hinge opens before a panel slides out and closes only once neither of its panels is
     * out.
     */
    Vector3 popupScale;

    Vector3 bounceC;
    boolean animating = false;

    Node rightBottomBox;

    Node fxPanelRight;
    Node fxPanelLeft;
    Node leftBottomBox;
    Vector3 positionG;
    Vector3 positionH;
    /**
     * Hidden flags: false as soon as a slide out starts, true only when the last retract tween
     * completes.
     */
    private boolean rightTopHidden;
    private boolean leftTopHidden;
    private boolean leftBottomHidden;
    /**
     * Open flags of the two hinges, set when an open or close is queued rather than when it ends.
     */
    private boolean rightHingeOpen;
    private boolean leftHingeOpen;

    /**
     * Both stages use camera2; load makes overlayStage the same object as rootNode, where the
     * equalizer registers its controls.
     */
    InputStage stage;
    InputStage overlayStage;

    /**
     * Time unit for every panel and hinge tween, 1 after load; changing it scales the whole
     * sequence.
     */
    float dimAmount;

    Sprite footerLabel;

    boolean isArmed = false;
    /**
     * Out flags flip as a slide starts. The hinge close reads them, so a hinge stays open while
     * either of its panels is out or sliding out.
     */
    private boolean rightTopOut;
    private boolean leftTopOut;
    private boolean leftBottomOut;
    private boolean rightBottomHidden;
    private boolean rightBottomOut;

    /**
     * overlayStage comes first in the array, ahead of stage, which holds most desk controls.
     */
    @Override
    public InputProcessor[] getInputProcessors() {
        return new InputProcessor[]{overlayStage, stage};
    }

    /**
     * Shows the popup with its orange label strip visible.
     */
    private void showPanel(String text, boolean isPopUp, float x, float y, float z) {
        showPanelFaded(text, isPopUp, x, y, z, true);

    }

    private void showPanelFaded(String text, boolean isPopUp, float x, float y, float z, boolean showLabel) {

        if (isPopUp) {
            // Null text keeps the previous text and bar width; only position, alignment and scale
            // change.
            if (text != null) {
                footerText.setText(text);
                footerText.setOriginX(footerText.getWidth() / 2f);

                // The bar is the text's width plus 40 on each side, with its origin at the centre
                // so it grows both ways.
                footerBar.setWidth(footerText.getWidth() + 40 * 2f);
                footerBar.setOriginX(footerBar.getWidth() / 2f);
            }

            footerBar.setPosition(x, y, z);
            footerLabel.setPosition(footerBar.getPosition());
            // The text sits one unit in front of the bar so it draws over it.
            footerText.setPosition(x, y, z + 1f);
            footerBar.setAlignment(2);
            footerLabel.setAlignment(2);
            footerText.setTextAlignment(2);

            footerBar.setScale(popupScale.x, popupScale.y, popupScale.z);
            footerLabel.setScale(popupScale.x, popupScale.y, popupScale.z);
            footerText.setScale(popupScale.x, popupScale.y, popupScale.z);

            // showLabel only fades the label strip; the bar and text still show.
            footerLabel.setAlpha(showLabel ? 1f : 0f);
            footerBar.setVisible(true);

        } else {
            // Only the bar is hidden; render's check on popupPanel, which is footerBar, then skips
            // all three.
            footerBar.setVisible(false);

        }
    }

    /**
     * Opens (open = true) or closes the left hinge. Returns true only if tweens were queued.
     * Callers add dimAmount * 0.5 to their delay only in that case.
     */
    private boolean animateLeftHinge(boolean open, float delay) {
        boolean animating = false;
        if (open) {
            // leftHingeOpen is the left hinge's open flag, so a second open while already open does
            // nothing.
            if (!leftHingeOpen) {
                // Tween type 19 runs toward 225 and the close runs it back to 90, the value
                // buildPanels gives the hinge with setRotation. The open ignores delay and starts
                // at once.
                Tween.create(leftHinge, 19, dimAmount * 0.5f)
                        .to(225f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);
                // Snaps leftHinge 0.2 above leftHingeBase at once, while the first tween runs.
                leftHinge.setY(leftHingeBase.getY() + .10f + .10f);
                leftHingeOpen = true;
                animating = true;
            }
        } else {
            // The close is skipped while the other panel on this hinge is out, and the method then
            // returns false.
            if (!leftTopOut && !leftBottomOut) {
                leftHingeOpen = false;
                Tween.create(leftHinge, 19, dimAmount * 0.5f).setDelay(delay)
                        .to(90f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);

                // Type 1 drops the hinge to 0.1 below its base with pow5In, undoing the 0.2 lift
                // given when it opened.
                Tween.create(leftHinge, 1, dimAmount * 0.5f).setDelay(delay)
                        .to(leftHingeBase.getY() - .10f).setEasing(Interpolation.pow5In)
                        .setManager(tweenManager);
                animating = true;
            }
        }
        return animating;
    }

    /**
     * Same as animateLeftHinge for rightHinge and rightHingeBase. rightHingeOpen is the open flag, and the close
     * is blocked by rightTopOut or rightBottomOut.
     */
    private boolean animateRightHinge(boolean open, float delay) {
        boolean animating = false;
        if (open) {
            if (!rightHingeOpen) {
                // open
                Tween.create(rightHinge, 19, dimAmount * 0.5f)
                        .to(225f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);
                rightHinge.setY(rightHingeBase.getY() + .10f + .10f);
                rightHingeOpen = true;
                animating = true;
            }
        } else {
            if (!rightTopOut && !rightBottomOut) {
                // close
                rightHingeOpen = false;
                Tween.create(rightHinge, 19, dimAmount * 0.5f).setDelay(delay)
                        .to(90f).setEasing(Interpolation.pow2Out)
                        .setManager(tweenManager);

                Tween.create(rightHinge, 1, dimAmount * 0.5f).setDelay(delay)
                        .to(rightHingeBase.getY() - .10f).setEasing(Interpolation.pow5In)
                        .setManager(tweenManager);
                animating = true;
            }
        }
        return animating;
    }

    /**
     * Slides leftTopPanel out (add = true) or back in. With the hinge, the timeline in dimAmount units
     * is: hinge 0.5 if it opened, slide 0.25, flip out 0.25, pull in 0.5. Hiding takes 0.5, then
     * 0.25, then 0.25, then the hinge close.
     */
    private void animateLeftTopPanel(boolean add) {

        if (add) {

            // Killing this panel's and the hinge's tweens lets a reversal start from wherever the
            // panel stopped. It also cancels a hinge close the other panel queued; the open below
            // then runs again, since that close already cleared leftHingeOpen.
            tweenManager.killTarget(leftTopPanel);
            tweenManager.killTarget(leftHinge);
            leftTopOut = true;
            leftTopHidden = false;

            float relay = 0.0f;
            float zOut = fxPosLeft.z;
            float zOpening = leftTopPanel.getZ();
            // zMid is a third of the way from the current z to the shown z: from the hidden -80 to
            // 60 that is about -33.3.
            float zMid = (zOut - leftTopPanel.getZ()) / 3f + zOpening;
            if (animateLeftHinge(true, relay))
                relay += dimAmount * 0.5f;

            // This target equals leftTopHiddenPos.y, so from the hidden spot the first quarter
            // only holds the panel, and from a half-finished slide it pulls the panel back to that
            // line first.
            float xLeftBound = leftBoundary.getTop() - fxPanelLeft.getHeight();

            Tween.create(leftTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(xLeftBound)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(leftTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(leftBoundary.getTop() - fxPanelLeft.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            // The drop by a further half panel height and the first third of the z move run
            // together.
            Tween.create(leftTopPanel, 2, dimAmount * 0.25f).setDelay(relay)
                    .to(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            // Last, x and y glide to fxPosLeft while z reaches 60, and the panel takes touches
            // only once that completes.
            Tween.create(leftTopPanel, 3, dimAmount * 0.5f).setDelay(relay)
                    .to(fxPosLeft.x, fxPosLeft.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(leftTopPanel, 2, dimAmount * 0.5f).setDelay(relay)
                    .to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            leftTopPanel.setEnabled(true);

                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(leftTopPanel);
            tweenManager.killTarget(leftHinge);

            // leftTopHidden stays false until the retract finishes.
            leftTopOut = false;

            float relay = 0.0f;
            float zOut = leftTopHiddenPos.z;
            // zBlur is 66% of the way to the hidden z: from 60 toward -80 that is 60 - 140 * 0.66
            // = -32.4.
            float zBlur = leftTopPanel.getZ() - (leftTopPanel.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(leftTopPanel, 3, dimAmount * 0.5f).setDelay(relay)
                    .to(leftTopHiddenPos.x, leftBoundary.getTop() - fxPanelLeft.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2)
                    .setManager(tweenManager);

            // The first half dimAmount swings x home and y to half a panel below the top line
            // while z sinks to zBlur.
            Tween.create(leftTopPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).to(zBlur)
                    .setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(leftTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(leftBoundary.getTop() - fxPanelLeft.getHeight())
                    .setEasing(Interpolation.pow2In)
                    .setManager(tweenManager);

            Tween.create(leftTopPanel, 2, dimAmount * 0.25f).setDelay(relay)
                    .to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            // The hidden y equals the line reached just before, so this last quarter holds and
            // then marks the panel hidden.
            Tween.create(leftTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(leftTopHiddenPos.y)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager)
                    .setCallback(new TweenCallback() {

                        @Override
                        public void onComplete(Tween tween) {
                            leftTopHidden = true;
                        }
                    });

            // The hinge close is queued to start after the retract's full 1.0 dimAmount.
            animateLeftHinge(false, relay += dimAmount * 0.25f);
            // Touches stop at once, before the panel starts moving.
            leftTopPanel.setEnabled(false);

        }
    }

    /**
     * Mirror of animateLeftTopPanel for rightTopPanel, using rightHinge, meterCenter, fxPanelRight and
     * rightTopOut. The right hinge closes only if rightBottomPanel is also in.
     */
    private void animateRightTopPanel(boolean add) {

        // Same kills and flags as the left top panel, on the right hinge.
        if (add) {
            tweenManager.killTarget(rightTopPanel);
            tweenManager.killTarget(rightHinge);
            rightTopOut = true;
            rightTopHidden = false;

            float relay = 0.0f;
            float zOut = fxPosRight.z;
            float zOpening = rightTopPanel.getZ();
            float zMid = (zOut - rightTopPanel.getZ()) / 3f + zOpening;
            if (animateRightHinge(true, relay))
                relay += dimAmount * 0.5f;

            // meterCenter's top is the line here, as the right panels hang from the desk's right
            // edge piece.
            float xRightBound = meterCenter.getTop() - fxPanelRight.getHeight();

            Tween.create(rightTopPanel, 1, dimAmount * 0.25f).setDelay(relay)
                    .to(xRightBound)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(rightTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(meterCenter.getTop() - fxPanelRight.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(rightTopPanel, 2, dimAmount * 0.25f).setDelay(relay)
                    .to(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(rightTopPanel, 3, dimAmount * 0.5f).setDelay(relay)
                    .to(fxPosRight.x, fxPosRight.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(rightTopPanel, 2, dimAmount * 0.5f).setDelay(relay)
                    .to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            rightTopPanel.setEnabled(true);

                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(rightTopPanel);
            tweenManager.killTarget(rightHinge);
            rightTopOut = false;

            float relay = 0.0f;
            float zOut = rightTopHiddenPos.z;
            // Same 66% z step as the left hide, toward rightTopHiddenPos.z.
            float zBlur = rightTopPanel.getZ() - (rightTopPanel.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(rightTopPanel, 3, dimAmount * 0.5f).setDelay(relay)
                    .to(rightTopHiddenPos.x,
                            meterCenter.getTop() - fxPanelRight.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2).setManager(tweenManager);

            Tween.create(rightTopPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).to(zBlur)
                    .setEasing(Interpolation.pow3In).setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(rightTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(meterCenter.getTop() - fxPanelRight.getHeight())
                    .setEasing(Interpolation.pow2In).setManager(tweenManager);

            Tween.create(rightTopPanel, 2, dimAmount * 0.25f).setDelay(relay)
                    .to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(rightTopPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(rightTopHiddenPos.y)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager)
                    .setCallback(new TweenCallback() {

                        @Override
                        public void onComplete(Tween tween) {
                            rightTopHidden = true;
                        }
                    });

            // The right hinge closes only if rightBottomOut is also false at this call.
            animateRightHinge(false, relay += dimAmount * 0.25f);

            rightTopPanel.setEnabled(false);
        }
    }

    /**
     * Same sequence for leftBottomPanel, using leftBottomBox for the travel height. It kills leftHinge
     * tweens and shares the left hinge with leftTopPanel through leftBottomOut.
     */
    private void animateLeftBottomPanel(boolean add) {

        if (add) {
            tweenManager.killTarget(leftBottomPanel);
            tweenManager.killTarget(leftHinge);
            leftBottomOut = true;
            leftBottomHidden = false;

            float relay = 0.0f;

            // leftBottomShownPos and leftBottomHiddenPos take the place of the FX positions;
            // message 88 can move the shown spot.
            float zOut = leftBottomShownPos.z;
            float zOpening = leftBottomPanel.getZ();
            float zMid = (zOut - leftBottomPanel.getZ()) / 3f + zOpening;
            if (animateLeftHinge(true, relay))
                relay += dimAmount * 0.5f;

            // The line is the desk's top less the bottom box's 300 height, which is
            // leftBottomHiddenPos.y.
            float xRightBound = leftBoundary.getTop() - leftBottomBox.getHeight();

            Tween.create(leftBottomPanel, 1, dimAmount * 0.25f).setDelay(relay)
                    .to(xRightBound)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(leftBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(leftBoundary.getTop() - leftBottomBox.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(leftBottomPanel, 2, dimAmount * 0.25f).setDelay(relay)
                    .to(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(leftBottomPanel, 3, dimAmount * 0.5f).setDelay(relay)
                    .to(leftBottomShownPos.x, leftBottomShownPos.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(leftBottomPanel, 2, dimAmount * 0.5f).setDelay(relay)
                    .to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            leftBottomPanel.setEnabled(true);

                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(leftBottomPanel);
            tweenManager.killTarget(leftHinge);
            leftBottomOut = false;

            float relay = 0.0f;
            float zOut = leftBottomHiddenPos.z;
            float zBlur = leftBottomPanel.getZ() - (leftBottomPanel.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(leftBottomPanel, 3, dimAmount * 0.5f).setDelay(relay)
                    .to(leftBottomHiddenPos.x,
                            leftBoundary.getTop() - leftBottomBox.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2).setManager(tweenManager);

            Tween.create(leftBottomPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).to(zBlur)
                    .setEasing(Interpolation.pow3In).setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(leftBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(leftBoundary.getTop() - leftBottomBox.getHeight())
                    .setEasing(Interpolation.pow2In).setManager(tweenManager);

            Tween.create(leftBottomPanel, 2, dimAmount * 0.25f).setDelay(relay)
                    .to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(leftBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(leftBottomHiddenPos.y)
                    .setEasing(Interpolation.linear)
                    .setManager(tweenManager)
                    .setCallback(new TweenCallback() {

                        @Override
                        public void onComplete(Tween tween) {
                            leftBottomHidden = true;
                        }
                    });

            // Queues the shared left hinge close, skipped if leftTopOut is still true.
            animateLeftHinge(false, relay += dimAmount * 0.25f);
            leftBottomPanel.setEnabled(false);

        }
    }

    /**
     * Same sequence for rightBottomPanel on the right hinge, using rightBottomBox for the travel height and
     * rightBottomOut as its out flag. rightBottomHidden acts as this panel's hidden flag.
     */
    private void animateRightBottomPanel(boolean add) {

        if (add) {
            tweenManager.killTarget(rightBottomPanel);
            tweenManager.killTarget(rightHinge);
            rightBottomOut = true;
            rightBottomHidden = false;

            float relay = 0.0f;

            // positionH is this panel's shown spot and positionG its hidden one, both set in
            // buildPanels; message 89 moves positionH.
            float zOut = positionH.z;
            float zOpening = rightBottomPanel.getZ();
            float zMid = (zOut - rightBottomPanel.getZ()) / 3f + zOpening;
            if (animateRightHinge(true, relay))
                relay += dimAmount * 0.5f;

            // meterCenter's top less the 300-high box, the same value as positionG.y.
            float xRightBound = meterCenter.getTop() - rightBottomBox.getHeight();

            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay).to(xRightBound)
                    .setEasing(Interpolation.linear).setManager(tweenManager);
            relay += dimAmount * 0.25f;

            // flip out
            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay)
                    .to(meterCenter.getTop() - rightBottomBox.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2Out)
                    .setManager(tweenManager);
            Tween.create(rightBottomPanel, 2, dimAmount * 0.25f)
                    .setDelay(relay).to(zMid).setEasing(Interpolation.pow3In)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(rightBottomPanel, 3, dimAmount * 0.5f)
                    .setDelay(relay).to(positionH.x, positionH.y)
                    .setEasing(Interpolation.pow2Out).setManager(tweenManager);

            // pull in
            Tween.create(rightBottomPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {

                            rightBottomPanel.setEnabled(true);
                        }
                    });
            relay += dimAmount * 0.5f;

        } else {

            tweenManager.killTarget(rightBottomPanel);
            tweenManager.killTarget(rightHinge);
            rightBottomOut = false;

            float relay = 0.0f;
            float zOut = positionG.z;
            float zBlur = rightBottomPanel.getZ()
                    - (rightBottomPanel.getZ() - zOut) * 0.66f;
            // overtravel side
            Tween.create(rightBottomPanel, 3, dimAmount * 0.5f)
                    .setDelay(relay)
                    .to(positionG.x, meterCenter.getTop() - rightBottomBox.getHeight() * 1.5f)
                    .setEasing(Interpolation.pow2).setManager(tweenManager);
            Tween.create(rightBottomPanel, 2, dimAmount * 0.5f)
                    .setDelay(relay).to(zBlur)
                    .setEasing(Interpolation.pow3In).setManager(tweenManager);

            relay += dimAmount * 0.5f;
            // retract into side
            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay).to(meterCenter.getTop() - rightBottomBox.getHeight())
                    .setEasing(Interpolation.pow2In).setManager(tweenManager);
            Tween.create(rightBottomPanel, 2, dimAmount * 0.25f)
                    .setDelay(relay).to(zOut).setEasing(Interpolation.pow3Out)
                    .setManager(tweenManager);

            relay += dimAmount * 0.25f;

            Tween.create(rightBottomPanel, 1, dimAmount * 0.25f)
                    .setDelay(relay).to(positionG.y)
                    .setEasing(Interpolation.linear).setManager(tweenManager)

                    .setCallback(new TweenCallback() {
                        @Override
                        public void onComplete(Tween tween) {
                            rightBottomHidden = true;

                        }
                    });

            // Closes the right hinge unless rightTopOut is still true.
            animateRightHinge(false, relay += dimAmount * 0.25f);
            rightBottomPanel.setEnabled(false);
        }
    }
	/**
	 * Grey middle strip of the desk; the equalizer's heights and the halo's target are measured
	 * from it.
	 */
	Node centerPanel;
	Node eqLid;
	Sprite[] leftBandTracks;
	Sprite[] rightBandTracks;
	Tween discPulseAnim;
	Effect rightEqToggle;
	Group overlayPanelA;
	Group overlayPanelB;
	Sprite dbUpLeft;
	Sprite dbDownLeft;
	Sprite db0Left;
	/**
	 * Gap kept between a band track's ends and its bar, 13 after buildEqualizer.
	 */
	float barMargin;
	/**
	 * Bar height for the top of the gain range: the first track's height less both margins.
	 */
	float barSpan;
	double maxGain;
	double minGain;
	/**
	 * Width each deck label of the equalizer is fitted to, used again by messages 35 and 36.
	 */
	float labelScale;
	boolean enabled;
	float meterOffset = 0f;
	/**
	 * Every node added to the equalizer panel, kept alongside its children.
	 */
	ArrayList<Node> equalizerNodes;
	ArrayList<TextLabel> equalizerLabels;

	private void animateEqualizer(boolean show) {
		if(show) {
			// Running tweens on equalizerPanel and eqHinge are killed so that a show started during a hide,
			// or the reverse, does not fight the earlier tween.
			tweenManager.killTarget(equalizerPanel);
			tweenManager.killTarget(eqHinge);
			// equalizerHidden turns false at once; the hide path sets it true only when its slide
			// ends.
			equalizerShown = true;
			equalizerHidden = false;
			// Type 19 turns the lid hinge from the -90 load gives it toward -225 over 0.5 s.
			Tween.create(eqHinge, 19, 0.5f).to(-225.0f).setEasing(Interpolation.pow2Out).setManager(tweenManager);
			// eqHinge is placed 0.2 below eqHingeBase.
			eqHinge.setY(eqHingeBase.getY() - 0.1f - 0.1f);
			// After the hinge's 0.5 s the panel rises for 2 s to centerPanel's top y; its children
			// show only when that completes.
			Tween.create(equalizerPanel, 1, 2f).setDelay(0.5f).to(centerPanel.getY() + centerPanel.getHeight())
					.setEasing(Interpolation.pow2Out).setCallback(new TweenCallback() {
						@Override
						public void onComplete(Tween tween) {
							int childCount = equalizerPanel.getChildCount();
							for(int child = 0; child < childCount; ++child) {
								equalizerPanel.getChild(child).setVisible(true);
							}

						}
					}).setManager(tweenManager);
			// A tween on equalizerPanel with a camera callback: anchor y goes to (centerPanel
			// height + lid height) / 2.3, about 782.6 with the 1200 and 600 load uses. Killing the
			// panel's tweens stops this move too.
			Tween.create(equalizerPanel, -1, 1f).setDelay(0.5f).from(anchorPoint.y)
					.to((centerPanel.getHeight() + eqLid.getHeight()) / 2.3f)
					.setEasing(Interpolation.pow2Out).setUpdateCallback(new Tween.UpdateCallback() {
						@Override
						public void onUpdate(Object target, Tween tween, float[] values, float time, float step) {
							anchorPoint.y = values[0];
							updateCamera();
						}
					}).setManager(tweenManager);
		}
		else {
			tweenManager.killTarget(equalizerPanel);
			tweenManager.killTarget(eqHinge);
			equalizerShown = false;
			// The hinge waits out the panel's 2 s slide before closing and rising back to 0.1
			// above its base.
			Tween.create(eqHinge, 19, 0.5f).setDelay(2f).to(-90f).setEasing(Interpolation.pow2Out).setManager(tweenManager);
			Tween.create(eqHinge, 1, 0.5f).setDelay(2f).to(eqHingeBase.getY() + 0.1f).setEasing(Interpolation.pow5In)
					.setManager(tweenManager);
			// The children are hidden and equalizerHidden is set only after the slide-out completes.
			Tween.create(equalizerPanel, 1, 2f).to(centerPanel.getY() + centerPanel.getHeight() - equalizerPanel.getHeight() - 5f)
					.setEasing(Interpolation.pow2Out).setCallback(new TweenCallback() {
						@Override
						public void onComplete(Tween tween) {
							equalizerHidden = true;
							int childCount = equalizerPanel.getChildCount();
							for(int child = 0; child < childCount; ++child) {
								equalizerPanel.getChild(child).setVisible(false);
							}

						}
					}).setManager(tweenManager);
			// The camera returns to y 0 after 0.5 s while the panel is still sliding.
			Tween.create(equalizerPanel, -1, 1f).setDelay(0.5f).from(anchorPoint.y).to(0f).setEasing(Interpolation.pow2Out)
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
	 * entries, and maxGain must differ from minGain, or the fractions divide by zero.
	 */
	private void buildEqualizer(boolean leftOn, boolean rightOn, int bandCount, double minGain, double maxGain,
			double[] leftGains, double[] rightGains, String leftLabel, String rightLabel, String leftHint,
			String rightHint) {
		// Stored for the band listener and messages 35 and 36, which map gains with the same
		// range.
		this.maxGain = maxGain;
		this.minGain = minGain;
		TextureRegion region = atlas.findRegion("eqBarBg");
		// Bars for both decks, 2 * bandCount in all, with a 30 gap after each.
		float barsWidth = region.getRegionWidth() * bandCount * 2.0f;
		float gapsWidth = 30f * (bandCount * 2.0f);
		dbUpLeft.setOriginY(dbUpLeft.getHeight());
		dbDownLeft.setOriginY(0f);
		Utils.alignNodes(true, false, new Node[] { dbUpLeft, db0Left, dbDownLeft });
		// Needed width adds the dB scale and a 75 margin at each end. Available width runs from
		// leftBoundary's x to meterCenter's right edge, less 50.
		float neededWidth = barsWidth + dbUpLeft.getWidth() + gapsWidth + 75f + 75f;
		float availableWidth = meterCenter.getX() + meterCenter.getWidth() - leftBoundary.getX() - 50f;
		float gap;
		// A too-wide layout shrinks the gaps by the excess: ten bands need 600 of gap, and 250 too
		// much leaves 350, or 17.5 per gap.
		if(neededWidth > availableWidth) {
			gapsWidth -= neededWidth - availableWidth;
			gap = gapsWidth / (bandCount * 2.0f);
		}
		else {
			availableWidth = neededWidth;
			gap = 30f;
		}

		// A wider layout grows the lid, and equalizerPanel is re-centred on the new width.
		if(availableWidth > eqLid.getWidth()) {
			eqLid.setWidth(availableWidth);
			equalizerPanel.setX(-eqLid.getWidth() / 2f);
		}
		else {
			// When the lid is wider than needed, its spare width is spread over the gaps instead.
			gap = (eqLid.getWidth() - availableWidth + gapsWidth) / (bandCount * 2.0f);
			eqLid.getWidth();
		}

		// The toggles sit 20 either side of the lid's centre, 110 below its top and 5 in front of
		// its face.
		float centerX = eqLid.getX() + eqLid.getWidth() / 2f;
		float depth = eqLid.getZ() + eqLid.getDepth() + 5f;
		float toggleY = eqLid.getY() + eqLid.getHeight() - 110f;
		leftEqToggle.setPosition(centerX - leftEqToggle.getOriginX() - 20f, toggleY, depth);
		rightEqToggle.setPosition(centerX + rightEqToggle.getOriginX() + 20f, toggleY, depth);
		// setActive and an unanimated animateFaderTo put each lever on the side matching its
		// state.
		leftEqToggle.setActive(leftOn);
		rightEqToggle.setActive(rightOn);
		animateFaderTo(leftEqToggle, false);
		animateFaderTo(rightEqToggle, false);
		equalizerPanel.addChild(leftEqToggle);
		equalizerNodes.add(leftEqToggle);
		equalizerPanel.addChild(rightEqToggle);
		equalizerNodes.add(rightEqToggle);
		// 282 plus the left label's origin x becomes the width both deck labels are fitted to.
		labelScale = 350f - 68f + dbLabelLeft.getOriginX();
		dbLabelLeft.setText(leftLabel);
		dbLabelRight.setText(rightLabel);
		Utils.fitLabel(dbLabelLeft, labelScale);
		Utils.fitLabel(dbLabelRight, labelScale);
		overlayPanelA.setWidth(350f);
		overlayPanelB.setWidth(350f);
		// The left overlay panel ends 20 left of the left toggle and the right one starts 20 right
		// of the right toggle, both at the toggles' height and depth.
		overlayPanelA.setPosition(leftEqToggle.getX() - leftEqToggle.getOriginX() - overlayPanelA.getWidth() - 20f, leftEqToggle.getY(),
				leftEqToggle.getZ());
		overlayPanelB.setPosition(rightEqToggle.getX() + rightEqToggle.getOriginX() + 20f, rightEqToggle.getY(),
				rightEqToggle.getZ());
		dbLabelLeft.setPosition(overlayPanelA.getX(), overlayPanelA.getY(), overlayPanelA.getZ() + 1f);
		dbLabelRight.setPosition(overlayPanelB.getX(), dbLabelLeft.getY(), dbLabelLeft.getZ());
		equalizerPanel.addChild(overlayPanelA);
		equalizerNodes.add(overlayPanelA);
		equalizerPanel.addChild(overlayPanelB);
		equalizerNodes.add(overlayPanelB);
		equalizerPanel.addChild(dbLabelLeft);
		equalizerLabels.add(dbLabelLeft);
		equalizerPanel.addChild(dbLabelRight);
		equalizerLabels.add(dbLabelRight);
		// rootNode is overlayStage, so the equalizer controls take touches through the stage
		// listed first.
		rootNode.register(leftEqToggle);
		rootNode.register(rightEqToggle);
		rootNode.register(overlayPanelA);
		rootNode.register(overlayPanelB);
		// The hinge spans the lid and its base 20 more, both centred by their origins.
		eqHinge.setWidth(eqLid.getWidth());
		eqHingeBase.setWidth(eqHinge.getWidth() + 20f);
		eqHinge.setOriginX(eqHinge.getWidth() / 2f);
		eqHingeBase.setOriginX(eqHingeBase.getWidth() / 2f);
		overlayPanelA.setTouchListener(new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				// Press (type 1) tints the panel and label orange; release (type 3) posts message
				// 30 with the touch's screen x and y and two zeros, and the right panel posts 31.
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
				// Track ids are set below: left tracks get 0 to bandCount - 1, right ones
				// bandCount and up.
				int index = node.getId();
				float minY = node.getY() + 23f;
				float maxY = node.getY() + node.getHeight() - 23f;
				// ids past the left bands belong to the right channel
				int leftSide = 1;
				if(index >= leftBandTracks.length) {
					index -= leftBandTracks.length;
					leftSide = 0;
				}

				// For a 260-high track at y 0 the finger range is 23 to 237, so a touch at 300
				// clamps to 237, fraction 1.
				float y = point.y;
				if(y < minY) {
					y = minY;
				}
				else if(y > maxY) {
					y = maxY;
				}

				// The finger is clamped 23 units inside the bar at each end. The fraction then
				// maps linearly onto the range: fraction 0 gives minGain and 1 gives maxGain.
				// For example, minGain -12 and maxGain 12 at fraction 0.25 gives -6.
				float fraction = (y - minY) / (maxY - minY);
				double offset = fraction * (maxGain - minGain);
				double gain = minGain + offset;
				String text = Utils.format(gain, 2) + "db";
				switch(event.type) {
				case 1: 
				case 2: {
					// Press and drag move the knob to the finger, tween the bar, show the gain
					// over the knob and send the gain with released false, code 31 for the left
					// deck and 32 for the right.
					if(leftSide != 0) {
						leftBandKnobs[index].setY(y);
						tweenManager.killTarget(leftBandBars[index]);
						// Any running bar tween is killed first so that drag steps do not stack.
						// The target height uses the same barSpan * fraction rule as the initial
						// layout.
						Tween.create(leftBandBars[index], 7, 0.5f).to(barSpan * fraction).setEasing(Interpolation.pow2Out)
								.setManager(tweenManager);
						showPanel(text, true, leftBandKnobs[index].getX(), leftBandKnobs[index].getY(),
								leftBandKnobs[index].getZ() + leftBandKnobs[index].getDepth());
						game.audio.send(31, new Object[] { gain, index, false });
						break;
					}

					rightBandKnobs[index].setY(y);
					tweenManager.killTarget(rightBandBars[index]);
					Tween.create(rightBandBars[index], 7, 0.5f).to(barSpan * fraction).setEasing(Interpolation.pow2Out)
							.setManager(tweenManager);
					showPanel(text, true, rightBandKnobs[index].getX(), rightBandKnobs[index].getY(),
							rightBandKnobs[index].getZ() + rightBandKnobs[index].getDepth());
					game.audio.send(32, new Object[] { gain, index, false });
					break;
				}
				// Lift or cancel sends the final gain with released true and hides the popup.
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
		// New arrays per call, sized by bandCount; the band loop below fills every slot.
		leftBandTracks = new Sprite[bandCount];
		rightBandTracks = new Sprite[bandCount];
		leftBandBars = new Sprite[bandCount];
		rightBandBars = new Sprite[bandCount];
		leftBandTitles = new Sprite[bandCount];
		rightBandTitles = new Sprite[bandCount];
		leftBandKnobs = new com.lordezo.song.remixmp3.deckscreen.Slider[bandCount];
		rightBandKnobs = new com.lordezo.song.remixmp3.deckscreen.Slider[bandCount];
		// Each band knob is a 100 x 40 x 80 slider built from inset overlay regions and a shrunk
		// white box.
		Vector3 sliderSize = new Vector3(100f, 40f, 80f);
		TextureRegion topOverlay = Utils.insetRegion(atlas.findRegion("sliderNoobTopOverlay"), 8, 0, 8, 0);
		TextureRegion sideOverlay = Utils.insetRegion(atlas.findRegion("sliderNoobSideOverlayV"), 8, 0, 8, 0);
		TextureRegion whiteBox = Utils.shrinkRegion(atlas.findRegion("whitebox64"), 30);
		barMargin = 13f;
		float eqCenterX = eqLid.getX() + eqLid.getWidth() / 2f;
		// Bars start 110 above the lid's y. The three dB ticks mark the bar region's bottom,
		// middle and top at the lid's centre, between the two decks' bars.
		float barsY = eqLid.getY() + 110f;
		dbDownLeft.setPosition(eqCenterX, barsY, depth);
		db0Left.setPosition(eqCenterX, region.getRegionHeight() / 2f + barsY, depth);
		dbUpLeft.setPosition(eqCenterX, region.getRegionHeight() + barsY, depth);
		equalizerPanel.addChild(dbDownLeft);
		equalizerNodes.add(dbDownLeft);
		equalizerPanel.addChild(db0Left);
		equalizerNodes.add(db0Left);
		equalizerPanel.addChild(dbUpLeft);
		equalizerNodes.add(dbUpLeft);
		// The right bars start one dB-tick origin plus one gap right of centre.
		float rightStartX = eqCenterX + (dbUpLeft.getOriginX() + gap);
		TextureRegion barRegion = Utils.insetRegion(atlas.findRegion("eqBar"), 0, 9, 0, 9);
		barSpan = 0f;
		String[] bandNames = new String[] { "hz31", "hz63", "hz125", "hz250", "hz500", "khz1", "khz2", "khz4", "khz8",
				"khz16" };
		for(int band = 0; band < bandCount; ++band) {
			leftBandTracks[band] = new Sprite(region);
			rightBandTracks[band] = new Sprite(region);
			leftBandBars[band] = new Sprite(barRegion);
			rightBandBars[band] = new Sprite(barRegion);
			leftBandKnobs[band] = new com.lordezo.song.remixmp3.deckscreen.Slider(0.1f, 0.4f, new Vector3(sliderSize), whiteBox, whiteBox, sideOverlay, topOverlay);
			rightBandKnobs[band] = new com.lordezo.song.remixmp3.deckscreen.Slider(0.1f, 0.4f, new Vector3(sliderSize), whiteBox, whiteBox, sideOverlay, topOverlay);
			leftBandTitles[band] = new Sprite(atlas.findRegion(bandNames[band]));
			rightBandTitles[band] = new Sprite(atlas.findRegion(bandNames[band]));
			leftBandTitles[band].setOrigin(leftBandTitles[band].getWidth() / 2f, 0f);
			// The right title takes the left title's origin x; both use the same band region.
			rightBandTitles[band].setOrigin(leftBandTitles[band].getOriginX(), 0f);
			leftBandTracks[band].setOriginY(0f);
			leftBandBars[band].setOriginY(0f);
			rightBandTracks[band].setOriginY(0f);
			rightBandBars[band].setOriginY(0f);
			leftBandTracks[band].setId(band);
			rightBandTracks[band].setId(bandCount + band);
			// Left track x steps by track width plus gap from the lid's x plus 75: with width 40
			// and gap 30, band 3 sits 210 right of band 0.
			leftBandTracks[band].setPosition(eqLid.getX() + 75f + leftBandTracks[band].getOriginX()
					+ (leftBandTracks[band].getWidth() + gap) * band, barsY, depth);
			rightBandTracks[band].setPosition(rightBandTracks[band].getOriginX() + rightStartX
					+ (leftBandTracks[band].getWidth() + gap) * band, barsY, depth);
			// Bars sit barMargin above their track and one unit in front; knobs go 6 further
			// forward on each bar's top.
			leftBandBars[band].setPosition(leftBandTracks[band].getX(), leftBandTracks[band].getY() + barMargin, 1f + depth);
			rightBandBars[band].setPosition(rightBandTracks[band].getX(), rightBandTracks[band].getY() + barMargin, 1f + depth);
			leftBandTitles[band].setPosition(leftBandTracks[band].getX(),
					leftBandTracks[band].getY() - leftBandTitles[band].getHeight() - 20f, leftBandTracks[band].getZ());
			rightBandTitles[band].setPosition(rightBandTracks[band].getX(), leftBandTitles[band].getY(), leftBandTitles[band].getZ());
			leftBandBars[band].setColor(palette.orange);
			rightBandBars[band].setColor(palette.orange);
			colorStepPads(leftBandKnobs[band], true);
			colorStepPads(rightBandKnobs[band], true);
			// barSpan comes from the first track; every track uses the same region, so one value
			// serves all.
			if(barSpan == 0f) {
				barSpan = leftBandTracks[band].getHeight() - barMargin - barMargin;
			}

			// Gain 0 in -12..12 gives fraction 0.5, so load's all-zero gains start every bar at
			// half span.
			float leftFraction = (float) ((leftGains[band] - this.minGain) / (this.maxGain - this.minGain));
			leftBandBars[band].setHeight(leftFraction * barSpan);
			float rightFraction = (float) ((rightGains[band] - this.minGain) / (this.maxGain - this.minGain));
			rightBandBars[band].setHeight(rightFraction * barSpan);
			leftBandKnobs[band].setPosition(leftBandBars[band].getX(), leftBandBars[band].getY() + leftBandBars[band].getHeight(),
					leftBandBars[band].getZ() + 6f);
			rightBandKnobs[band].setPosition(rightBandBars[band].getX(), rightBandBars[band].getY() + rightBandBars[band].getHeight(),
					rightBandBars[band].getZ() + 6f);
			equalizerPanel.addChild(leftBandTracks[band]);
			equalizerNodes.add(leftBandTracks[band]);
			equalizerPanel.addChild(rightBandTracks[band]);
			equalizerNodes.add(rightBandTracks[band]);
			equalizerPanel.addChild(leftBandBars[band]);
			equalizerNodes.add(leftBandBars[band]);
			equalizerPanel.addChild(rightBandBars[band]);
			equalizerNodes.add(rightBandBars[band]);
			equalizerPanel.addChild(leftBandKnobs[band]);
			equalizerNodes.add(leftBandKnobs[band]);
			equalizerPanel.addChild(rightBandKnobs[band]);
			equalizerNodes.add(rightBandKnobs[band]);
			equalizerPanel.addChild(leftBandTitles[band]);
			equalizerNodes.add(leftBandTitles[band]);
			equalizerPanel.addChild(rightBandTitles[band]);
			equalizerNodes.add(rightBandTitles[band]);
			// One listener serves every track and tells band and deck apart by node id.
			leftBandTracks[band].setTouchListener(sliderListener);
			rightBandTracks[band].setTouchListener(sliderListener);
			rootNode.register(leftBandTracks[band]);
			rootNode.register(rightBandTracks[band]);
		}

		// the equalizer controls start hidden
		int childCount = equalizerPanel.getChildCount();
		for(int child = 0; child < childCount; ++child) {
			equalizerPanel.getChild(child).setVisible(false);
		}
	}

	@Override
	public Object getValue(int key, Object arg) {
		Object value;
		switch(key) {
		// Camera state as six comma-joined numbers in the order message 59 parses, so a saved
		// string restores the same view.
		case 59: {
			value = anchorPoint.x + "," + anchorPoint.y + "," + anchorPoint.z + "," + cameraAngles.x + ","
					+ cameraAngles.y + "," + cameraAngles.z;
			break;
		}
		case 86: {
			// Whether each bottom panel is out or sliding out.
			value = leftBottomOut;
			break;
		}
		case 87: {
			value = rightBottomOut;
			break;
		}
		default: {
			// Other keys go to the base class.
			value = super.getValue(key, arg);
			break;
		}
		}

		return value;
	}

    /**
     * Width of one FX grid cell: the 300-wide graph over gridSize + 1 cells, 60 after buildPanels.
     */
    float cellSize;
    TextLabel leftFxLabel;
    TextLabel rightFxLabel;
    Sprite leftFxPoint;
    Sprite rightFxPoint;
    Indicator leftGainMarker;
    Indicator rightGainMarker;
    Sprite hubLeft;
    Sprite leftGainFill;
    Sprite filterA;
    float barScale;
    boolean isLooping;
    boolean enabledB;
    boolean isVisible;
    /**
     * Loop IN and OUT times stored by messages 41 and 42 when looping is on.
     */
    double rangeStartA;
    double rangeEndA;
    double rangeStartB;
    double rangeEndB;
    /**
     * Highest FX cell index, 4, giving five rows and five columns.
     */
    int gridSize;
    /**
     * Last FX cell as {column, row}, written by messages 81 and 82.
     */
    int[] leftFxCell;
    int[] rightFxCell;
    boolean busyB;
    private float gainA;
    private float gainB;
    double durationA;
    double durationB;
    float offsetX;
    float offsetY;
    Color colorB;

    // Accumulates a rotation angle from successive drag positions around a center point.
    public class SpinTracker {
        /**
         * Same side rule and 0.4 factor as DragInertia; the reel and camera listeners read delta
         * after each update.
         */
        Vector3 lastPosition = new Vector3();
        float angle = 0.0F;
        float delta = 0.0F;

        SpinTracker(Vector3 position) {
            lastPosition.set(position);
        }

        public void update(Vector3 position, float centerX, float centerY) {
            float dx = position.x - lastPosition.x;
            float dy = position.y - lastPosition.y;
            delta = 0.0F;
            if (dx != 0.0F) {
                if (lastPosition.y > centerY) {
                    delta -= dx * 0.4F;
                } else {
                    delta += dx * 0.4F;
                }
            }
            if (dy != 0.0F) {
                if (lastPosition.x > centerX) {
                    delta += dy * 0.4F;
                } else {
                    delta -= dy * 0.4F;
                }
            }
            // angle sums every step; the listeners in this class read only delta.
            angle += delta;
            lastPosition.set(position);
        }
    }

    @Override
    public boolean handleMessage(int what, final Object msg) {
        // Codes come from the player side and from this screen's own listeners, which call it to
        // move a widget at once; listed codes return true and others false.
        switch (what) {
            case 9: {
                // Removing the pending task before posting leaves only the newest crossfader value
                // waiting, however many drag messages arrive in one frame.
                screenLayer.remove(crossfaderTask);
                screenLayer.post(crossfaderTask.create(msg));
                return true;
            }
            // Track lengths that rebuildCurves divides by; a non-Double payload is printed and the
            // old value kept.
            case 10: {
                try {
                    durationA = (Double) msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case 11: {
                try {
                    durationB = (Double) msg;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case 13: {
                gainA = (Float) msg;
                // The marker runs 13 inside each end of the hub. With buildMixer's hub (y -380,
                // height 226), gain 0.5 puts it at -367 + 200 * 0.5 = -267, and the fill is
                // barScale 200 times 0.5 = 100 high.
                float base = hubLeft.getY() + 13.0f;
                float y = base + (hubLeft.getY() +
                        hubLeft.getHeight() - 13.0f - base) * gainA;
                leftGainMarker.setY(y);
                leftGainFill.setHeight(barScale * gainA);
                return true;
            }
            case 14: {
                gainB = (Float) msg;
                float base = hubRight.getY() + 13.0f;
                float y = base + (hubRight.getY() +
                        hubRight.getHeight() - 13.0f - base) * gainB;
                rightGainMarker.setY(y);
                rightGainFill.setHeight(barScale * gainB);
                return true;
            }
            // The frame indexes the strip's eight segments; updateBarMarker moves the marker onto
            // it.
            case 15: {
                int index = (Integer) msg;
                barStripA.setFrame(index);
                updateBarMarker(1);
                return true;
            }
            case 20: {
                int index = (Integer) msg;
                barStripB.setFrame(index);
                updateBarMarker(2);
                return true;
            }
            case 25: {
                // Pairs of Integer index and Float amount; index 1..12 picks an effect knob and
                // other indexes are skipped. knob() sends one pair per touch.
                Object[] a = (Object[]) msg;
                for (int i = 0, n = a.length; i < n; i += 2) {
                    int index = (Integer) a[i];
                    float amount = (Float) a[i + 1];
                    Effect effect;
                    switch (index) {
                        case 1: effect = effectOne; break;
                        case 2: effect = effectTwo; break;
                        case 3: effect = effectThree; break;
                        case 4: effect = effectFour; break;
                        case 5: effect = effectFive; break;
                        case 6: effect = effectSix; break;
                        case 7: effect = effectSeven; break;
                        case 8: effect = effectEight; break;
                        case 9: effect = effectNine; break;
                        case 10: effect = effectTen; break;
                        case 11: effect = effectEleven; break;
                        case 12: effect = effectTwelve; break;
                        default: effect = null;
                    }
                    if (effect != null) {
                        // control() puts the node passed as three at child 3 and the one passed as
                        // one at child 1, so knob's fader and dial sit there; the curve turns the
                        // amount into their positions.
                        Fader fader = (Fader) effect.children.get(3);
                        Dial dial = (Dial) effect.children.get(1);
                        FxCurve curve = (FxCurve) effect.getCurve();
                        curve.setAmount(amount);
                        fader.setValue(curve.getFaderValue());
                        dial.setAngle(curve.getDialValue());
                    }
                }
                return true;
            }
            case 29: {
                float factor = (Float) msg;
                Fader fader = (Fader) effectAux.children.get(3);
                Dial dial = (Dial) effectAux.children.get(1);
                FxCurve curve = (FxCurve) effectAux.getCurve();
                // The angle is the given fraction of the range between the two dial limits. With
                // min 30, max 90 and factor 0.25, the dial gets 15 and the fader 75.
                float angle = (dialAngleMax - dialAngleMin) * factor;
                dial.setAngle(angle);
                curve.setAmount(factor);
                fader.setValue(dialAngleMax - angle);
                return true;
            }
            case 35: {
                Object[] a = (Object[]) msg;
                // The label text changes through a queued task; bars and knobs change here at
                // once.
                setLabelAsync(dbLabelLeft, (String) a[0], labelScale);
                double[] db = (double[]) a[1];
                for (int i = 0, n = db.length; i < n; i++) {
                    // Normalizes each value so minGain maps to 0 and maxGain to 1. With minGain
                    // -60 and maxGain 0, -15 gives 0.75. maxGain must differ from minGain. db
                    // must not be longer than leftBandBars or leftBandKnobs.
                    float s = (float) ((db[i] - minGain) / (maxGain - minGain));
                    leftBandBars[i].setHeight(s * barSpan);
                    // Set after the height, so the knob sits on the bar's new top edge.
                    leftBandKnobs[i].setY(leftBandBars[i].getY() + leftBandBars[i].getHeight());
                }
                // The group is switched on and animated only on its first update. Later updates
                // change only the bars, the knobs and the label.
                if (!leftEqToggle.isActive()) {
                    leftEqToggle.setActive(true);
                    animateFaderTo(leftEqToggle, true);
                }
                return true;
            }
            case 36: {
                Object[] a = (Object[]) msg;
                setLabelAsync(dbLabelRight, (String) a[0], labelScale);
                double[] db = (double[]) a[1];
                for (int i = 0, n = db.length; i < n; i++) {
                    float s = (float) ((db[i] - minGain) / (maxGain - minGain));
                    rightBandBars[i].setHeight(s * barSpan);
                    rightBandKnobs[i].setY(rightBandBars[i].getY() + rightBandBars[i].getHeight());
                }
                if (!rightEqToggle.isActive()) {
                    rightEqToggle.setActive(true);
                    animateFaderTo(rightEqToggle, true);
                }
                return true;
            }
            // Codes 37, 38 and 61 are accepted and ignored.
            case 37: {
                return true;
            }
            case 38: {
                return true;
            }
            case 41: {
                Object[] a = (Object[]) msg;
                // a is {Boolean looping, Boolean holding, Double in, Double out}; the times are
                // read only when looping.
                boolean enabled = (Boolean) a[0];
                leftCueHold = (Boolean) a[1];
                if (enabled) {
                    rangeStartA = (Double) a[2];
                    rangeEndA = (Double) a[3];
                }
                // Switching the blink on or off restarts its pattern at mode 0.
                if (leftCueBlink != enabled) {
                    leftCueMode = 0;
                }
                leftCueBlink = enabled;
                // The loop buttons are tinted yellow whatever the state; render's tweens then
                // drive their colours.
                leftInButton.setTint(palette.yellow);
                leftOutButton.setTint(palette.yellow);
                return true;
            }
            case 42: {
                Object[] a = (Object[]) msg;
                boolean enabled = (Boolean) a[0];
                rightCueHold = (Boolean) a[1];
                if (enabled) {
                    rangeStartB = (Double) a[2];
                    rangeEndB = (Double) a[3];
                }
                if (rightCueBlink != enabled) {
                    hoverIndex = 0;
                }
                rightCueBlink = enabled;
                rightInButton.setTint(palette.yellow);
                rightOutButton.setTint(palette.yellow);
                return true;
            }
            case 43: {
                screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        leftScale = (Float) payload;
                        // Values strictly between 0 and 2 keep their decimals, others are
                        // truncated: 1.5 shows 1.5s and 4.7 shows 4s.
                        if (leftScale > 0.0f && leftScale < 2.0f) {
                            fadeTimeLabelA.setText(leftScale + "s");
                        } else {
                            fadeTimeLabelA.setText((int) leftScale + "s");
                        }
                        fadeTimeLabelA.setOriginX(fadeTimeLabelA.getWidth()/2);
                    }
                }.create(msg));
                return true;
            }
            case 44: {
                screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        rightScale = (Float) payload;
                        if (rightScale > 0.0f && rightScale < 2.0f) {
                            fadeTimeLabelB.setText(rightScale + "s");
                        } else {
                            fadeTimeLabelB.setText((int) rightScale + "s");
                        }
                        fadeTimeLabelB.setOriginX(fadeTimeLabelB.getWidth()/2);
                    }
                }.create(msg));
                return true;
            }
            case 47: {
                // The AUTO lever jumps to the side matching the flag.
                autoCrossfadeButton.setActive((Boolean) msg);
                animateFaderTo(autoCrossfadeButton, false);
                return true;
            }
            case 55: {
                screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        float f = (Float) payload;
                        fadeTimeLabelC.setText((int) f + "s");
                        fadeTimeLabelC.setOriginX(fadeTimeLabelC.getWidth()/2);
                    }
                }.create(msg));
                return true;
            }
            case 56: {
                animating = (Boolean) msg;
                return true;
            }
            case 57: {
                isPressed = (Boolean) msg;
                return true;
            }
            case 58: {
                // Tweens pan, zoom and angles back to zero over 0.5 s.
                tweenCamera(0.5f, new Vector3(0, 0, 0), new Vector3(0, 0, 0));
                return true;
            }
            case 59: {
                try {
                    if (msg != null) {
                        Object[] a = (Object[]) msg;
                        boolean animate = (Boolean) a[1];
                        // a is {String six values, Boolean animate}; too few values, a bad number
                        // or a wrong type ends in the catch and changes nothing.
                        String[] s = ((String) a[0]).split(",");
                        float[] f = {
                                Float.parseFloat(s[0]), Float.parseFloat(s[1]), Float.parseFloat(s[2]),
                                Float.parseFloat(s[3]), Float.parseFloat(s[4]), Float.parseFloat(s[5])
                        };
                        // All six zero with animate false plays the intro; anything else tweens
                        // there over 0.5 s, so "0,0,0,0,0,0" with animate true simply returns
                        // home.
                        boolean reset = true;
                        for (float v : f) if (v != 0) {
                            reset = false;
                            break;
                        }
                        if (reset && !animate) animateCameraIntro();
                        else {
                            tweenCamera(0.5f, new Vector3(f[0], f[1], f[2]),
                                    new Vector3(f[3], f[4], f[5]));
                        }
                    }
                } catch (Exception e) {
                    // Malformed input is ignored.
                }
                return true;
            }
            case 60: {
                // 0 none, 1 drags pan the camera, 2 drags spin it; the camera listener in
                // wireControls reads it.
                cameraMode = (Integer) msg;
                return true;
            }
            case 61: {
                return true;
            }
            case 62: {
                // Enables or disables the second shuffle control.
                musicGrid.setEnabled((Boolean) msg);
                return true;
            }
            case 63: {
                updateRepeatButton(1, (Integer) msg);
                return true;
            }
            case 64: {
                updateRepeatButton(2, (Integer) msg);
                return true;
            }
            case 65: {
                // As with code 9, the pending pitch task is replaced so only the newest speed
                // waits.
                screenLayer.remove(leftPitchTask);
                screenLayer.post(leftPitchTask.create(msg));
                return true;
            }
            case 66: {
                screenLayer.remove(rightPitchTask);
                screenLayer.post(rightPitchTask.create(msg));
                return true;
            }
            case 71: {
                screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        // args is {Float bpm, Boolean unknown}; the label redraws with the deck's
                        // current speed.
                        Object[] args = (Object[]) payload;
                        leftBpm = (Float) args[0];
                        bpmUnknownA = (Boolean) args[1];
                        drawBpmLabel(0);
                    }
                }.create(msg));
                return true;
            }
            case 72: {
                screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        Object[] args = (Object[]) payload;
                        rightBpm = (Float) args[0];
                        bpmUnknownB = (Boolean) args[1];
                        drawBpmLabel(1);
                    }
                }.create(msg));
                return true;
            }
            case 79: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        // "0,0" counts as no saved spot and keeps the current one. A panel that is
                        // out jumps to a new spot at once; a hidden one uses it on its next slide.
                        if (f[0] != 0 || f[1] != 0) {
                            fxPosLeft.x = f[0];
                            fxPosLeft.y = f[1];
                            if (leftTopOut) leftTopPanel.setPosition(fxPosLeft.x, fxPosLeft.y);
                        }
                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 80: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        if (f[0] != 0 || f[1] != 0) {
                            fxPosRight.x = f[0];
                            fxPosRight.y = f[1];
                            if (rightTopOut) rightTopPanel.setPosition(fxPosRight.x, fxPosRight.y);
                        }

                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 81: {
                screenLayer.post(new ScreenLayer.Task() {
                    @Override
                    public void run() {
                        Object[] a = (Object[]) payload;
                        // a is {Boolean on, String label, Double row fraction, Double column
                        // fraction}.
                        if ((Boolean) a[0]) {
                            fxEnableLeft.setActive(true);
                            animateFaderTo(fxEnableLeft, false);
                            timeline.killTarget(leftFxMarker);
                            leftFxMarker.setScale(1);
                            // Pulse the marker while the effect is on.
                            Tween.create(leftFxMarker, 14, 0.25f).from(1, 1).to(0.75f, 0.75f)
                                    .setYoyo(true).setRepeatCount(-1).setEasing(Interpolation.pow2).addToTimeline(timeline);
                        } else {
                            // Switching off clears busyA and restarts a 0.5 s type-5 tween on the
                            // marker from 0.
                            fxEnableLeft.setActive(false);
                            animateFaderTo(fxEnableLeft, false);
                            busyA = false;
                            timeline.killTarget(leftFxMarker);
                            Tween.create(leftFxMarker, 5, 0.5f).from(0).addToTimeline(timeline);
                        }
                        leftFxLabel.setText((String) a[1]);
                        // A fraction becomes a cell by scaling to gridSize + 1 and truncating,
                        // then capping at gridSize: with gridSize 4, 0.5 gives 2 and 1.0 gives 5,
                        // capped to 4.
                        int row = (int) (((Double) a[2]) * (gridSize + 1));
                        int col = (int) (((Double) a[3]) * (gridSize + 1));
                        if (col > gridSize) col = gridSize;
                        if (row > gridSize) row = gridSize;
                        // Column 2 with cellSize 60 puts the point 2 * 60 + 30 = 150 right of the
                        // graph's x.
                        leftFxCell[0] = col;
                        leftFxCell[1] = row;
                        // Adding half a cell centers the marker in its cell. The two guide lines
                        // below then align with it on one axis each.
                        leftFxPoint.setPosition(fxGraphLeft.getX() + col * cellSize + cellSize/2, fxGraphLeft.getY() + row * cellSize + cellSize/2);
                        leftFxRowLine.setY(leftFxPoint.getY());
                        leftFxColumnLine.setX(leftFxPoint.getX());
                        leftFxMarker.setPosition(leftFxPoint.getX(), leftFxPoint.getY());
                    }
                }.create(msg));
                return true;
            }
            case 82: {
                screenLayer.post(new ScreenLayer.Task() {

                    @Override
                    public void run() {
                        // Mirrors code 81 for the right graph, using rightFxCell and busyB.
                        Object[] a = (Object[]) payload;
                        if ((Boolean) a[0]) {
                            fxEnableRight.setActive(true);
                            animateFaderTo(fxEnableRight, false);
                            timeline.killTarget(rightFxMarker);
                            rightFxMarker.setScale(1);
                            // Pulse the marker while the effect is on.
                            Tween.create(rightFxMarker, 14, 0.25f).from(1, 1).to(0.75f, 0.75f)
                                    .setYoyo(true).setRepeatCount(-1).setEasing(Interpolation.pow2).addToTimeline(timeline);
                        } else {
                            fxEnableRight.setActive(false);
                            animateFaderTo(fxEnableRight, false);
                            busyB = false;
                            timeline.killTarget(rightFxMarker);
                            Tween.create(rightFxMarker, 5, 0.5f).from(0).addToTimeline(timeline);
                        }
                        rightFxLabel.setText((String) a[1]);
                        int row = (int) (((Double) a[2]) * (gridSize + 1));
                        int col = (int) (((Double) a[3]) * (gridSize + 1));
                        if (col > gridSize) col = gridSize;
                        if (row > gridSize) row = gridSize;
                        rightFxCell[0] = col;
                        rightFxCell[1] = row;
                        rightFxPoint.setPosition(fxGraphRight.getX() + col * cellSize + cellSize/2, fxGraphRight.getY() + row * cellSize + cellSize/2);
                        rightFxRowLine.setY(rightFxPoint.getY());
                        rightFxColumnLine.setX(rightFxPoint.getX());
                        rightFxMarker.setPosition(rightFxPoint.getX(), rightFxPoint.getY());
                    }
                }.create(msg));
                return true;
            }
            // Same parsing and "0,0" rule as code 79, for the left bottom panel's shown spot.
            case 88: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        if (f[0] != 0 || f[1] != 0) {
                            leftBottomShownPos.x = f[0];
                            leftBottomShownPos.y = f[1];
                            if (leftBottomOut) leftBottomPanel.setPosition(leftBottomShownPos.x, leftBottomShownPos.y);
                        }
                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            // Same for the right bottom panel, stored in positionH.
            case 89: {
                if (msg != null) {
                    try {
                        String[] s = ((String) msg).split(",");
                        float[] f = {Float.parseFloat(s[0]), Float.parseFloat(s[1])};
                        if (f[0] != 0 || f[1] != 0) {
                            positionH.x = f[0];
                            positionH.y = f[1];
                            if (rightBottomOut) rightBottomPanel.setPosition(positionH.x, positionH.y);
                        }
                    } catch (Exception e) {
                        // Malformed input is ignored.
                    }
                }
                return true;
            }
            case 92: {
                leftKeyLock.setVisible((Boolean) msg);
                // The color follows the visibility just set, so a hidden key lock also carries colorB.
                if(leftKeyLock.isVisible()){
                    leftKeyLock.setColor(palette.orange);
                } else{
                    leftKeyLock.setColor(colorB);
                }
                return true;
            }
            // Same for the right deck's key lock button.
            case 93: {
                keyLockButton.setVisible((Boolean) msg);
                if(keyLockButton.isVisible()){
                    keyLockButton.setColor(palette.orange);
                } else{
                    keyLockButton.setColor(colorB);
                }
                return true;
            }
            default:
                // Unlisted codes report false.
                return false;
        }
    }


	Config config;

	Sprite lampE;
	Sprite lampF;

	Effect precueControl;

	/**
	 * Level markers moved by messages 45 and 46.
	 */
	Indicator leftLevelMarker;
	Indicator rightLevelMarker;

	/**
	 * Left ends of each deck's timeline; rebuildCurves measures markers from them.
	 */
	Sprite leftTimelineStart;
	Sprite rightTimelineStart;

	Node rightTimelineBar;

	Sprite leftFader;
	Sprite rightFader;

	Effect cueLevelControl;
	Effect cueMixControl;

	/**
	 * Waveform textures held here; a new waveform message or release disposes the previous one.
	 */
	Texture leftWaveTexture;
	Texture rightWaveTexture;

	/**
	 * Timeline width in world units, 760 from buildDeck; a marker's x is start * pixelScale /
	 * duration past the start sprite.
	 */
	float pixelScale;
	/**
	 * Level fill height at intensity 1, 200 after buildDeck.
	 */
	float levelSpan;

	Group layer;

	boolean assetsLoaded;
	float aspectRatio;

	ColorAttribute ambientLight;

	Vector3 startPosition;
	Vector3 endPosition;
	Vector3 moveDelta;

	public float fixedStep = 0.016666668F;
	/**
	 * Side of each deck's disc sprite, which turns about its centre.
	 */
	float discSize = 582.0F;

	Vector3 touchPoint = new Vector3();
	Vector3 lastTouchPoint = new Vector3();
	Vector3 touchDelta = new Vector3();

	int activePointer = 0;

	boolean dragging = false;
	boolean scratching = false;

 	final float boundsWidth;

	/**
	 * True while the halo is parked at the camera; load starts it true so the first headphone mode
	 * 1 or 2 flies it in.
	 */
	private boolean haloHidden;

	/**
	 * Last precue mode from message 49: 1 and 2 show the halo and cue controls, 3 hides the
	 * crossfader, others hide the halo.
	 */
	int headphoneMode;

	int pendingIndex;
	/**
	 * Cue marker sprites rebuilt by rebuildCurves and drawn every frame.
	 */
	ArrayList<Sprite> buttons;

	@Override
	public boolean isReady() {
		// The base check still runs, but the screen reports ready either way.
		super.isReady();
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		// The base class gets the first chance at every message.
		if (super.handleMessage(msg))
			return true;
		switch (msg.type) {

		case 23: // left waveform
			if (msg.data != null) {
				// The old texture is disposed before the new one replaces it, and tweens on the
				// old sprite are killed so its scroll stops writing a dropped sprite.
				if (leftWaveTexture != null) {
					leftWaveTexture.dispose();
				}
				if (leftWave != null) {
					tweenManager.killTarget(leftWave);
				}
				leftWaveTexture = (Texture) msg.data;
				leftWave = new Sprite(leftWaveTexture);
				leftWave.setColor(palette.darkTeal);
				// The waveform sits 10 in from the anchor's inset left edge, 2 in front of it, and
				// turns with the anchor.
				leftWave.setPosition(bpmAnchorA.getX() - bpmAnchorA.getInset() + 10,
										bpmAnchorA.getY(),
										bpmAnchorA.getZ() + 2);
				leftWave.setOrigin(0, bpmAnchorA.getTop() - bpmAnchorA.getHeight()*0.7f +
								  leftWave.getHeight()/2);
				leftWave.setRotation(bpmAnchorA.getRotation());
				
				// a waveform wider than the anchor scrolls back and forth
				float visibleWidth = bpmAnchorA.getWidth() - 2*10;
				if (visibleWidth < leftWave.getWidth()) {
					// w is the visible fraction of the texture. A 2000-wide wave in the 740
					// visible of a 760 anchor gives w 0.37 and a one-way scroll of 1260 * 0.0075 =
					// 9.45 s.
					float w = visibleWidth/leftWave.getWidth();
					float dur =  (leftWave.getWidth() - visibleWidth) * 0.0075f;
					leftWave.setWidth(visibleWidth);
					Tween.create(leftWave, -1, dur)
					.setUserData(w)
					.from(0)
					.to(1)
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
							// The window [u, u + w] slides from 0 to 1 - w and back, so it stays
							// within the texture.
							u = (1 - w) * u;
							leftWave.setU(u);
							leftWave.setU2(w + u);
							leftWave.setOffset(0);
						}
					}).setManager(tweenManager);
				}
			}
			break;

		// Same as code 23 for the right deck, whose waveform sprite is badgeA.
		case 24: // right waveform
			if (msg.data != null) {
				if (rightWaveTexture != null) {
					rightWaveTexture.dispose();
				}
				if (badgeA != null) {
					tweenManager.killTarget(badgeA);
				}
				rightWaveTexture = (Texture) msg.data;
				badgeA = new Sprite(rightWaveTexture);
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
					.from(0)
					.to(1)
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

		case 25: // default disc texture
			if (msg.data != null) {
				if (defaultDiscTexture != null) {
					defaultDiscTexture.dispose();
				}
				defaultDiscTexture = (Texture) msg.data;
				// The shared texture creates the discs that do not exist yet or showed the shared
				// texture, so widgets built from per-deck textures in 26 and 27 are kept.
				if (leftDisc == null || leftDiscTexture == null) {
					leftDisc = new Sprite(defaultDiscTexture);
					leftDisc.setSize(discSize,discSize);
					// The origin sits at the center of the discSize square, so the disc turns
					// about its middle. It is placed the reel's height plus 5 above the reel.
					leftDisc.setOrigin(discSize/2, discSize/2);
					leftDisc.setPosition(leftReel.getX(), leftReel.getY(),
							leftReel.getZ() + leftReel.getHeight() + 5);
					// The offset copies the reel's angle at the moment the disc is made.
					leftDisc.setOffset(leftReel.getAngle());
				}
					
				if (rightDisc == null || rightDiscTexture == null) {
					rightDisc = new Sprite(defaultDiscTexture);
					rightDisc.setSize(discSize,discSize);
					rightDisc.setOrigin(discSize/2, discSize/2);
					rightDisc.setPosition(rightReel.getX(), rightReel.getY(),
							rightReel.getZ() + rightReel.getHeight() + 5);
					rightDisc.setOffset(rightReel.getAngle());
				}
			}
			break;

		case 26: // left disc texture
			// Null data falls back to the default disc texture. If that is null too, leftDisc is left
			// as it was.
			if (msg.data != null) {
				// A per-deck texture replaces the previous one, which is disposed first.
				if (leftDiscTexture != null) {
					leftDiscTexture.dispose();
				}
				leftDiscTexture = (Texture) msg.data;
				leftDisc = new Sprite(leftDiscTexture);
				leftDisc.setSize(discSize,discSize);
				leftDisc.setOrigin(discSize/2, discSize/2);
				leftDisc.setPosition(leftReel.getX(), leftReel.getY(),
						leftReel.getZ() + leftReel.getHeight() + 5);
				leftDisc.setOffset(leftReel.getAngle());
				
			} else if (defaultDiscTexture != null) {
				if (leftDiscTexture != null) {
					leftDiscTexture.dispose();
				}
				leftDiscTexture = null;
				leftDisc = new Sprite(defaultDiscTexture);
				leftDisc.setSize(discSize,discSize);
				leftDisc.setOrigin(discSize/2, discSize/2);
				leftDisc.setPosition(leftReel.getX(), leftReel.getY(),
						leftReel.getZ() + leftReel.getHeight() + 5);
				leftDisc.setOffset(leftReel.getAngle());
			}
			
			break;

		case 27: // right disc texture
			// Null data falls back to the default disc texture. If that is null too, rightDisc is left
			// as it was.
			if (msg.data != null) {
				if (rightDiscTexture != null) {
					rightDiscTexture.dispose();
				}
				rightDiscTexture = (Texture) msg.data;
				rightDisc = new Sprite(rightDiscTexture);
				rightDisc.setSize(discSize,discSize);
				rightDisc.setOrigin(discSize/2, discSize/2);
				rightDisc.setPosition(rightReel.getX(), rightReel.getY(),
						rightReel.getZ() + rightReel.getHeight() + 5);
				rightDisc.setOffset(rightReel.getAngle());
				
			} else if (defaultDiscTexture != null) {
				if (rightDiscTexture != null) {
					rightDiscTexture.dispose();
				}
				rightDiscTexture = null;
				rightDisc = new Sprite(defaultDiscTexture);
				rightDisc.setSize(discSize, discSize);
				rightDisc.setOrigin(discSize/2, discSize/2);
				rightDisc.setPosition(rightReel.getX(), rightReel.getY(),
						rightReel.getZ() + rightReel.getHeight() + 5);
				rightDisc.setOffset(rightReel.getAngle());
			}
			
			break;

		case 40:
			// Dispatches a synthetic release on the EQ button, so the equalizer toggles just as a
			// tap would.
			equalizerButton.getStage().dispatch(equalizerButton,
					new Vector3(0, 0, 0),
					new TouchEvent().setType((short) 3));
			break;

		case 41: // left cue points
			// msg.args must be a Channel array; the selection resets and the markers for both
			// decks are rebuilt.
			leftChannels = (Channel[]) msg.args;
			leftSelection = -1;
			// The pads are tinted again at the next frame.
			shownLeftMode = -1;
			rebuildCurves();
			break;

		case 42: // right cue points
			padsRight = (Channel[]) msg.args;
			pendingIndex = -1;
			shownRightMode = -1;
			rebuildCurves();
			break;

		case 45:
			Caption[] leftCaptions = (Caption[]) msg.args;
			// msg.args must hold at least as many captions as there are caption labels. The first
			// space becomes a line break, and the origin is reset after the text changes size.
			for (int i = 0; i < leftCaptionLabels.length; ++ i) {
				Caption text = leftCaptions[i];
				leftCaptionLabels[i].setText(text.text.replaceFirst(" ", "\n"));
				leftCaptionLabels[i].setOrigin(leftCaptionLabels[i].getWidth()/2, leftCaptionLabels[i].getHeight()/2);
				if (text.highlighted) {
					leftIndicators[i].setColor(palette.accentOrange);
				} else {
					// A colorIndex outside 1..3 leaves the lamp's previous colour.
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

			float intensityA = (Float) msg.data;
			float leftLow = leftLevelTrack.getY() + 16;
			// The marker runs from 16 px above the track's y to 16 px below its top. With y 100 and
			// height 232, intensity 0.5 gives 116 + 200 * 0.5 = 216.
			float leftMarkerY = leftLow + (leftLevelTrack.getY() + leftLevelTrack.getHeight() - 16 - leftLow) * intensityA;
			leftLevelMarker.setY(leftMarkerY);
			// Any tween on the fill is killed so it does not overwrite the new height.
			tweenManager.killTarget(leftLevelFill);
			leftLevelFill.setHeight(intensityA * levelSpan);
			break;

		case 46:
			Caption[] rightCaptions = (Caption[]) msg.args;
			for (int i = 0; i < rightCaptionLabels.length; ++ i) {
				Caption text = rightCaptions[i];
				rightCaptionLabels[i].setText(text.text.replaceFirst(" ", "\n"));
				rightCaptionLabels[i].setOrigin(rightCaptionLabels[i].getWidth()/2, rightCaptionLabels[i].getHeight()/2);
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
			float rightLow = rightLevelTrack.getY() + 16;
			float rightMarkerY = rightLow + (rightLevelTrack.getY() + rightLevelTrack.getHeight() - 16 - rightLow) * intensityB;
			rightLevelMarker.setY(rightMarkerY);
			tweenManager.killTarget(rightLevelFill);
			rightLevelFill.setHeight(intensityB * levelSpan);
			break;

		case 49:
			headphoneMode = (Integer) msg.data;
			// The precue lamp is lit for every mode but 0.
			setPairSelected(precueControl, headphoneMode != 0);

			if (headphoneMode == 1 || headphoneMode == 2) {

				haloEffect.setVisible(true);
				if (haloHidden) {
					haloHidden = false;
					// Type 4 flies the halo from the camera to a spot over centerPanel, 26.5% up
					// it and 80 in front, over 2 s.
					Tween.create(haloEffect, 4,
							2)
							.from(camera2.position.x - haloEffect.getWidth() / 2, camera2.position.y, camera2.position.z)
							.to(-haloEffect.getWidth() / 2, centerPanel.getY() + centerPanel.getHeight() * 0.265f, 80)
							.setEasing(Interpolation.pow2)
							.setManager(tweenManager);
				}
				// args is {Boolean, Boolean, Float level, Float mix}: the two lamps' states, then
				// the cue level and mix values.
				lampE.setActive(((Boolean) msg.args[0]).booleanValue());
				lampF.setActive(((Boolean) msg.args[1]).booleanValue());
				lampE.setColor(lampE.isActive() ? palette.orange : colorB);
				lampF.setColor(lampF.isActive() ? palette.orange : colorB);

				{
					float offsetA = (Float) msg.args[2];
					Effect ctrl = cueLevelControl;
					Indicator meter = (Indicator) ctrl.children.get(3);
					Glow overlay = (Glow) ctrl.children.get(1);

					// This Slider is the inner class mix() installs as controller; setValue clamps
					// to 0..1, and the indicator and glow follow its position and offset.
					Slider slider = (Slider) ctrl.getController();
					slider.setValue(offsetA);
					meter.setLevel(slider.getVisualPosition());
					overlay.setIntensity(slider.getKnobOffset());
				}

				{
					float offsetB = (Float) msg.args[3];
					Effect ctrl = this.cueMixControl;
					Indicator meter = (Indicator) ctrl.children.get(3);
					Glow overlay = (Glow) ctrl.children.get(1);

					Slider slider = (Slider) ctrl.getController();
					slider.setValue(offsetB);
					meter.setLevel(slider.getVisualPosition());
					overlay.setIntensity(slider.getKnobOffset());
				}

			} else if (headphoneMode == 3) {
				// Mode 3 hides the crossfader and fades its knob and fader caps to 0.
				crossfader.setVisible(false);
				crossfaderKnob.setAlpha(0);
				leftFader.setAlpha(0);
				rightFader.setAlpha(0);
			} else {
				haloEffect.setVisible(false);

				if (!haloHidden) {
					// The halo flies back to the camera over 0.5 s and is marked hidden at the
					// end.
					Tween.create(haloEffect, 4,
							0.5f)
							.to(camera2.position.x - haloEffect.getWidth() / 2, camera2.position.y, camera2.position.z)
							.setEasing(Interpolation.pow2Out)
							.setCallback(new TweenCallback() {
								@Override
								public void onComplete(Tween tween) {
									haloHidden = true;
								}
							})
							.setManager(tweenManager);
				}

				// Restores the crossfader only if mode 3 hid it.
				if (!crossfader.isVisible()) {
					crossfader.setVisible(true);
					crossfaderKnob.setAlpha(1);
					leftFader.setAlpha(1);
					rightFader.setAlpha(1);
				}
			}
			break;

		default:
			// Unlisted types report false.
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void release() {

		// Disposes the atlases and every texture this screen took from messages, nulling each so a
		// second call skips it.
		if (deskAtlas != null)
			deskAtlas.dispose();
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

		if (defaultDiscTexture != null)
			defaultDiscTexture.dispose();
		defaultDiscTexture = null;

		if (leftDiscTexture != null)
			leftDiscTexture.dispose();
		leftDiscTexture = null;

		if (rightDiscTexture != null)
			rightDiscTexture.dispose();
		rightDiscTexture = null;
		System.out.println("Unloaded Desk Screen Assets -  dispose() is calling");
	}

	private void rebuildCurves() {

		// Markers are rebuilt from scratch on each pad message.
		buttons.clear();
		TextureRegion mark = Utils.shrinkRegion(atlas.findRegion("whitebox64"), 30);
		Sprite marker = null;
		// One curcue sprite per deck marks the pad flagged isMarker, placed under that pad's
		// marker.
		Sprite start = new Sprite(atlas.createSprite("curcue"));
		for (int i = 0; i < leftChannels.length; ++ i) {
			Channel section = leftChannels[i];
			// Pads with a negative start get no marker.
			if (!(section.start < 0)) {
				marker = new Sprite(mark);
				// A loop pad gets a translucent bar as wide as its span: 20 to 40 with pixelScale
				// 760 and durationA 200 is 76 wide. A point pad gets a thin white bar.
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
				// durationA 200, a start of 50 sits 100 px right of leftTimelineStart. A durationA of
				// zero makes the result infinite or NaN.
				marker.setPosition((float) (leftTimelineStart.getX() + section.start *
						pixelScale / durationA), leftTimeline.getY(), leftTimelineStart.getZ() + 2);
				if (section.isMarker) {
					start.setDepth(0);
					start.setPosition(marker.getX(), leftTimeline.getY() - start.getHeight(), marker.getZ());
					start.setColor(palette.accentAlt);
					buttons.add(start);
				}
				buttons.add(marker);
			}
		}

		Sprite end = new Sprite(atlas.createSprite("curcue"));
		for (int i = 0; i < padsRight.length; ++ i) {
			Channel section = padsRight[i];
			if (!(section.start < 0)) {
				marker = new Sprite(mark);
				if (section.hasEnd) {
					marker.setOrigin(0,0);
					marker.setSize((float) ((section.end -
							section.start) * pixelScale / durationB), rightTimelineBar.getHeight());
				} else {
					marker.setHeight(rightTimelineBar.getHeight());
					marker.setDepth(0);
				}
				// The right deck picks the colour after sizing, by the same rule.
				marker.setColor(section.hasEnd ? palette.translucentWhite : palette.white);
				marker.setPosition((float) (rightTimelineStart.getX() + section.start *
						pixelScale / durationB), rightTimelineBar.getY(), rightTimelineStart.getZ()+2);
				if (section.isMarker) {
					end.setDepth(0);
					end.setPosition(marker.getX(), rightTimelineBar.getY() - end.getHeight(), marker.getZ());
					end.setColor(palette.accentAlt);
					buttons.add(end);
				}
				buttons.add(marker);
			}
		}

	}

	private void setLabelAsync(final TextLabel label,
			final String text, final float width) {
		// Null text leaves the label as it is and queues nothing.
		if (text != null) {
			screenLayer.post(new ScreenLayer.Task() {
				@Override
				public void run() {
					// The task reads label, text and width back from payload in the order given to
					// create.
					Object[] args = (Object[]) payload;
					TextLabel target = (TextLabel) args[0];
					target.setText((String) args[1]);
					Utils.fitLabel(target, (Float) args[2]);
				}
			}.create(new Object[] {label, text, width}));
		}
	}

	/**
	 * Named controls that getControlBounds looks up, assigned in the builders.
	 */
	Node fxCloseButton;
	Node precueButton;
	Node fadeTimeControl;
	Node syncButton;
	Node fx1Button;
	Node pausePlayMainButton;
	Node nowPlayingButton;
	Node browseButton;
	Node pausePlayButton;
	Node shuffleControl;
	Node pausePlayButton2;
	Node equalizerGroup;
	Node panelActor;
	int selectedIndex;
	Vector3 touchStart;
	Vector3 touchCurrent;
	float timer = 0.0F;
	int counter = 0;
	boolean loaded = false;

    /**
     * Screen rectangle {x, y, width, height} of a named control: from the primary's lower-left
     * corner to the secondary's upper-right, both projected by camera2. libGDX's project gives
     * window coordinates from the bottom-left, so height is positive when the top projects above.
     */
    public float[] getControlBounds(String controlName) {

        // 1. Find the primary and optional secondary (companion) button.
        Node primaryButton = null;
        Node secondaryButton = null;

        // Names map to fields; "3bandeq" spans two knobs and "shufflerepeat" both shuffle
        // controls.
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
            secondaryButton = primaryButton;
        }

        float[] bounds = new float[4]; // x, y, width, height in screen coordinates

        // 2. First corner in world → screen-space
        scratchA.set(primaryButton.getX() - primaryButton.getOriginX(),
            primaryButton.getY() - primaryButton.getOriginY(),
            primaryButton.getZ());
        camera2.project(scratchA);
        bounds[0] = scratchA.x;
        bounds[1] = scratchA.y;

        // 3. Opposite corner of the secondary button in world → screen-space
        //    When there is no companion, the bounds cover the primary button alone.
        final float width = secondaryButton.getWidth();
        final float right = secondaryButton.getX() - secondaryButton.getOriginX() + width;
        final float bottom = secondaryButton.getY() - secondaryButton.getOriginY();
        final float top = bottom + secondaryButton.getHeight();
        scratchA.set(right, top, primaryButton.getZ()); // use z of primary for consistent depth
        camera2.project(scratchA);

        // 4. Convert to size in screen pixels
        bounds[2] = scratchA.x - bounds[0];
        bounds[3] = scratchA.y - bounds[1];

        return bounds;
    }

	/**
	 * Model behind the cue level and mix controls: maps a value in minValue..maxValue, linearly or
	 * centred on zero, to a position between startPosition and endPosition, and back again from
	 * drags.
	 */
	public class Slider {
		/**
		 * Value range from setRange; mix() uses 0..1.
		 */
		float minValue;
		float maxValue;
		/**
		 * Position the value maps to, drawn when the slider is not linear.
		 */
		float targetPosition;
		float currentValue;
		/**
		 * The value's place in its range, 0..1.
		 */
		double ratio;
		Vector3 trackPoint = new Vector3();
		/**
		 * Drawn position between startPosition and endPosition, moved by drags and setValue.
		 */
		private float position = 0;
		float velocity = 0;
		/**
		 * Pairs of start and end around each step, used by updateRatio to skip those zones.
		 */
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
			// lowerBound is endValue less (count - 1) steps; with stepsMax 0 and stepSize 0, as
			// mix() passes, it is 100.
			this.lowerBound = endValue - (double) (count - 1) * stepSize;
			this.position = startValue;
			
			// must have positive count and size
			if (!(count > 0 && stepSize > 0)) {
				// With no positive step size, as in mix(), the step list stays empty and
				// updateRatio uses plain interpolation.
				return;
			}
			
			// Zones of half a step sit around the start, each inner step and the end.
			double closeBy = stepSize / 2.0;

			// spacing between steps.
			this.stepSize = (double) (endValue - startValue) / (count - 1);
			stepPoints.add((double) startValue);
			
			// add first step.
			stepPoints.add(startValue + closeBy);

			// add it in to build up step points.
			for (int i = 1; i < count - 1; i++) {
				
				stepPoints.add(startValue + this.stepSize * i - closeBy); 
				stepPoints.add(startValue + this.stepSize * i + closeBy); 
				
				// remember the start of the last inner step.
				this.position = (float) (startValue + this.stepSize * i - closeBy); 
			}			

			// add final step
			stepPoints.add(endValue - closeBy);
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
			// The value is shown with decimals places, with label appended when set.
			return (label == null) ? Utils.format(currentValue, decimals) : Utils.format(currentValue, decimals) + label;
		}

		/**
		 * Linear sliders draw at position, others at targetPosition.
		 */
		public float getVisualPosition() {
			return isLinear ? position : targetPosition;
		}
		
		/**
		 * For linear sliders this is ratio times the span: 0..100 at ratio 0.3 gives 30. Centred
		 * sliders give the target's distance from the span's middle.
		 */
		public float getKnobOffset() {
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
				// Values outside minValue..maxValue are clamped. The linear ratio is (v - min) /
				// (max - min); the centred ratio is 0.5 plus half of v / max above zero or half of
				// -v / min below it, so -0.5 in -1..1 gives 0.25.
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

		/**
		 * Target runs from endPosition at ratio 0 to startPosition at 1: on 0..100, ratio 0.3
		 * gives 70, the same value setValue gives position.
		 */
		public void setTargetFromRatio(double ratio) {
			this.targetPosition = (float) (endPosition - (endPosition - startPosition) * ratio);
		}
		
		/**
		 * Inverse of setValue's ratio: linear gives min + span * ratio; centred maps 0..1 to -1..1
		 * and scales by max above zero or by -min below.
		 */
		public void setValueFromRatio(double ratio) {
			if (isLinear) { 	
				this.currentValue = (float) (minValue + (maxValue - minValue) * ratio);
			} else {	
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
				// Without steps the ratio is the position's distance from the end: position 70 on
				// 0..100 gives 0.3, undoing setValue.
				this.ratio = (endPosition - position) / (endPosition - startPosition);
				return;
			}
					
			// Otherwise the zones before the position are summed and taken off, and a position
			// inside a zone is pinned to its start.
			double delta0 = position;
			double delta = 0;
			
			// remove the step gaps that lie before the position.
			for (int i = 0; i < stepPoints.size(); i += 2) {
					
				// get sub-step start and end.
				double start = stepPoints.get(i);
				double end = stepPoints.get(i + 1);
				
				// if before start, then don't do anything, otherwise jump to value.
				if (!(delta0 > start)) {		
					break;
				}
				
				// otherwise after start, check if within this section
				if (delta0 > end) {
					delta += (end - start);
				} else {
					delta0 = start;
				}
			}
						
			delta0 -= delta;
			// The stepped ratio is measured from lowerBound.
			this.ratio = (lowerBound - delta0) / (lowerBound - startPosition);
		}
		
		/**
		 * Records the press point that applyDrag's first step measures from.
		 */
		public void setTrackPoint(Vector3 touch) {
			trackPoint.set(touch);
		};

		// dragged around the control's centre, then converted to a slider value
		// based on the side of the centre and the direction of movement.
		public void applyDrag(Vector3 touching, float midX, float midY) {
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
			// The position moves by a fifth of the drag around the control's centre, with the same
			// side rule as DragInertia, and is clamped to the span.
			position = position + velocity;
			if (position > endPosition) {
				position = endPosition;
			}
			else if (position < startPosition) {
				position = startPosition;
			}
			trackPoint.set(touching);
			// Ratio, target and value are refreshed from the new position, so the listener in
			// wireControls can read currentValue straight after.
			updateRatio();
			setTargetFromRatio(ratio);
			setValueFromRatio(ratio);
		}
	}

	
	/**
	 * Nothing to do here; loading happens in loadAssets and load.
	 */
	@Override
	public void prepare() {
	}

	/** The camera keeps the surface's size, so drawing and touches follow it. */
	@Override
	public void resize(int width, int height) {
		camera2.viewportWidth = width;
		camera2.viewportHeight = height;
		camera2.update();
	}

	/** Builds the scene the screen's methods use, from the loaded atlases and font, and its touches. */
	@Override
	public void load() {
		// The desk atlas is also atlas, which every builder below reads.
		atlas = deskAtlas = assets.get("deskscreen-TexAtlas.atlas", TextureAtlas.class);
		roomAtlas = assets.get("room-TexAtlas.atlas", TextureAtlas.class);
		fnt = assets.get("Noto_Sans_Bold_s101_en.fnt", BitmapFont.class);
		// Idle tints: dark green for lamps, dark orange for unlit switches.
		accentColor = palette.darkGreen;
		colorB = palette.darkOrange;
		dimAmount = 1f;
		popupScale = new Vector3(1f, 1f, 1f);
		nearOffset = minDepth;
		farOffset = maxDepth;
		padsRight = rightChannels;

		// The desk lies in the xy plane, boundsWidth x 1200 about the origin; the camera looks down -z.
		cameraDistance = 900f;
		basePosition = new Vector3();
		anchorPoint = new Vector3();
		anchorOffset = new Vector3();
		cameraAngles = new Vector3();
		cameraTarget = new Vector3();
		// The camera starts cameraDistance out on +z, facing -z with y up.
		orbitTranslation = new Vector3(0f, 0f, cameraDistance);
		baseDirection = new Vector3(0f, 0f, -1f);
		camUp = new Vector3(0f, 1f, 0f);
		// Sized to the current surface; resize keeps it in step.
		camera2 = new PerspectiveCamera(viewAngle, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		updateCamera();
		camera2.update();
		environment = new Environment();
		// Ambient light 0.7 and a 0.5 directional light; render re-aims the light each frame.
		ambientAttribute = new ColorAttribute(ColorAttribute.AmbientLight, 0.7f, 0.7f, 0.7f, 1f);
		environment.set(ambientAttribute);
		sunLight = new DirectionalLight().set(0.5f, 0.5f, 0.5f, 0f, 0f, -1f);
		environment.add(sunLight);
		modelBatch = new SceneBatch();
		culler = new Culler();
		// Timeline for the FX marker pulses in messages 81 and 82.
		timeline = new Timeline(0);
		stage = new InputStage(camera2);
		// overlayStage and rootNode are one stage; the equalizer registers on it and the rest of
		// the desk on stage.
		overlayStage = rootNode = new InputStage(camera2);
		// Pan bounds: 2400 x 1200 with the origin at its centre.
		bounds = new Node();
		bounds.setSize(boundsWidth, 1200f);
		bounds.setOrigin(boundsWidth / 2, 600f);

		// The lists must exist before the builders below add to them.
		actors = new ArrayList<>();
		nodes = new ArrayList<>();
		backActors = new ArrayList<>();
		frontActors = new ArrayList<>();
		groupOneActors = new ArrayList<>();
		groupTwoActors = new ArrayList<>();
		groupThreeActors = new ArrayList<>();
		groupFourActors = new ArrayList<>();
		buttons = new ArrayList<>();
		equalizerNodes = new ArrayList<>();
		equalizerLabels = new ArrayList<>();
		borderSprites = new ArrayList<>();
		borderedCells = new ArrayList<>();
		groupOneLayer = new Group();
		groupTwoLayer = new Group();
		groupThreeLayer = new Group();
		groupFourLayer = new Group();
		// sceneGroup is group five, which holds the pitch tracks and is drawn as a group.
		sceneGroup = groupFiveLayer = new Group();

		// The room around the desk and the desk's three backdrops.
		sceneryControls = new Node[] {
				room("floor", -2400f, -1500f, -300f, 4800f, 3000f),
				room("wall", -2400f, 900f, -300f, 4800f, 900f)};
		backdropA = room("backdrop", -boundsWidth / 2, -600f, -2f, boundsWidth, 1200f);
		backdropB = room("backdrop", -boundsWidth / 2 - 60f, -600f, -4f, 60f, 1200f);
		backdropC = room("backdrop", boundsWidth / 2, -600f, -4f, 60f, 1200f);
		// The desk's left and right edge pieces; the slide-out panels hang from their tops.
		leftBoundary = box(-boundsWidth / 2, -600f, 0f, 20f, 1200f, palette.darkTeal, actors);
		meterCenter = box(boundsWidth / 2 - 20f, -600f, 0f, 20f, 1200f, palette.darkTeal, actors);
		centerPanel = box(-330f, -600f, 0f, 660f, 1200f, greyColor, actors);
		mixerFrame = box(-340f, -610f, -1f, 680f, 1220f, shadowColor, null);
		mixerPanel = box(-310f, 380f, 1f, 620f, 200f, shadowColor, null);
		mixerLabel = label("MIXER", 0f, 520f, 2f, 3f, null);

		// Decks first: buildPanels reads fx1Button from the left deck, and wireControls, last,
		// reaches controls from every builder.
		buildDeck(true);
		buildDeck(false);
		buildMixer();
		buildPanels();

		// The equalizer lid rises over the mixer; its controls are built hidden.
		equalizerPanel = new Group();
		eqLid = box(0f, 0f, 0f, 1400f, 600f, shadowColor, null);
		equalizerPanel.addChild(eqLid);
		equalizerPanel.setSize(eqLid.getWidth(), eqLid.getHeight());
		// The equalizer starts 5 below centerPanel's top less its own height, the spot
		// animateEqualizer hides it to.
		equalizerPanel.setPosition(-eqLid.getWidth() / 2, centerPanel.getY() + centerPanel.getHeight() - equalizerPanel.getHeight() - 5f, 5f);
		nodes.add(equalizerPanel);
		eqHinge = box(-400f, 600f, 6f, 800f, 30f, palette.darkOrange, actors);
		eqHingeBase = box(-410f, 600f, 5f, 820f, 30f, greyColor, actors);
		// The lid hinge starts turned -90; animateEqualizer opens it to -225.
		eqHinge.setRotation(-90f);
		dbUpLeft = sprite("whitebox64", 30f, 6f, palette.white);
		db0Left = sprite("whitebox64", 30f, 4f, palette.white);
		dbDownLeft = sprite("whitebox64", 30f, 6f, palette.white);
		leftEqToggle = control("EQ L", 0f, 0f, 3f, null, null, null);
		rightEqToggle = control("EQ R", 0f, 0f, 3f, null, null, null);
		overlayPanelA = panel(350f, 70f);
		overlayPanelB = panel(350f, 70f);
		dbLabelLeft = label("", 0f, 0f, 0f, 3f, null);
		dbLabelRight = label("", 0f, 0f, 0f, 3f, null);
		// Ten bands in -12..12 with zero gains, so every bar starts at half height; the controls
		// start hidden.
		buildEqualizer(false, false, 10, -12.0, 12.0, new double[10], new double[10], "Deck 1", "Deck 2", "L", "R");
		equalizerButton = equalizerGroup = control("EQ", 0f, 300f, 3f, null, null, actors);
		stage.register(equalizerButton);
		equalizerButton.setTouchListener(new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				// Released on the button, it shows or hides the equalizer (message 40 does the same).
				if (event.type == 3) animateEqualizer(!equalizerShown);
				return true;
			}
		});

		// The value popup over the controls: its bar, its label and its text draw only while shown.
		popupPanel = footerBar = sprite("whitebox64", 200f, 60f, palette.darkTeal);
		popupControl = footerLabel = sprite("whitebox64", 40f, 10f, palette.orange);
		popupNode = footerText = label("", 0f, 0f, 0f, 3f, null);
		footerBar.setVisible(false);
		haloHidden = true;
		// Touches last, once every control exists.
		wireControls();
	}

	/** One deck: reel, track display and timeline, captions, level, pitch, transport, loop, pads. */
	private void buildDeck(boolean left) {
		// s mirrors x: -1 for the left deck and 1 for the right, so the reels sit at -700 and 700.
		final float s = left ? -1f : 1f;
		// Nodes in this list join the deck's group layer and draw while that group is shown.
		ArrayList<Node> deck = left ? groupOneActors : groupTwoActors;
		Reel reel = new Reel(atlas.findRegion("reel"));
		reel.setSize(420f, 420f);
		reel.setOrigin(210f, 210f);
		reel.setPosition(s * 700f, 120f, 2f);
		deck.add(reel);
		Sprite anchor = box(s * 770f - 380f, 430f, 1f, 760f, 90f, shadowColor, deck);
		Sprite timelineBar = box(s * 770f - 380f, 390f, 1f, 760f, 30f, greyColor, deck);
		Sprite start = box(s * 770f - 380f, 390f, 2f, 4f, 30f, palette.orange, deck);
		TextLabel bpm = label("BPM...", s * 770f, 540f, 2f, 3f, deck);
		TextLabel[] captions = new TextLabel[3];
		Effect[] lamps = new Effect[3];
		Node[] decoration = new Node[6];
		for (int i = 0; i < captions.length; i++) {
			// Three lamp and caption rows 110 apart, stored interleaved as lamp, caption for
			// render.
			lamps[i] = control("", s * 1120f, 330f - i * 110f, 2f, null, null, null);
			lamps[i].setScale(0.3f);
			captions[i] = label("-", s * 980f, 330f - i * 110f, 2f, 2.5f, null);
			decoration[i * 2] = lamps[i];
			decoration[i * 2 + 1] = captions[i];
		}
		Sprite levelTrack = box(s * 1160f - 10f, -250f, 1f, 20f, 232f, shadowColor, deck);
		Indicator levelMarker = indicator("marker", s * 1160f, -234f, 3f);
		Sprite level = box(s * 1160f - 10f, -234f, 2f, 20f, 0f, palette.green, deck);
		deck.add(levelMarker);
		// The pitch track, marker and bend go into sceneGroup rather than the deck list; the pitch
		// tasks place the marker and bend.
		Sprite pitchTrack = box(s * 445f - 15f, -350f, 1f, 30f, 500f, shadowColor, null);
		Indicator pitchMarker = indicator("marker", s * 445f, -100f, 3f);
		Sprite bend = box(s * 445f - 15f, -100f, 2f, 30f, 0f, palette.orange, null);
		sceneGroup.addChild(pitchTrack);
		sceneGroup.addChild(pitchMarker);
		sceneGroup.addChild(bend);
		Effect cue = control("CUE", s * 1080f, -470f, 3f, null, null, deck);
		Effect play = control("PLAY", s * 940f, -470f, 3f, null, null, deck);
		Effect in = control("IN", s * 800f, -470f, 3f, null, null, deck);
		Effect out = control("OUT", s * 660f, -470f, 3f, null, null, deck);
		Effect hot = control("HOT", s * 1080f, -330f, 3f, null, null, deck);
		Effect loop = control("LOOP", s * 940f, -330f, 3f, null, null, deck);
		Effect[] pads = new Effect[4];
		// Pads step 95 toward the centre: the left deck's sit at -800, -705, -610 and -515.
		for (int i = 0; i < pads.length; i++) pads[i] = control(String.valueOf(i + 1), s * (800f - i * 95f), -330f, 3f, null, null, deck);
		// The 320-wide strip holds eight 40-wide segments, the marker width updateBarMarker steps
		// by.
		Sprite strip = box(s * 770f - 160f, -575f, 1f, 320f, 20f, greyColor, deck);
		Sprite stripMarker = box(s * 770f - 160f, -575f, 1.1f, 40f, 20f, palette.orange, deck);
		Sprite repeat = box(s * 280f - 30f, 550f, 2f, 60f, 40f, palette.darkOrange, null);
		deck.add(repeat);
		// The same slot is FX on the left deck and SYNC on the right.
		Effect fx = control(left ? "FX" : "SYNC", s * 1080f, -200f, 3f, null, null, deck);
		Sprite keyLock = box(s * 940f - 40f, -230f, 3f, 80f, 60f, palette.orange, deck);
		Sprite marker = box(s * 770f - 380f, 430f, 1.5f, 6f, 90f, palette.white, deck);
		com.lordezo.song.remixmp3.deckscreen.Slider slider = new com.lordezo.song.remixmp3.deckscreen.Slider(0.1f, 0.4f, new Vector3(60f, 30f, 20f), region("whitebox64"), region("whitebox64"),
				region("sliderNoobSideOverlayV"), region("sliderNoobTopOverlay"));
		slider.setPosition(s * 445f - 30f, 160f, 3f);
		backActors.add(slider);
		for (Node node : deck) (left ? groupOneLayer : groupTwoLayer).addChild(node);
		if (left) {
			leftReel = reel;
			// The track anchor also serves as the left deck's now playing button.
			bpmAnchorA = nowPlayingButton = anchor;
			leftTimeline = timelineBar;
			leftTimelineStart = start;
			bpmLabelA = bpm;
			leftCaptionLabels = captions;
			leftIndicators = lamps;
			groupThreeNodes = decoration;
			leftLevelTrack = levelTrack;
			leftLevelMarker = levelMarker;
			leftLevelFill = level;
			leftPitchTrack = pitchTrack;
			leftPitchMarker = pitchMarker;
			leftBend = bend;
			leftCueButton = cue;
			pausePlayButton = leftPlayButton = play;
			leftInButton = in;
			leftOutButton = out;
			leftHotButton = hot;
			leftLoopButton = loop;
			leftPadButtons = pads;
			barStripA = strip;
			barMarkerA = stripMarker;
			repeatButtonA = repeat;
			fx1Button = fx;
			leftKeyLock = keyLock;
			leftMarker = marker;
			leftSlider = slider;
			groupOneNode = label("1", -1150f, 540f, 2f, 4f, null);
		} else {
			rightReel = reel;
			bpmAnchorB = anchor;
			rightTimelineBar = timelineBar;
			rightTimelineStart = start;
			bpmLabelB = bpm;
			rightCaptionLabels = captions;
			rightIndicators = lamps;
			groupFourNodes = decoration;
			rightLevelTrack = levelTrack;
			rightLevelMarker = levelMarker;
			rightLevelFill = level;
			rightPitchTrack = pitchTrack;
			rightPitchMarker = pitchMarker;
			rightBend = bend;
			rightCueButton = cue;
			pausePlayButton2 = rightPlayButton = play;
			rightInButton = in;
			rightOutButton = out;
			rightHotButton = hot;
			rightLoopButton = loop;
			rightPadButtons = pads;
			barStripB = strip;
			barMarkerB = stripMarker;
			repeatButtonB = repeat;
			syncButton = fx;
			keyLockButton = keyLock;
			rightMarker = marker;
			rightSlider = slider;
			groupTwoNode = label("2", 1150f, 540f, 2f, 4f, null);
		}
		// Both calls set the same shared values: timeline width 760, level span 200, margin 20 and
		// 460 of bend travel.
		pixelScale = timelineBar.getWidth();
		levelSpan = 200f;
		sliderMargin = 20f;
		bendTravel = 460f;
	}

	/** The mixer: twelve effect knobs and the aux knob, gains, cue mix, volume bars, crossfader. */
	private void buildMixer() {
		Effect[] knobs = new Effect[12];
		// Ten knobs in two columns at x -150 and 150 with rows 120 apart, and two more beside the
		// decks at -1080 and 1080; each index is its message 25 number.
		float[][] places = {{-150f, -20f}, {150f, -20f}, {-150f, 100f}, {150f, 100f}, {-150f, 220f}, {150f, 220f},
				{-150f, 340f}, {150f, 340f}, {-150f, 460f}, {150f, 460f}, {-1080f, -50f}, {1080f, -50f}};
		for (int i = 0; i < knobs.length; i++) {
			knobs[i] = knob(String.valueOf(i + 1), places[i][0], places[i][1], i + 1);
		}
		effectOne = knobs[0];
		effectTwo = knobs[1];
		effectThree = knobs[2];
		effectFour = knobs[3];
		effectFive = knobs[4];
		effectSix = knobs[5];
		effectSeven = knobs[6];
		effectEight = knobs[7];
		effectNine = knobs[8];
		effectTen = knobs[9];
		effectEleven = knobs[10];
		effectTwelve = knobs[11];
		// The aux knob has number 0, so it only shows message 29.
		effectAux = knob("AUX", 0f, 160f, 0);
		autoCrossfadeButton = control("AUTO", 0f, 560f, 3f, null, null, actors);
		// Gain hubs 226 high leave 200 of travel inside their 13-unit ends, matching barScale.
		hubLeft = box(-300f, -380f, 1f, 20f, 226f, shadowColor, actors);
		hubRight = box(280f, -380f, 1f, 20f, 226f, shadowColor, actors);
		leftGainMarker = indicator("marker", -290f, -367f, 3f);
		rightGainMarker = indicator("marker", 290f, -367f, 3f);
		leftGainFill = box(-270f, -367f, 2f, 12f, 0f, palette.orange, actors);
		rightGainFill = box(258f, -367f, 2f, 12f, 0f, palette.orange, actors);
		actors.add(leftGainMarker);
		actors.add(rightGainMarker);
		barScale = 200f;
		volumeTrack = box(-12f, -260f, 1f, 24f, 300f, shadowColor, actors);
		leftVolumeBar = box(-48f, -260f, 2f, 24f, 0f, palette.green, actors);
		rightVolumeBar = box(24f, -260f, 2f, 24f, 0f, palette.green, actors);
		leftMeter = box(-60f, -265f, 0.5f, 36f, 310f, shadowColor, null);
		rightMeter = box(24f, -265f, 0.5f, 36f, 310f, shadowColor, null);
		lampE = box(-170f, -300f, 2f, 40f, 20f, colorB, actors);
		lampF = box(130f, -300f, 2f, 40f, 20f, colorB, actors);
		cueLevelControl = mix(-150f);
		cueMixControl = mix(150f);
		precueButton = precueControl = control("CUE", 0f, -380f, 3f, null, null, actors);
		// The halo starts hidden; message 49 shows it and flies it in.
		haloEffect = new Effect(null, null);
		haloEffect.addChild(sprite("glow", 300f, 300f, palette.orange));
		haloEffect.setSize(300f, 300f);
		haloEffect.setVisible(false);
		frontActors.add(haloEffect);

		// The crossfader: its track is 412 wide and its knob (crossfaderKnob) travels 310 of it.
		sliderBase = new com.lordezo.song.remixmp3.deckscreen.Slider(0.1f, 0.4f, new Vector3(412f, 10f, 4f), region("whitebox64"), region("whitebox64"),
				region("sliderNoobSideOverlayV"), region("sliderNoobTopOverlay"));
		sliderBase.setPosition(-206f, -535f, 1f);
		crossfader = new com.lordezo.song.remixmp3.deckscreen.Slider(0.3f, 0.4f, new Vector3(412f, 40f, 2f), region("whitebox64"), region("whitebox64"),
				region("sliderNoobSideOverlayV"), region("sliderNoobTopOverlay"));
		crossfader.setPosition(-206f, -540f, 0f);
		crossfader.setColor(shadowColor);
		leftTrack = box(-155f, -524f, 1f, 155f, 8f, shadowColor, null);
		rightTrack = box(0f, -524f, 1f, 155f, 8f, shadowColor, null);
		leftFill = indicator("whitebox64", -155f, -524f, 2f);
		rightFill = indicator("whitebox64", 0f, -524f, 2f);
		leftFill.setSize(155f, 8f);
		rightFill.setSize(155f, 8f);
		leftFill.setOrigin(0f, 0f);
		rightFill.setOrigin(0f, 0f);
		leftFill.setColor(palette.green);
		rightFill.setColor(palette.green);
		leftHighlight = box(-155f, -520f, 2.5f, 155f, 2f, palette.white, null);
		rightHighlight = box(0f, -520f, 2.5f, 155f, 2f, palette.white, null);
		leftFader = box(-206f, -560f, 2f, 40f, 60f, greyColor, actors);
		rightFader = box(166f, -560f, 2f, 40f, 60f, greyColor, actors);
		crossfaderKnob = indicator("marker", 0f, -520f, 4f);
		crossfaderKnob.setSize(40f, 60f);
		crossfaderKnob.setOrigin(20f, 30f);
		actors.add(crossfaderKnob);
		stage.register(crossfaderKnob);
		Node.TouchListener fader = new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				// The knob follows the finger along the track: the crossfader goes to 0..1 and the player
				// gets it (message 9: {Float, Boolean released}).
				float base = crossfader.getX() - crossfader.getOriginX();
				// value is the finger's place on the 310 of travel beyond base + 51, clamped: a
				// touch at base + 206 gives 0.5.
				float value = Math.max(0f, Math.min((point.x - base - 51f) / 310f, 1f));
				crossfader.setTarget(base + 51f + 310f * value);
				// handleMessage(9) queues the knob move here while the player gets the value and
				// whether the touch ended.
				handleMessage(9, value);
				game.audio.send(9, new Object[] {value, event.type >= 3});
				return true;
			}
		};
		crossfaderKnob.setTouchListener(fader);
		// The track takes the touch too: a press anywhere on it moves the knob there and the drag follows.
		stage.register(crossfader);
		crossfader.setTouchListener(fader);

		fadeTimeLabelA = label("0s", -250f, -590f, 2f, 3f, actors);
		fadeTimeLabelB = label("0s", 250f, -590f, 2f, 3f, actors);
		fadeTimeControl = box(-60f, -598f, 1f, 120f, 50f, shadowColor, actors);
		fadeTimeLabelC = label("0s", 0f, -590f, 2f, 3f, actors);
		shuffleControl = box(-330f, 505f, 2f, 70f, 40f, palette.darkOrange, actors);
		musicGrid = box(-240f, 505f, 2f, 70f, 40f, palette.darkOrange, actors);
		browseButton = control("BROWSE", 0f, 440f, 3f, null, null, actors);
		pausePlayMainButton = control("PLAY", 0f, 80f, 3f, null, null, actors);
		arrowCenter = box(-40f, -640f, 1f, 80f, 30f, palette.orange, actors);
	}

	/** The four panels that slide out from under the desk's edges, and their hinges. */
	private void buildPanels() {
		leftTopPanel = new Group();
		fxPanelLeft = box(0f, 0f, 0f, 500f, 380f, greyColor, null);
		fxGraphLeft = box(20f, 60f, 1f, 300f, 300f, shadowColor, null);
		leftFxPoint = box(0f, 0f, 2f, 20f, 20f, palette.white, null);
		leftFxRowLine = box(20f, 0f, 2f, 300f, 2f, palette.white, null);
		leftFxColumnLine = box(0f, 60f, 2f, 2f, 300f, palette.white, null);
		leftFxMarker = box(0f, 0f, 3f, 40f, 40f, palette.orange, null);
		leftFxLabel = label("FX", 340f, 300f, 2f, 2.5f, null);
		rightTopPanel = new Group();
		fxPanelRight = box(0f, 0f, 0f, 500f, 380f, greyColor, null);
		fxGraphRight = box(20f, 60f, 1f, 300f, 300f, shadowColor, null);
		rightFxPoint = box(0f, 0f, 2f, 20f, 20f, palette.white, null);
		rightFxRowLine = box(20f, 0f, 2f, 300f, 2f, palette.white, null);
		rightFxColumnLine = box(0f, 60f, 2f, 2f, 300f, palette.white, null);
		rightFxMarker = box(0f, 0f, 3f, 40f, 40f, palette.orange, null);
		rightFxLabel = label("FX", 340f, 300f, 2f, 2.5f, null);
		fxEnableLeft = control("ON", 410f, 120f, 2f, null, null, null);
		fxEnableRight = control("ON", 410f, 120f, 2f, null, null, null);
		for (Node node : new Node[] {fxPanelLeft, fxGraphLeft, leftFxPoint, leftFxRowLine, leftFxColumnLine, leftFxMarker, leftFxLabel, fxEnableLeft}) leftTopPanel.addChild(node);
		for (Node node : new Node[] {fxPanelRight, fxGraphRight, rightFxPoint, rightFxRowLine, rightFxColumnLine, rightFxMarker, rightFxLabel, fxEnableRight}) rightTopPanel.addChild(node);
		leftFxMarker.setOrigin(20f, 20f);
		rightFxMarker.setOrigin(20f, 20f);
		gridSize = 4;
		// With gridSize 4 the 300 graph has five cells of 60.
		cellSize = fxGraphLeft.getWidth() / (gridSize + 1);
		leftFxCell = new int[2];
		rightFxCell = new int[2];
		leftBottomPanel = new Group();
		leftBottomBox = box(0f, 0f, 0f, 500f, 300f, greyColor, null);
		leftBottomPanel.addChild(leftBottomBox);
		rightBottomPanel = new Group();
		rightBottomBox = box(0f, 0f, 0f, 500f, 300f, greyColor, null);
		rightBottomPanel.addChild(rightBottomBox);

		// Shown over the decks, hidden under the desk just below its top edge.
		fxPosLeft = new Vector3(-1150f, -100f, 60f);
		// Hidden spots put each panel's top at its edge piece's top, 80 behind the desk; shown
		// spots are 60 in front.
		leftTopHiddenPos = new Vector3(-1150f, leftBoundary.getTop() - fxPanelLeft.getHeight(), -80f);
		fxPosRight = new Vector3(650f, -100f, 60f);
		rightTopHiddenPos = new Vector3(650f, meterCenter.getTop() - fxPanelRight.getHeight(), -80f);
		leftBottomShownPos = new Vector3(-1150f, -450f, 60f);
		leftBottomHiddenPos = new Vector3(-1150f, leftBoundary.getTop() - leftBottomBox.getHeight(), -80f);
		positionH = new Vector3(650f, -450f, 60f);
		positionG = new Vector3(650f, meterCenter.getTop() - rightBottomBox.getHeight(), -80f);
		leftTopPanel.setPosition(leftTopHiddenPos);
		rightTopPanel.setPosition(rightTopHiddenPos);
		leftBottomPanel.setPosition(leftBottomHiddenPos);
		rightBottomPanel.setPosition(positionG);
		// Panels start disabled and are enabled when a slide out finishes.
		for (Group panel : new Group[] {leftTopPanel, rightTopPanel, leftBottomPanel, rightBottomPanel}) {
			panel.setSize(500f, panel.getChild(0).getHeight());
			panel.setEnabled(false);
			frontActors.add(panel);
		}

		// The hinges along the desk's top edge stand closed (90 degrees) until a panel goes out.
		fxCloseButton = leftHinge = box(-1150f, 590f, 1f, 300f, 30f, palette.darkOrange, actors);
		leftHingeBase = box(-1150f, 585f, 0.5f, 300f, 30f, greyColor, actors);
		rightHinge = box(850f, 590f, 1f, 300f, 30f, palette.darkOrange, actors);
		rightHingeBase = box(850f, 585f, 0.5f, 300f, 30f, greyColor, actors);
		// The hinges stand at 90 degrees, the closed angle the hinge tweens return to.
		for (Sprite hinge : new Sprite[] {leftHinge, rightHinge}) hinge.setRotation(90f);
		// fx1Button toggles the left top panel, leftHinge closes it, leftHingeBase toggles the
		// left bottom panel, and the right hinge and its base toggle the right panels.
		tap(fx1Button, 0);
		tap(leftHinge, 1);
		tap(leftHingeBase, 2);
		tap(rightHinge, 3);
		tap(rightHingeBase, 4);
	}

	/** A touch that, on release, opens or closes a panel: 0/1 left top (open/close), 2 left bottom, 3 right top, 4 right bottom. */
	private void tap(Node node, final int job) {
		stage.register(node);
		node.setTouchListener(new Node.TouchListener() {
			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				// Only the release acts; press and drag events are consumed.
				if (event.type != 3) return true;
				if (job == 0) animateLeftTopPanel(!leftTopOut);
				else if (job == 1) animateLeftTopPanel(false);
				else if (job == 2) animateLeftBottomPanel(!leftBottomOut);
				else if (job == 3) animateRightTopPanel(!rightTopOut);
				else animateRightBottomPanel(!rightBottomOut);
				return true;
			}
		});
	}

	private TextureRegion region(String name) {
		return atlas.findRegion(name);
	}

	private Sprite sprite(String region, float width, float height, Color color) {
		Sprite sprite = new Sprite(region(region));
		sprite.setSize(width, height);
		sprite.setColor(color);
		return sprite;
	}

	/** A solid box of the desk at (x, y, z) from its lower-left corner, added to list when one is given. */
	private Sprite box(float x, float y, float z, float width, float height, Color color, ArrayList<Node> list) {
		Sprite sprite = sprite("whitebox64", width, height, color);
		sprite.setPosition(x, y, z);
		if (list != null) list.add(sprite);
		return sprite;
	}

	private Sprite room(String region, float x, float y, float z, float width, float height) {
		Sprite sprite = new Sprite(roomAtlas.findRegion(region));
		sprite.setSize(width, height);
		sprite.setPosition(x, y, z);
		return sprite;
	}

	private Indicator indicator(String region, float x, float y, float z) {
		Indicator indicator = new Indicator(region(region));
		// Centred origin, so the given spot is the indicator's middle.
		indicator.setOrigin(indicator.getWidth() / 2, indicator.getHeight() / 2);
		indicator.setPosition(x, y, z);
		return indicator;
	}

	/** A text label centred on (x, y), textScale world units per font pixel. */
	private TextLabel label(String text, float x, float y, float z, float textScale, ArrayList<Node> list) {
		// The origin is centred after the text is set, so the label centres on (x, y) at its
		// current size.
		TextLabel label = new TextLabel(fnt, textScale);
		label.setText(text);
		label.setTextAlignment(com.badlogic.gdx.utils.Align.center);
		label.setOrigin(label.getWidth() / 2, label.getHeight() / 2);
		label.setPosition(x, y, z);
		if (list != null) list.add(label);
		return label;
	}

	private Group panel(float width, float height) {
		Group panel = new Group();
		panel.addChild(sprite("whitebox64", width, height, palette.darkTeal));
		panel.setSize(width, height);
		return panel;
	}

	/**
	 * A control of the desk, 120 x 80 about (x, y): children 0 base, 1 lamp (or one), 2 its word,
	 * 3 lever (or three), 4 knob. The base and lever are its buttons, the knob and lamp its faders.
	 */
	private Effect control(String word, float x, float y, float z, Node one, Node three, ArrayList<Node> list) {
		return control(word, x, y, z, one, three, null, null, list);
	}

	private Effect control(String word, float x, float y, float z, Node one, Node three, Object curve, Object controller,
			ArrayList<Node> list) {
		// curve and controller ride on the Effect for knob() and mix() to read back.
		Effect effect = new Effect(curve, controller);
		Sprite base = sprite("button", 120f, 80f, palette.white);
		base.setOrigin(60f, 40f);
		base.setPosition(60f, 40f, 0f);
		if (one == null) {
			one = sprite("lamp", 24f, 12f, palette.white);
			one.setPosition(96f, 62f, 1f);
		}
		TextLabel text = label(word, 60f, 28f, 1f, 2f, null);
		if (three == null) {
			three = sprite("lever", 16f, 24f, palette.white);
			three.setOrigin(8f, 0f);
			three.setPosition(30f, 50f, 1f);
		}
		Sprite knob = sprite("knob", 16f, 8f, palette.white);
		knob.setOrigin(8f, 0f);
		knob.setPosition(30f, 74f, 1.5f);
		for (Node node : new Node[] {base, one, text, three, knob}) effect.addChild(node);
		// The tint helpers rely on this order: buttons are base then three, faders are knob then
		// one.
		effect.buttons.add(base);
		effect.buttons.add(three);
		effect.faders.add(knob);
		effect.faders.add(one);
		effect.setSize(120f, 80f);
		effect.setOrigin(60f, 40f);
		effect.setPosition(x, y, z);
		if (list != null) list.add(effect);
		return effect;
	}

	/**
	 * An effect knob: dial (child 1) and fader (child 3) show its amount through its curve. Number
	 * 1..12 turns the knob by dragging around it and sends the amount (message 25: {index, amount,
	 * released}) to the player; 0 is the aux knob, shown only.
	 */
	private Effect knob(String word, float x, float y, final int number) {
		Dial dial = new Dial(region("dial"));
		dial.setPosition(60f, 44f, 1f);
		Fader fader = new Fader(region("fader"), dialAngleMax);
		fader.setPosition(104f, 8f, 1f);
		fader.setOrigin(0f, 0f);
		final FxCurve curve = new FxCurve(dialAngleMin, dialAngleMax);
		final Effect effect = control(word, x, y, 3f, dial, fader, curve, null, null);
		if (number > 0) {
			stage.register(effect);
			effect.setTouchListener(new Node.TouchListener() {
				// One DragInertia per knob listener; a press makes a new one and later events
				// update it.
				DragInertia inertia;

				@Override
				public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
					if (event.type == 1) inertia = new DragInertia(point);
					else inertia.update(point, node.getX(), node.getY());
					// A clockwise turn gives a negative step, and turns the amount up.
					float range = dialAngleMax - dialAngleMin;
					// With range 270, dial value 135 and a step of -27, the amount is (135 + 27) /
					// 270 = 0.6.
					float amount = Math.max(0f, Math.min((curve.getDialValue() - inertia.delta) / range, 1f));
					handleMessage(25, new Object[] {number, amount});
					game.audio.send(25, new Object[] {number, amount, event.type >= 3});
					return true;
				}
			});
		}
		return effect;
	}

	/** A cue mix control: glow (child 1) and indicator (child 3) follow its slider model. */
	private Effect mix(float x) {
		// Glow at child 1 and level indicator at child 3, where message 49 and the drag listener
		// look for them.
		Glow glow = new Glow(region("glow"), 100f);
		glow.setSize(120f, 80f);
		Indicator level = new Indicator(region("fader"));
		level.setPosition(104f, 8f, 1f);
		// Positions 0..100 with no steps and a linear value range of 0..1.
		Slider model = new Slider(0f, 100f, 0, 0f).setRange(0f, 1f, true);
		return control("MIX", x, -380f, 3f, glow, level, null, model, actors);
	}

	/** The camera's touch mode on the desk (message 60): 0 none, 1 drags move it, 2 drags turn it. */
	int cameraMode;

	/**
	 * The touches of the controls the load above leaves without one. Each sends the app the command
	 * it stands for through game.audio.send (the launcher's handleMessage(int, Object)) or
	 * game.postMessage: 1 play/pause a deck (0, 1, or -1 both), 2 cue a deck, 3 sync a deck, 5 jog
	 * {deck, Float rate}, 6 pitch bend {deck, Double speed, Boolean released}, 9 crossfader, 13/14 a deck's volume
	 * {Float, Boolean released}, 41/42 a deck's loop IN (true) or OUT (false) or its pad {Integer 0..3, Integer
	 * mode}, 47 auto crossfade, 49 the precue mode (null) or a deck's precue
	 * output (its index), 50 the cue level or mix {Integer 0 level / 1 mix, Float, Boolean released},
	 * 55 the fade time, 62 shuffle a deck, 63/64 repeat, 81/82 a deck's effect on or off (null) or its
	 * pad {Double row, Double column}, 92/93 a deck's key lock; messages 50 now playing, 51 browse.
	 * HOT and LOOP switch the deck's pads into mode 1 and 2 and back to 0 (leftMode, rightMode); a pad
	 * tapped in mode 1 sets it back to 0.
	 */
	private void wireControls() {
		press(leftPlayButton, send(1, 0));
		press(rightPlayButton, send(1, 1));
		press(pausePlayMainButton, send(1, -1));
		press(leftCueButton, send(2, 0));
		press(rightCueButton, send(2, 1));
		// Only the right deck's SYNC slot sends code 3; the left slot is the FX panel toggle set
		// up in buildPanels.
		press(syncButton, send(3, 1));
		// Key locks are pressed through hit areas, which keep working while messages 92 and 93
		// hide the sprites.
		press(hit(leftKeyLock), send(92, null));
		press(hit(keyLockButton), send(93, null));
		press(precueButton, send(49, null));
		press(lampE, send(49, 0));
		press(lampF, send(49, 1));
		press(autoCrossfadeButton, send(47, null));
		press(fadeTimeControl, send(55, null));
		press(shuffleControl, send(62, 0));
		press(musicGrid, send(62, 1));
		press(repeatButtonA, send(63, null));
		press(repeatButtonB, send(64, null));
		press(fxEnableLeft, send(81, null));
		press(fxEnableRight, send(82, null));
		press(leftInButton, send(41, true));
		press(leftOutButton, send(41, false));
		press(rightInButton, send(42, true));
		press(rightOutButton, send(42, false));
		// Each press toggles between its mode and 0; render repaints the pads on the change.
		press(leftHotButton, () -> leftMode = leftMode == 1 ? 0 : 1);
		press(leftLoopButton, () -> leftMode = leftMode == 2 ? 0 : 2);
		press(rightHotButton, () -> rightMode = rightMode == 1 ? 0 : 1);
		press(rightLoopButton, () -> rightMode = rightMode == 2 ? 0 : 2);
		for (int i = 0; i < 4; i++) {
			final int pad = i;
			// A pad sends its index and the deck's mode; in HOT mode one pad press drops the deck
			// back to normal.
			press(leftPadButtons[i], () -> {
				game.audio.send(41, new Object[] {pad, leftMode});
				if (leftMode == 1) leftMode = 0;
			});
			press(rightPadButtons[i], () -> {
				game.audio.send(42, new Object[] {pad, rightMode});
				if (rightMode == 1) rightMode = 0;
			});
		}
		press(nowPlayingButton, () -> game.postMessage(new Message(50)));
		press(browseButton, () -> game.postMessage(new Message(51)));
		// Shift to the centre: the crossfader goes half way.
		press(arrowCenter, () -> {
			handleMessage(9, 0.5f);
			game.audio.send(9, new Object[] {0.5f, true});
		});
		for (final Sprite hub : new Sprite[] {hubLeft, hubRight}) {
			// The volume bar follows the finger along its hub, as messages 13 and 14 place it.
			drag(hub, (node, point, event) -> {
				// Gain is the finger's place 13 inside each end of the hub: on the 226-high hub at
				// y -380, a touch at -267 gives 0.5.
				float gain = Math.max(0f, Math.min((point.y - hub.getY() - 13f) / (hub.getHeight() - 26f), 1f));
				handleMessage(hub == hubLeft ? 13 : 14, gain);
				game.audio.send(hub == hubLeft ? 13 : 14, new Object[] {gain, event.type >= 3});
				return true;
			});
		}
		for (final Sprite track : new Sprite[] {leftPitchTrack, rightPitchTrack}) {
			// The pitch track bends the speed to where the finger is, as messages 65 and 66 show it; let go, it glides back.
			drag(track, (node, point, event) -> {
				float top = track.getY() + sliderMargin, bottom = track.getY() + track.getHeight() - sliderMargin;
				// speed runs from 1.5 at the track's low-y end to 0.5 at its high end, the inverse
				// of the pitch tasks; the release is sent but not drawn.
				double speed = 1.5 - Math.max(0f, Math.min((point.y - top) / (bottom - top), 1f));
				if (event.type < 3) handleMessage(track == leftPitchTrack ? 65 : 66, speed);
				game.audio.send(6, new Object[] {track == leftPitchTrack ? 0 : 1, speed, event.type >= 3});
				return true;
			});
		}
		for (final Reel reel : new Reel[] {leftReel, rightReel}) {
			// Turning the reel nudges its deck: clockwise forward, for as long as the finger moves.
			drag(reel, new Node.TouchListener() {
				SpinTracker spin;

				@Override
				public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
					if (event.type == 1) spin = new SpinTracker(point);
					else spin.update(point, reel.getX(), reel.getY());
					// Only drags (type 2) move the deck; press and release send 0. A step of -20
					// gives rate 2.
					float rate = event.type == 2 ? -spin.delta / 10f : 0f;
					game.audio.send(5, new Object[] {reel == leftReel ? 0 : 1, rate});
					return true;
				}
			});
		}
		for (final Effect mix : new Effect[] {cueLevelControl, cueMixControl}) {
			// The cue level (left) and mix (right) turn by dragging around them, as message 49 shows them.
			drag(mix, (node, point, event) -> {
				Slider model = (Slider) mix.getController();
				// Press stores the start point; later events move the model, then the level, glow
				// and player follow.
				if (event.type == 1) model.setTrackPoint(point);
				else model.applyDrag(point, mix.getX(), mix.getY());
				((Indicator) mix.children.get(3)).setLevel(model.getVisualPosition());
				((Glow) mix.children.get(1)).setIntensity(model.getKnobOffset());
				game.audio.send(50, new Object[] {mix == cueLevelControl ? 0 : 1, model.currentValue, event.type >= 3});
				return true;
			});
		}
		for (final Sprite graph : new Sprite[] {fxGraphLeft, fxGraphRight}) {
			// The effect's pad: where the finger is, as fractions of the graph (row up, column across).
			drag(graph, (node, point, event) -> {
				// Both fractions are clamped to 0..1 before sending; message 81 or 82 later places
				// the marker from them.
				double row = Math.max(0f, Math.min((point.y - graph.getY()) / graph.getHeight(), 1f));
				double column = Math.max(0f, Math.min((point.x - graph.getX()) / graph.getWidth(), 1f));
				game.audio.send(graph == fxGraphLeft ? 81 : 82, new Object[] {row, column});
				return true;
			});
		}
		Node.TouchListener camera = new Node.TouchListener() {
			final Vector3 last = new Vector3(), now = new Vector3();
			SpinTracker spin;

			@Override
			public boolean onTouch(Node node, Vector3 point, TouchEvent event) {
				// Screen y is flipped so that up on the screen is up in the world.
				now.set(event.screenX, Gdx.graphics.getHeight() - event.screenY, 0f);
				if (event.type == 1) {
					spin = new SpinTracker(now);
				} else if (cameraMode == 1) {
					// The desk follows the finger: a pixel spans what the view spans over the screen's height.
					float unit = 2f * cameraDistance * (float) Math.tan(Math.toRadians(viewAngle / 2)) / Gdx.graphics.getHeight();
					// With cameraDistance 900 and an 80-degree view on a 1080-high screen, unit is
					// about 1.40 world units per pixel; x and y stay within the keyboard pan
					// limits.
					anchorPoint.x = Math.max(-bounds.halfWidth(), Math.min(anchorPoint.x - (now.x - last.x) * unit, bounds.halfWidth()));
					anchorPoint.y = Math.max(bounds.centerY() - bounds.halfHeight(),
							Math.min(anchorPoint.y - (now.y - last.y) * unit, bounds.centerY() + bounds.halfHeight() * 2f));
					updateCamera();
				} else if (cameraMode == 2) {
					// Dragging around the screen's centre turns the desk about it.
					spin.update(now, Gdx.graphics.getWidth() / 2f, Gdx.graphics.getHeight() / 2f);
					// Adding 360 before the modulo keeps the angle positive for steps down to
					// -360.
					cameraAngles.z = (cameraAngles.z + spin.delta + 360f) % 360f;
					updateCamera();
				}
				// last is updated on every event, press included, so a drag's first step is
				// measured from the press.
				last.set(now);
				return true;
			}
		};
		// Drags on the floor and the main backdrop move the camera.
		drag(sceneryControls[0], camera);
		drag(backdropA, camera);
	}

	/**
	 * Builds a Runnable that sends one fixed code and argument, so press can stay generic.
	 */
	private Runnable send(final int what, final Object arg) {
		return () -> game.audio.send(what, arg);
	}

	/** A control that does job when the touch on it is lifted. */
	private void press(Node node, final Runnable job) {
		// Press and drag events are consumed and ignored.
		drag(node, (touched, point, event) -> {
			if (event.type == 3) job.run();
			return true;
		});
	}

	/**
	 * Registers the node on stage, not overlayStage, then sets its listener.
	 */
	private void drag(Node node, Node.TouchListener listener) {
		stage.register(node);
		node.setTouchListener(listener);
	}

	/** A touch area over node, which keeps taking touches while node is hidden. */
	private Node hit(Node node) {
		// The area copies size, origin and position but joins no draw list, so only touches see
		// it.
		Node area = new Node();
		area.setSize(node.getWidth(), node.getHeight());
		area.setOrigin(node.getOriginX(), node.getOriginY());
		area.setPosition(node.getX(), node.getY(), node.getZ());
		return area;
	}
}
