/*
 * Serves the two browser pages of a QR-based pairing flow: a GET page that checks a ticket and
 * shows a confirmation form, and a form POST that claims the ticket through the controller. Ticket
 * and lease results come back as small integer codes, which are mapped to HTTP statuses, an
 * X-Cast-Error header and a user-facing message. When the request carries a valid eight-character
 * return code, claim outcomes become 303 redirects carrying that code; otherwise an HTML page is
 * returned. Every response, including 404 and 405, gets the same no-cache and content-security
 * headers.
 */
package cast.extension;

import http.AppInfo;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;

/** Browser pages and HTTP semantics for the directed QR authorization. */
final class PairingWebHandler {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * May be null; both handlers then report the mode-changed outcome without touching ticket
     * state.
     */
    private final AudioWatchdog controller;

    PairingWebHandler(AudioWatchdog controller) {
        new ControlService(9);
        this.controller = controller;
    }

    private static String param(LinkedHashMap params, String name) {
        String value = (String) params.get(name);
        return value == null ? "" : value;
    }

    /**
     * Percent-encodes the UTF-8 bytes of the value, keeping only ASCII letters, digits and -_.~ as
     * they are; for example a space becomes %20 and é becomes %C3%A9. The mask on each byte keeps
     * bytes above 0x7F from turning into negative table indexes.
     */
    static String encode(String value) {
        byte[] bytes = value.getBytes(UTF8);
        StringBuilder encoded = new StringBuilder(bytes.length);
        for (byte item : bytes) {
            int raw = item & 0xFF;
            boolean unreserved = (raw >= 'a' && raw <= 'z') || (raw >= 'A' && raw <= 'Z')
                    || (raw >= '0' && raw <= '9') || raw == '-' || raw == '_' || raw == '.' || raw == '~';
            if (unreserved) {
                encoded.append((char) raw);
            } else {
                encoded.append('%').append(HEX_DIGITS[(raw >>> 4) & 0xF]).append(HEX_DIGITS[raw & 0xF]);
            }
        }
        return encoded.toString();
    }

    /**
     * The policy allows no scripts or external loads, only inline styles, lets forms submit to the
     * same origin only, and forbids framing; no-store and no-cache keep pages that hold a ticket
     * out of caches.
     */
    private static void addSecurityHeaders(AppInfo response) {
        response.addHeader("Cache-Control", "no-store");
        response.addHeader("Pragma", "no-cache");
        response.addHeader("Referrer-Policy", "no-referrer");
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'");
    }

