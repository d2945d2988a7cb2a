/*
 * Runs a mirroring receiver session on its own network thread, driving a native handle through
 * NativeAirPlay. The constructor validates and copies the identity keys, then starts that thread
 * in runSession. runSession configures the native side, starts an mDNS publication and a
 * ControllerRouter worker, and loops over native events until close is requested. Other threads
 * reach the loop through queues, atomics and volatile fields such as surface requests, the pending
 * name, geometry and the discovery refresh flag, each followed by signalWake so a waiting loop
 * resumes. Teardown releases the publication, worker, playback queue and native handle in that
 * order, then waits for the codec thread and publication to finish before marking the device
 * released.
 */
package com.pelvilia.receiver.airplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.view.Surface;

import app.access.CastSessionOwner;
import app.cache.net.DisplayInfo;
import app.mirror.AirPlayCommandQueue;
import cast.extension.ReceiverAdapter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

@TargetApi(19) public final class AirPlayReceiver implements AutoCloseable {
    private static final long IDLE_MS = 5;
    /**
     * NTP_UNIX is the number of seconds between the NTP epoch of 1900 and the Unix epoch of 1970.
     * The backoff between discovery retries is capped at 30 seconds.
     */
    private static final long NTP_UNIX = 2208988800L; private static final long MAX_DISCOVERY_RETRY_NS = 30_000_000_000L;
    /**
     * Native event buffers start at 16 KiB and may grow by doubling, but never beyond MAX_EVENT
     * bytes. A request for more than that aborts the session.
     */
    private static final int MAX_EVENT = 8_388_640; private static final int INITIAL_EVENT = 16_384;
    /**
     * Event type that is routed to the host Marker instead of the worker.
     */
    private static final int EVENT_HOST = 18;
    /**
     * Holds admission requests from grant, grantAudio, reject and end. With room for eight, an
     * offer on a full queue fails and the caller gets false.
     */
    public final ArrayBlockingQueue<SurfaceTarget> requests = new ArrayBlockingQueue<>(8);
    public final AtomicReference<String> pendingDeviceName = new AtomicReference<>();
    public final AtomicBoolean discoveryRefresh = new AtomicBoolean();
    /**
     * Native wake descriptor, -1 before creation and after closing. While it is -1, signalWake
     * only unparks the thread.
     */
    public int wakeFd = -1;
    public final AtomicLong pendingSurfaceSize = new AtomicLong();
    public final AtomicLong presentationToken = new AtomicLong();
    public final AtomicReference<GeometryInfo> pendingVideoLayout = new AtomicReference<>();
    public volatile boolean closeRequested, healthy, advertised, audioDisabled, productMapping, deviceReleased;
    public volatile long nativeHandle;
    public volatile long videoShape, fallbackShape, submittedFrames, writtenPcmFrames;
    public volatile long droppedLateVideoFrames, droppedLatePcmFrames;
    public volatile float outputVolume = 1;
    /**
     * activeGeneration is the handle of the last kind-1 request that native admission accepted.
     * confirmedGeneration is reset to 0 on each such admission and set only by confirmVisible for
     * that same handle.
     */
    public volatile long activeGeneration, confirmedGeneration;
    public volatile long measuredAvPhaseUs = Long.MIN_VALUE;
    public final AtomicLong lastPresentedUs = new AtomicLong(-1);
    public volatile long audioOutputResets;
    public volatile long audioFailures;
    public final AtomicReference<ClockSample> mediaProgressState =
            new AtomicReference<>(new ClockSample(0, false));
    public volatile SessionLabel audioFaultState;
    public volatile ColorInfo videoGeometryInfo;
    public final RenderMode renderMode;
    public final int maxFps;
    public final int maxWidth;
    public final int maxHeight;
    public final Marker host;
    public final PlaybackResource playback;
    public long lastSubmitUs;
    public volatile String status = "Starting", videoColor = "", lastSessionError="", lastDiscoveryError="";
    public final CastSessionOwner progressStats = new CastSessionOwner();
    public final CastSessionOwner terminalStats = new CastSessionOwner();
    public final AtomicLong rawEnvelopeDropped = new AtomicLong();
    public final Thread networkThread;

