// Stand-in for ExoPlayer's Matroska track entry under this build's short name j0.b_2 (ExoPlayer is not
// served by any registry here): the fields that the project's element handlers (exolegacy
// CastReceiverSupport) set and read, written from those callers.
package j0;

import app.output.PacketSink;
import extractor.ConnectionTarget;

public class b_2 {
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
