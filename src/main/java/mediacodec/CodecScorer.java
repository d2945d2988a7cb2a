package mediacodec;

/** Scores a codec (a CodecInfo) for a format; higher is preferred, 0 means unusable. */
public interface CodecScorer {

    int score(Object codecInfo);
}
