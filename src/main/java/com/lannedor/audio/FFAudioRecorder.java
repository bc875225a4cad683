/*
 * start opens the file and builds the encoder, one reusable frame and packet, and a resampler that
 * turns caller samples into the encoder's format. Each write copies a block into native memory.
 * convert then takes whole encoder frames out of the resampler and hands them to encode, which
 * stamps each frame with a running sample count and writes the resulting packets. stop flushes the
 * resampler, then the encoder, writes the trailer and releases everything. A non-null swr marks an
 * open recording; writes before start or after stop do nothing.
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
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.ShortPointer;

/**
 * Writes interleaved stereo to a file with FFmpeg. The container follows the path's extension and
 * the codec is the container's own: AAC for .m4a, 16-bit PCM for .wav, MP3 for .mp3. Format 0
 * takes float samples, any other 16-bit samples.
 */
public class FFAudioRecorder {

    int id;

    AVFormatContext output;
    AVCodecContext encoder;
    AVStream stream;
    SwrContext swr;
    AVFrame frame;
    AVPacket packet;
    Pointer input;
    /**
     * input is the native copy of the latest write; inputPlanes wraps it for the resampler.
     */
    PointerPointer<Pointer> inputPlanes;
    /**
     * Samples per encoder frame; nextPts counts samples written, for timestamps.
     */
    int frameSize;
    long nextPts;

    public FFAudioRecorder(int id) {
        this.id = id;
    }

