package feature;

/**
 * Stand-in for the WebView support library's feature handle (not served by a registry): one
 * named WebView capability. Called members only.
 */
public interface Feature {
}
