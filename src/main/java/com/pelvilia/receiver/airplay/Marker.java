package com.pelvilia.receiver.airplay;

/**
 * Empty interface that declares no members.
 */
public interface Marker {
}