    /**
     * Routes on the path with the query string removed, so '/pair/v2/open?ticket=x' matches the
     * open page; a null path is treated as empty and unknown paths get a 404.
     */
    String handleRequest(SsdpMessage request, String remoteHost, String peerId) {
        String target = request.path == null ? "" : (String) request.path;
        int queryStart = target.indexOf('?');
        String path = queryStart >= 0 ? target.substring(0, queryStart) : target;
        if ("/pair/v2/open".equals(path)) {
            if (!"GET".equals(request.method)) {
                AppInfo response = new AppInfo(405, "Method Not Allowed", "text/plain; charset=utf-8", "Method Not Allowed");
                addSecurityHeaders(response);
                response.addHeader("Allow", "GET");
                return response.build();
            }
            LinkedHashMap params = target.indexOf('?') < 0
                    ? new LinkedHashMap() : DlnaUtils.parseQueryString(target.substring(target.indexOf('?') + 1));
            String ticket = param(params, "ticket");
            String code = param(params, "code");
            // A code that is not exactly eight letters, digits, underscores or hyphens is dropped,
            // so only well-formed codes reach the form and later redirects.
            if (!code.matches("[A-Za-z0-9_-]{8}")) code = "";
            // Starts at the mode-changed outcome, which is what the page reports when there is no
            // controller or it is inactive.
            int status = 2;
            if (controller != null) {
                synchronized (controller) {
                    if (controller.isActive()) {
                        // Translate ticket store codes into page outcomes; unknown codes count as invalid.
                        int ticketStatus = controller.counter.checkStatus(ticket);
                        if (ticketStatus == 1) {
                            status = 1;
                        } else if (ticketStatus == 3) {
                            status = 4;
                        } else if (ticketStatus == 4 || ticketStatus == 5) {
                            status = 5;
                        } else if (ticketStatus == 6) {
                            status = 6;
                        } else if (ticketStatus == 7) {
                            status = 2;
                        } else {
                            status = 3;
                        }
                    }
                }
            }
            // Every outcome but 1 ends here; tracing through, store code 3 becomes 4 and a 410
            // page, store codes 4 and 5 become 5 and a 409 consumed page, and store code 7 becomes
            // 2 and the mode-changed 409.
            if (status != 1) {
                if (status == 2) {
                    return errorResponse(409, "Conflict", "DIRECTED_MODE_CHANGED", "电视发布模式已变化，请返回电视首页查看。");
                } else if (status == 4) {
                    return errorResponse(410, "Gone", "DIRECTED_TICKET_EXPIRED", "页面已过期，请重新扫描电视二维码。");
                } else if (status == 5) {
                    return errorResponse(409, "Conflict", "DIRECTED_TICKET_CONSUMED", "连接信息已被使用，请重新扫码。");
                } else if (status == 6) {
                    return errorResponse(409, "Conflict", "DIRECTED_NETWORK_CHANGED", "电视网络已变化，请连接同一网络后重新扫码。");
                }
                return errorResponse(400, "Bad Request", "DIRECTED_TICKET_INVALID", "连接信息无效，请重新扫码。");
            }
            // The ticket and code are XML-escaped into hidden fields so the form's POST to the
            // claim path carries them back unchanged.
            AppInfo response = AppInfo.ok("text/html; charset=utf-8", ControlService.buildHtmlPage("允许发布投屏服务",
                    "<p>允许后，本设备可在当前局域网发现并连接电视。</p>"
                    + "<form method=\"post\" action=\"/pair/v2/claim\">"
                    + "<input type=\"hidden\" name=\"ticket\" value=\"" + SoapUtils.escapeXml(ticket) + "\">"
                    + "<input type=\"hidden\" name=\"code\" value=\"" + SoapUtils.escapeXml(code) + "\">"
                    + "<button type=\"submit\">允许发布投屏服务</button></form>"));
            addSecurityHeaders(response);
            return response.build();
        }
        if ("/pair/v2/claim".equals(path)) {
            return handleClaim(request, remoteHost, peerId);
        }
        AppInfo response = AppInfo.notFound();
        addSecurityHeaders(response);
        return response.build();
    }

