/*
 * Immutable prebuilt 200 JSON response plus the status and time used for freshness checks; the
 * field takes snapshotTime while the header reports the snapshotTimeMs argument.
 */
package cast.extension;

import http.AppInfo;

public final class DiagnosticSnapshot {
   public final long snapshotTimeMs;
   public final String body;
   public final int status;

   public DiagnosticSnapshot(int status, String json, long dropped, long snapshotTime, long snapshotTimeMs) {
      this.snapshotTimeMs = snapshotTime;
      this.status = status;
      AppInfo response = AppInfo.ok("application/json; charset=utf-8", json);
      response.addHeader("X-Diagnostics-Snapshot-Time-Ms", Long.toString(snapshotTimeMs));
      response.addHeader("X-Diagnostics-Dropped", Long.toString(dropped));
      this.body = response.build();
   }
}