    /**
     * The shorter constructors fill in defaults and chain to the full one: compositor rendering,
     * 30 fps, an empty client name, 1920x1080 limits and an empty network user agent.
     */
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk){this(c,surface,name,priv,hw,psk,RenderMode.COMPOSITOR);}
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,RenderMode renderMode){this(c,surface,name,priv,hw,psk,renderMode,30);}
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,RenderMode renderMode,int maxFps){this(c,surface,name,priv,hw,psk,renderMode,maxFps,null);}
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,RenderMode renderMode,int maxFps,PlaybackResource playback){this(c,surface,name,priv,hw,psk,renderMode,maxFps,playback,null);}
    public AirPlayReceiver(Context c,String name,byte[] priv,byte[] hw,byte[] psk,Marker host){this(c,name,priv,hw,psk,host,null);}
    /**
     * Host-driven variants pass no surface and require a non-null host, because the full
     * constructor waives the surface check only when a host exists.
     */
    public AirPlayReceiver(Context c,String name,byte[] priv,byte[] hw,byte[] psk,Marker host,PlaybackResource playback){this(c,null,name,priv,hw,psk,RenderMode.COMPOSITOR,30,playback,Objects.requireNonNull(host));}
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,RenderMode renderMode,int maxFps,PlaybackResource playback,Marker host){this(c,surface,name,priv,hw,psk,renderMode,maxFps,playback,host,"");}
    public AirPlayReceiver(Context c,String name,byte[] priv,byte[] hw,byte[] psk,Marker host,PlaybackResource playback,String clientName){this(c,null,name,priv,hw,psk,RenderMode.COMPOSITOR,30,playback,Objects.requireNonNull(host),clientName);}
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,RenderMode renderMode,int maxFps,PlaybackResource playback,Marker host,String clientName){this(c,surface,name,priv,hw,psk,renderMode,maxFps,playback,host,clientName,1920,1080);}
    public AirPlayReceiver(Context c,String name,byte[] priv,byte[] hw,byte[] psk,Marker host,PlaybackResource playback,String clientName,int maxWidth,int maxHeight){this(c,null,name,priv,hw,psk,RenderMode.COMPOSITOR,30,playback,Objects.requireNonNull(host),clientName,maxWidth,maxHeight);}
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,RenderMode renderMode,int maxFps,PlaybackResource playback,Marker host,String clientName,int maxWidth,int maxHeight){this(c,surface,name,priv,hw,psk,renderMode,maxFps,playback,host,clientName,maxWidth,maxHeight,"");}
    public AirPlayReceiver(Context c,String name,byte[] priv,byte[] hw,byte[] psk,Marker host,
            PlaybackResource playback,String clientName,int maxWidth,int maxHeight,String networkUserAgent){
        this(c,null,name,priv,hw,psk,RenderMode.COMPOSITOR,30,playback,Objects.requireNonNull(host),
                clientName,maxWidth,maxHeight,networkUserAgent);
    }
    public AirPlayReceiver(Context c,Surface surface,String name,byte[] priv,byte[] hw,byte[] psk,
            RenderMode renderMode,int maxFps,PlaybackResource playback,Marker host,
            String clientName,int maxWidth,int maxHeight,String networkUserAgent){
        // A null user agent, or one longer than 256 characters, is rejected before any other
        // check.
        if(networkUserAgent==null || networkUserAgent.length()>256)
            throw new IllegalArgumentException("network identity");
        this.playback=playback;
        this.host=host;
        if(renderMode==null)
            throw new IllegalArgumentException("surface mode");
        // fps must be exactly 30 or 60. The mirror size must be landscape or square within
        // 1920x1080, so 1280x720 passes while 720x1280 or 2560x1440 throws.
        if(maxFps!=30 && maxFps!=60)throw new IllegalArgumentException("maximum fps");
        if(maxWidth<=0||maxHeight<=0||maxWidth<maxHeight||maxWidth>1920||maxHeight>1080)
            throw new IllegalArgumentException("maximum mirror dimensions");
        this.renderMode=renderMode;
        this.maxFps=maxFps;
        this.maxWidth=maxWidth;
        this.maxHeight=maxHeight;
        // Without a host, a valid surface is required. The keys must be exactly 32, 6 and 4 bytes
        // long.
        if((host==null && (surface==null||!surface.isValid()))||priv.length!=32||hw.length!=6||psk.length!=4)
            throw new IllegalArgumentException("invalid lease/identity");
        // The key arrays are cloned so the network thread owns its copies. runSession zeroes the
        // private key copy once the native handle is created, and again during teardown.
        byte[] privCopy=priv.clone();byte[] hwCopy=hw.clone();byte[] pskCopy=psk.clone();Context app=c.getApplicationContext();
        // The thread starts as the constructor's last step, so every final field it reads is
        // already assigned.
        networkThread=new Thread(()->runSession(app,surface,name,privCopy,hwCopy,pskCopy,clientName,networkUserAgent),"AirPlay-network");
        networkThread.start();}
    public static boolean isAudioDisabled(AirPlayReceiver receiver){return receiver.audioDisabled;}
    public static AtomicLong rawEnvelopeCounter(AirPlayReceiver receiver){return receiver.rawEnvelopeDropped;}
    // Accepts an event code without acting on it.
    public static void recordEvent(AirPlayReceiver receiver,int code){}
    public static long getVideoShape(AirPlayReceiver receiver){return receiver.videoShape;}
    public static void setVideoShape(AirPlayReceiver receiver,long shape){receiver.videoShape=shape;}
    public static Marker hostOf(AirPlayReceiver receiver){return receiver.host;}
    public static void wake(AirPlayReceiver receiver){receiver.signalWake();}
    /**
     * Each request is queued with a kind (1 grant, 2 reject, 3 end), and the loop is signalled
     * only when the offer succeeded. The loop passes each request to native host admission. A
     * grant without a surface, as grantAudio makes, sets audioDisabled once it is admitted.
     */
    public boolean grant(long h,Surface surface){if(h<=0||surface==null||!surface.isValid())return false;SurfaceTarget r=new SurfaceTarget(h,surface,1);boolean ok=requests.offer(r);if(ok)signalWake();return ok;}
    public boolean grantAudio(long h){if(h<=0)return false;SurfaceTarget r=new SurfaceTarget(h,null,1);boolean ok=requests.offer(r);if(ok)signalWake();return ok;}
    public boolean reject(long h){SurfaceTarget r=new SurfaceTarget(h,null,2);boolean ok=requests.offer(r);if(ok)signalWake();return ok;}
    public boolean end(long h){SurfaceTarget r=new SurfaceTarget(h,null,3);boolean ok=requests.offer(r);if(ok)signalWake();return ok;}
    /**
     * Ignored unless h is the active generation, so a caller holding a superseded handle cannot
     * confirm visibility.
     */
    public void confirmVisible(long h){if(h==activeGeneration)confirmedGeneration=h;}
    /**
     * Applies only to the active generation. The value is clamped into 0..1, so 1.5 becomes 1 and
     * -0.2 becomes 0, and NaN is dropped.
     */
    public void setOutputVolume(long h,float v){if(h==activeGeneration&&!Float.isNaN(v))
            outputVolume=Math.max(0,Math.min(1,v));}
    public String videoColor(){return videoColor;}
    public String videoGeometry(){
        // Formats the latest geometry snapshot. A non-positive AVC size prints as unknown, and so
        // does a negative flags value.
        ColorInfo info=videoGeometryInfo;if(info==null)return "";String avc=info.avcWidth>0&&info.avcHeight>0?
                info.avcWidth+ "x"+info.avcHeight:"unknown";return "AVC="+avc+" display="+info.displayWidth+ "x"+info.displayHeight+
                " source="+info.sourceWidth+ "x"+info.sourceHeight+" flags="+(info.flags>=0?info.flags:"unknown");}
    /**
     * While a playback snapshot exists with a state below 3, the shape comes from the command
     * queue's current frame, or 0 if there is none. Otherwise the stored fallbackShape is
     * returned.
     */
    public long videoShape(){return videoShape;}public long displayShape(){PlaybackInfo snapshot=playback==null?null:((AirPlayCommandQueue)playback).copyState();if(snapshot!=null&&snapshot.state<3){DisplayInfo frame=((AirPlayCommandQueue)playback).holder.current;return frame==null?0:frame.shape;}return fallbackShape;}
    public void refreshDiscovery(){discoveryRefresh.set(true);signalWake();}
    public String lastSessionError(){return lastSessionError;}
    public String lastDiscoveryError(){return lastDiscoveryError;}
    public String status() {return status;}
    public boolean runtimeHealthy() {return healthy;}
    public boolean productMappingAvailable(){return productMapping;}
    /**
     * Stopped requires two things: runSession has recorded the device release, and, when a
     * playback queue exists, its holder reports stopped.
     */
    public boolean isStopped(){return deviceReleased&&(playback==null||((AirPlayCommandQueue)playback).holder.stopped);}
    @Override
    public void close(){closeRequested=true;signalWake();}
    public boolean advertised() {return advertised;}
    /**
     * Only the most recent name is kept. The loop skips it if it equals the current device name.
     */
    public void setDeviceName(String n){pendingDeviceName.set(n);signalWake();}
    public void surfaceSizeChanged(long h,int w,int ht) {publishVideoSize(w,ht,h,false);}
    /**
     * Posts a surface-size notice for the active generation only. The loop forwards it to the
     * worker as pendingVideoWake.
     */
    public void surfaceSizeChanged(long h) {if(h>0&&h==activeGeneration){pendingSurfaceSize.set(h);signalWake();}}
    public long submittedVideoFrames() {return submittedFrames;}
    public long writtenPcmFrames() {return writtenPcmFrames;}
    public long measuredAvPhaseUs(){return measuredAvPhaseUs;}
    public long droppedLateVideoFrames(){return droppedLateVideoFrames;}
    public long droppedLatePcmFrames(){return droppedLatePcmFrames;}
    public Map<String,Object> videoKeyframes(){return Collections.emptyMap();}
    public Map<String,Object> referenceAudioLifecycle(){
        Map<String,Object>m=new LinkedHashMap<>();
        m.put("active",null);m.put("isolated",null);m.put("retiring",null);m.put("lastRetired",null);
        m.put("retiredTracks",new ArrayList<Map<String,Object>>());
        // Math.max(0L,-4L) evaluates to 0, so this count is reported as 0.
        m.put("retiredTracksOverwritten",Math.max(0L,-4L));return m;
    }
    public Map<String,Object> referenceAudioStatistics(){
        Map<String,Object>m=new LinkedHashMap<>();m.put("available",false);
        m.put("lastTrack",null);Map<String,Object>c=new LinkedHashMap<>();
        int[] ids=PcmUtils.STAT_IDS;
        // The first 30 entries of STAT_IDS pick the names used as keys, and each maps to null.
        for(int i=0;i<30;i++)c.put(PcmUtils.STAT_NAMES[ids[i]],null);
        m.put("retiredCounters",Collections.unmodifiableMap(c));m.put("retiredWrittenFrames",null);
        m.put("retiredDroppedFrames",null);m.put("retiredTracks",null);
        m.put("lastRetirementReason",null);m.put("initializationFailures",null);
        m.put("lastInitFailureStreamSerial",null);return Collections.unmodifiableMap(m);}
    public void sampleDiagnostics(){}
    public void videoLayoutReady(long h,int width,int height) {publishVideoSize(width,height,h,true);}
    public void framePresented(long timestampUs){if(timestampUs>=0)lastPresentedUs.set(timestampUs);}
    public long renderedFrames(){return 0;}
    /**
     * Returns false when a presentation token is set and either there is no host or the token's
     * upper 32 bits equal the active generation. Otherwise feedback is reported for texture
     * rendering or for API 23 and later.
     */
    public boolean hasVideoPresentationFeedback(){long token=presentationToken.get();
            if(token>0&&(host==null||token>>>32==activeGeneration))return false;
            return renderMode==RenderMode.TEXTURE||Build.VERSION.SDK_INT>=23;}
    public SessionLabel audioFault(){return audioFaultState;}
    public long activeSessionGeneration(){return activeGeneration;}
    public long audioOutputResets(){return audioOutputResets;}
    public String mediaProgress(){return mediaProgressSnapshot().label;}
    public long mediaProgressAgeMs(){return mediaProgressSnapshot().sessionId;}
    /**
     * Pins the active generation first, then reads the latest clock sample and the progress
     * record. The snapshot therefore pairs values read in that order.
     */
    public SessionInfo mediaProgressSnapshot(){long pin=activeGeneration;ClockSample latest=
            mediaProgressState.get();Object progress=((AtomicReference)progressStats.core).get();
            ((AtomicReference)terminalStats.core).get();return new SessionInfo(pin,progress,latest);}
    public String urlPlaybackStatus(){
        PlaybackInfo p=playback==null?null:((AirPlayCommandQueue)playback).copyState();
        if(p==null)return "";
        return "URL generation="+p.generation+" state="+p.state+" position="+p.position+
                " duration="+p.duration;
    }
    public String controlHistory(){return "";}
    /**
     * Adds the raw envelope drop count to four counters from each stats owner. These are the same
     * eight counters that diagnosticsStatistics reports one by one.
     */
    public long diagnosticsDropped(){long total=rawEnvelopeDropped.get();
        CastSessionOwner s=progressStats;total+=((AtomicLong)s.ownerAuthority).get();
        total+=((AtomicLong)s.clock).get();total+=((AtomicLong)s.tokenSource).get();
        total+=((AtomicLong)s.replies).get();s=terminalStats;total+=((AtomicLong)s.ownerAuthority).get();
        total+=((AtomicLong)s.tokenSource).get();total+=((AtomicLong)s.clock).get();
        total+=((AtomicLong)s.replies).get();return total;}
    public Map<String,Object> diagnosticsStatistics(){Map<String,Object>m=new LinkedHashMap<>();
        m.put("enabled",false);m.put("rawEnvelopeDropped",rawEnvelopeDropped.get());
        m.put("progressRawOverwritten",((AtomicLong)progressStats.ownerAuthority).get());
        m.put("progressFormatSuperseded",((AtomicLong)progressStats.clock).get());
        m.put("progressFormatBusySkipped",((AtomicLong)progressStats.replies).get());
        m.put("progressFormatErrors",((AtomicLong)progressStats.tokenSource).get());
        m.put("terminalRawOverwritten",((AtomicLong)terminalStats.ownerAuthority).get());
        m.put("terminalFormatSuperseded",((AtomicLong)terminalStats.clock).get());
        m.put("terminalFormatBusySkipped",((AtomicLong)terminalStats.replies).get());
        m.put("terminalFormatErrors",((AtomicLong)terminalStats.tokenSource).get());
        return Collections.unmodifiableMap(m);}
    /**
     * Synchronized together with signalWake and closeWakeDescriptor, so a signal never uses a
     * descriptor while it is being created or closed.
     */
    public final synchronized void createWakeDescriptor(){wakeFd=NativeAirPlay.createWake();
        if(wakeFd<0)throw new IllegalStateException("AirPlay wake descriptor");}
    /**
     * Wakes the loop however it is waiting: the native descriptor wakes awaitIdle, and unpark
     * wakes parkNanos.
     */
    public final synchronized void signalWake(){if(wakeFd>=0)NativeAirPlay.signalWake(wakeFd);
        LockSupport.unpark(networkThread);}
    /**
     * Resetting the descriptor to -1 makes later signalWake calls skip the native signal.
     */
    public final synchronized void closeWakeDescriptor(){if(wakeFd>=0){NativeAirPlay.closeWake(wakeFd);
        wakeFd=-1;}}
    public final void runSession(Context c,Surface surface,String name,byte[] priv,byte[] pub,byte[] psk,
            String clientName,String networkUserAgent){
        raiseThreadPriority();
        // Without a native handle there is nothing left to release.
        boolean stopped=true;ControllerRouter worker=null;MdnsPublication mdns=null;long handle=0;
        // The private key copy is wiped right after handle creation. A zero handle, or any nonzero
        // result from the policy calls that follow, throws. The catch block then records a Failed
        // status, and the finally teardown still runs.
        try{NativeAirPlay.load();createWakeDescriptor();handle=NativeAirPlay.createWithProfile(name.getBytes
                (StandardCharsets.UTF_8),priv,pub,psk,maxWidth,maxHeight,maxFps);Arrays.fill(priv,(byte)0);
                if(handle==0)throw new IllegalStateException("native listener/identity creation failed");nativeHandle=handle;
            int rc=NativeAirPlay.mirrorPlayoutBudgetMs(handle,200);
            if(rc!=0)throw new IllegalStateException("mirror playout budget rejected");
            rc=NativeAirPlay.diagnosticsEnabled(handle,false);
                if(rc!=0)throw new IllegalStateException("diagnostic policy rejected");
                rc=NativeAirPlay.referenceLegacy(handle,true);
                if(rc!=0)throw new IllegalStateException("reference media policy rejected");
                // Two policies depend on the API level. API 20 and below enables all-orientation
                // handling, and product routing is 2 from API 22 onward and 1 before that.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT_WATCH){rc=NativeAirPlay
                        .referenceLegacyAllOrientations(handle,true);
                    if(rc!=0)throw new IllegalStateException("reference orientation policy rejected");}
                rc=NativeAirPlay.referenceSynchronousAudio(handle,true);
                if(rc!=0)throw new IllegalStateException("internal synchronous audio contract rejected");
                int route=Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1?2:1;
                rc=NativeAirPlay.referenceProductRouting(handle,route);
                if(rc!=0)throw new IllegalStateException("reference product routing rejected");
                rc=NativeAirPlay.audioIsolation(handle,true);
                if(rc!=0)throw new IllegalStateException("audio isolation contract rejected");
                // healthy becomes true only after every policy call has succeeded, and the finally
                // block clears it.
                healthy=true;byte[] clientBytes=clientName.getBytes(StandardCharsets.UTF_8);
            // A client name longer than 41 UTF-8 bytes is replaced by an empty array, not
            // truncated.
            if(clientBytes.length>41)clientBytes=new byte[0];
            rc=NativeAirPlay.productIdentityV1(handle,clientBytes);
            // productMapping is true only when rc is 0. A positive rc leaves mapping unavailable
            // but continues, and only a negative rc aborts.
            productMapping=rc==0;
            if(rc<0)throw new IllegalStateException("product identity bridge failed");
            if(host!=null&&(rc=NativeAirPlay.hostAdmission(handle,0,0))!=0)
                throw new IllegalStateException("host admission unavailable");
            if(playback!=null&&NativeAirPlay.enableVideo(handle)!=0)
                throw new IllegalStateException("combined native profile required");
            // The worker owns the media session and the codec thread. The loop hands work to it
            // through atomics and unparks its codec thread after each handoff.
            worker=new ControllerRouter(this,new MirrorMediaSession(this,surface,new ReceiverAdapter(this,handle,2)));
            MirrorMediaSession.enableRetireAudioOnFault(worker.session);
            worker.codecThread.start();
            mdns=new MdnsPublication(c,psk,networkUserAgent); mdns.start(new String(NativeAirPlay.services(handle),StandardCharsets.UTF_8));
            ByteBuffer buffer=ByteBuffer.allocateDirect(INITIAL_EVENT)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // The discovery retry delay starts at 2 seconds and doubles per failure up to 30
            // seconds: 2, 4, 8, 16, 30, 30. It resets to 2 seconds whenever the receiver is
            // advertised.
            String device=name; long retryDeadline=0; long retryDelay=2000_000_000L; boolean retryPending=false;
            while(!closeRequested){long now=System.nanoTime(); String next=pendingDeviceName.getAndSet(null);
                if(next!=null&&!next.equals(device)){int renameRc=NativeAirPlay.rename(handle,next.getBytes(StandardCharsets.UTF_8));
                    // -2 means the name cannot be changed yet, so it goes back through
                    // restoreIfEmpty for a later pass. Success closes the publication and sets the
                    // deadline to now, so the publication restarts under the new name once it has
                    // finished. Any other nonzero result throws.
                    if(renameRc==-2){AirPlayStatusCodes.restoreIfEmpty(pendingDeviceName,next);}else{if(renameRc!=0)throw new IllegalArgumentException("unsupported device name");device=next;mdns.close();retryDeadline=now;}}
                // The request is only peeked. A -2 decision leaves it at the head of the queue for
                // the next pass, which keeps admission order.
                SurfaceTarget request=requests.peek();
                if(request!=null){int decision=NativeAirPlay.hostAdmission(handle,request.handle,request.kind);
                    if(decision!=-2){requests.poll();if(decision<0)throw new IllegalStateException("host decision failed");
                        // An accepted grant swaps the session surface, starts a new generation,
                        // and resets visibility confirmation and media progress. A grant refused
                        // with a positive decision is reported back to the host through control.
                        if(decision==0&&request.kind==1){worker.session.surface=request.surface;
                            audioDisabled=request.surface==null;
                            activeGeneration=request.handle;confirmedGeneration=0;mediaProgressState.set(
                                    new ClockSample(activeGeneration,false));}else if(request.kind==1&&host!=null)host.control(request.handle);}}
                if(worker.failureMessage!=null)throw new IllegalStateException(worker.failureMessage);
                // A pending audio revocation is sent to native revokeAudio, and its result,
                // whatever it is, goes to the worker.
                ClockSample2 disposedRevocation=worker.sinkState.getSample();
                if(disposedRevocation!=null){int stopRc=NativeAirPlay.revokeAudio(handle,
                        disposedRevocation.remoteTime,disposedRevocation.localTime);
                    worker.handleAudioRevocation(disposedRevocation,stopRc);}
                ReferenceAudioReceiver nativeAudio=worker.session.nativeAudio;
                SampleInfo readyAudio=worker.readySession.get();
                // Release acknowledgements are retried on later passes while native returns -2.
                // Once accepted, the slot is cleared only if it still holds the same sample, and
                // the codec thread is unparked.
                if(readyAudio!=null){int releaseRc=NativeAirPlay.audioReleased(handle,
                        readyAudio.timestamp,readyAudio.index);
                if(releaseRc!=-2){if(releaseRc<0)throw new IllegalStateException("audio physical release acknowledgement failed");
                    AirPlayStatusCodes.clearIfCurrent(worker.readySession,readyAudio);LockSupport.unpark(worker.codecThread);}}
                SampleInfo publishedSession=worker.pendingSession.get();
                if(publishedSession!=null){
                    // A keyframe-flagged sample ends the session at its timestamp. Any other
                    // sample is acknowledged as an audio release.
                    int sessionRc=publishedSession.keyFrame
                            ?NativeAirPlay.endSession(handle,publishedSession.timestamp)
                            :NativeAirPlay.audioReleased(handle,publishedSession.timestamp,publishedSession.index);
                    if(sessionRc!=-2){
                    if(sessionRc<0)throw new IllegalStateException("output release acknowledgement "+sessionRc);
                    AirPlayStatusCodes.clearIfCurrent(worker.pendingSession,publishedSession);
                    LockSupport.unpark(worker.codecThread);}}
                // -2 means output is busy. The loop sleeps 2 ms and starts the pass again without
                // polling.
                int outputAdmission=NativeAirPlay.outputBusy(handle,worker.mediaQueue.hasPending());
                if(outputAdmission==-2){LockSupport.parkNanos(2_000_000);continue;}
                if(outputAdmission<0)throw new IllegalStateException("output admission "+outputAdmission);
                if(playback!=null){PlaybackInfo snapshot=((AirPlayCommandQueue)playback).copyState();
                    // The URL playback snapshot is reported on every pass, with flagLow and
                    // flagHigh packed as the values 1 and 2. A -2 result is tolerated.
                    if(snapshot!=null){int reportRc=NativeAirPlay.reportVideoWithRate(handle,snapshot.generation,
                            snapshot.state,snapshot.duration,snapshot.position,snapshot.rate,
                            (snapshot.flagLow?1:0)|(snapshot.flagHigh?2:0),snapshot.sequence,snapshot.updatedAt);
                        if(reportRc<0&&reportRc!=-2)throw new IllegalStateException("URL snapshot "+reportRc);}}
                boolean refreshRequested=discoveryRefresh.getAndSet(false);
                if(refreshRequested){mdns.close();retryDeadline=now;}
                // retryPending keeps a single publication failure from extending the backoff more
                // than once. The replacement starts only after the old publication has stopped and
                // finished and the deadline has passed.
                if(mdns.error!=null&&!retryPending){lastDiscoveryError=mdns.error;mdns.close();retryDeadline=now+retryDelay;
                    retryDelay=Math.min(MAX_DISCOVERY_RETRY_NS,retryDelay*2);retryPending=true;}
                // A closed publication is replaced once it has terminated and the retry deadline has passed.
                if(mdns.isStopped()&&mdns.isFinished()&&now>=retryDeadline){mdns=new MdnsPublication(c,psk,networkUserAgent);mdns.start(new String
                        (NativeAirPlay.services(handle),StandardCharsets.UTF_8));retryPending=false;}
                // Advertised means the current publication is neither stopped nor finished and is
                // in state 2.
                advertised=!mdns.stopped&&!mdns.finished&&mdns.state==2;
                if(advertised)retryDelay=2000_000_000L;
                // status changes to Discoverable only while it still reads Starting and nothing is
                // pending in the media queue.
                if(!worker.mediaQueue.hasPending()&&!mdns.stopped&&!mdns.finished&&mdns.state==2
                        &&status.equals("Starting"))status="Discoverable: "+device;
                // getAndSet(0) consumes the notice, so a notice left from an earlier generation is
                // dropped.
                long trackedVideoHandle=pendingSurfaceSize.getAndSet(0);
                if(trackedVideoHandle>0&&trackedVideoHandle==activeGeneration){
                    worker.pendingVideoWake.set(trackedVideoHandle);
                    LockSupport.unpark(worker.codecThread);}
                // A layout for a superseded generation is discarded. A matching one is merged into
                // the worker's pending request so that a ready flag already set survives.
                GeometryInfo geometryRequest=pendingVideoLayout.getAndSet(null);
                if(geometryRequest!=null&&geometryRequest.generation==activeGeneration){
                    publishGeometry(worker.pendingRequest,geometryRequest);
                    LockSupport.unpark(worker.codecThread);
                }
                ((Buffer)buffer).clear();
                // The buffer is cleared before every poll. The native call receives monotonic time
                // in microseconds and the current NTP timestamp.
                int event=NativeAirPlay.pollSized(handle,now/1000,ntpNow(),buffer);
                // A result of -48 or less asks for a larger buffer of -event-16 bytes. For -20016
                // that is 20000 bytes, and a 16384-byte buffer grows to max(20000, 32768) = 32768.
                // The event is polled again on the next pass.
                if(event<=-48){int needed=-event-16;if(needed>MAX_EVENT)throw new IllegalStateException("native event capacity");
                    buffer=ByteBuffer.allocateDirect(Math.min(MAX_EVENT,Math.max(needed,buffer.capacity()*2)))
                            .order(ByteOrder.LITTLE_ENDIAN);continue;}
                // -2, or a session that is closing, gets a 5 ms park. A result of 0 blocks in
                // awaitIdle on the wake descriptor, and a positive result from it shrinks a grown
                // buffer back to 16 KiB.
                if(event==-2||event==0){if(event!=0||closeRequested)LockSupport.parkNanos(IDLE_MS*1_000_000);
                    else{int idleRc=NativeAirPlay.awaitIdle(handle,wakeFd);
                        if(idleRc<0)throw new IllegalStateException("native idle wait");
                        if(idleRc<=0)LockSupport.parkNanos(IDLE_MS*1_000_000);
                        else if(buffer.capacity()>INITIAL_EVENT)buffer=ByteBuffer.allocateDirect(INITIAL_EVENT)
                                .order(ByteOrder.LITTLE_ENDIAN);
                    }continue;}
                if(event<0)throw new IllegalStateException("native session poll "+event);
                // Each event starts with a 32-byte header whose int at offset 28 must equal the
                // payload length. The buffer is then limited to the event, so readers start at
                // offset 32.
                if(event<32||buffer.getInt(28)!=event-32)throw new IllegalStateException("native event bounds");
                ((Buffer)buffer).limit(event);((Buffer)buffer).position(32);
                int type=buffer.getInt(0);
                if(type==EVENT_HOST){if(host==null)throw new IllegalStateException("host event without host");
                    // Passes the upper 32 bits of the long at offset 4, and whether the int at
                    // offset 20 equals 1.
                    host.frame(buffer.getLong(4)>>>32,buffer.getInt(20)==1);continue;}
                if(type==7||type==8||type==9){worker.session.handleControlEvent(buffer);continue;}
                if(type==23)continue;
                // A URL event needs at least 20 payload bytes: an int state, a long position and a
                // double duration. The remaining bytes are decoded as UTF-8 and offered to the
                // playback queue, and a refused offer aborts the session.
                if(type==13){if(playback==null||buffer.remaining()<20)throw new
                        IllegalStateException("URL event without player");
                    int state=buffer.getInt();long position=buffer.getLong();double duration=buffer.getDouble();
                    byte[] bytes=new byte[buffer.remaining()];
                    buffer.get(bytes);
                    if(!((AirPlayCommandQueue)playback).offerRequest(state,position,duration,new String(bytes,
                            StandardCharsets.UTF_8)))throw new IllegalStateException
                            ("URL player queue unavailable");continue;}
                // Every other event type goes to the worker, with a flag that is set below API 22.
                ControllerRouter.admitBuffer(worker,buffer,now,
                        Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP_MR1);
            }
            // Reached only after close was requested. An exception instead leaves a Failed status
            // naming its class and message.
            status="Stopped";
        }catch(Exception|LinkageError exception){status="Failed: "+exception.getClass().getSimpleName()+": "+
            exception.getMessage();}
        finally{
        // Teardown is built from nested try/finally blocks, so each later release still runs if an
        // earlier one throws.
        healthy = false;
        advertised = false;
        closeWakeDescriptor(); Arrays.fill(priv,(byte)0);
        try{if(mdns!=null)mdns.close();}finally{
        if(worker!=null)worker.close();
        try{if(playback!=null)((AirPlayCommandQueue)playback).close();}finally{
        // Native close results 0 and -1 both count as stopped. Any other code becomes a Failed
        // status.
        if(handle!=0){int rc=NativeAirPlay.close(handle);stopped=rc==0||rc==-1;
            if(!stopped)status=AirPlayStatusCodes.withCode(rc,"Failed: native close ");}
        boolean interrupted=false;
        // The codec thread is joined until it exits, even across interrupts, and any interrupt is
        // restored afterwards. The loop then waits for the session's ready gate to drain.
        if(worker!=null){while(worker.codecThread.isAlive()){try{worker.codecThread.join();}catch
                (InterruptedException ignored){interrupted=true;}}
            while(!worker.session.readyGate.isDrained())LockSupport.parkNanos(2_000_000);
            if(interrupted)Thread.currentThread().interrupt();}
        while(mdns!=null&&!mdns.isFinished())LockSupport.parkNanos(10_000_000);
        boolean stagesRetired=worker==null||worker.session.releaseRetiredAudio();
        // deviceReleased, which isStopped reads, needs both a stopped native handle and confirmed
        // release of retired audio. The final progress for the active generation is published as
        // complete.
        deviceReleased=stopped&&stagesRetired;publishMediaProgress(activeGeneration,true);
        if(!stagesRetired)status="Failed: audio device release unconfirmed";
        // The host is notified for the active generation only after audio release has been
        // confirmed.
        if(stagesRetired&&host!=null&&activeGeneration!=0)host.control(activeGeneration);}}}
    }
    /**
     * Posts a size for the active generation only. The ready flag is sticky within a generation: a
     * later non-ready size for the same generation keeps ready true, while a new generation starts
     * from the caller's value.
     */
    public final void publishVideoSize(int width,int height,long generation,boolean ready){
        if(generation<=0||generation!=activeGeneration||width<=0||height<=0)return;
        AtomicReference<GeometryInfo>target=pendingVideoLayout;
        while(true){
            GeometryInfo current=target.get();
            GeometryInfo next=new GeometryInfo(width,height,generation,ready||
                    (current!=null&&current.generation==generation&&current.flag));
            // The inner loop retries the swap only while the slot still holds the value the merge
            // was based on. If another thread replaced it, the outer loop merges again against the
            // new value.
            do{if(target.compareAndSet(current,next)){signalWake();return;}}
            while(target.get()==current);
        }
    }
    public final void publishMediaProgress(long generation,boolean complete){
        // Publishes progress only for the active generation, and never replaces a stored sample
        // from a newer generation.
        if(generation<=0||generation!=activeGeneration)return;
        ClockSample prior=mediaProgressState.get();
        if(prior.timestamp>generation)return;
        AtomicReference<ClockSample>target=mediaProgressState;
        ClockSample next=new ClockSample(generation,complete);
        // If another writer changes the slot first, this update is abandoned instead of retried.
        while(!target.compareAndSet(prior,next)){
            ClockSample current=target.get();
            if(current!=prior)return;
        }
    }
