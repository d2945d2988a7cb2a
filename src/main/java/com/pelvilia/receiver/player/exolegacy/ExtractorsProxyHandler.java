/*
 * Backs java.lang.reflect.Proxy instances: each proxied call reaches invoke with its Method and
 * arguments. The mode chosen at construction decides whether the call is relayed to an EventSink
 * or answered with a new TsExtractor array. The TsExtractor constants and constructor are reached
 * through reflection, so a library that lacks them fails with the NoSuchField or NoSuchMethod
 * exceptions that invoke declares.
 */
package com.pelvilia.receiver.player.exolegacy;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * {@link InvocationHandler} for three kinds of proxy. Modes 0 and 1 forward calls to the
 * {@link EventSink} held by a {@link CastReceiverSupport}; any other mode answers as an
 * {@code ExtractorsFactory} that creates a single {@link TsExtractor}.
 */
public final class ExtractorsProxyHandler implements InvocationHandler {

    /** Mode 0: forwards calls through {@link EventSink#sendCall}. */
    static final int SYNC = 0;
    /** Mode 1: forwards calls through {@link EventSink#postCall}. */
    static final int ASYNC = 1;

    public final int mode;

    /**
     * In modes 0 and 1 this must be a CastReceiverSupport whose delegate is an EventSink, or the
     * casts in invoke throw ClassCastException. It is not read in other modes.
     */
    public final Object target;

    public ExtractorsProxyHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        switch (mode) {
            case SYNC:
            case ASYNC: {
                // equals, hashCode and toString go to CastReceiverSupport instead of being
                // forwarded to the sink.
                if (method.getDeclaringClass() == Object.class) {
                    return CastReceiverSupport.handleObjectMethod(proxy, method, args);
                }
                CastReceiverSupport support = (CastReceiverSupport) target;
                EventSink host = (EventSink) support.delegate;
                if (mode == SYNC) {
                    host.sendCall(method.getName(), args);
                } else {
                    host.postCall(method.getName(), args);
                }
                // Forwarded calls return null, so the proxied interface methods need void or
                // object return types. A primitive return type would make the proxy throw
                // NullPointerException.
                return null;
            }
            default: {
                // Proxy dispatches only hashCode, equals and toString from Object. Each is
                // answered here by identity, so equals is true only for the same proxy instance.
                if (method.getDeclaringClass() == Object.class) {
                    if ("toString".equals(method.getName())) {
                        return "LegacyHttpMpegTsExtractorsFactory";
                    }
                    if ("hashCode".equals(method.getName())) {
                        return System.identityHashCode(proxy);
                    }
                    if ("equals".equals(method.getName())) {
                        return args != null && args.length == 1 && proxy == args[0];
                    }
                }
                // Any other method, whatever its name or arguments, returns a new one-element
                // Extractor array.
                int flagAllowNonIdrKeyframes;
                int flagDetectAccessUnits;
                int tsExtractorModes;
                int timestampSearchBytes;
                int extractorsFactoryTsFlags;
                tsExtractorModes = TsExtractor.class
                    .getField("MODE_MULTI_PMT")
                    .getInt(null);
                timestampSearchBytes = TsExtractor.class
                    .getField("DEFAULT_TIMESTAMP_SEARCH_BYTES")
                    .getInt(null);
                flagDetectAccessUnits = DefaultTsPayloadReaderFactory.class
                    .getField("FLAG_DETECT_ACCESS_UNITS")
                    .getInt(null);
                flagAllowNonIdrKeyframes = DefaultTsPayloadReaderFactory.class
                    .getField("FLAG_ALLOW_NON_IDR_KEYFRAMES")
                    .getInt(null);
                // Bitwise OR so that both payload-reader flags apply together.
                extractorsFactoryTsFlags = flagDetectAccessUnits | flagAllowNonIdrKeyframes;
                // TsExtractor's three-int constructor takes the mode, the default payload reader
                // flags and the timestamp search bytes, in that order.
                Object tsExtractor = TsExtractor.class
                    .getConstructor(int.class, int.class, int.class)
                    .newInstance(tsExtractorModes,
                        extractorsFactoryTsFlags,
                        timestampSearchBytes);
                // Array.newInstance builds a real Extractor[] rather than an Object[], so the
                // result fits an Extractor[] return type.
                Object extractors = Array.newInstance(Extractor.class, 1);
                Array.set(extractors, 0, tsExtractor);
                return extractors;
            }
        }
    }
}
