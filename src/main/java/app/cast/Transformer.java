/*
 * Single-method mapping from one IdSequence to another, usable as a lambda.
 */
package app.cast;

public interface Transformer {
    IdSequence apply(IdSequence idSequence);
}
