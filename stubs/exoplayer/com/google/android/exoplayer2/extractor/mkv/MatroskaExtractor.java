// Stand-in for ExoPlayer's Matroska extractor (ExoPlayer is not served by any registry here): only
// the state and the members that the project's element handlers (exolegacy
// CastReceiverSupport.parseMatroskaElement / parseMatroskaIntegerElement) use, written from those
// callers. The EBML reader that would drive the handlers is not part of this stand-in.
package com.google.android.exoplayer2.extractor.mkv;

import android.util.SparseArray;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;
import java.util.Arrays;

import app.castplayer.ByteHolder;
import app.ebml.VarintReader;
import app.output.PacketSink;
import extractor.ConnectionTarget;

public class MatroskaExtractor {

    /** A growing list of longs (cue times, cue cluster positions). */
    public static final class LongList {
        public long[] values = new long[32];
        public int size;

        public void a(long value) {
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = value;
        }
    }

    /**
     * ExoPlayer's Matroska track entry: the fields that the project's element handlers (exolegacy
     * CastReceiverSupport) set and read, written from those callers.
     */
    public static class Track {
        /** Codec id (e.g. "V_VP9"), track number, type (1 video, 2 audio), default duration (ns). */
        public String b;
        public int c;
        public int d;
        public int e;
        /** Max block-additional id and block-additional id type (fourcc). */
        public int f;
        public int g;
        /** Header stripping bytes, crypto data, codec private data, projection private data. */
        public byte[] i;
        public ConnectionTarget j;
        public byte[] k;
        public byte[] v;
        /** Width, height, display width, height and unit. */
        public int m = -1;
        public int n = -1;
        public int o = -1;
        public int p = -1;
        public int q;
        /** Projection type, stereo mode. */
        public int r = -1;
        public int w = -1;
        /** Colour: present, space, transfer, range, max content and frame-average luminance. */
        public boolean x;
        public int y = -1;
        public int z = -1;
        public int A = -1;
        public int B = 1000;
        public int C = 200;
        /** Dolby Vision configuration record. */
        public byte[] N;
        /** Channel count, audio bit depth, codec delay and seek pre-roll (ns). */
        public int O = 1;
        public int P = -1;
        public long R;
        public long S;
        /** Forced and default flags. */
        public boolean U;
        public boolean V = true;
        /** The track's output. */
        public PacketSink X;
    }

    /** Tracks by track number. */
    public final SparseArray<Track> c = new SparseArray<>();
    public final VarintReader b = new VarintReader();
    /** The track entry being read, null outside a TrackEntry. */
    public Track u;
    /** 4-byte scratch for seek ids; block header scratch; block-additional data. */
    public final ByteHolder i_2 = new ByteHolder(4);
    public final ByteHolder g = new ByteHolder(4);
    public final ByteHolder n = new ByteHolder();

    /** Segment content position, timecode scale (ns per tick, unset until read), duration. */
    public long q = -1L;
    public long r = -9223372036854775807L;
    public long R;
    /** Seek entry id and position. */
    public int w;
    public long x = -1L;
    /** Cue times (us) and cue cluster positions; null outside Cues. */
    public LongList C;
    public LongList D;
    public boolean E;
    public boolean Q;
    /** Cluster timecode (us). */
    public long B;
    /** Block state (0 track number, 1 header, 2 samples), track number and its varint length. */
    public int G_3;
    public int M;
    public int N;
    /** Block duration, block time (us), flags, lace count, lace index, lace sizes, additional id. */
    public long I = -9223372036854775807L;
    public long H;
    public int O;
    public int K;
    public int J;
    public int[] L;
    public int P;

    /** Requires an element to be read inside Cues. */
    public void a(int id) throws ParserException {
        if (C == null || D == null) {
            throw ParserException.a("Element " + id + " must be in a Cues", null);
        }
    }

    /** Requires an element to be read inside a TrackEntry. */
    public void b(int id) throws ParserException {
        if (u == null) {
            throw ParserException.a("Element " + id + " must be in a TrackEntry", null);
        }
    }

    /** Reads block header bytes into g until it holds requiredLength of them. */
    public void e(ExtractorInput input, int requiredLength) throws IOException {
        if (g.limit >= requiredLength) {
            return;
        }
        if (g.data.length < requiredLength) {
            g.ensureCapacity(Math.max(g.data.length * 2, requiredLength));
        }
        input.S(g.data, g.limit, requiredLength - g.limit);
        g.setLimit(requiredLength);
    }

    /** Scales a timecode in ticks to microseconds by the timecode scale. */
    public long g(long timecode) throws ParserException {
        if (r == -9223372036854775807L) {
            throw ParserException.a("Can't scale timecode prior to timecodeScale being set.", null);
        }
        if (r % 1000L == 0L) {
            return timecode * (r / 1000L);
        }
        return (long) ((double) timecode * r / 1000.0);
    }

    /** Writes one sample of size bytes from input to the track's output; the bytes written. */
    public int h(ExtractorInput input, Track track, int size, boolean isBlockGroup) throws IOException {
        int written = 0;
        while (written < size) {
            written += track.X.readSampleData(input, size - written, false);
        }
        return written;
    }

    /** Commits the sample just written to the track's output. */
    public void c(Track track, long timeUs, int flags, int size, int offset) {
        track.X.sampleMetadata(timeUs, track.j != null ? flags | 0x40000000 : flags, size, offset, track.j);
    }
}
