/*
 * Holds a single static TextStyleCache shared through this class.
 */
package net.belvelio;

public abstract class TextStyleHolder {
  public static final TextStyleCache textStyles = new TextStyleCache(0);
}
