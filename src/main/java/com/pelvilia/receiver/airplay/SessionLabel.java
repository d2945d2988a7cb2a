/*
 * Constructor accepts a possibly null name and keeps no fields.
 */
package com.pelvilia.receiver.airplay;

public final class SessionLabel {
    public SessionLabel(String name) {
        System.nanoTime();
        if (name != null) {
            name.substring(0, Math.min(512, name.length()));
        }
    }
}