    /**
     * Claims the ticket for the requesting host and peer, then turns the lease decision into a
     * page or a redirect. Checks run in order: method, content type, then the form; each failure
     * returns before any ticket state is touched.
     */
    private String handleClaim(SsdpMessage request, String remoteHost, String peerId) {
        if (!"POST".equals(request.method)) {
            AppInfo response = new AppInfo(405, "Method Not Allowed", "text/plain; charset=utf-8", "Method Not Allowed");
            addSecurityHeaders(response);
            response.addHeader("Allow", "POST");
            return response.build();
        }
        String contentType = request.getHeader("content-type");
        // Content types compare case-insensitively and without parameters, so
        // 'Application/X-WWW-Form-Urlencoded; charset=UTF-8' is accepted.
        contentType = contentType == null ? "" : contentType.trim().toLowerCase(Locale.ROOT);
        int tag = contentType.indexOf(';');
        if (tag >= 0) contentType = contentType.substring(0, tag).trim();
        if (!"application/x-www-form-urlencoded".equals(contentType)) {
            AppInfo response = new AppInfo(415, "Unsupported Media Type", "text/plain; charset=utf-8", "Unsupported Media Type");
            addSecurityHeaders(response);
            return response.build();
        }
        LinkedHashMap form = DlnaUtils.parseQueryString(request.body == null ? "" : (String) request.body);
        String code = param(form, "code");
        // The same eight-character rule as the open page decides whether outcomes redirect or
        // render HTML.
        if (!code.matches("[A-Za-z0-9_-]{8}")) code = "";
        AdaptiveCodecFactory decision;
        if (controller == null) {
            decision = new AdaptiveCodecFactory(2, false);
        } else {
            String ticket = param(form, "ticket");
            LifecycleListener callback;
            // The lease request and the choice of listener happen under one lock, but the listener
            // is invoked after it is released, so the callback never runs while holding the
            // controller's monitor.
            synchronized (controller) {
                decision = controller.requestLease(ticket, remoteHost, peerId);
                // Only a fresh authorization is reported, not a replayed claim.
                callback = decision.mode == 1 && !decision.enabled ? controller.listener : null;
            }
            if (callback != null) {
                callback.target.onPairingAuthorized();
            }
        }
        // These are lease decision codes, not the ticket store codes translated on the open page:
        // 2 is mode changed, 7 gives DIRECTED_SOURCE_UNAVAILABLE with 400 and 8 gives
        // DIRECTED_LEASE_LIMIT with 429; unlisted modes give 400 invalid.
        if (decision.mode != 1) {
            if (decision.mode == 2) {
                return failureRedirect(409, "Conflict", "DIRECTED_MODE_CHANGED",
                        "电视发布模式已变化，请返回电视首页查看。", code);
            } else if (decision.mode == 4) {
                return failureRedirect(410, "Gone", "DIRECTED_TICKET_EXPIRED",
                        "页面已过期，请重新扫描电视二维码。", code);
            } else if (decision.mode == 5) {
                return failureRedirect(409, "Conflict", "DIRECTED_TICKET_CONSUMED",
                        "连接信息已被使用，请重新扫码。", code);
            } else if (decision.mode == 6) {
                return failureRedirect(409, "Conflict", "DIRECTED_NETWORK_CHANGED",
                        "电视网络已变化，请连接同一网络后重新扫码。", code);
            } else if (decision.mode == 7) {
                return failureRedirect(400, "Bad Request", "DIRECTED_SOURCE_UNAVAILABLE",
                        "无法确认当前手机，请检查局域网连接。", code);
            } else if (decision.mode == 8) {
                return failureRedirect(429, "Too Many Requests", "DIRECTED_LEASE_LIMIT",
                        "电视当前连接数量已满，请稍后重试。", code);
            }
            return failureRedirect(400, "Bad Request", "DIRECTED_TICKET_INVALID",
                    "连接信息无效，请重新扫码。", code);
        }
        AppInfo response;
        // Without a return code the phone gets a success page; with one it is sent by 303 to the
        // pairing site with result=success and the percent-encoded code.
        if (code.length() == 0) {
            response = AppInfo.ok("text/html; charset=utf-8", ControlService.buildHtmlPage("已允许发布投屏服务",
                    "<p>现在可以返回投屏 App，刷新设备列表并连接电视。</p>"));
        } else {
            response = new AppInfo(303, "See Other", "text/html; charset=utf-8", "");
            response.addHeader("Location", "https://pairing.example/tv/?result=success&code="
                    + encode(code));
        }
        addSecurityHeaders(response);
        // Both success forms carry these headers; the replay header reports decision.enabled,
        // which marks a repeated claim.
        response.addHeader("X-Cast-Directed-Result", "authorized");
        response.addHeader("X-Cast-Directed-Replay", decision.enabled ? "true" : "false");
        return response.build();
    }

    /**
     * With no return code this falls back to an HTML error page with the given status; with one,
     * it answers 303 to the pairing site with result=failed, the code and the error code as
     * reason, and repeats the error code in X-Cast-Error.
     */
    private String failureRedirect(int statusCode, String reason, String errorCode, String mobileMessage, String code) {
        if (code.length() == 0) {
            return errorResponse(statusCode, reason, errorCode, mobileMessage);
        }
        AppInfo response = new AppInfo(303, "See Other", "text/html; charset=utf-8", "");
        addSecurityHeaders(response);
        response.addHeader("Location", "https://pairing.example/tv/?result=failed&code="
                + encode(code) + "&reason=" + encode(errorCode));
        response.addHeader("X-Cast-Error", errorCode);
        return response.build();
    }

    /**
     * Builds an HTML error page with the given status; the message is XML-escaped before it goes
     * into the paragraph, and the machine-readable error code goes in the X-Cast-Error header.
     */
    private String errorResponse(int statusCode, String reason,
                                         String errorCode, String message) {
        String body = ControlService.buildHtmlPage("无法开启投屏",
                "<p>" + SoapUtils.escapeXml(message) + "</p>");
        AppInfo response = new AppInfo(statusCode, reason,
                "text/html; charset=utf-8", body);
        addSecurityHeaders(response);
        response.addHeader("X-Cast-Error", errorCode);
        return response.build();
    }
}
