/*
 * Origin of a seek; UNKNOWN is SeekTracker's default and what evaluateSeek reports when no recent
 * request applies.
 */
package app.capability;

public enum SeekSource
{
  LOCAL_UI,  TOUCH_UI,  DLNA_SEEK,  ROUTE_RESTORE,  UNKNOWN;
  private SeekSource() {}
}
