/*
 * Declares one method, which Loader implements to throw a stored load error if there is one.
 */
package loader;

public interface ErrorThrower {
    void maybeThrowError();
}
