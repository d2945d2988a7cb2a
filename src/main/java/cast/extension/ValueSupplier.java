/*
 * Callback that produces a value; AsyncValueCache is given SessionDiagnostics as one.
 */
package cast.extension;

public interface ValueSupplier {
   Object supply();
}
