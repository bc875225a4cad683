/*
 * setDataSource opens the file, picks the best audio stream, opens its decoder, works out the
 * length in frames and seeks to 0. readSamples calls decode until the fifo holds a chunk or input
 * runs out. decode either takes a decoded frame or feeds the decoder a packet. append converts
 * each frame through the resampler into the fifo and trims whatever lies before dropUntil. seek
 * clears the fifo, decoder and resampler and aims fifoStart and dropUntil at the target. The first
 * decoded timestamp after a seek then corrects fifoStart. fifoStart is always the frame time of
 * fifo[0].
 */
package com.lannedor.audio;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes an audio file (MP3, M4A, WAV and whatever else FFmpeg reads) into interleaved stereo
 * float at 44100 Hz; mono is duplicated to both sides. Samples are handed out in chunks of CHUNK
 * frames on a fixed grid (chunk k starts at frame k × CHUNK), so a seek lands on a chunk start and
 * reading on from any chunk joins exactly. Every time is in 44100-Hz frames. The ctx arguments
 * name the caller (0 the forward reader, 1 the backward filler); both share the one decoder.
 */
public class FFMediaExtractor {

    static final int RATE = 44100;
    static final int CHUNK = 2048;
    /**
     * Frames decoded ahead of a seek target and then thrown away.
     */
    static final int PREROLL = 4608;
    /**
     * A time base of one output frame, so rescaling into it yields frame numbers.
     */
    static final AVRational FRAME_BASE = av_make_q(1, RATE);

    static {
        // Runs once per class load and sets FFmpeg's logging for the whole process to errors only.
        av_log_set_level(AV_LOG_ERROR);
    }

    int id;
    int mode;

    AVFormatContext format;
    AVCodecContext decoder;
    SwrContext swr;
    AVStream stream;
    AVPacket packet;
    AVFrame frame;
    FloatPointer converted;
    PointerPointer<FloatPointer> convertedPlanes;
    int streamIndex;
    int channels;
    /**
     * The resampler writes one channel for a mono source and two for any other layout.
     */
    int outChannels;
    /**
     * startTime is in the stream's time base; frameCount is in 44100-Hz frames.
     */
    long startTime;
    long frameCount;

    /**
     * Interleaved stereo, with room for 2 × CHUNK frames at first; it grows in append.
     */
    float[] fifo = new float[CHUNK * 4];
    int fifoFrames;
    long fifoStart;
    /**
     * Decoded frames before this frame time are discarded.
     */
    long dropUntil;
    /**
     * While needTime is true, the next decoded frame sets fifoStart from its timestamp.
     */
    boolean needTime;
    /**
     * inputDone means the decoder will give no more; flushed means the null packet has been sent.
     */
    boolean inputDone;
    boolean flushed;
    boolean endOfStream;

    /**
     * Frame time and length of the chunk last returned.
     */
    long sampleTime;
    int chunkFrames = CHUNK;

    public FFMediaExtractor(int id, int mode) {
        this.id = id;
        this.mode = mode;
    }

    public synchronized void setDataSource(String path) throws IOException {

        // Any open file is closed first; after an IOException everything is released again.
        release();
        this.format = new AVFormatContext(null);

        if (avformat_open_input(this.format, path, null, null) < 0) {
            this.format = null;
            throw new IOException("Cannot open " + path);
        }
        if (avformat_find_stream_info(this.format, (PointerPointer) null) < 0
                || (this.streamIndex = av_find_best_stream(this.format, AVMEDIA_TYPE_AUDIO, -1, -1, (AVCodec) null, 0)) < 0) {
            release();
            throw new IOException("No audio in " + path);
        }

        this.stream = this.format.streams(this.streamIndex);
        AVCodec codec = avcodec_find_decoder(this.stream.codecpar().codec_id());
        this.decoder = avcodec_alloc_context3(codec);
        avcodec_parameters_to_context(this.decoder, this.stream.codecpar());
        // Without the packet time base the MP3 decoder cannot place its frames after skipping
        // the encoder delay.
        this.decoder.pkt_timebase(this.stream.time_base());

        if (codec == null || avcodec_open2(this.decoder, codec, (AVDictionary) null) < 0) {
            release();
            throw new IOException("No decoder for " + path);
        }

        this.channels = this.decoder.ch_layout().nb_channels();
        this.outChannels = this.channels == 1 ? 1 : 2;
        // An unknown start time counts as 0.
        this.startTime = this.stream.start_time() == AV_NOPTS_VALUE ? 0 : this.stream.start_time();
        // Falls back to the container duration in AV_TIME_BASE units. For example 180,000,000 ×
        // 44100 / 1,000,000 = 7,938,000 frames.
        this.frameCount = this.stream.duration() != AV_NOPTS_VALUE
                ? av_rescale_q(this.stream.duration(), this.stream.time_base(), FRAME_BASE)
                : this.format.duration() * RATE / AV_TIME_BASE;
        this.packet = av_packet_alloc();
        this.frame = av_frame_alloc();
        this.sampleTime = 0;
        this.chunkFrames = CHUNK;
        // The first read then starts at frame 0.
        seek(0);
    }

