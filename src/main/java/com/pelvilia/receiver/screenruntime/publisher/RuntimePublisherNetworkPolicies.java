package com.pelvilia.receiver.screenruntime.publisher;

import app.update.HostPolicy;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Network policy used by the runtime Publisher.
 */
public abstract class RuntimePublisherNetworkPolicies {
    /** Allowed Publisher host and HTTP methods. */
    public static final HostPolicy policy = new HostPolicy(
            "runtime-publisher",
            new LinkedHashSet<>(Collections.singletonList("api.publisher.example")),
            Collections.<String>emptySet(),
            new LinkedHashSet<>(Arrays.asList("GET", "POST")),
            64 * 1024);
}
