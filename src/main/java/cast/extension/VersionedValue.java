/*
 * Immutable state swapped whole by AsyncValueCache; the timestamp holds what the caller passes,
 * milliseconds from publish.
 */
package cast.extension;

public final class VersionedValue {
   public final long version;
   public final Object value;
   public final long timestampNanos;

   public VersionedValue(long version, long timestamp, Object value) {
      this.version = version;
      this.value = value;
      this.timestampNanos = timestamp;
   }
}
