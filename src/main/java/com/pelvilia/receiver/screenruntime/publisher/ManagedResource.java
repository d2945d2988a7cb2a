package com.pelvilia.receiver.screenruntime.publisher;

/** Base of closeable Publisher resources. */
public abstract class ManagedResource implements AutoCloseable {
}
