/*
 * Shared static state and helper routines for a two-deck DJ player. applySettings binds the
 * application context, preferences, playlist database and audio engine, then reloads the user
 * settings into the static fields. Most other members read appContext, prefs or database, so
 * applySettings must run first. Key names, Camelot codes and Open Key codes are all parsed into
 * one 24-entry index, which also indexes noteNames and the key lookup tables. The nested classes
 * build service intents, context-menu entries and share intents, and render album art as disc
 * bitmaps on a background thread.
 */
package com.lordezo.song.remixmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.audiofx.PresetReverb;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lannedor.geometry.Geometry;
import com.lannedor.screen.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AppGlobals {
	/**
	 * Replaced whenever applySettings receives a different context. Toasts, service intents,
	 * resources and package lookups all go through it.
	 */
	public static Context appContext = null;
	public static SharedPreferences prefs = null;
	public static PlaylistDatabase database = null;
	public static DiscDjPlayer player;
	public static DiscDjPlayer.Mixer mixer;
	public static AudioEngine audioEngine;
	public static EffectsHelper effectsHelper;
	public static SessionState sessionState;
	
	/**
	 * Loaded from the "l1" and "l2" preferences, with 3 used when either key is absent.
	 */
	public static int leftLevel;
	public static int rightLevel;
	public static String[] effectNames;
	public static short[] effectIndices;
	
	/**
	 * Every setting read or written in this class uses this SharedPreferences file, opened in
	 * private mode.
	 */
	public static String prefsName = "discdj_prefs_1";
	public static String packageName = "com.lordezo.song.remixmp3";
	public static String appPackage = "com.lordezo.song.remixmp3";
	/**
	 * These are only starting values. applySettings overwrites them from the "w" and "h"
	 * preferences, while the default pair keeps the original numbers.
	 */
	public static int waveWidth = 2845, waveHeight = 1600;
	public static int defaultWaveWidth = 2845, defaultWaveHeight = 1600;
	public static int bufferCount = 50;
	public static float zoomLevel = 1.0f;
	public static float textSizeRatio;
	
	public static int artSize = 512;
	
	public static float balanceLevel = 0.7f;
	
	public static int deckSelection = 0;
	public static int beatMode = 0;
	public static String storageType = "external";
	public static int displayStyle = 0;
	public static int precueMode = 0;
	
	public static float deck1Speed = 1.0f, deck2Speed = 1.0f;
	/**
	 * The multipliers are in ascending order, from half speed to ten times.
	 */
	public static final float[] tempoSteps = new float [] {0.5f, 0.8f, 1.0f, 1.3f, 1.5f, 2.0f, 3.0f, 4.0f, 5.0f, 6.0f, 7.0f, 8.0f, 9.0f, 10.0f};
	public static float introOffset = 1.0f;
	public static long resumeTime = 0;
	public static boolean fullscreen = false;
	public static int maxRecordSeconds = 3600;
	public static float dimSeconds = 4.0f;
	public static int nowPlayingClickAction = 0;
	public static int browserClickAction = 0;
	
	public static boolean hintEnabled = true;
	
	public static long lastScanTime = 0;
	
	/**
	 * Holds the disc bitmap returned by getDefaultDisc. It is rebuilt whenever it has been
	 * recycled or its width no longer matches artSize.
	 */
	private static Bitmap cachedDefaultDisc = null;
	
	//Notes and Letters
	public static final String[] noteNames = new String [] {"A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "Am", "A#m", "Bm", "Cm", "C#m", "Dm", "D#m", "Em", "Fm", "F#m", "Gm", "G#m"};
	/**
	 * Parallel to noteNames, so the same index gives a key's letter name, Camelot code and Open
	 * Key code. For example, index 12 is "Am", "8A" and "1m".
	 */
	public static final String[] camelotKeys = new String[] {"11B", "6B", "1B", "8B", "3B", "10B", "5B", "12B", "7B", "2B", "9B", "4B", "8A", "3A", "10A", "5A", "12A", "7A", "2A", "9A", "4A", "11A", "6A", "1A"};
	public static final String[] openKeyNames = new String[] {"4d", "11d", "6d", "1d", "8d", "3d", "10d", "5d", "12d", "7d", "2d", "9d", "1m", "8m", "3m", "10m", "5m", "12m", "7m", "2m", "9m", "4m", "11m", "6m"};
	
	/**
	 * Gives the natural letter of each key counted from C. C and C# map to 0, D to 1, A and A# to
	 * 5, and B to 6. The major and minor halves repeat the same pattern.
	 */
	public final static int[] keyPitchClass = new int[] {5,5,6,0,0,1,1,2,3,3,4,4,5,5,6,0,0,1,1,2,3,3,4,4};
	/**
	 * Gives semitones above C for each key index, so A (index 0) is 9 and C (index 3) is 0. Major
	 * and minor entries with the same root share a value.
	 */
	public final static int[] keySemitone = new int[] {9,10,11,0,1,2,3,4,5,6,7,8,9,10,11,0,1,2,3,4,5,6,7,8};
	public final static int[] keyWheelOrderA = new int[] {21,11,1,15,5,19,9,23,13,3,17,7,14,4,18,8,22,12,2,16,6,20,10,0};
	/**
	 * Lists key indices in wheel order, so slot 0 holds key 7 and slot 12 holds key 0.
	 */
	public final static int[] keyWheelOrder = new int[] {7,21,11,1,15,5,19,9,23,13,3,17,0,14,4,18,8,22,12,2,16,6,20,10};
	/**
	 * Filled by the static block below, so it needs no initialisation elsewhere.
	 */
	public static int[] keyWheelPosition = new int [24];
	
	//Inverse of keyWheelOrder
	static {
		// Inverts keyWheelOrder: keyWheelPosition[keyWheelOrder[i]] = i, so key 7 gets position 0.
		// This holds only because keyWheelOrder contains each of 0..23 exactly once.
		for(int i = 0; i < keyWheelOrder.length; i++)
			keyWheelPosition[keyWheelOrder[i]] = i;
	}
	
	/**
	 * Both lists stay null until parseKey first runs, which builds them. Entry i of keyNameList
	 * maps to key index keyNameIndex.get(i).
	 */
	public static ArrayList<String> keyNameList = null;
	public static ArrayList<Integer> keyNameIndex = null;
	
	public static final int[] sizePresetsA = new int [] {10, 16, 20, 30, 50};
	public static final int[] sizePresets = new int [] {10, 16, 20, 30, 50, 75, 100};
	public static final int[] sizePresetsB = new int [] {10, 20, 30, 50, 75, 100};
	
	//Load Preferences and other common functions
	@SuppressWarnings("deprecation")
	public static void applySettings(Context context) {
		// A null context falls back to the stored one. This lets callers re-read settings without
		// holding a context.
		if(context == null && appContext != null)
			context = appContext;
		
		// A new context rebinds everything: preferences, a freshly opened database and a new audio
		// engine. The old database is closed first.
		if(!context.equals(appContext)) {
			appContext = context;
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			try {
				// This close is allowed to fail, for example on the first call when database is
				// still null.
				database.close();
			} catch (Exception err) { }
			database = new PlaylistDatabase(context);
			audioEngine = new AudioEngine();
		} else {
			// The context is unchanged, so only the missing pieces are created. An existing
			// database and engine are kept.
			if(prefs == null)
				prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if(database == null)
				database = new PlaylistDatabase(context);
			if(audioEngine == null)
				audioEngine = new AudioEngine();
		}
		// These steps run on every call, whichever branch was taken. As a result, effectsHelper is
		// always a new instance after each call.
		BitmapFactoryHelper.init(context);
		StoragePaths.ensureDirectories();
		effectsHelper = new EffectsHelper(context);
		// Passes the engine the "tp", "oa" and "op" preferences, defaulting to "def_", false and
		// an empty string.
		audioEngine.configure(context, prefs.getString("tp", "def_"), prefs.getBoolean("oa", false), prefs.getString("op", ""));
		if(sessionState == null)
			sessionState = new SessionState();
		
		lastScanTime = prefs.getLong("lsft2", lastScanTime);
		hintEnabled = prefs.getBoolean("he", hintEnabled);
		
		waveWidth = prefs.getInt("w", waveWidth);
		waveHeight = prefs.getInt("h", waveHeight);
	
		artSize = prefs.getInt("as", artSize);
		// A stored size of zero or less would produce unusable bitmaps, so it falls back to 512.
		if(artSize < 1)
			artSize = 512;
	
		leftLevel = prefs.getInt("l1", 3);
		rightLevel = prefs.getInt("l2", 3);
		beatMode = prefs.getInt("bt", 0);
		displayStyle = prefs.getInt("ds", displayStyle);
	
		deck1Speed = prefs.getFloat("s1t", deck1Speed);
		deck2Speed = prefs.getFloat("s2t", deck2Speed);
		// When "ipo" is absent the default is 10, not the field's initial 1.0.
		introOffset = prefs.getFloat("ipo", 10);
	
		fullscreen = prefs.getBoolean("if", false);
		maxRecordSeconds = prefs.getInt("mrt", maxRecordSeconds);
		dimSeconds = prefs.getFloat("dsec", 4.0f);
		PlaybackSettings.tempoRange = prefs.getFloat("tr", PlaybackSettings.tempoRange);
	
		resumeTime = prefs.getLong("rt", 0);
		nowPlayingClickAction = prefs.getInt("npc", 0);
		browserClickAction = prefs.getInt("bc", 0);
	
		// Parallel arrays: effectNames[i] is the label for the PresetReverb preset in
		// effectIndices[i]. Both are rebuilt on each call.
		effectNames = new String [] {"None", "Small Room", "Medium Room", "Large Room", "Medium Hall", "Large Hall", "Plate"};
		effectIndices = new short [] {
			PresetReverb.PRESET_NONE, PresetReverb.PRESET_SMALLROOM, PresetReverb.PRESET_MEDIUMROOM, PresetReverb.PRESET_LARGEROOM, 
			PresetReverb.PRESET_MEDIUMHALL, PresetReverb.PRESET_LARGEHALL, PresetReverb.PRESET_PLATE
		};
	
		// Runs only once, because the value is written only when the key is missing.
		if(!prefs.contains("ist2")) {
			Editor editor = prefs.edit();
			// The offset works out to -1200000 + 300000 = -900000 ms, so the stored time is 15
			// minutes before the current time.
			editor.putLong("ist2", System.currentTimeMillis() - 1200000L + 300000L);
			editor.commit();
		}
	}
	
	
	/**
	 * Returns true while the current time has not passed resumeTime. With the default resumeTime
	 * of 0 it is always false.
	 */
	public static boolean isResumeActive() {
		long cts = System.currentTimeMillis();	//Current system time
		return (cts > resumeTime) ? false : true;
	}
	
	public static boolean isPackageInstalled(String packg) {
		// getPackageInfo throws NameNotFoundException for an absent package. Reaching the next
		// line therefore means the package is installed.
		PackageManager pm = appContext.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packg, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
	
	public static void sendDeckMessage(int deck) {
		
		try {
			// Deck 0 sends message 45 with the first deck's data. Any other value is treated as
			// the second deck and sends 46. Any exception, such as a player that is not yet
			// created, is swallowed, and nothing more is sent.
			if(deck == 0) {
				Message msg = new Message(45, player.controller.deckState.getDeckInfo(deck));
				msg.data = player.controller.deckState.deck1Data;
				AndroidLauncher.messenger.send(msg);
			} else {
				Message msg = new Message(46, player.controller.deckState.getDeckInfo(deck));
				msg.data = player.controller.deckState.deck2Data;
				AndroidLauncher.messenger.send(msg);
			}
			// The BPM label's detected BPM (71, 72; unknown while none or analysing) and the repeat button (63, 64).
			AndroidLauncher.messenger.dispatch(71 + deck, new Object[] {player.deck(deck).bpm, player.deck(deck).bpm <= 0 || player.deck(deck).loading});
			AndroidLauncher.messenger.dispatch(63 + deck, player.repeat[deck] ? 2 : 0);
		} catch (Exception err) { }
	}
	
	//Save the time and folder count of the last scan
	public static void saveScanTime(long scanTime, int folderCount) {
		// Updates the in-memory lastScanTime together with the stored copy, so a later
		// applySettings reads the same value back.
		Editor editor = prefs.edit();
		lastScanTime = scanTime;
		editor.putLong("lsft2", lastScanTime);
		editor.putInt("lssc", folderCount);
		// commit writes synchronously, so the stored scan time is persisted when this returns.
		editor.commit();
	}
	
	//Set Beat Mode
	public static void setBeatMode(int mode) {
		// Writes to preferences only when the mode actually changes, which avoids a synchronous
		// commit on repeated calls.
		if(beatMode != mode) {
			beatMode = mode;
			Editor editor = prefs.edit();
			editor.putInt("bt", beatMode);
			editor.commit();
		}
	}
	
	public static Bitmap getDefaultDisc() {
		
		//Cached
		if((cachedDefaultDisc == null || cachedDefaultDisc.isRecycled())
			|| cachedDefaultDisc.getWidth() != artSize) {
			// Recycles the old bitmap before replacing it. A caller must not keep using a
			// previously returned bitmap after artSize has changed.
			if(cachedDefaultDisc != null)
				cachedDefaultDisc.recycle();
			cachedDefaultDisc = null;
			// Decodes the shaded disc resource with options sized for artSize, scales it to
			// exactly artSize by artSize, and then shapes it as a disc.
			BitmapOptions btOptions = new BitmapOptions(appContext, R.drawable.cdbaseshade, artSize, artSize);
			Bitmap btBase = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.cdbaseshade, btOptions.options);
			btBase = BitmapFactoryHelper.scale(btBase, artSize, artSize, true);
			cachedDefaultDisc = BitmapFactoryHelper.toDisc(btBase, true);
		}
		return cachedDefaultDisc;
	}
	
	/**
	 * Lowercase spellings map to the 0..23 key index, with sharp and flat spellings of the same
	 * key sharing an index ("a#" and "bb" both give 1). Minor keys add 12.
	 */
	private static void buildKeyTables() {
		keyNameList = new ArrayList<String>();
		keyNameIndex = new ArrayList<Integer>();
		
		//A
		keyNameList.add("a");
		keyNameIndex.add(0);
		
		//A#: Bb
		keyNameList.add("a#");
		keyNameIndex.add(1);
		
		keyNameList.add("bb");
		keyNameIndex.add(1);
		
		//B: Cb
		keyNameList.add("b");
		keyNameIndex.add(2);
		
		keyNameList.add("cb");
		keyNameIndex.add(2);
		
		//C: B#
		keyNameList.add("c");
		keyNameIndex.add(3);
		
		keyNameList.add("b#");
		keyNameIndex.add(3);
		
		//C#: Db
		keyNameList.add("c#");
		keyNameIndex.add(4);
		
		keyNameList.add("db");
		keyNameIndex.add(4);
		
		//D
		keyNameList.add("d");
		keyNameIndex.add(5);
		
		//D#: Eb
		keyNameList.add("d#");
		keyNameIndex.add(6);
		
		keyNameList.add("eb");
		keyNameIndex.add(6);
		
		//E: Fb
		keyNameList.add("e");
		keyNameIndex.add(7);
		
		keyNameList.add("fb");
		keyNameIndex.add(7);
		
		//F: E#
		keyNameList.add("f");
		keyNameIndex.add(8);
		
		keyNameList.add("e#");
		keyNameIndex.add(8);
		
		//F#: Gb
		keyNameList.add("f#");
		keyNameIndex.add(9);
		
		keyNameList.add("gb");
		keyNameIndex.add(9);
		
		//G
		keyNameList.add("g");
		keyNameIndex.add(10);
		
		//G#: Ab
		keyNameList.add("g#");
		keyNameIndex.add(11);
		
		keyNameList.add("ab");
		keyNameIndex.add(11);
		
		//Am, A#m, ... G#m, Abm
		keyNameList.add("am");
		keyNameIndex.add(12);
		
		//A#m: Bbm
		keyNameList.add("a#m");
		keyNameIndex.add(13);
		
		keyNameList.add("bbm");
		keyNameIndex.add(13);
		
		//Bm: Cbm
		keyNameList.add("bm");
		keyNameIndex.add(14);
		
		keyNameList.add("cbm");
		keyNameIndex.add(14);
		
		//Cm: B#m
		keyNameList.add("cm");
		keyNameIndex.add(15);
		
		keyNameList.add("b#m");
		keyNameIndex.add(15);
		
		//C#m: Dbm
		keyNameList.add("c#m");
		keyNameIndex.add(16);
		
		keyNameList.add("dbm");
		keyNameIndex.add(16);
		
		//Dm
		keyNameList.add("dm");
		keyNameIndex.add(17);
		
		//D#m: Ebm
		keyNameList.add("d#m");
		keyNameIndex.add(18);
		
		keyNameList.add("ebm");
		keyNameIndex.add(18);
		
		//Em: Fbm
		keyNameList.add("em");
		keyNameIndex.add(19);
		
		keyNameList.add("fbm");
		keyNameIndex.add(19);
		
		//Fm: E#m
		keyNameList.add("fm");
		keyNameIndex.add(20);
		
		keyNameList.add("e#m");
		keyNameIndex.add(20);
		
		//F#m: Gbm
		keyNameList.add("f#m");
		keyNameIndex.add(21);
		
		keyNameList.add("gbm");
		keyNameIndex.add(21);
		
		//Gm
		keyNameList.add("gm");
		keyNameIndex.add(22);
		
		//G#m: Abm
		keyNameList.add("g#m");
		keyNameIndex.add(23);
		
		keyNameList.add("abm");
		keyNameIndex.add(23);
	}
	
	//Remove every occurrence of the given character
	public static String removeChar(String keyBuffer, char ch) {
		// Null input returns null. Otherwise every matching character is dropped, so
		// removeChar("C# m", ' ') gives "C#m".
		if(keyBuffer == null)
			return null;
		
		StringBuilder builder = new StringBuilder();
		for(int kIndex = 0; kIndex < keyBuffer.length(); kIndex++) {
			char c = keyBuffer.charAt(kIndex);
			if(c != ch)
				builder.append(c);
		}
		return builder.toString();
	}
	
	//Return short key index
	public static int parseKey(String key) {
		// Returns -1 when the key is null or unrecognised. It tries letter names first,
		// case-insensitively, then Camelot codes, then Open Key codes. For example, " Bbm major"
		// loses its leading space, is cut to "Bbm", is lowered to "bbm" and gives 13.
		if(keyNameList == null)
			buildKeyTables();
		//Convert the key to lower, so that matching is simpler
		int keyIndex = -1;
		// The cut to three characters happens after leading spaces are stripped and before inner
		// spaces and dashes are removed. So "C - m" becomes "C -" and then "C", which is C major
		// (index 3).
		if(key != null) {
			//Remove leading spaces if any
			while((key.length() > 0) && (key.charAt(0) == 0x20))
				key = key.substring(1, key.length());
			//Restrict substring to 3 characters, if more is found
			if(key.length() > 3)
				key = key.substring(0, 3);
			//Remove space
			key = removeChar(key, (char)0x20);
			
			//Remove '-' signs
			key = removeChar(key, (char)0x2D);
			// Only the name lookup uses the lowercased copy. The Camelot and Open Key comparisons
			// below use the unlowered key, so they are case-sensitive: "8A" matches index 12 and
			// "8a" does not.
			String keyCopy = key.toLowerCase();
			// A hit here is a position in keyNameList, not a key index. It is translated through
			// keyNameIndex in the else branch.
			keyIndex = keyNameList.indexOf(keyCopy);
			if(keyIndex == -1) {
				//Try matching to Camelot Keys
				keyIndex = -1;
				for(int kIndex = 0; kIndex < camelotKeys.length; kIndex++) {
					if(key.equals(camelotKeys[kIndex])) {
						keyIndex = kIndex;
						break;
					}
				}
				//Try matching to Open Keys
				if(keyIndex == -1) {
					for(int kIndex = 0; kIndex < openKeyNames.length; kIndex++) {
						if(key.equals(openKeyNames[kIndex])) {
							keyIndex = kIndex;
							break;
						}
					}
				}
			} else
				keyIndex = keyNameIndex.get(keyIndex);
		}
		return keyIndex;
	}
	
	//Return true if storage is mounted
	public static boolean isStorageMounted() {
		// Compares the external storage state with MEDIA_MOUNTED. A read-only mount therefore also
		// counts as not mounted.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Computes a polynomial hash with multiplier 37 that wraps on int overflow. For "ab" it gives
	 * 98 + 37 * 97 = 3687. Null returns 0.
	 */
	public static int hashString(String string) {
		int sum = 0;
		if(string == null)
			return sum;
		for(int i = 0, len = string.length(); i < len; i++)
			sum = string.charAt(i) + 37 * sum;
		return sum;
	}
	
	//Get Disc name given a hash key
	public static String getDiscName(int hash) {
		// A negative hash keeps its sign, so the name can look like "Disc-123".
		return "Disc" + String.valueOf(hash);	
	}
	
	public static String getDiscNameForKey(String key) {
		return getDiscName(hashString(key));
	}
	
	/**
	 * Builds waveform names from the plain id with no hashing, so id 7 gives "wf7".
	 */
	public static String getWaveformName(int id) {
		return "wf" + id;
	}

	public static void setBackgroundCompat(View v, Drawable d) {
	    // Below Jelly Bean only the deprecated setBackgroundDrawable exists, so the call is chosen
	    // by SDK level.
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	        v.setBackgroundDrawable(d);
	    else
	        v.setBackground(d);
	}
	
	public static void showToast(String message, boolean showLonger) {
		// Always uses appContext, so applySettings must have run before a toast can be shown.
		Toast.makeText(appContext, message, showLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	//Touch of view
	public static boolean isTouchInside(View v, MotionEvent event) {
		// The touch coordinates are relative to the view. They are compared against the view's own
		// box from (0,0) to (width,height) rather than its position on screen.
		float width = v.getWidth();
		float height = v.getHeight();
		return Geometry.containsPoint(0, 0, width, height, event.getX(), event.getY());
	}
	
	/**
	 * Doubles or halves the value until it lies in 80..160. So 45 becomes 90 and 200 becomes 100.
	 * Values of 1 or less are returned unchanged, which keeps 0 from looping forever.
	 */
	public static float normalizeBpm(float bpm) {
		//Normalize bpm
		if(bpm > 1.0f) {
			while(bpm < 80.0f) {
				bpm *= 2.0f;
			}
			while(bpm > 160.0f) {
				bpm /= 2.0f;
			}
		}
		return bpm;
	}
	
	public static int playlistIdOf(String playlist) {
		return hashString(playlist);
	}
	
	//Playlist functions
	public static boolean createPlaylist(String playlist, ArrayList<Integer> trackList) {
		// Returns true only when a new playlist row is inserted. The tracks are appended in either
		// case, provided the lookup did not throw.
		if(playlist == null || playlist.length() <= 0)
			return false;
		
		boolean status = false;
		boolean lookedUp = false;	//Set once the playlist lookup finished without errors
		Cursor cursor = null;
		
		// Playlist rows are keyed by the name's hash, so any lookup by name must go through
		// playlistIdOf.
		int playlistId = playlistIdOf(playlist);
		try {
			SQLiteDatabase db = database.getDatabase(true);
			cursor = db.query("playlists", new String [] {"playlist_id", "playlist"}, "playlist_id=" + playlistId, null, null, null, null);
			// No row with this id means the playlist is new. It is inserted with insert_count -1,
			// the same value resetInsertCount writes.
			if(cursor != null && cursor.moveToFirst() == false) {
				ContentValues values = new ContentValues();
				values.put("playlist_id", playlistId);
				values.put("playlist", playlist);
				values.put("insert_count", -1);
				db.insert("playlists", null, values);
				status = true;
				AppGlobals.showToast("Created New Playlist - " + playlist, false);
			}
			// Set only after the query and any insert finish without an exception. A failed lookup
			// therefore skips the append.
			lookedUp = true;
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
		}
		
		if(trackList != null && lookedUp)
			appendToPlaylist(trackList, playlistId);
		return status;
	}
	
	//Reset insertion count for the passed playlist
	private static void resetInsertCount(SQLiteDatabase db, int playlistId) {
		try {
			// Sets insert_count back to -1 for this playlist. Any SQL error is ignored.
			db.execSQL("UPDATE playlists SET insert_count=-1 WHERE playlist_id=" + playlistId);
		} catch (Exception err) { }
	}
	
	/**
	 * Appends the tracks after the playlist's current last entry and returns the first play_order
	 * used. It returns 0 for an empty list, for an empty playlist and after a failure. trackList
	 * must not be null.
	 */
	public static int appendToPlaylist(ArrayList<Integer> trackList, int playlistId) {
		int newPosition = 0;
		
		if(trackList.size() == 0)
			return newPosition;
		
		Cursor cursor = null;
		try {
			SQLiteDatabase db = database.getDatabase(true);
			// Resets insert_count before the append, and it stays reset even if the insert below
			// fails.
			resetInsertCount(db, playlistId);
			
			cursor = db.query("playlists_map", new String [] {"max(play_order)", "count(*)"}, "playlist_id=" + playlistId,
				null, null, null, null);
			// When the playlist has rows, the new position is max(play_order) + 1. Orders 0..4
			// give a count of 5 and a max of 4, so three new tracks get orders 5, 6 and 7.
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				if(cursor.getInt(1) > 0) {
					newPosition = cursor.getInt(0) + 1;
				}
				cursor.close();
			}
			
			// Builds the statement from the playlistMap column list. Columns a, b and c give
			// "INSERT INTO table (a,b,c) VALUES(?,?,?);", so the number of placeholders always
			// matches the row's values.
			int colIndex = PlaylistDatabase.playlistMap.columns.size() - 1;
			String insertSql = "INSERT INTO " + PlaylistDatabase.playlistMap.tableName + " (";
			String insertVals = " VALUES(";
			
			for(int i = 0; i < colIndex; i++) {
				insertSql += (PlaylistDatabase.playlistMap.columns.get(i).name + ",");
				insertVals += "?,";
			}
			//Add last
			insertSql += (PlaylistDatabase.playlistMap.columns.get(colIndex).name + ")");
			insertVals += "?);";
			
			// All inserts share one batch. end() runs in the finally block even if an insert
			// throws, and in that case commit() is never reached.
			PlaylistDatabase.BatchWriter batchWriter = new PlaylistDatabase.BatchWriter(db);
			batchWriter.begin();
			try {
				for(int i = 0; i < trackList.size(); i++) {
					PlaylistDatabase.TableRow row;
					row = new PlaylistDatabase.TableRow(PlaylistDatabase.playlistMap);
					row.set(PlaylistDatabase.playlistMap.playlistId, playlistId);
					row.set(PlaylistDatabase.playlistMap.playOrder, newPosition + i);
					row.set(PlaylistDatabase.playlistMap.audioId, trackList.get(i));
					
					// row.values supplies the bound arguments, which must be in the same column
					// order as the statement built above.
					db.execSQL(insertSql + insertVals, row.values);
					batchWriter.step();
				}
				batchWriter.commit();
			} catch (Exception err) {
			} finally {
				batchWriter.end();
			}
		} catch (Exception err) {
			err.printStackTrace();
			// An outer failure reports position 0, the same value returned for an empty playlist.
			newPosition = 0;
		} finally {
			if(cursor != null && cursor.isClosed() == false)
				cursor.close();
		}
		
		return newPosition;
	}
	
	
	//Shuffle one or more lists
	public static void shuffleLists(ArrayList... lists) {
		// Shuffles several parallel lists in place while keeping them aligned. Each round draws
		// one random position from the first list's remaining entries and moves that entry from
		// every list. For lists [a,b,c] and [1,2,3], drawing 1 moves b and 2 together.
		if(lists.length == 0)
			return;
		
		//Create copies of the lists
		ArrayList[] clonedLists = new ArrayList[lists.length];
		
		for(int i = 0; i < lists.length; i++) {
			// The working copies are shallow clones. The originals are emptied and then refilled
			// in shuffled order.
			clonedLists[i] = (ArrayList)lists[i].clone();
			
			//Clear this list
			lists[i].clear();
		}
		
		// The loop is driven by the first list alone. Any entries beyond its length in longer
		// lists are never moved and are lost from those lists.
		while(clonedLists[0].size() > 0) {
			//Only first list is looked for
			int position = (int)(Math.floor(Math.random() * (clonedLists[0].size())));
			
			for(int i = 0; i < lists.length; i++) {
				// A list shorter than the first contributes only while the drawn position falls
				// within its remaining entries.
				if(position < clonedLists[i].size()) {
					lists[i].add(clonedLists[i].get(position));
					//Remove this element
					clonedLists[i].remove(position);
				}
			}
		}
	}
	
	//Reverse one or more lists
	public static void reverseLists(ArrayList... lists) {
		// Reverses each list in place by moving the last element forward into slot j. [a,b,c] goes
		// to [c,a,b] and then to [c,b,a]. Lists with one element or none are left unchanged.
		if(lists.length == 0)
			return;
		
		for(int i = 0; i < lists.length; i++) {
			ArrayList list = lists[i];
			
			Object obj;	//Temporary storage
			int last = list.size() - 1;
			
			for(int j = 0; j < last; j++) {
				obj = list.get(last);
				list.remove(last);
				list.add(j, obj);
			}
		}
	}
	
	//Restart Activity given an activity instance
	public static void restartActivity(Activity instance) {
		// From Honeycomb on, recreate() is used. Older versions finish the activity and start it
		// again with the same intent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			instance.recreate();
		else {
			//Take current Intent, pass it to the new instance
		    final Intent intent = instance.getIntent();
		    instance.finish();
		    instance.startActivity(intent);
		}
	}

	//Utility functions
	public static void setEllipsizeMode(TextView textView, boolean marquee) {
		// Marquee mode limits the text to one line and ends it with an ellipsis. Otherwise
		// setSingleLine is used.
		if(marquee) {
			textView.setMaxLines(1);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		} else
			textView.setSingleLine(true);
	}
	
	//Commonly used service commands
	public static class ServiceActions {
		/**
		 * Each action string ends with the package name, so the player service can match the full
		 * string.
		 */
		public static final String PLAY_PLAYORDER_DECK1 = "PLAYPLAYORDER_DECK1." + packageName;
		public static final String PLAY_PLAYORDER_DECK2 = "PLAYPLAYORDER_DECK2." + packageName;
		
		public static final String ADD_AND_PLAY = "ADDANDPLAY." + packageName;
		public static final String PLAY = "PLAY." + packageName;
		public static final String LOAD_DECK1 = "LOAD_DECK1." + packageName;
		public static final String LOAD_DECK2 = "LOAD_DECK2." + packageName;
		public static final String LOAD = "LOAD." + packageName;
		public static final String ADD_TO_QUEUE = "ADDTOQUE." + packageName;
		public static final String PLAY_NEXT = "PLAYNEXT." + packageName;
		public static final String ONLY_START = "ONLY_START." + packageName;
		
		public static final String PLAY_PAUSE = "PLAYPAUSE." + packageName;
		public static final String PLAY_PAUSE_CUR = "PLAYPAUSE_CUR." + packageName;
		public static final String PLAY_PAUSE_DECK1 = "PLAYPAUSE_DECK1." + packageName;
		public static final String PLAY_PAUSE_DECK2 = "PLAYPAUSE_DECK2." + packageName;
		
		public static final String WIDGET_UPDATE = "WIDGET_UPDATE." + packageName;
		
		public static final String SHUFFLE_DECK1 = "SHUFFLE_DECK1." + packageName;
		public static final String SHUFFLE_DECK2 = "SHUFFLE_DECK2." + packageName;
		public static final String REMOVE_FROM_QUEUE_DECK1 = "REMOVEFROMQUEUE_DECK1." + packageName;
		public static final String REMOVE_FROM_QUEUE_DECK2 = "REMOVEFROMQUEUE_DECK2." + packageName;
		
		public static final String REPEAT_DECK1 = "REPEAT_DECK1." + packageName;
		public static final String REPEAT_DECK2 = "REPEAT_DECK2." + packageName;
		
		public static final String NEXT = "NEXT." + packageName;
		public static final String PREVIOUS = "PREVIOUS." + packageName;
		public static final String RATING = "RATING." + packageName;
		
		public static final String NEXT_DECK1 = "NEXT_DECK1." + packageName;
		public static final String PREVIOUS_DECK1 = "PREVIOUS_DECK1." + packageName;
		public static final String RATING_DECK1 = "RATING_DECK1." + packageName;
		
		public static final String NEXT_DECK2 = "NEXT_DECK2." + packageName;
		public static final String PREVIOUS_DECK2 = "PREVIOUS_DECK2." + packageName;
		public static final String RATING_DECK2 = "RATING_DECK2." + packageName;
		
		public static final String STOP_APP = "STOPAPP." + packageName;
		public static final String MEDIA_ANALYSER_STOP = "MEDIA_ANALYSER_STOP." + packageName;
		public static final String MEDIA_ANALYSER_BROADCAST = "MEDIA_ANALYSER_BROADCAST." + packageName;
		
		public static String UPDATE_PAUSE_PLAY = "UPDATE_PAUSEPLAY." + packageName;
		public static String UPDATE_TITLE_ART_1 = "UPDATE_TITLE_ART-I." + packageName;
		public static String UPDATE_TITLE_ART_2 = "UPDATE_TITLE_ART-II." + packageName;
		
		//Now playing update
		public static String REFRESH_NOW_PLAYING = "REFRESH_NOWPLAYING." + packageName;
		public static String UPDATE_NOW_PLAYING = "UPDATE_NOWPLAYING." + packageName;
		
		public static String MEDIADB_UPDATED = "MEDIADB_UPDATED." + packageName;
		
		public static String SERVICE_CREATED = "SERVICE_CREATED." + packageName;
		
		public static String EXTRA_1 = "ex1";	//Extra argument key
		public static String EXTRA_2 = "ex2";
		
		//Send action to the player service
		public static void sendServiceAction(String action) {
			// The intent names DiscDjPlayer explicitly and is sent with startService, so it
			// reaches only that service.
			ComponentName service = new ComponentName(appContext, DiscDjPlayer.class);
			Intent intent = new Intent(action);
			intent.setComponent(service);
			appContext.startService(intent);
		}
		
		public static void sendServiceActionDontStop(String action, boolean dontStop) {
			ComponentName service = new ComponentName(appContext, DiscDjPlayer.class);
			// The "DONT_STOP" prefix goes in front of the whole action, so the service sees, for
			// example, "DONT_STOPPLAY." followed by the package name.
			if(dontStop)
				action = "DONT_STOP" + action;
			Intent intent = new Intent(action);
			intent.setComponent(service);
			appContext.startService(intent);
		}
		
		public static void sendServiceActionWithPosition(String action, boolean dontStop, int position) {
			ComponentName service = new ComponentName(appContext, DiscDjPlayer.class);
			if(dontStop)
				action = "DONT_STOP" + action;
			Intent intent = new Intent(action);
			intent.setComponent(service);
			// The position travels under EXTRA_1, the same key the list variant uses for its track
			// list.
			intent.putExtra(EXTRA_1, position);
			appContext.startService(intent);
		}
		
		public static void sendServiceActionWithList(String action, boolean dontStop, ArrayList<Integer> trackList) {
			ComponentName service = new ComponentName(appContext, DiscDjPlayer.class);
			if(dontStop)
				action = "DONT_STOP" + action;
			Intent intent = new Intent(action);
			intent.setComponent(service);
			// A null list sends the action with no extra.
			if(trackList != null)
				intent.putIntegerArrayListExtra(EXTRA_1, trackList);
			appContext.startService(intent);
		}
		
		public static void sendBroadcastAction(String action) {
			Intent intent = new Intent(action);
			// LocalBroadcastManager delivers the broadcast only to receivers registered in this
			// process.
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}
		
	}
	
	
	
	/**
	 * Holds menu entries as three parallel lists, keys, ids and labels, that always stay the same
	 * length. Entry i combines keys.get(i), ids.get(i) and labels.get(i).
	 */
	public static class MenuBuilder {
		/**
		 * Starts at -1, meaning no entry is selected.
		 */
		public int selectedIndex = -1;
		public ArrayList<String> keys = new ArrayList<String>();
		public ArrayList<Integer> ids = new ArrayList<Integer>();
		public ArrayList<String> labels = new ArrayList<String>();
		int menuType;
		MenuBuilder(int type) {
			menuType = type;
		}
		
		public void addResource(int id) {
			addResourceWithKey(null, id);
		}
		
		public void addResourceWithKey(String key, int id) {
			// The label is looked up before any list is touched. A missing resource therefore adds
			// nothing at all and keeps the three lists aligned.
			try {
				String value = appContext.getResources().getString(id);
				keys.add(key);
				ids.add(id);
				labels.add(value);
			} catch (Resources.NotFoundException err) { }
		}
		
		public void addIdWithLabel(int id, String label) {
			addEntry(null, id, label);
		}
		
		public void addEntry(String key, int id, String label) {
			keys.add(key);
			ids.add(id);
			labels.add(label);
		}
		
		/**
		 * Returns an empty builder for menu types that are not listed. Entries built from two
		 * strings use negative ids instead of a single resource id.
		 */
		public static MenuBuilder buildMenu(int menuType) {
			final Resources resources = appContext.getResources();
			int removeFromPlaylist = 0;	//Adds the remove-from-playlist entry when set
		
			MenuBuilder menuBuilder = new MenuBuilder(menuType);
			
			// Case 16 shares case 3's entries but leaves removeFromPlaylist at 0.
			switch(menuType) {
				case 0:
					menuBuilder.addResource(R.string.shuffle);
					menuBuilder.addResource(R.string.title);
					menuBuilder.addResource(R.string.album);
					menuBuilder.addResource(R.string.artist);
					menuBuilder.addResource(R.string.filename);
					menuBuilder.addResource(R.string.duration);
					menuBuilder.addResource(R.string.track);
					menuBuilder.addResource(R.string.year);
					menuBuilder.addResource(R.string.reverseorder);
					break;
				case 1:
					menuBuilder.addResource(R.string.play);
					menuBuilder.addResource(R.string.load);
					menuBuilder.addResource(R.string.playnext);
					menuBuilder.addResource(R.string.addtoqueue);
					menuBuilder.addResource(R.string.removefromqueue);
					menuBuilder.addResource(R.string.shuffle);
					menuBuilder.addResource(R.string.addtoplaylist);
					menuBuilder.addIdWithLabel(-33030013, resources.getString(R.string.view) + " - " + resources.getString(R.string.album));
					menuBuilder.addIdWithLabel(-33030077, resources.getString(R.string.view) + " - " + resources.getString(R.string.artist));
					menuBuilder.addIdWithLabel(-33030002, resources.getString(R.string.view) + " - " + resources.getString(R.string.folder));
					menuBuilder.addResource(R.string.share);
					menuBuilder.addResource(R.string.useasringtone);
					menuBuilder.addResource(R.string.search);
					menuBuilder.addResource(R.string.viewdetails);
					menuBuilder.addResource(R.string.clickaction);
					break;
				case 2:
					menuBuilder.addResource(R.string.playnext);
					menuBuilder.addResource(R.string.addtoqueue);
					menuBuilder.addResource(R.string.removefromqueue);
					menuBuilder.addResource(R.string.shuffle);
					menuBuilder.addResource(R.string.addtoplaylist);
					menuBuilder.addResource(R.string.share);
					break;
				// Falls through to case 3 with removeFromPlaylist set, which adds the
				// remove-from-playlist entry. Case 7 does the same into case 6.
				case 4:
					removeFromPlaylist = 1;
				case 3:
				case 16:
					menuBuilder.addIdWithLabel(-33030105, resources.getString(R.string.play) + " - "
						+ resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.play);
					menuBuilder.addResource(R.string.load);
					menuBuilder.addResource(R.string.addtoqueue);
					menuBuilder.addResource(R.string.playnext);
					menuBuilder.addResource(R.string.addtoplaylist);
					if(removeFromPlaylist != 0)
						menuBuilder.addResource(R.string.removefromplaylist);
					menuBuilder.addIdWithLabel(-33030013, resources.getString(R.string.view) + " - " + resources.getString(R.string.album));
					menuBuilder.addIdWithLabel(-33030077, resources.getString(R.string.view) + " - " + resources.getString(R.string.artist));
					menuBuilder.addIdWithLabel(-33030002, resources.getString(R.string.view) + " - " + resources.getString(R.string.folder));
					menuBuilder.addResource(R.string.share);
					menuBuilder.addResource(R.string.useasringtone);
					menuBuilder.addResource(R.string.search);
					menuBuilder.addResource(R.string.viewdetails);
					menuBuilder.addResource(R.string.clickaction);
					break;
				case 7:
					removeFromPlaylist = 1;
				case 6:
					menuBuilder.addIdWithLabel(-33030105, resources.getString(R.string.play) + " - " + resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.play);
					menuBuilder.addResource(R.string.addtoqueue);
					menuBuilder.addResource(R.string.playnext);
					menuBuilder.addIdWithLabel(-33030086, resources.getString(R.string.shuffle) + " - "
						+ resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.shuffle);
					menuBuilder.addResource(R.string.addtoplaylist);
					if(removeFromPlaylist != 0)
						menuBuilder.addResource(R.string.removefromplaylist);
					menuBuilder.addResource(R.string.share);
					break;
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 15:
					menuBuilder.addIdWithLabel(-33030105, resources.getString(R.string.play) + " - " + resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.play);
					menuBuilder.addResource(R.string.addtoqueue);
					menuBuilder.addResource(R.string.playnext);
					menuBuilder.addIdWithLabel(-33030086, resources.getString(R.string.shuffle) + " - "
						+ resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.shuffle);
					menuBuilder.addResource(R.string.addtoplaylist);
					// Types 9 and 15 leave out the view-albums entry, and the other types in this
					// group include it.
					if(menuType != 9 && menuType != 15)
						menuBuilder.addIdWithLabel(-33030012, resources.getString(R.string.view) + " - " + resources.getString(R.string.albums));
					menuBuilder.addResource(R.string.share);
					menuBuilder.addResource(R.string.search);
					break;
				case 14:
					menuBuilder.addIdWithLabel(-33030105, resources.getString(R.string.play) + " - " + resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.play);
					menuBuilder.addResource(R.string.addtoqueue);
					menuBuilder.addResource(R.string.playnext);
					menuBuilder.addIdWithLabel(-33030086, resources.getString(R.string.shuffle) + " - " + resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.shuffle);
					menuBuilder.addResource(R.string.addtoplaylist);
					menuBuilder.addResource(R.string.share);
					menuBuilder.addResource(R.string.search);
					menuBuilder.addResource(R.string.delete);
					break;
				case 17:
					menuBuilder.addResource(R.string.play);
					menuBuilder.addResource(R.string.load);
					menuBuilder.addResource(R.string.showoptions);
					break;
				case 18:
					menuBuilder.addResource(R.string.showoptions);
					menuBuilder.addResource(R.string.load);
					menuBuilder.addIdWithLabel(-33030105, resources.getString(R.string.play) + " - " + resources.getString(R.string.addtoqueue));
					menuBuilder.addResource(R.string.play);
					break;
				// Unknown types fall here and return the builder with no entries.
				default:
					break;
			}
			return menuBuilder;
		}
	}
	
	
	
	//Share helper
	public static class ShareHelper {
		
		/**
		 * Does nothing for an empty list. Paths that do not exist on disk are skipped, and if none
		 * remain, no chooser is started.
		 */
		public void shareFiles(Context context, ArrayList<String> filePaths) {
			if(filePaths.size() == 0)
				return;
			Intent shareIntent = new Intent();
			shareIntent.setType("audio/*");
			//Check if a single file or list of files
			if(filePaths.size() == 1) {
				// A single path uses ACTION_SEND with one stream extra. Two or more paths use
				// ACTION_SEND_MULTIPLE with a list of URIs.
				shareIntent.setAction(android.content.Intent.ACTION_SEND);
				File fileToShare = new File(filePaths.get(0));
				if(fileToShare.exists()) {
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(fileToShare));
					context.startActivity(shareIntent);
				}
			} else {
				shareIntent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
				ArrayList<Uri> uriList = new ArrayList<Uri>();
				File file;
				for(int i = 0; i < filePaths.size(); i++) {
					file = new File(filePaths.get(i));
					if(file.exists())
						uriList.add(Uri.fromFile(file));
				}
				// With several paths, the intent is started only if at least one file exists.
				if(uriList.size() > 0) {
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					context.startActivity(shareIntent);
				}
			}
		}
		
		/**
		 * Looks up file paths for the song ids and shares them. An empty id list does nothing.
		 */
		public void shareByIds(Context context, ArrayList<Integer> songIdList) {
			//Get songs for all ids
			int stop = songIdList.size() - 1;
			String selection = null;
			
			if(stop >= 0) {
				// Builds the IN clause from the ids, so [3,7,9] gives "_id IN (3,7,9)".
				selection = "_id IN (";
				for(int i = 0; i < stop; i++) {
					selection += (String.valueOf(songIdList.get(i)) + ",");
				}
				selection += (String.valueOf(songIdList.get(stop)) + ")");
				
				Cursor cursor = null;
				ArrayList<String> filePaths = new ArrayList<String>();
				
				try {
					// Reads the app's own "audio" table, sorted by display name without regard to
					// case, so shared files follow that order.
					SQLiteDatabase db = database.getDatabase(false);
					cursor = db.query("audio", new String [] {MediaStore.Files.FileColumns.DATA}, selection,
						null, null, null, MediaStore.Audio.Media.DISPLAY_NAME + " collate nocase");
					int count = cursor.getCount();
					// The early return still closes the cursor through the finally block below.
					if(count == 0)
						return;
					
					cursor.moveToFirst();
					int colIndex = 0;
					
					for(int i = 0; i < count; ++i) {
						filePaths.add(cursor.getString(colIndex));
						cursor.moveToNext();
					}
					
					// If the query fails partway, the paths read so far are still shared by the
					// call that follows.
					cursor.close();
				} catch (Exception err) {
					err.printStackTrace();
				} finally { 
					if(cursor != null && cursor.isClosed() == false)
						cursor.close();
				}
				
				//Share songs with data
				shareFiles(context, filePaths);
			}
		}
	}
	
	//Fetch the album art for given album
	public static class AlbumArtExtractor extends Thread {
		
		/**
		 * Records when the last disc bitmap was written. It is set after each regeneration that
		 * does not throw, even when decoding gave no bitmap.
		 */
		long lastSaveTime = 0l;
		
		/**
		 * Runs only while external storage is mounted. It copies album names and art paths out of
		 * MediaStore first, closes the cursor, and only then does the slow bitmap work.
		 */
		@Override
		public void run() {
			//Fetch album arts if needed, and create bitmaps
			if(AppGlobals.isStorageMounted()) {
				ArrayList<String> albumList = new ArrayList<String>();
				ArrayList<String> albumArtPathList = new ArrayList<String>();
				
				// Asks only for albums that have an art path, so both parallel lists skip albums
				// without art.
				Cursor cursor = appContext.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					new String [] {MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART},
					MediaStore.Audio.Albums.ALBUM_ART + " not null", null, null);
				if(cursor != null) {
					try {
						if(cursor.getCount() > 0) {
							cursor.moveToFirst();
							int albumCol = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
							int albumArtCol = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
							for(int i = 0; i < cursor.getCount(); i++) {
								// albumList and albumArtPathList are filled together, so index i
								// refers to the same album in both.
								albumList.add(cursor.getString(albumCol));
								albumArtPathList.add(cursor.getString(albumArtCol));
								cursor.moveToNext();
							}
						}
					} catch (Exception err) { err.printStackTrace(); }
					finally { cursor.close(); }
					//Save Album Art
					if(albumList.size() > 0) {
						Bitmap btBase;
						File discBitmapFile;
						File artBitmapFile;
						FileOutputStream outStream;
						String albumArtPath;
						String albumName;
						//Process albums
						for(int i = 0; i < albumList.size(); i++) {
							albumArtPath = albumArtPathList.get(i);
							albumName = albumList.get(i);
							{
								// Art files that MediaStore lists but that are missing on disk are
								// skipped.
								artBitmapFile = new File(albumArtPath);
								if(artBitmapFile.exists() == false)
									continue;
								//Check album and disc
								discBitmapFile = new File(BitmapFactoryHelper.discPath + getDiscNameForKey(albumName));
								// Regenerates the disc when it is missing or older than the art.
								// The disc name comes from the hash of the album name, so albums
								// with the same name share one file.
								if(discBitmapFile.exists() == false || artBitmapFile.lastModified() > discBitmapFile.lastModified()) {
									try {
										// Uses the same pipeline as getDefaultDisc: decode sized
										// for artSize, scale to artSize by artSize, then shape as
										// a disc.
										BitmapOptions btOptions = new BitmapOptions(albumArtPath, artSize, artSize);
										btBase = BitmapFactory.decodeFile(albumArtPath, btOptions.options);
										btBase = BitmapFactoryHelper.scale(btBase, artSize, artSize, true);
										btBase = BitmapFactoryHelper.toDisc(btBase, true);
										//Save Disk Bitmap
										if(btBase != null) {
											// The disc is written as a PNG. For PNG the quality
											// argument has no effect, since the format is
											// lossless.
											discBitmapFile.createNewFile();
											outStream = new FileOutputStream(discBitmapFile);
											btBase.compress(Bitmap.CompressFormat.PNG, 90, outStream);
											outStream.close();
											btBase.recycle();
										}
										lastSaveTime = System.currentTimeMillis();
									} catch (Exception err) { err.printStackTrace(); }
								}
							}
						}
					}
				}
			}
		}
	}
}
