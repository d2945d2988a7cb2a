/*
 * Three-state enum: UNCONFIGURED, CURRENT or REFRESHED, with no behavior attached.
 */
package com.pelvilia.receiver.screenruntime.publisher;

public enum RefreshState {
    UNCONFIGURED,
    CURRENT,
    REFRESHED
}
