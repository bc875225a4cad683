package com.lordezo.song.remixmp3.deckscreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.BitmapFontLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.math.Vector3;
import com.lordezo.song.remixmp3.BaseScreen;
import com.lordezo.song.remixmp3.RemixGame;
import com.lordezo.song.remixmp3.playback.Channel;
import com.lannedor.audio.SoundClip;
import com.lannedor.core.ScreenLayer;
import com.lannedor.scene.Box;
import com.lannedor.scene.Element;
import com.lannedor.scene.Frame;
import com.lannedor.scene.Layer;
import com.lannedor.scene.Layout;
import com.lannedor.scene.Node;
import com.lannedor.scene.Panel;
import com.lannedor.scene.Sprite;
import com.lannedor.scene.TextLabel;
import com.lannedor.time.Clock;
import com.lannedor.ui.Animator;
import com.lannedor.ui.Control;
import com.lannedor.ui.Dial;
import com.lannedor.ui.Indicator;
import com.lannedor.ui.Meter;
import com.lannedor.ui.Pad;
import com.lannedor.ui.Switch;
import com.lannedor.util.Colors;
import com.lannedor.util.Painter;

import java.util.ArrayList;

public class DeskScreen extends BaseScreen {

	/**
	 * Tracks a drag point and turns each move into a signed rotation step, summed in accumulated.
	 */
	public class DragInertia {
		Vector3 position = new Vector3();
		float accumulated = 0;
		float delta = 0;

		DragInertia(Vector3 vector) {
			position.set(vector);
		}

		// Turns the movement since the last call into a rotation step around (boundX, boundY)
		public void update(Vector3 target, float boundX, float boundY) {
			// The deltas are measured from the point stored by the previous call, so the first
			// call measures from the vector given to the constructor.
			float dx = target.x - position.x;
			float dy = target.y - position.y;
			// Reset on every call, so delta holds only this step while accumulated keeps the
			// running total.
			delta = 0;
			if (dx != 0) {
				// Horizontal motion turns one way above boundY and the other way below it. For
				// example, dx = 10 while above boundY gives delta = -4.
				if (position.y > boundY) {
					delta -= dx * .4f;
				} else {
					delta += dx * .4f;
				}
			}
			// Vertical motion flips sign around boundX in the opposite sense, so dragging around
			// the bound point keeps turning in one direction.
			if (dy != 0) {
				if (position.x > boundX) {
					delta += dy * .4f;
				} else {
					delta -= dy * .4f;
				}
			}
			accumulated += delta;
			// Stored only after delta is computed, so the next call measures from here.
			position.set(target);
		}
	}

	public static class Palette {
		Color orange = Color.valueOf("FF5500");
		/**
		 * The offsets take orange's green and blue below zero, but the libGDX Color constructor
		 * clamps each channel into 0..1. The result is about (0.5, 0, 0, 1).
		 */
		Color darkOrange = new Color(orange.r - 0.5f, orange.g - 0.5f, orange.b - 0.5f, 1f);
		Color darkTeal = Color.valueOf("002222");
		Color red = Color.valueOf("FF0000");
		Color yellow = Color.valueOf("FFFF00");
		Color green = Color.valueOf("00FF00");
		Color darkGreen = Color.valueOf("006600");
		Color white = Color.valueOf("FFFFFF");
		/**
		 * The eight-digit form carries alpha, so 0x88 gives an alpha of about 0.53. The six-digit
		 * entries stay fully opaque.
		 */
		Color translucentWhite = Color.valueOf("FFFFFF88");
		Color accentAlt = Color.valueOf("FF5500");
		Color accentGreen = Color.valueOf("00FF00");
		Color deepGreen = Color.valueOf("004400");
		Color accentAlt2 = Color.valueOf("FF5500");
		Color darkRed = Color.valueOf("440000");
		Color brightGreen = Color.GREEN;
		Color brightYellow = Color.YELLOW;
		Color cyan = Colors.rgb(0, 204, 255);
		Color accentOrange = Colors.rgb(255, 85, 0);
	}

