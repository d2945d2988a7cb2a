package source;

/** Several loaders that load as one. */
public final class CombinedLoader implements BufferedLoader {

    public final int kind;

    public final BufferedLoader[] loaders;

    public CombinedLoader(int kind, BufferedLoader[] loaders) {
        this.kind = kind;
        this.loaders = loaders;
    }
}
