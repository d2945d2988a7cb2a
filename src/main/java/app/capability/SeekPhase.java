/*
 * The two phases of a seek; confirmSeek tags its results SEEK_CONFIRMED.
 */
package app.capability;

public enum SeekPhase
{
  SEEK_REQUESTED,  SEEK_CONFIRMED;
  private SeekPhase() {}
}