	Vector3 dragStart;
	Vector3 dragOffset;
	CameraInputController cameraController;
	float cameraDistance;
	float cameraPitch;
	float cameraZoom;
	TextureAtlas deskAtlas;
	Painter painter;
	Animator animator;
	Meter meterLeft;
	Meter meterRight;
	Meter meterMaster;
	Sprite knobTop;
	Sprite knobBottom;
	Sprite knobMid;
	Sprite knobRight;
	Frame bounds;
	Layer faderA;
	Layer faderB;
	Layer faderC;
	Layer faderD;
	Sprite dialA;
	Sprite dialB;
	Sprite dialC;
	Sprite dialD;
	Sprite lampLeft;
	Sprite lampRight;
	Sprite backLight;
	Sprite fullscreenGlow;
	float lastRotation;
	Panel gamePanel;
	Panel sidePanel;
	TextLabel bpmLabelA;
	TextLabel bpmLabelB;
	Control fxEnableLeft;
	Control fxEnableRight;
	Control[] leftIndicators;
	Control[] rightIndicators;
	TextLabel[] knobArrayLeft;
	TextLabel[] knobArrayRight;
	Layer rightBottomPanel;
	Layer haloEffect;
	Vector3 leftTopHiddenPos;
	Vector3 fxPosLeft;
	Vector3 lidPosRight;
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
	Sprite loopTexture;
	Sprite leftLoopTexture;
	Sprite rightLoopTexture;
	Sprite leftWave;
	Sprite rightWave;
	Sprite filterKnob;
	Control cueGroupLeft;
	Control cueGroupRight;
	Control cueGroupMain;
	Sprite fxGraphLeft;
	Sprite fxGraphRight;
	Sprite softLeft;
	Sprite softRight;
	Box shuffleLeft;
	Box musicGrid;
	Box deskActor;
	TextLabel dbLabelLeft;
	TextLabel dbLabelRight;
	TextLabel backLightLabel;
	Indicator bottomLeftFxGain;
	Indicator bottomRightFxGain;
	Indicator barC;
	Indicator barD;
	Indicator barE;
	Indicator gainMarkerLeft;
	Indicator gainMarkerRight;
	Sprite crossfader;
	Sprite crossfaderTrack;
	Sprite lockSync;
	Sprite keyLockButton;
	Switch syncSwitchLeft;
	Switch syncSwitchRight;
	Sprite ledA;
	Sprite ledB;
	Sprite ledC;
	Sprite ledD;
	Sprite ledE;
	Sprite ledF;
	Sprite ledG;
	Sprite ledH;
	Sprite ledI;
	Sprite ledJ;
	Sprite ledK;
	Sprite ledL;
	Sprite ledM;
	Sprite ledN;
	Control effectA;
	Control effectB;
	Control effectC;
	Control effectD;
	Control effectE;
	Control effectF;
	Control effectG;
	Control effectH;
	Control effectI;
	Control effectJ;
	Control effectK;
	Control effectL;
	Panel leftPanelA;
	Panel rightPanelA;
	Sprite hintA;
	Sprite hintB;
	Panel bpmAnchorA;
	Panel bpmAnchorB;
	Sprite[] loopGridLeft;
	Sprite[] loopGridRight;
	Sprite[] hintArrayA;
	Sprite[] hintArrayB;
	Sprite meterCenter;
	Sprite hubRight;
	Sprite[] cellsA;
	Sprite[] cellsB;
	Indicator[] cellLabelsA;
	Indicator[] cellLabelsB;
	Control sliderGroupA;
	Control sliderGroupB;
	Control sliderGroupC;
	Control sliderGroupD;
	Sprite buttonA;
	Sprite buttonB;
	Sprite buttonC;
	Sprite buttonD;
	Sprite buttonE;
	Sprite buttonF;
	Sprite buttonG;
	Sprite buttonH;
	Sprite buttonI;
	Sprite buttonJ;
	Sprite buttonK;
	Sprite buttonL;
	Control controlA;
	Control controlB;
	Control controlC;
	Control controlD;
	Control controlE;
	Control controlF;
	Control controlG;
	Control controlH;
	Control controlI;
	Control controlJ;
	Control controlK;
	Control controlL;
	Control controlM;
	Control controlN;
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
	Pad clipA;
	Pad clipB;
	Control toggleA;
	Control toggleB;
	Control toggleC;
	Control toggleD;
	Control toggleE;
	Control toggleF;
	Control padButtonA;
	Control padButtonB;
	Control padButtonC;
	Control padButtonD;
	Control padButtonE;
	Control padButtonF;
	Control padButtonG;
	Control padButtonH;
	Control padButtonI;
	Control padButtonJ;
	Control padButtonK;
	Control padButtonL;
	Control padButtonM;
	Control padButtonN;
	Control padButtonO;
	SoundClip soundA;
	SoundClip soundB;
	Box arrowLeft;
	Box arrowRight;
	Box arrowCenter;
	Box boxA;
	Box boxB;
	Sprite loadA;
	Sprite loadB;
	float dragX;
	float dragY;
	Sprite leftBoundary;
	Panel footerBar;
	TextLabel footerGlow;
	Palette palette;
	Texture textureA;
	Texture textureB;
	Texture textureC;
	Texture textureD;
	Texture textureE;
	Sprite loadC;
	Control cueButtonGroup;
	Box boxC;
	Panel leftTimeline;
	Panel rightTimeline;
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
	Node rootNode;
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
	boolean hasFocus;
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
	ScreenLayer.UpdateCallback callbackA;
	ScreenLayer.UpdateCallback callbackB;
	long loadStartMillis;
	Clock clock;
	float fadeAlpha;
	float accumulator;
	int count;
	PerspectiveCamera camera2;
	Environment environment;
	ColorAttribute ambientAttribute;
	DirectionalLight sunLight;
	Vector3 cameraAngles;
	Vector3 camUp;
	Vector3 basePosition;
	Vector3 anchorPoint;
	Vector3 anchorOffset;
	public float frameTime = 1 / 60f;
	float elapsed = 0;
	float pendingTime = 0;
	float farDistance = 582f;
	Vector3 scratchA = new Vector3();
	Vector3 scratchB = new Vector3();
	Vector3 offset = new Vector3();
	Vector3 scratchC = new Vector3();
	int frameCount = 0;
	boolean isReady = false;
	boolean isHovering = false;
	boolean busyA = false;
	/**
	 * These are final, so the constructor must assign them exactly once.
	 */
	final float viewAngle;
	final float minDepth;
	final float maxDepth;
	ArrayList<Element> elements;
	ArrayList<TextLabel> labels;
	int poolSize;
	int[] leftRange;
	int[] rightRange;
	boolean leftOpen;
	boolean rightOpen;
	boolean leftDragging;
	boolean rightDragging;
	ArrayList<Element> leftElements;
	ArrayList<Element> rightElements;
	ArrayList<Element> topElements;
	ArrayList<Element> bottomElements;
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
	ArrayList<Element> fxElementsLeft;
	ArrayList<Element> fxElementsRight;
	private float lastValue;
	private float gainLeft;
	private float gainRight;
	private float progress;
	Control[] fxSlotsLeft;
	Control[] fxSlotsRight;
	float scrollOffset;
	ArrayList<Element> hiddenElements;
	ArrayList<Element> visibleElements;
	float stepLarge;
	float stepSmall;
	double seekLeft;
	double seekRight;
	double tempoLeft;
	double tempoRight;
	double bpmA;
	double bpmB;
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
	int leftCueMode;
	int rightCueMode;
	int leftSelection;
	int rightSelection;
	float leftScale;
	float rightScale;
	Channel[] leftChannels;
	Channel[] rightChannels;
	ArrayList<Sprite> spriteList;
	boolean isLoaded;
	boolean isPaused;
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
	float cameraFovMin;
	float cameraFovMax;
	float fadeRatio;
	ScreenLayer.UpdateCallback handlerA;
	ScreenLayer.UpdateCallback handlerB;
	ScreenLayer.UpdateCallback callbackC;

