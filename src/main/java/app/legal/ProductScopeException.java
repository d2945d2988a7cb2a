/*
 * Unchecked exception with a fixed message for a product scope mismatch; handlers for
 * IllegalArgumentException also catch it.
 */
package app.legal;

public final class ProductScopeException extends IllegalArgumentException {
    public ProductScopeException() {
        super("product scope mismatch");
    }
}
