// Stand-in for ExoPlayer's com.google.android.exoplayer2.source.rtsp.b_2 (ExoPlayer is not served by any registry here):
// only the members this project calls, written from its callers. This is the RTSP client's message
// sender: it numbers requests (CSeq), keeps them pending until answered and writes them on the channel.
package com.google.android.exoplayer2.source.rtsp;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class b_2 {

    /** Method names by method number (1 ANNOUNCE ... 12 TEARDOWN). */
    static final String[] METHOD_NAMES = {"", "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    /** The next CSeq. */
    public int a;
    public final c_2 c;
    public RtspRequest lastRequest;

    public b_2(c_2 client) {
        this.c = client;
    }

    /** Builds a request with the common headers (CSeq, User-Agent, Session) and the given ones. */
    public RtspRequest a(int method, String sessionId, Map<String, String> headers, Uri uri) {
        Map<String, String> all = new LinkedHashMap<>();
        all.put("CSeq", String.valueOf(a++));
        if (c.D != null) {
            all.put("User-Agent", c.D);
        }
        if (sessionId != null) {
            all.put("Session", sessionId);
        }
        all.putAll(headers);
        return new RtspRequest(uri, method, all, "");
    }

    /** retryLastRequest: sends the last request again under a new CSeq. */
    public void b() {
        if (lastRequest != null) {
            Map<String, String> headers = new LinkedHashMap<>(lastRequest.headers);
            headers.remove("CSeq");
            headers.remove("User-Agent");
            headers.remove("Session");
            d(a(lastRequest.method, c.N, headers, lastRequest.uri));
        }
    }

    /** sendOptionsRequest. */
    public void c(Uri uri, String sessionId) {
        d(a(4, sessionId, Collections.emptyMap(), uri));
    }

    /** Sends request and keeps it pending under its CSeq. */
    public void d(RtspRequest request) {
        int cseq = Integer.parseInt(request.headers.get("CSeq"));
        c_2.c(c).put(cseq, request);
        lastRequest = request;
        List<String> lines = new ArrayList<>();
        lines.add(METHOD_NAMES[request.method] + " " + request.uri + " RTSP/1.0");
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            lines.add(header.getKey() + ": " + header.getValue());
        }
        lines.add("");
        lines.add(request.body);
        c_2.e(c, lines);
        c.L.b(lines);
    }
}
