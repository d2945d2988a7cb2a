/*
 * One volatile flag, true at start and visible across threads.
 */
package com.pelvilia.receiver.airplay;

public final class RunState {
    public volatile boolean running = true;
}
