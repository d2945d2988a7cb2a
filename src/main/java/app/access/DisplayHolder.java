package app.access;

import com.pelvilia.receiver.screenruntime.display.RuntimeSurfaceEngine;

/** Holds the runtime surface engine that projects views and resolves route authority. */
public final class DisplayHolder {
    public final RuntimeSurfaceEngine display;

    public DisplayHolder(RuntimeSurfaceEngine display) {
        this.display = display;
    }
}