	public DeskScreen(RemixGame game) {
		super(game);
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
		fxSlotsLeft = new Control[4];
		fxSlotsRight = new Control[4];
		scrollOffset = 0;
		hiddenElements = new ArrayList<>();
		visibleElements = new ArrayList<>();
		stepLarge = 10f;
		stepSmall = 5f;
		seekLeft = 0.0;
		seekRight = 0.0;
		tempoLeft = 111.0;
		tempoRight = 111.0;
		bpmA = 1.0;
		bpmB = 1.0;
		pitchLeft = 0;
		pitchRight = 0;
		leftLoaded = false;
		rightLoaded = false;
		leftBeats = 4;
		rightBeats = 4;
		beatIndex = 0;
		shadowColor = Colors.rgb(15, 15, 15);
		greyColor = Colors.rgb(100, 100, 100);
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
		// Each deck starts with four channels, all built with -1.
		leftChannels = new Channel[] {
			new Channel(-1), new Channel(-1),
			new Channel(-1), new Channel(-1)
		};
		rightChannels = new Channel[] {
			new Channel(-1), new Channel(-1),
			new Channel(-1), new Channel(-1)
		};
		spriteList = new ArrayList<>();
		isLoaded = false;
		isPaused = true;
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
		cameraFovMin = 45;
		cameraFovMax = 315;
		fadeRatio = 0.65f;
		handlerA = new ScreenLayer.UpdateCallback() {
			@Override
			public void run() {
				// The incoming value must be a Double, or the cast throws. Subtracting 0.5 centres
				// it, so 0.75 gives normalized = 0.25.
				bpmA = (Double) value;
				float normalized = (float) (bpmA - .5f);
				float top = ledC.getY() + sliderMargin;
				float bottom = ledC.getY() + ledC.getHeight() - sliderMargin;

				// Compute slider positions
				float travel = bendTravel * normalized;
				// Maps normalized onto the slider track inside the margins. With normalized = 0.25
				// the bar sits three quarters of the way from top to bottom.
				float height = (bottom - top) * (1 - normalized);
				height += top;

				barD.setY(height);
				// Brought to the front before being resized, so it draws over the track sprite.
				sceneGroup.bringToFront(ledE);
				// The knob grows upward from the track bottom by travel. Its top edge moves up as
				// travel grows, while the bottom stays fixed.
				float knobY = ledC.getY() + ledC.getHeight() - sliderMargin - travel;
				ledE.setY(knobY);
				ledE.setHeight(travel);

				// Index 0 selects the first BPM label. handlerB passes 1 for the other deck.
				drawBpmLabel(0);
			}
		};
		handlerB = new ScreenLayer.UpdateCallback() {
			@Override
			public void run() {
				// Same mapping as handlerA, for the second deck's track and knob.
				bpmB = (Double) value;
				float normalized = (float) (bpmB - .5f);
				float top = ledD.getY() + sliderMargin;
				float bottom = ledD.getY() + ledD.getHeight() - sliderMargin;

				// Compute slider positions
				float travel = bendTravel * normalized;
				float height = (bottom - top) * (1 - normalized);
				height += top;

				barE.setY(height);

				sceneGroup.bringToFront(ledF);

				float knobY = ledD.getY() + ledD.getHeight() - sliderMargin - travel;
				ledF.setY(knobY);
				ledF.setHeight(travel);

				drawBpmLabel(1);
			}
		};
		callbackC = new ScreenLayer.UpdateCallback() {
			@Override
			public void run() {
				// The incoming value must be a Float in 0..1 for the marker to stay on the
				// crossfader.
				progress = (Float) value;
				float base = crossfader.getX() - crossfader.getOriginX();
				float adjust = 51;
				// The marker travels from base + 51 to base + 361, a span of 310. For example,
				// progress 0.5 puts it at base + 206.
				float start = base + adjust;
				float range = (361 + base) - start;
				range *= progress;
				start += range;
				barC.setX(start);
			}
		};
		// Needs a live GL context, so the screen can only be built after the libGDX application
		// has started.
		Gdx.gl.glClearColor(0, 0, 0, 1);
		this.screenLayer = new ScreenLayer();
	}

	@Override
	public void loadAssets() {
		// Taken before any loading starts, so the timestamp covers the whole asset load.
		loadStartMillis = System.currentTimeMillis();
		// These parameters apply only to the font load below. The atlases use whatever filters
		// their own files specify.
		BitmapFontLoader.BitmapFontParameter param = new BitmapFontLoader.BitmapFontParameter();
		param.genMipMaps = true;
		param.magFilter = Texture.TextureFilter.MipMapLinearLinear;
		param.minFilter = Texture.TextureFilter.MipMapLinearLinear;

		assetManager.load("deskscreen-TexAtlas.atlas", TextureAtlas.class);
		assetManager.load("room-TexAtlas.atlas", TextureAtlas.class);
		assetManager.load("Noto_Sans_Bold_s101_en.fnt", BitmapFont.class, param);
		// Blocks until every queued asset is ready, so load() can fetch them from the asset
		// manager without waiting.
		assetManager.finishLoading();
		load();
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}
}
