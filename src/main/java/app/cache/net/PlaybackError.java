/*
 * Immutable playback error whose constructor normalizes its input: code 0 becomes 1, a null
 * message becomes empty, and a null category becomes UNKNOWN. The detail is kept as given. The
 * create factory fixes code 3, an empty detail and retryable true.
 */
package app.cache.net;

import app.capability.MediaType;

public final class PlaybackError {
    public static final PlaybackError DEFAULT = new PlaybackError(1, "", MediaType.UNKNOWN, "", false);
    public final int code; public final String message; public final MediaType category; public final String detail; public final boolean retryable;
    public PlaybackError(int c,String m,MediaType s,String b,boolean r){code=c==0?1:c;message=m==null?"":m;category=s==null?MediaType.UNKNOWN:s;detail=b;retryable=r;}
    public static PlaybackError create(String m,MediaType s){return new PlaybackError(3,m,s,"",true);}
}
