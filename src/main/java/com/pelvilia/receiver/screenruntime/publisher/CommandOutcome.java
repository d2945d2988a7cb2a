/*
 * Two-value enum that tells an EXECUTED command from a REPLAYED one.
 */
package com.pelvilia.receiver.screenruntime.publisher;

public enum CommandOutcome {
    EXECUTED,
    REPLAYED
}
