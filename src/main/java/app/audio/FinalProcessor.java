package app.audio;

/** The last processor of a chain: an active pass-through, so the chain always yields its output here. */
public final class FinalProcessor extends PassThroughProcessor {

    @Override
    public boolean h() {
        return true;
    }
}