    public long getFrameCount() {
        return this.frameCount;
    }

    public double getFrameDuration() {
        return 1.0 / RATE;
    }

    public int getSampleRate() {
        return RATE;
    }

    public double getDurationSeconds() {
        return (double) this.frameCount / RATE;
    }

    public boolean isStereo() {
        return this.channels > 1;
    }

    /**
     * The next read returns the chunk holding the frame.
     */
    public synchronized void seekTo(long frame, int ctx) {
        // Frame 5000 gives 5000 / 2048 × 2048 = 4096, and negative frames count as 0.
        seek(Math.max(0, frame) / CHUNK * CHUNK);
    }

    /**
     * The next read returns the chunk after the one holding the frame.
     */
    public synchronized void resumeAt(long frame, int ctx) {
        // Frame 5000 gives 4096 + 2048 = 6144.
        seek(Math.max(0, frame) / CHUNK * CHUNK + CHUNK);
    }

    /**
     * Start of the last chunk read.
     */
    public long getSampleTime(int ctx) {
        return this.sampleTime;
    }

    public int getChunkDuration() {
        return this.chunkFrames;
    }

    /**
     * Frames read so far, in seconds: the end of the last chunk read.
     */
    public double getPositionSeconds() {
        return (double) (this.sampleTime + this.chunkFrames) / RATE;
    }

    public boolean isEndOfStream() {
        return this.endOfStream;
    }

    public boolean hasPendingSamples() {
        return false;
    }

    public float[] readPendingSamples(int ctx) {
        return null;
    }

    public float[] getAltSamples() {
        return null;
    }

    public float[] readStereo(int ctx) {
        return readSamples(ctx);
    }

    public float[] readMono(int ctx) {
        // Averages left and right per frame; since a mono source was duplicated, this gives back
        // its samples.
        float[] stereo = readSamples(ctx);
        if (stereo == null) {
            return null;
        }
        float[] mono = new float[stereo.length / 2];
        for (int i = 0; i < mono.length; i++) {
            mono[i] = (stereo[2 * i] + stereo[2 * i + 1]) * 0.5f;
        }
        return mono;
    }

    /**
     * The next chunk, or null with isEndOfStream() true once the track is read out. The last
     * chunk may be shorter; nothing past the stream's duration is handed out.
     */
    public synchronized float[] readSamples(int ctx) {

        if (this.format == null) {
            this.endOfStream = true;
            return null;
        }

        while (this.fifoFrames < CHUNK && !this.inputDone) {
            decode();
        }

        // Never more than the frames left before frameCount. With frameCount 10000, fifoStart 8192
        // and 2048 frames held, n is 1808 and the rest is withheld.
        int n = (int) Math.max(0, Math.min(Math.min(this.fifoFrames, CHUNK), this.frameCount - this.fifoStart));

        if (n == 0) {
            this.endOfStream = true;
            return null;
        }

        float[] chunk = Arrays.copyOf(this.fifo, n * 2);
        // The frames still held move to the front of the fifo.
        System.arraycopy(this.fifo, n * 2, this.fifo, 0, (this.fifoFrames - n) * 2);
        this.fifoFrames -= n;
        this.sampleTime = this.fifoStart;
        this.chunkFrames = n;
        this.fifoStart += n;

        return chunk;
    }

    public synchronized void release() {
        if (this.swr != null) {
            swr_free(this.swr);
            this.swr = null;
        }
        if (this.decoder != null) {
            avcodec_free_context(this.decoder);
            this.decoder = null;
        }
        if (this.format != null) {
            avformat_close_input(this.format);
            this.format = null;
        }
        if (this.packet != null) {
            av_packet_free(this.packet);
            this.packet = null;
        }
        if (this.frame != null) {
            av_frame_free(this.frame);
            this.frame = null;
        }
        // A read after release finds no file and reports the end.
        this.endOfStream = true;
    }

