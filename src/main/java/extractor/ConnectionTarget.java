package extractor;

/**
 * The crypto data that ends an encrypted sample on a track output (app.output.PacketSink);
 * null stands for a clear sample. Outputs here pass it on unread.
 */
public final class ConnectionTarget {
}
