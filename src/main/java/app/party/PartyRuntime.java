/*
 * Exposes the Play runtime as a Party capability. The constructor joins the bundled package JSON,
 * checks its identity, scenes and host command names, and keeps the execution section as the
 * manifest along with the set of declared host command names. handle maps each Party command to a
 * Play command and payload, sends it to playRuntime under a Play request context, and rebinds the
 * reply to the original Party request. Host and terminate commands must first pass
 * checkHostAuthority, which reads controller permissions and the experience binding. handle, close
 * and describe all lock the instance, so they share the closed flag consistently.
 */
package app.party;

import app.cache.net.ReceiverQueue;

import R.RuntimeCoreHandler;

import app.runtime.control.AudienceRoute;
import app.runtime.control.CapabilityCategory;
import app.runtime.control.CapabilityDescriptor;
import app.runtime.control.CapabilityKind;
import app.runtime.control.CommandOptions;
import app.runtime.control.ControllerAccess;
import app.runtime.control.ErrorCode;
import app.runtime.control.PartyCapability;
import app.runtime.control.ParticipantRole;
import app.runtime.control.Permission;
import app.runtime.control.RequestContext;
import app.runtime.control.RuntimeCommand;

import app.session.InteractionEngine;

import com.pelvilia.receiver.screenruntime.play.PlayRuntimeService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PartyRuntime implements PartyCapability, AutoCloseable {
  public static final List ALLOWED_RUNTIMES = Collections.unmodifiableList(Arrays.asList("runtime.core.v2", "runtime.media.v1", "runtime.interaction.v2", "runtime.play.v1"));

  public final PlayRuntimeService playRuntime;
  public final RuntimeCoreHandler controllers;
  public final InteractionEngine experiences;
  public final JSONObject manifest;
  /**
   * Filled once by the constructor from each hostControls entry's commandName and left
   * unmodifiable; the host branch of handle rejects any name outside this set.
   */
  public final Set hostCommandNames;
  /**
   * Set only by close, under the lock; after that, handle returns an unavailable response and
   * describe reports the capability as unavailable.
   */
  public boolean closed;

  public PartyRuntime(PlayRuntimeService playRuntime_, RuntimeCoreHandler controllers_, InteractionEngine experiences_) {
    playRuntime = playRuntime_;
    controllers = controllers_;
    experiences = experiences_;
    // This is only an initial capacity; the builder grows if the chunks are longer.
    final StringBuilder source = new StringBuilder(37182);
    // The official Party Package JSON is stored in five chunks.
    for (int i = 0; i < 5; i++) {
      source.append(PartyConfigs.packageJson[i]);
    }
    String json = source.toString();
    // The limit counts UTF-8 bytes, not chars, so multi-byte characters count more than once;
    // 524288 is 512 × 1024.
    if (json.getBytes(StandardCharsets.UTF_8).length > 524288) {
      throw new IllegalStateException("official Party Package exceeds the bounded size");
    }
    // Any JSONException from parsing or validation becomes an IllegalStateException, so no
    // PartyRuntime is built from a bad package.
    try {
      JSONObject provider = new JSONObject(json);
      validateIdentity(provider);
      manifest = provider.getJSONObject("execution");
      JSONArray controls = provider.getJSONArray("hostControls");
      HashSet<String> hostNames = new HashSet<>();
      for (int i = 0; i < controls.length(); i++) {
        String name = controls.getJSONObject(i).getString("commandName");
        // HashSet.add returns false for a repeated name, so a duplicate stops construction instead
        // of being silently merged.
        if (!hostNames.add(name)) {
          throw new JSONException("duplicate Party Host command");
        }
      }
      hostCommandNames = Collections.unmodifiableSet(hostNames);
      validateScenes(provider.getJSONArray("scenes"), manifest.getJSONObject("flow").getJSONArray("scenes"));
    } catch (JSONException exception) {
      throw new IllegalStateException("official Party Package is invalid", exception);
    }
  }

  /** Builds a Party failure response for the given request. */
  public static ReceiverQueue failure(RequestContext requestContext, int priority, String code, String message) {
    return new ReceiverQueue(requestContext, priority, true, new ErrorCode("runtime.party", code, message, false));
  }

  /** Rebinds a Play response to the original Party request context. */
  public static ReceiverQueue rebind(RequestContext requestContext, ReceiverQueue response) {
    return new ReceiverQueue(requestContext, response.capacity, response.released, (ErrorCode) response.queue);
  }

  /** Copies the request context with the Play capability. */
  public static RequestContext toPlayContext(RequestContext requestContext) {
    return new RequestContext(requestContext.receiverGeneration, requestContext.sequence, requestContext.messageId, "runtime.play.v1", requestContext.operationId, requestContext.businessSessionId);
  }

  /**
   * Checks the top-level identity, then checks that execution points back to it: its packageId
   * must equal partyId and its flow id must equal entryFlowId. A missing key also throws
   * JSONException through getInt or getString.
   */
  public static void validateIdentity(JSONObject provider) throws JSONException {
    if (
      provider.getInt("contractVersion") != 1 ||
      !"runtime-party/1".equals(provider.getString("profile")) ||
      !"official.family-party.v1".equals(provider.getString("partyId"))
    ) {
      throw new JSONException("unsupported Party identity");
    }
    JSONObject execution = provider.getJSONObject("execution");
    if (
      !"runtime-play/1".equals(execution.getString("profile")) ||
      !provider.getString("partyId").equals(execution.getString("packageId")) ||
      !provider.getString("entryFlowId").equals(execution.getJSONObject("flow").getString("flowId"))
    ) {
      throw new JSONException("Party execution identity does not match metadata");
    }
  }

  /**
   * Duplicates in either list are rejected first, then the two lists are compared as sets, so
   * order does not matter. For example, metadata [a, b] with flow [b, a] passes, but [a] with [a,
   * b] fails.
   */
  public static void validateScenes(JSONArray metadataScenes, JSONArray flowScenes) throws JSONException {
    HashSet<String> metadata = new HashSet<>();
    HashSet<String> flow = new HashSet<>();
    for (int i = 0; i < metadataScenes.length(); i++) {
      if (!metadata.add(metadataScenes.getJSONObject(i).getString("sceneId"))) {
        throw new JSONException("duplicate Party metadata scene");
      }
    }
    for (int i = 0; i < flowScenes.length(); i++) {
      if (!flow.add(flowScenes.getJSONObject(i).getString("sceneId"))) {
        throw new JSONException("duplicate Party execution scene");
      }
    }
    if (!metadata.equals(flow)) {
      throw new JSONException("Party scene metadata does not match execution");
    }
  }

  /** Returns a denial unless the controller has EXPERIENCE_CONTROL and holds the current HOST binding at the given revision. */
  public final ReceiverQueue checkHostAuthority(RequestContext requestContext, JSONObject payload) throws JSONException {
    // The ids are trimmed, so surrounding whitespace is ignored; a missing key throws
    // JSONException, which handle reports as invalidPartyCommand.
    String controller = payload.getString("controllerId").trim();
    String experience = payload.getString("experienceId").trim();
    long bindingRevision = payload.getLong("bindingRevision");
    ControllerAccess access = controllers.readController(requestContext.businessSessionId, controller);
    AudienceRoute binding = experiences.findBinding(requestContext.businessSessionId, experience, controller);
    // The binding revision must be positive and equal to the caller's exactly. A payload carrying
    // revision 4 while the binding is at 5 is denied as stale.
    if (
      !access.hasPermission(Permission.EXPERIENCE_CONTROL) ||
      binding.audienceBindingRevision <= 0 ||
      binding.role != ParticipantRole.HOST ||
      binding.audienceBindingRevision != bindingRevision
    ) {
      return failure(requestContext, 3, "hostAuthorizationDenied", "Party Host requires current Experience HOST and EXPERIENCE_CONTROL");
    }
    // A null result means the caller is allowed; both call sites in handle test for null before
    // going on.
    return null;
  }

  @Override
  public final synchronized ReceiverQueue handle(RuntimeCommand envelope) {
    if (closed) {
      return ReceiverQueue.unavailable((RequestContext) envelope.data);
    }
    // The envelope must carry the Party capability id even though the work is sent on to Play.
    if (!"runtime.party.v1".equals((((RequestContext) envelope.data)).capabilityId)) {
      return failure((RequestContext) envelope.data, 3, "capabilityMismatch", "Party capability does not match");
    }
    try {
      final String target;
      final String payload;
      if ("runtime.party.start.v1".equals((String) envelope.value)) {
        JSONObject start = new JSONObject((String) envelope.text);
        // optString falls back to the installed id, so an omitted partyId is accepted and any
        // other value is rejected.
        if (!"official.family-party.v1".equals(start.optString("partyId", "official.family-party.v1"))) {
          throw new JSONException("Party Package is not installed");
        }
        // A missing value defaults to 0; a negative one throws and is reported as
        // invalidPartyCommand.
        long startLogicalTimeMs = start.optLong("startLogicalTimeMs", 0);
        if (startLogicalTimeMs < 0) {
          throw new JSONException("startLogicalTimeMs must be non-negative");
        }
        target = "runtime.play.start.v1";
        // The manifest sent to Play is the one checked at construction, not anything supplied by
        // the caller.
        payload = new JSONObject().put("manifest", manifest).put("startLogicalTimeMs", startLogicalTimeMs).toString();
      } else if ("runtime.party.restore.v1".equals((String) envelope.value)) {
        JSONObject restore = new JSONObject((String) envelope.text);
        if (!"official.family-party.v1".equals(restore.optString("partyId", "official.family-party.v1"))) {
          throw new JSONException("Party Package is not installed");
        }
        target = "runtime.play.restore.v1";
        // getJSONObject throws if snapshot is missing, so a restore without it fails as
        // invalidPartyCommand.
        payload = new JSONObject().put("manifest", manifest).put("snapshot", restore.getJSONObject("snapshot")).toString();
      } else if ("runtime.party.host.v1".equals((String) envelope.value)) {
        JSONObject host = new JSONObject((String) envelope.text);
        String commandName = host.getString("name");
        // The kind and the declared name are checked before authority, so an undeclared command is
        // refused without reading controller or binding state.
        if (!"HOST_COMMAND".equals(host.getString("kind")) || !hostCommandNames.contains(commandName)) {
          return failure((RequestContext) envelope.data, 3, "hostCommandNotAllowed", "Party Host command is not declared by the Package");
        }
        ReceiverQueue denied = checkHostAuthority((RequestContext) envelope.data, host);
        if (denied != null) {
          return denied;
        }
        // party.terminate becomes a Play terminate with an empty payload; every other declared
        // host command is sent on as a Play event.
        if ("party.terminate".equals(commandName)) {
          target = "runtime.play.terminate.v1";
          payload = "{}";
        } else {
          // Only the two authority fields are removed; controllerId, name, kind and any other
          // fields stay in the forwarded event.
          host.remove("experienceId");
          host.remove("bindingRevision");
          target = "runtime.play.event.v1";
          payload = host.toString();
        }
      } else if ("runtime.party.advanceTime.v1".equals((String) envelope.value)) {
        // The text is forwarded as received, without parsing or an authority check in this method.
        target = "runtime.play.advanceTime.v1";
        payload = (String) envelope.text;
      } else if ("runtime.party.terminate.v1".equals((String) envelope.value)) {
        JSONObject terminate = new JSONObject((String) envelope.text);
        ReceiverQueue denied = checkHostAuthority((RequestContext) envelope.data, terminate);
        if (denied != null) {
          return denied;
        }
        target = "runtime.play.terminate.v1";
        payload = "{}";
      } else {
        return failure((RequestContext) envelope.data, 3, "unsupportedCommand", "Unsupported Party command");
      }
      // The Play context keeps every field except the capability id, and the original timestamp is
      // passed through.
      ReceiverQueue delegated = playRuntime.handle(new RuntimeCommand(toPlayContext((RequestContext) envelope.data), target, envelope.timestampMs, payload));
      // The delegated reply carries the Play context, so it is rebound before returning and the
      // caller sees its own Party request.
      return rebind((RequestContext) envelope.data, delegated);
    } catch (JSONException | IllegalArgumentException error) {
      return failure((RequestContext) envelope.data, 3, "invalidPartyCommand", error.getMessage() == null ? "" : error.getMessage());
    } catch (RuntimeException error) {
      return failure((RequestContext) envelope.data, 6, "partyFailure", error.getMessage() == null ? "" : error.getMessage());
    }
  }

  @Override
  public final synchronized void close() {
    // Only the flag changes; the Play runtime, controllers and experiences are left untouched.
    closed = true;
  }

  public final synchronized CapabilityDescriptor describe(CommandOptions options) {
    // closed is read once under the lock, so the instance map and the status come from the same
    // state.
    boolean unavailable = closed;
    EnumMap instances = new EnumMap(CapabilityKind.class);
    if (!unavailable) {
      instances.put(CapabilityKind.PARTY, this);
    }
    // When unavailable, the instance map stays empty and the options become DEFAULT; a null
    // options argument also becomes DEFAULT.
    return new CapabilityDescriptor("runtime.party.v1", CapabilityCategory.C, unavailable ? 1 : 3, ALLOWED_RUNTIMES, unavailable || options == null ? CommandOptions.DEFAULT : options, instances);
  }
}
