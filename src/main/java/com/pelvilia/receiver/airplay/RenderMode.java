/*
 * Names the two render modes, TEXTURE and COMPOSITOR.
 */
package com.pelvilia.receiver.airplay;

public enum RenderMode { TEXTURE, COMPOSITOR }