    /**
     * Seeks PREROLL frames early (MP3's bit reservoir needs the frames before), then drops what
     * lies before the target as it is decoded.
     */
    private void seek(long target) {

        if (this.format == null) {
            return;
        }

        // The seek aims PREROLL frames early, clamped at 0, in the stream's time base. Target
        // 20480 aims at frame 15872, while 4096 aims at 0.
        long ts = av_rescale_q(Math.max(0, target - PREROLL), FRAME_BASE, this.stream.time_base()) + this.startTime;
        // The maximum timestamp ts makes the demuxer land at or before ts.
        avformat_seek_file(this.format, this.streamIndex, Long.MIN_VALUE, ts, ts, 0);
        // Decoded frames from the old position are discarded.
        avcodec_flush_buffers(this.decoder);

        if (this.swr != null) {
            swr_free(this.swr);
        }
        AVChannelLayout layout = new AVChannelLayout();
        av_channel_layout_default(layout, this.outChannels);
        // A fresh resampler per seek keeps samples from the old position out of the fifo. It
        // converts the decoder's layout, format and rate to interleaved float at 44100 Hz.
        this.swr = new SwrContext(null);
        swr_alloc_set_opts2(this.swr, layout, AV_SAMPLE_FMT_FLT, RATE, this.decoder.ch_layout(),
                this.decoder.sample_fmt(), this.decoder.sample_rate(), 0, null);
        swr_init(this.swr);

        this.fifoFrames = 0;
        // fifoStart holds the target only until the first decoded timestamp replaces it.
        this.fifoStart = target;
        this.dropUntil = target;
        this.needTime = true;
        this.inputDone = false;
        this.flushed = false;
        this.endOfStream = false;
    }

    /**
     * Decodes one more frame into the fifo, feeding a packet when the decoder asks for one.
     */
    private void decode() {

        int result = avcodec_receive_frame(this.decoder, this.frame);

        if (result == 0) {
            if (this.needTime) {
                this.needTime = false;
                long pts = this.frame.best_effort_timestamp();
                if (pts != AV_NOPTS_VALUE) {
                    this.fifoStart = av_rescale_q(pts - this.startTime, this.stream.time_base(), FRAME_BASE);
                }
                // Chunks stay on the grid even when the decoder starts past the target.
                this.dropUntil = Math.max(this.dropUntil, (this.fifoStart + CHUNK - 1) / CHUNK * CHUNK);
            }
            append(this.frame.extended_data(), this.frame.nb_samples());
        } else if (result == AVERROR_EOF) {
            // What the resampler still holds.
            append(null, 0);
            this.inputDone = true;
        } else if (av_read_frame(this.format, this.packet) < 0) {
            if (!this.flushed) {
                this.flushed = true;
                avcodec_send_packet(this.decoder, (AVPacket) null);
            } else {
                this.inputDone = true;
            }
        } else {
            if (this.packet.stream_index() == this.streamIndex) {
                avcodec_send_packet(this.decoder, this.packet);
            }
            // Packets of other streams are dropped, and every packet is unreferenced.
            av_packet_unref(this.packet);
        }
    }

    private void append(PointerPointer input, int samples) {

        // The resampler's upper bound for this input, plus a margin.
        int room = swr_get_out_samples(this.swr, samples) + 16;

        if (this.converted == null || this.converted.capacity() < (long) room * this.outChannels) {
            this.converted = new FloatPointer((long) room * this.outChannels);
            // A one-element array of pointers; the plain constructor would cast instead.
            this.convertedPlanes = new PointerPointer<FloatPointer>(new FloatPointer[]{this.converted});
        }

        // Null input with 0 samples flushes what the resampler holds.
        int got = swr_convert(this.swr, this.convertedPlanes, room, input, samples);

        if (got <= 0) {
            return;
        }
        if ((this.fifoFrames + got) * 2 > this.fifo.length) {
            // Grows to twice the space now needed.
            this.fifo = Arrays.copyOf(this.fifo, (this.fifoFrames + got) * 4);
        }

        int at = this.fifoFrames * 2;
        if (this.outChannels == 2) {
            this.converted.get(this.fifo, at, got * 2);
        } else {
            for (int i = 0; i < got; i++) {
                this.fifo[at + 2 * i] = this.fifo[at + 2 * i + 1] = this.converted.get(i);
            }
        }
        this.fifoFrames += got;

        // Drop what lies before the seek target.
        int drop = (int) Math.min(this.fifoFrames, Math.max(0, this.dropUntil - this.fifoStart));
        if (drop > 0) {
            System.arraycopy(this.fifo, drop * 2, this.fifo, 0, (this.fifoFrames - drop) * 2);
            this.fifoFrames -= drop;
            this.fifoStart += drop;
        }
    }
}
