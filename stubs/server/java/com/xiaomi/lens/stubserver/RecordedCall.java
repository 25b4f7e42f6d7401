/*
 * Part of the test stand-in for the app's servers (see LensStubServer): one entry of the log of
 * received requests. Websocket text frames are logged too, with method "WS".
 */
package com.xiaomi.lens.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RecordedCall {
    /** "GET", "POST", ... or "WS" for a text frame received on an open websocket. */
    public final String method;
    /** Host header without the port, e.g. "lens-service.example". */
    public final String host;
    /** Path without the query, e.g. "/putpoint". */
    public final String path;
    /** Raw query as sent (still percent-encoded), "" when none. */
    public final String query;
    /** Request body as UTF-8 text (the frame's text for "WS"), "" when none. */
    public final String body;
    /** Content-Type header, "" when none. */
    public final String contentType;
    /** true when it came in on the TLS port (https/wss). */
    public final boolean tls;

    RecordedCall(Map<String, String> m) {
        method = m.get("method");
        host = m.get("host");
        path = m.get("path");
        query = m.get("query");
        body = m.get("body");
        contentType = m.get("contentType");
        tls = "true".equals(m.get("tls"));
    }

    static Map<String, String> entry(String method, String host, String path, String query, String body, String contentType,
                                     boolean tls) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("method", method);
        m.put("host", host);
        m.put("path", path);
        m.put("query", query == null ? "" : query);
        m.put("body", body == null ? "" : body);
        m.put("contentType", contentType == null ? "" : contentType);
        m.put("tls", String.valueOf(tls));
        return m;
    }

    /** Percent-decoded value of a query parameter ('+' kept as is), or null. */
    public String queryParameter(String name) {
        return LensStubServer.parseParams(query, false).get(name);
    }

    /** Fields of a form-encoded, multipart or JSON-object body, as the stand-in read them. */
    public Map<String, String> bodyFields() {
        return LensStubServer.parseBody(contentType, body);
    }

    @Override
    public String toString() {
        String b = body.length() > 200 ? body.substring(0, 200) + "…(" + body.length() + " chars)" : body;
        return method + " " + (tls ? "https://" : "http://") + host + path + (query.isEmpty() ? "" : "?" + query) + " " + b;
    }
}
