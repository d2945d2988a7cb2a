/*
 * Mutable record of one admitted item: its lane or row, width offset, pixels-per-second speed,
 * admission time and expiry, all times in uptime milliseconds.
 */
package app.throttle;

import app.access.CastSessionOwner;

public final class ActiveEntry {
    public final CastSessionOwner item; public final int index; public float startOffset; public float velocity; public long startTime; public final long expiresAt; public float position;
    public ActiveEntry(CastSessionOwner item, int index, float startOffset, float velocity, long startTime, long expiresAt) {
        this.item = item;
        this.index = index;
        this.startOffset = startOffset;
        this.velocity = velocity;
        this.startTime = startTime;
        this.expiresAt = expiresAt;
        // Starts at zero; scroll admissions overwrite it with the scroll start position.
        position = 0f;
    }
}
