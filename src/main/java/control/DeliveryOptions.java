package control;

/**
 * The settings a publisher delivery pump is built with. The pump reads none of them yet.
 */
public final class DeliveryOptions {
}
