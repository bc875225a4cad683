/*
 * Runs audio analysis (tempo, key, beat start, gain, loudness and a waveform) over rows of the
 * "audio" table, either as a background queue or for one file on demand. start() launches one
 * static AnalysisTask thread plus a main-thread Runnable that redraws notification 2 each second
 * from the task's counters, and stop() raises static flags that the thread polls between files.
 * Each row walks the same detect_no states: -2 while analysed, then 1 on success, -1 on failure,
 * or 0 when analyseFile is cancelled mid-read. The thread serves tracks newly loaded on the
 * player's decks before the queue and applies a successful result's beat grid to that deck.
 * analyseFile runs the same steps on the caller's thread and reports through an AnalysisCallback.
 */
package com.lordezo.song.remixmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lannedor.audio.FFMediaExtractor;
import com.lannedor.audio.SuperpoweredAnalyser;
import com.lannedor.math.MathUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AnalysisService extends AppGlobals {
    /**
     * Polled by AnalysisTask at the top of every iteration; start() clears it again, so a thread
     * that has not yet reached that check keeps running.
     */
    public static boolean stopRequested = false;
    NotificationManager notificationManager;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Gates the queue queries in AnalysisTask: while false the thread only serves deck tracks and
     * ends once none is waiting.
     */
    private static boolean scanEnabled = false;

    /**
     * The single background thread: start() spawns one only while this is null, and the thread
     * resets it to null when it ends, which is also what makes showProgress stop.
     */
    static AnalysisTask currentTask = null;

    /**
     * Keeps showProgress rescheduling itself; once cleared, the next tick cancels the
     * notification.
     */
    private boolean analysisActive;

    /**
     * The notification goes at once, but the thread finishes the file it is on, writes its result,
     * and exits at its next loop check. notificationManager is set only in start(), so start()
     * must have run first.
     */
    public void stop(){
        stopRequested = true;
        scanEnabled = false;
        analysisActive = false;
        notificationManager.cancel(2);
    }

    /**
     * Bound to the main looper, so showProgress runs on the UI thread whichever thread calls
     * start().
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts the background analysis (the player calls it when a scan ends), or lets a task being stopped go
     * on. Notification id 2 shows its progress each second while it runs: it opens MediaAnalyserInfoDialog
     * and offers stop, MEDIA_ANALYSER_STOP to the player.
     */
    public void start(){
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("analyser", "Audio Analyser", NotificationManager.IMPORTANCE_LOW));
        }
        // currentTask stays non-null until the thread exits, so no second thread is started here;
        // clearing stopRequested is what keeps the existing one going.
        stopRequested = false;
        scanEnabled = true;
        analysisActive = true;
        if (currentTask == null) {
            currentTask = new AnalysisTask();
            // Set before start() so the thread's loop condition holds on its first check.
            currentTask.running = true;
            currentTask.start();
        }
        // Removing first keeps a single one-second refresh chain even when start() is called
        // repeatedly.
        handler.removeCallbacks(showProgress);
        handler.post(showProgress);
    }

    final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            AnalysisTask task = currentTask;
            // The only way out of the refresh chain; clearing analysisActive here makes isActive()
            // report false after the thread ends by itself.
            if (task == null || !analysisActive) {
                analysisActive = false;
                notificationManager.cancel(2);
                return;
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            Intent info = new Intent(appContext, MediaAnalyserInfoDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent stop = new Intent(ServiceActions.MEDIA_ANALYSER_STOP).setComponent(new ComponentName(appContext, DiscDjPlayer.class));
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(appContext, "analyser") : new Notification.Builder(appContext);
            // detected is -1 until the table is counted, so it is clamped to 0 and the bar is
            // indeterminate while it is not positive. Example: processed 3, detected 40 shows
            // "3/40" with the bar at 3 of 40.
            notificationManager.notify(2, builder.setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setOnlyAlertOnce(true)
                    .setContentTitle("Audio Analyser " + task.processed + "/" + Math.max(0, task.detected))
                    .setContentText(task.displayName == null ? "" : task.displayName + " " + task.progress)
                    .setProgress(Math.max(0, task.detected), task.processed, task.detected <= 0)
                    .setContentIntent(PendingIntent.getActivity(appContext, 0, info, flags))
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", PendingIntent.getService(appContext, 0, stop, flags))
                    .build());
            // Reposts itself every 1000 ms until the check above ends the chain.
            handler.postDelayed(this, 1000);
        }
    };

    public boolean isActive(){
        return analysisActive;
    }

    /**
     * Returns the next decoded block as stereo or mono data depending on the source; a null or
     * one-element result is counted by the callers as a null read.
     */
    static float[] readSamples(FFMediaExtractor mediaExtractor){
        float[] samples = null;
        if (mediaExtractor.isStereo()) {
            samples = mediaExtractor.readStereo(0);
        } else {
            samples = mediaExtractor.readMono(0);
        }
        return samples;
    }

    /**
     * Default hooks do nothing, so a caller overrides only what it needs. Cancellation is
     * cooperative: analyseFile checks it before starting, after opening the file, and after each
     * block it reads.
     */
    public static class AnalysisCallback{
        private boolean cancelled = false;
        public void begin(){

        }
        public boolean isCancelled() {
            return cancelled;
        }
        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void onProgress(double fraction){

        }

        public void onFinished(boolean success, float bpm, float beatStart, int id){

        }
    }

    /**
     * Each iteration picks one row (a deck track first, then an unanalysed row, then a failed row
     * older than 15 minutes), analyses it and writes the result back, ending when nothing is left
     * or a stop is requested.
     */
    public static class AnalysisTask extends Thread {
        public boolean running;

        /**
         * -1 until counted, then the number of rows whose detect_no is not 1, raised to processed
         * whenever more files have been started than were counted.
         */
        int detected;
        /**
         * Files started in this run, failures included.
         */
        int processed;
        /**
         * Name and percent of the current file, read by showProgress on the main thread.
         */
        String displayName;
        String progress;

        @Override
        public void run() {
            // Uses a Linux nice value, where higher means lower priority, so decoding yields to
            // the UI.
            android.os.Process.setThreadPriority(9);
            // Under 10 nothing is analysed; the thread clears currentTask itself so a later
            // start() can launch a new one. Otherwise the analyser gets half the value, e.g. 1000
            // gives 500.
            int waveformPoints = prefs.getInt("w",0);
            if(waveformPoints<10){
                running = false;
                currentTask = null;
                return;
            }
            waveformPoints/=2;
            FFMediaExtractor ffMediaExtractor = new FFMediaExtractor(2,1);
            // -1 means not counted yet, so the count query runs once, on the first iteration with
            // scanning enabled.
            detected=-1;
            processed=0;

            // Limits MEDIA_ANALYSER_BROADCAST to once per thread run, on the first file that opens
            // while scanning.
            boolean notify = true;

            Log.e("MediaAnalyser:","Started");

            for(;running;) {
                // Checked once per file, so a stop takes effect only after the current file's
                // analysis and database write.
                if(stopRequested){
                    running = false;
                    break;
                }

                long start = System.currentTimeMillis();
                long detect_tm;
                int detect_id = -1;
                int detect_no;
                float tempo=0.0f;
                float beat_start=0.0f;
                float gain=0,loudness=0;
                int key=-1;
                boolean success=false;
                boolean updateTempo=false;
                boolean updateKey=false;
                float target_bpm=0;
                int target_key=-1;
                SuperpoweredAnalyser superpoweredAnalyser=null;

                SQLiteDatabase db = database.getDatabase(true);
                Cursor cursor=null;
                String WHERE;

                String file = null;

                // count(*) yields one row; a failed query leaves detected at 0, so the count is
                // not attempted again.
                if(scanEnabled && detected<0){
                    try {
                        WHERE  = "detect_no"+"!=" + 1;
                        cursor = db.query("audio", new String[]{"count(*)"}, WHERE, null, null, null, null);
                        if (cursor.getCount()>0) {
                            cursor.moveToFirst();
                            detected = cursor.getInt(0);
                        }else{
                            detected = 0;
                        }
                    } catch (Exception e) {
                        detected = 0;
                    }finally{
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                int uid = -1;
                int deck = 0;
                {// check for any player decks that needs analysing
                    // At most one deck is claimed per iteration, left first. analysisRequested is
                    // set even when trackId is -1, so such a deck is not examined again; any
                    // exception falls back to queue work with deck 0.
                    try {
                        if (DiscDjPlayer.instance.leftDeck.isLoaded() && !DiscDjPlayer.instance.leftDeck.analysisRequested) {
                            DiscDjPlayer.instance.leftDeck.analysisRequested = true;
                            if (DiscDjPlayer.instance.leftDeck.trackId != -1) {
                                uid = DiscDjPlayer.instance.leftDeck.trackId;
                                deck = 1;
                            }
                        } else if (DiscDjPlayer.instance.rightDeck.isLoaded() && !DiscDjPlayer.instance.rightDeck.analysisRequested) {
                            DiscDjPlayer.instance.rightDeck.analysisRequested = true;
                            if (DiscDjPlayer.instance.rightDeck.trackId != -1) {
                                uid = DiscDjPlayer.instance.rightDeck.trackId;
                                deck = 2;
                            }
                        }
                    } catch (Exception e) {
                        deck = 0;
                        uid = -1;
                    }
                    // Shows the deck as analysing; the end of the iteration, or a dropped deck
                    // track below, clears loading again.
                    try {
                        if(deck==1){
                            DiscDjPlayer.instance.leftDeck.loading=true;
                            AndroidLauncher.refreshDeck(0);
                        }else if(deck==2){
                            DiscDjPlayer.instance.rightDeck.loading=true;
                            AndroidLauncher.refreshDeck(1);
                        }
                    } catch (Exception e) {
                    }
                }

                // pass 0 picks unanalysed files, pass 1 retries failed ones
                int pass = 0;
                for(;;){
                    cursor=null;

                    // 900000 ms is 15 minutes: a failed row is retried only once its
                    // tempo_modified stamp is at least that old.
                    int modify_time_delay = 900000;

                    try {
                        String[] projection = new String[]{"_id","_data","_display_name","tempo","key"};

                        if(uid!=-1){
                            // Accepts the deck track only while detect_no is 0 or -1 and ignores
                            // the 15-minute wait; a row at 1 (done) or -2 (in progress) gives no
                            // match.
                            WHERE  = "_id=" + uid + " AND detect_no>=" + (-1) + " AND detect_no<" + 1;
                            cursor = db.query("audio", projection, WHERE, null, null, null, null);
                        }else if(scanEnabled){
                            if(pass==0){
                                WHERE  = "detect_no>=" + (0) + " AND detect_no<" + (1);
                                // The final argument limits the result to one row, taken in the
                                // database's own order.
                                cursor = db.query("audio", projection, WHERE, null, null, null, null, "1");
                            }else{
                                WHERE  = "detect_no=" + (-1) + " AND tempo_modified<" + (System.currentTimeMillis() - modify_time_delay);
                                cursor = db.query("audio", projection, WHERE, null, null, null, null, "1");
                            }
                        }else{
                            break;
                        }

                        if (cursor.getCount()>0) {

                            cursor.moveToFirst();

                            detect_id = cursor.getInt(0);
                            file = cursor.getString(1);
                            displayName = cursor.getString(2);
                            target_bpm = cursor.getFloat(3);

                            // A stored tempo under 10 counts as unknown, which later lets the
                            // detected tempo be written unconditionally.
                            if(target_bpm<10) target_bpm=0;

                            // A NULL key becomes -1, marking the key as missing so the detected
                            // one will be saved.
                            target_key=cursor.isNull(4)?-1:cursor.getInt(4);

                            progress = "0%";
                            break;
                        }

                        // The deck track is already done or in progress, so it is dropped. The
                        // deck's analysing flag is cleared (its loader or the scan gives the grid)
                        // and the loop falls back to the scan with deck 0.
                        if(uid!=-1){
                            try {
                                (deck==1 ? DiscDjPlayer.instance.leftDeck : DiscDjPlayer.instance.rightDeck).loading=false;
                                AndroidLauncher.refreshDeck(deck-1);
                            } catch (Exception e) {}
                            uid=-1;
                            deck=0;
                            continue;
                        }
                        // An empty pass 0 is retried once as pass 1 before giving up.
                        if(pass==0){
                            pass=1;
                            continue;
                        }
                        // Both passes empty: file stays null, which ends the thread below.
                        file=null;
                        target_key=-1;
                        target_bpm=0;
                        break;
                    } catch (Exception e) {
                        // A query error also leaves the pass loop; if it came before a row was
                        // read, file is null and the thread ends.
                        break;
                    }finally{
                        if(cursor!=null)cursor.close();
                    }
                }

                // No waiting for new rows: the thread ends, and only another start() resumes
                // analysis.
                if(file==null){
                    running = false;
                    Log.e("MediaAnalyser:", "Exiting No File Found to Scan");
                    break;
                }

                processed++;
                // Keeps the total at least the number started, e.g. deck tracks on a run with
                // scanning off, where detected is still -1.
                if(detected<processed)detected=processed;
                Log.e("MediaAnalyser:", "Analysing File - " + file);

                // -2 keeps this row out of every query above while it is analysed.
                database.getDatabase(true).execSQL(new StringBuilder().append("UPDATE audio SET ").append("detect_no").append("=").append(-2).append(" WHERE ").append("_id").append("=").append(detect_id).append(";").toString());

                try{
                    ffMediaExtractor.setDataSource(file);
                    success=true;
                } catch (Exception e) {
                }

                if(success) {

                    if(notify && scanEnabled) {
                        notify=false;
                        try {
                            Intent intent = new Intent(ServiceActions.MEDIA_ANALYSER_BROADCAST);
                            LocalBroadcastManager bc = LocalBroadcastManager.getInstance(appContext);
                            bc.sendBroadcast(intent);
                        }catch (Exception ex){

                        }
                    }

                    double total = ffMediaExtractor.getDurationSeconds();
                    int nullReads = 0;

                    if (total < 1) {
                        // clips shorter than a second are marked as done without detection
                        detect_tm = System.currentTimeMillis();
                        detect_no = 1;
                    } else {
                        try {
                            // Queue work passes deck 0. The analyser gets the full duration; total
                            // is capped only afterwards and scales progress alone.
                            superpoweredAnalyser = new SuperpoweredAnalyser(0, total, target_bpm,waveformPoints);

                            // only the first 900 seconds are analysed
                            if (total > 900.0)
                                total = 900.0;

                            // seconds is refreshed from the extractor after each read, so the loop
                            // stops on the first block past 900 seconds or at end of stream.
                            for (double seconds = 0; !ffMediaExtractor.isEndOfStream() && seconds <= 900.0; ) {
                                float[] samples = readSamples(ffMediaExtractor);
                                seconds = ffMediaExtractor.getPositionSeconds();
                                if (samples != null && samples.length > 1) {
                                    superpoweredAnalyser.process(samples, samples.length,seconds);
                                } else {
                                    ++nullReads;
                                    // nullReads counts every empty read of the file, not
                                    // consecutive ones; the eleventh throws and marks the file
                                    // failed.
                                    if (nullReads > 10) throw new Exception("Got too many null frames");
                                }
                                // Measured against the capped total: a 1200-second track at 450
                                // seconds shows 50%.
                                progress = (int) (100.0 * seconds / total) + "%";
                            }

                            superpoweredAnalyser.finish();

                            tempo = superpoweredAnalyser.getBpm();

                            detect_tm = System.currentTimeMillis();

                            key = superpoweredAnalyser.getKey();
                            beat_start = superpoweredAnalyser.getBeatStart();
                            gain = superpoweredAnalyser.getGain();
                            loudness = superpoweredAnalyser.getLoudness();

                            // NaN results become 0 so the SQL text built below never contains NaN.
                            if(Float.isNaN(loudness))loudness=0;
                            if(Float.isNaN(gain))gain=0;
                            if(Float.isNaN(beat_start))beat_start=0;
                            if(key!=key)key=-1;
                            if(Float.isNaN(tempo))tempo=0;

                            // The file name comes from the row id; writeShorts writes nothing for
                            // a null or empty waveform.
                            writeShorts(StoragePaths.waveformDir + getWaveformName(detect_id),superpoweredAnalyser.getWaveform());

                            superpoweredAnalyser.release();

                            long processTime = System.currentTimeMillis()-start;

                            Log.e("MediaAnalyser:", file + "\n tempo=" + tempo + " key=" + key+" beatstart="+beat_start+" processTime="+processTime);


                            // A stored key is never replaced; only a missing key (-1) gets the
                            // detected one.
                            updateKey = target_key<0;

                            if(target_bpm!=0){
                                float normal_tempo = normalizeBpm(target_bpm);
                                // With a stored tempo, the detected one is written only if
                                // MathUtils.inRange places it in target_bpm-1 to target_bpm+1 or
                                // the same window around normalizeBpm(target_bpm). Example: stored
                                // 128 and detected 127.6 updates; detected 140 keeps 128.
                                updateTempo = MathUtils.inRange(tempo,target_bpm-1,target_bpm+1) || MathUtils.inRange(tempo,normal_tempo-1,normal_tempo+1);
                            }else{
                                updateTempo = true;
                            }
                            detect_no=1;
                        }catch (Exception e){
                            if(superpoweredAnalyser!=null)superpoweredAnalyser.release();
                            detect_tm = System.currentTimeMillis();
                            // -1 together with the timestamp written below makes pass 1 retry this
                            // file after 15 minutes.
                            detect_no=-1;
                            Log.e("MediaAnalyser:", "Failed During detection - " + file);
                        }
                    }

                }else{
                    detect_tm = System.currentTimeMillis();
                    detect_no = -1;
                    Log.e("MediaAnalyser:", "Failed Set Data Source File - " + file);
                }

                // tempo_modified, beat_start and detect_no are set on every outcome (beat_start 0
                // on failure); tempo and key only when their flags allow; gain and loudness only
                // when non-zero, so a failed run keeps their earlier values.
                database.getDatabase(true).execSQL(new StringBuilder().append("UPDATE audio SET ").append("tempo_modified").append("=").append(detect_tm).append(" ,")
                        .append(updateTempo ? ("tempo="+tempo+" ,"):"")
                        .append(updateKey ? ("key="+key+" ,"):"")
                        .append("beat_start").append("=").append(beat_start).append(" ,")
                        .append(gain!=0 ? ("gain="+gain+" ,"):"")
                        .append(loudness!=0 ? ("loudness="+loudness+" ,"):"")
                        .append("detect_no").append("=").append(detect_no).append(" WHERE ").append("_id").append("=").append(detect_id).append(";").toString());

                // Analysing is cleared, and the beat grid of a successful analysis applied, only if
                // the deck still holds the analysed track and that track is ready.
                // A deck that loaded the track while the scan analysed it gets the grid too.
                try { if(deck==0) deck = player.leftDeck.trackId==detect_id ? 1 : player.rightDeck.trackId==detect_id ? 2 : 0; } catch (Exception e) {}
                // The grid is applied only when detect_no is 1; a failure still clears loading so
                // the deck stops showing analysing.
                switch(deck){
                    case 1:
                        try {
                            if (player.leftDeck.trackId == detect_id && player.leftDeck.isLoaded()){
                                if(detect_no==1)player.leftDeck.setBeatGrid(tempo, beat_start);
                                DiscDjPlayer.instance.leftDeck.loading = false;
                                AndroidLauncher.refreshDeck(0);
                            }
                        }catch (Exception e){}
                        break;
                    case 2:
                        try {
                            if (player.rightDeck.trackId == detect_id && player.rightDeck.isLoaded()){
                                if(detect_no==1)player.rightDeck.setBeatGrid(tempo, beat_start);
                                DiscDjPlayer.instance.rightDeck.loading = false;
                                AndroidLauncher.refreshDeck(1);
                            }
                        }catch (Exception e){}
                        break;
                    default:
                        break;
                }
            }
            // Reached only after the loop breaks. Clearing currentTask lets the next start() spawn
            // a fresh thread and makes showProgress cancel the notification.
            ffMediaExtractor.release();
            currentTask = null;
            Log.e("MediaAnalyser:", "Ended");
        }
    }

    /**
     * DataOutputStream writes each value as two bytes, high byte first, and FileOutputStream
     * replaces any earlier content. Write errors are swallowed, so a partial file may remain.
     */
    public static void writeShorts(String filename, short[] sh) {
        if(sh==null || sh.length == 0) return;

        DataOutputStream dos = null;
        try {
            File f = new File(filename);
            f.createNewFile();
            dos = new DataOutputStream(new FileOutputStream(f));
            for(int i = 0; i < sh.length; i++) {
                dos.writeShort(sh[i]);
            }
        } catch(Exception ignored) {

        } finally {
            if(dos!=null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Analyses one row's file on the calling thread with the same detect_no states and database
     * write as AnalysisTask. The caller supplies the extractor, stored tempo and key, and the deck
     * number, and receives progress and the result through cb; both extractor and analyser are
     * released at the end.
     */
    public static void analyseFile(int uid,String filePath,float target_bpm, int target_key, FFMediaExtractor ffMediaExtractor,int deck,AnalysisCallback cb){

        int waveformPoints = prefs.getInt("w",0);
        // Returning here, or on the cancel check below, calls neither begin() nor onFinished().
        if(waveformPoints<10)return;
        waveformPoints/=2;

        if(cb.isCancelled())return;

        cb.begin();

        long start = System.currentTimeMillis();
        long file_mod_tm=0;
        int detect_no=-1;
        boolean updateTempo=false;
        boolean updateKey=false;
        SuperpoweredAnalyser superpoweredAnalyser=null;

        float tempo=0.0f;
        float beat_start=0.0f;
        float gain=0.0f;
        float loudness=0.0f;
        int key=-1;

        String file = filePath;

        // Marks the row in progress as the task does, which keeps the background queue from
        // picking it meanwhile.
        database.getDatabase(true).execSQL(new StringBuilder().append("UPDATE audio SET ").append("detect_no").append("=").append(-2).append(" WHERE ").append("_id").append("=").append(uid).append(";").toString());

        boolean success=false;
        try{
            ffMediaExtractor.setDataSource(file);
            success=true;
        } catch (Exception e) {
        }

        // A cancel seen at this point lands in the else branch, so the row is marked -1 rather
        // than 0.
        if(!cb.isCancelled() && success) {
            success=false;

            double total = ffMediaExtractor.getDurationSeconds();
            int nullReads = 0;

            if (total < 1) {
                // clips shorter than a second are marked as done without detection
                file_mod_tm = System.currentTimeMillis();
                detect_no=1;
                success=true;
            } else {
                try {
                    // Unlike queue work, the caller's deck number is passed to the analyser.
                    superpoweredAnalyser = new SuperpoweredAnalyser(deck, total, target_bpm,waveformPoints);

                    // only the first 900 seconds are analysed
                    if (total > 900.0)
                        total = 900.0;

                    for (double seconds = 0; !ffMediaExtractor.isEndOfStream() && seconds <= 900.0; ) {
                        float[] samples = readSamples(ffMediaExtractor);
                        seconds = ffMediaExtractor.getPositionSeconds();
                        if (samples != null && samples.length > 1) {
                            superpoweredAnalyser.process(samples, samples.length,seconds);
                        } else {
                            ++nullReads;
                            if (nullReads > 10) throw new Exception("Got too many null frames");
                        }
                        // Fraction of the capped total, e.g. 450 seconds against a 900-second cap
                        // gives 0.5; the cancel check after it stops the work at the next block.
                        cb.onProgress(seconds / total);
                        if (cb.isCancelled()) throw new Exception("Analysis got cancelled");
                    }

                    superpoweredAnalyser.finish();

                    tempo = superpoweredAnalyser.getBpm();

                    file_mod_tm = System.currentTimeMillis();

                    key = superpoweredAnalyser.getKey();
                    beat_start = superpoweredAnalyser.getBeatStart();
                    gain = superpoweredAnalyser.getGain();
                    loudness = superpoweredAnalyser.getLoudness();

                    if(Float.isNaN(loudness))loudness=0;
                    if(Float.isNaN(gain))gain=0;
                    if(Float.isNaN(beat_start))beat_start=0;
                    if(key!=key)key=-1;
                    if(Float.isNaN(tempo))tempo=0;

                    writeShorts(StoragePaths.waveformDir + getWaveformName(uid),superpoweredAnalyser.getWaveform());

                    long processTime = System.currentTimeMillis()-start;

                    Log.e("MediaAnalyser:", file + "\n tempo=" + tempo + " key=" + key+" beatstart="+beat_start+" processTime="+processTime);


                    updateKey = target_key<0;

                    if(target_bpm!=0){
                        float normal_tempo = normalizeBpm(target_bpm);
                        updateTempo = MathUtils.inRange(tempo,target_bpm-1,target_bpm+1) || MathUtils.inRange(tempo,normal_tempo-1,normal_tempo+1);
                    }else{
                        updateTempo = true;
                    }
                    detect_no=1;
                    success=true;
                }catch (Exception e){
                    file_mod_tm = System.currentTimeMillis();
                    // A cancel returns the row to 0 so the queue's pass 0 picks it up again; any
                    // other failure gives -1 for the 15-minute retry.
                    detect_no = cb.isCancelled() ? 0 : -1;
                    Log.e("MediaAnalyser:", "Failed During detection or Cancelled - " + file);
                }
            }

        }else{
            success=false;
            file_mod_tm = System.currentTimeMillis();
            detect_no = -1;
            Log.e("MediaAnalyser:", "Failed Set Data Source File - " + file);
        }

        database.getDatabase(true).execSQL(new StringBuilder().append("UPDATE audio SET ").append("tempo_modified").append("=").append(file_mod_tm).append(" ,")
                .append(updateTempo ? ("tempo="+tempo+" ,"):"")
                .append(updateKey ? ("key="+key+" ,"):"")
                .append("beat_start").append("=").append(beat_start).append(" ,")
                .append(gain!=0 ? ("gain="+gain+" ,"):"")
                .append(loudness!=0 ? ("loudness="+loudness+" ,"):"")
                .append("detect_no").append("=").append(detect_no).append(" WHERE ").append("_id").append("=").append(uid).append(";").toString());

        // Receives the detected tempo even when updateTempo kept it out of the database; success
        // is false after a failure or cancel.
        cb.onFinished(success, tempo, beat_start, uid);

        // Both are released only after onFinished has returned.
        ffMediaExtractor.release();
        if(superpoweredAnalyser!=null)superpoweredAnalyser.release();
    }
}