/**
 * Applies the same sticky-ready merge as publishVideoSize but does not wake the loop. The loop
 * uses it to move layouts into the worker's request slot.
 */
public static void publishGeometry(AtomicReference<GeometryInfo>target,GeometryInfo incoming){
    while(true){
        GeometryInfo current=target.get();
        boolean arrived=incoming.flag||(current!=null&&
                current.generation==incoming.generation&&current.flag);
        GeometryInfo merged=new GeometryInfo(incoming.width,incoming.height,
                incoming.generation,arrived);
        do{if(target.compareAndSet(current,merged))return;}
        while(target.get()==current);
    }
}
    /**
     * Splits an AVC blob that uses only 4-byte 00 00 00 01 start codes. It keeps the SPS (NAL type
     * 7) in slot 0 and the PPS (type 8) in slot 1, each with its start code. For 00 00 00 01 67 ..
     * 00 00 00 01 68 .., byte 67 gives type 7 and byte 68 gives type 8. A later unit of the same
     * type replaces an earlier one, and other types are skipped.
     */
    public static byte[][] splitParameterSets(byte[] data){
        byte[][]out=new byte[2][];int index=0;
        while(index+4<data.length){
            // Each unit must begin with a 4-byte start code, or the data is rejected.
            if(data[index]!=0||data[index+1]!=0||data[index+2]!=0||data[index+3]!=1)
                throw new IllegalArgumentException("invalid parameter delimiter");int start=index+4;index=start;
            while(index+3<data.length&&!(data[index]==0&&data[index+1]==0&&
                    data[index+2]==0&&data[index+3]==1))index++;
            // When no further start code is found, the unit runs to the end of the data.
            int end=index+3<data.length?index:data.length;int type=data[start]&31;
            if(type==7||type==8)out[type==7?0:1]=Arrays.copyOfRange(data,start-4,end);
        }
        // Both sets are required, so empty input or input lacking either set throws.
        if(out[0]==null||out[1]==null)throw new IllegalArgumentException("missing AVC parameters");
        return out;
    }
    /**
     * Builds a 64-bit NTP timestamp: seconds since 1900 in the high 32 bits and the millisecond
     * remainder as a 32-bit fraction. For example, 500 ms gives (500<<32)/1000 = 0x80000000.
     */
    public static long ntpNow(){long ms=System.currentTimeMillis();return((ms/1000+NTP_UNIX)<<32)|((ms%1000<<32)/1000);}
    /**
     * Returns the priority read back after raising it, or Integer.MAX_VALUE if setting or reading
     * it threw.
     */
    public static int raiseThreadPriority(){
        int observed = Integer.MAX_VALUE; try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY); observed = Process.getThreadPriority(Process.myTid()); } catch (RuntimeException ignored) { }
        return observed;
    }
}
