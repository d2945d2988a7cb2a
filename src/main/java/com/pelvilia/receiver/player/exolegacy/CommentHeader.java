package com.pelvilia.receiver.player.exolegacy;

/**
 * A Vorbis comment header: the "KEY=value" comments it carries, in stream order
 * (LegacyMediaUtils.readVorbisCommentHeader).
 */
public final class CommentHeader {
    public final String[] comments;

    public CommentHeader(String[] comments) {
        this.comments = comments;
    }
}