    /**
     * Returns 1 when the file is open for writing, a negative value when not.
     */
    public synchronized int start(int chunkFrames, String path, int sampleRate, int format, int bitrateKbps) {

        // Any earlier recording is closed first, so start can be called again.
        release();
        this.output = new AVFormatContext(null);

        // With no format name given, the container is guessed from the path.
        if (avformat_alloc_output_context2(this.output, null, null, path) < 0) {
            this.output = null;
            return -1;
        }

        AVCodec codec = avcodec_find_encoder(this.output.oformat().audio_codec());

        if (codec == null) {
            release();
            return -1;
        }

        this.stream = avformat_new_stream(this.output, null);
        this.encoder = avcodec_alloc_context3(codec);
        this.encoder.sample_rate(sampleRate);
        av_channel_layout_default(this.encoder.ch_layout(), 2);
        // The encoder's first listed sample format; the resampler converts into it.
        this.encoder.sample_fmt(codec.sample_fmts().get(0));
        // For example 192 kbps gives 192000 bit/s.
        this.encoder.bit_rate(bitrateKbps * 1000L);
        // A time base of one sample, so timestamps count samples.
        this.encoder.time_base(av_make_q(1, sampleRate));

        if ((this.output.oformat().flags() & AVFMT_GLOBALHEADER) != 0) {
            this.encoder.flags(this.encoder.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
        }

        AVIOContext io = new AVIOContext(null);

        // Opens the encoder, copies its settings to the stream and opens the file. Any failure
        // frees everything built so far.
        if (avcodec_open2(this.encoder, codec, (AVDictionary) null) < 0
                || avcodec_parameters_from_context(this.stream.codecpar(), this.encoder) < 0
                || avio_open(io, path, AVIO_FLAG_WRITE) < 0) {
            release();
            return -1;
        }

        // Attaching the IO context lets release close the file.
        this.output.pb(io);
        // avformat_write_header may replace the stream's time base, which is why encode rescales
        // every packet.
        this.stream.time_base(this.encoder.time_base());

        if (avformat_write_header(this.output, (AVDictionary) null) < 0) {
            release();
            return -1;
        }

        // For example an encoder frame size of 1024 is kept, while 0 falls back to chunkFrames.
        this.frameSize = this.encoder.frame_size() > 0 ? this.encoder.frame_size() : chunkFrames;
        this.frame = av_frame_alloc();
        this.frame.nb_samples(this.frameSize);
        this.frame.format(this.encoder.sample_fmt());
        this.frame.sample_rate(sampleRate);
        av_channel_layout_default(this.frame.ch_layout(), 2);
        av_frame_get_buffer(this.frame, 0);
        this.packet = av_packet_alloc();
        this.nextPts = 0;

        // The resampler only converts the sample format; it also holds what has not made a
        // whole frame yet.
        AVChannelLayout stereo = new AVChannelLayout();
        av_channel_layout_default(stereo, 2);
        this.swr = new SwrContext(null);
        // Both sides are stereo at the same rate. The input is interleaved float for format 0 and
        // interleaved 16-bit otherwise.
        swr_alloc_set_opts2(this.swr, stereo, this.encoder.sample_fmt(), sampleRate, stereo,
                format == 0 ? AV_SAMPLE_FMT_FLT : AV_SAMPLE_FMT_S16, sampleRate, 0, null);
        swr_init(this.swr);

        return 1;
    }

    public synchronized void write(float[] samples) {
        if (this.swr != null) {
            // A new native buffer is made when the last write used shorts or was smaller.
            if (!(this.input instanceof FloatPointer) || this.input.capacity() < samples.length) {
                setInput(new FloatPointer(samples.length));
            }
            ((FloatPointer) this.input).put(samples);
            convert(samples.length / 2);
        }
    }

    public synchronized void write(short[] samples) {
        if (this.swr != null) {
            if (!(this.input instanceof ShortPointer) || this.input.capacity() < samples.length) {
                setInput(new ShortPointer(samples.length));
            }
            ((ShortPointer) this.input).put(samples);
            convert(samples.length / 2);
        }
    }

    /**
     * Writes what is held, then the trailer, and closes the file.
     */
    public synchronized void stop() {
        if (this.swr != null) {
            int got;
            // With no input, the resampler hands out what it still holds, up to one frame at a
            // time. The last frame may be shorter.
            while ((got = swr_convert(this.swr, this.frame.extended_data(), this.frameSize, (PointerPointer) null, 0)) > 0) {
                this.frame.nb_samples(got);
                encode(this.frame);
            }
            // A null frame makes the encoder emit its remaining packets.
            encode(null);
            av_write_trailer(this.output);
        }
        release();
    }

    /**
     * Each part is freed once and set to null, so a second call does nothing.
     */
    public synchronized void release() {
        if (this.swr != null) {
            swr_free(this.swr);
            this.swr = null;
        }
        if (this.encoder != null) {
            avcodec_free_context(this.encoder);
            this.encoder = null;
        }
        if (this.output != null) {
            // pb is set only once avio_open has succeeded, so the file is closed only when it was
            // opened.
            if (this.output.pb() != null && !this.output.pb().isNull()) {
                avio_closep(this.output.pb());
            }
            avformat_free_context(this.output);
            this.output = null;
        }
        if (this.frame != null) {
            av_frame_free(this.frame);
            this.frame = null;
        }
        if (this.packet != null) {
            av_packet_free(this.packet);
            this.packet = null;
        }
    }

    private void setInput(Pointer buffer) {
        this.input = buffer;
        // A one-element array of pointers; the plain constructor would cast instead.
        this.inputPlanes = new PointerPointer<Pointer>(new Pointer[]{buffer});
    }

    /**
     * Hands the frames to the resampler without taking any out, then encodes every whole frame
     * it holds.
     */
    private void convert(int frames) {
        // With no output space given, the resampler keeps every converted sample.
        swr_convert(this.swr, (PointerPointer) null, 0, this.inputPlanes, frames);
        // swr_get_out_samples with 0 input tells how many samples are ready to take out.
        while (swr_get_out_samples(this.swr, 0) >= this.frameSize) {
            // The encoder may still hold a reference to the frame's buffer, so it is made writable
            // before it is overwritten.
            av_frame_make_writable(this.frame);
            this.frame.nb_samples(swr_convert(this.swr, this.frame.extended_data(), this.frameSize, (PointerPointer) null, 0));
            encode(this.frame);
        }
    }

    private void encode(AVFrame samples) {
        if (samples != null) {
            samples.pts(this.nextPts);
            // After three 1024-sample frames, nextPts is 3072.
            this.nextPts += samples.nb_samples();
        }
        avcodec_send_frame(this.encoder, samples);
        // Every packet the encoder has ready is moved to the stream's time base and written
        // interleaved.
        while (avcodec_receive_packet(this.encoder, this.packet) == 0) {
            av_packet_rescale_ts(this.packet, this.encoder.time_base(), this.stream.time_base());
            this.packet.stream_index(this.stream.index());
            av_interleaved_write_frame(this.output, this.packet);
        }
    }
}
