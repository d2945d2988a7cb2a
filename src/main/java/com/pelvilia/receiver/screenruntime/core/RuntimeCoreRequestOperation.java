/*
 * Performs one Runtime Core request on a handle, chosen by kind. Kind 0 sends the payload, which
 * must be non-blank, to apply as command JSON. Any other kind treats the payload as a business
 * session id, escapes it into a JSON string and asks for a snapshot with a request of the form
 * {"businessSessionId":"<id>"}.
 */
package com.pelvilia.receiver.screenruntime.core;

public final class RuntimeCoreRequestOperation implements RuntimeCoreOperation {
    public final int kind;
    public final AndroidRuntimeCoreClient client;
    public final String payload;

    public RuntimeCoreRequestOperation(
        AndroidRuntimeCoreClient client,
        String payload,
        int kind
    ) {
        this.kind = kind;
        this.client = client;
        this.payload = payload;
    }

    @Override
    public String execute(long handle) {
        switch (kind) {
            case 0: {
                RuntimeCoreNativeApi bridge = client.bridge;
                AndroidRuntimeCoreClient.requireRequest(payload);
                return ((JniRuntimeCoreBridge) bridge).apply(
                    handle,
                    payload
                );
            }
            // Every kind other than 0, negatives included, takes this snapshot path.
            default: {
                RuntimeCoreNativeApi bridge = client.bridge;
                // The escaped id and then the closing quote and brace are appended after this
                // prefix.
                StringBuilder request = new StringBuilder("{\"businessSessionId\":\"");
                // Blank ids are rejected before any native call.
                if (payload == null || payload.trim().length() == 0) {
                    throw new IllegalArgumentException(
                        "businessSessionId must not be empty"
                    );
                }
                // Escape the session id as a JSON string literal
                StringBuilder escaped = new StringBuilder(payload.length() + 8);
                // For an id made of a, a double quote and b, the loop emits a, backslash, double
                // quote, b, which keeps the request valid JSON.
                for (int i = 0; i < payload.length(); i++) {
                    char ch = payload.charAt(i);
                    switch (ch) {
                        case '\b':
                            escaped.append("\\b");
                            break;
                        case '\t':
                            escaped.append("\\t");
                            break;
                        case '\n':
                            escaped.append("\\n");
                            break;
                        case '\f':
                            escaped.append("\\f");
                            break;
                        case '\r':
                            escaped.append("\\r");
                            break;
                        case '"':
                            escaped.append("\\\"");
                            break;
                        case '\\':
                            escaped.append("\\\\");
                            break;
                        default:
                            if (ch < ' ') {
                                escaped.append("\\u00");
                                escaped.append(Character.forDigit(ch >> 4 & 0xf, 16));
                                escaped.append(Character.forDigit(ch & 0xf, 16));
                            } else {
                                escaped.append(ch);
                            }
                            break;
                    }
                }
                return ((JniRuntimeCoreBridge) bridge).snapshot(
                    handle,
                    request.append(escaped.toString()).append("\"}").toString()
                );
            }
        }
    }
}
