// Stands in for the app's web API server: a stand-in for tests and manual runs, all state kept in memory.
package whatsnewserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Plain request, response and error holders used by the stand-in server. */
final class Http {
    private Http() {
    }

    /** One parsed request: method, path after the root (no leading or trailing '/'), query, body, Authorization, Content-Type. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        final String authorization;
        final String contentType;

        Req(String method, String path, String rawQuery, byte[] body, String authorization, String contentType) {
            this.method = method;
            this.path = path;
            this.query = form(rawQuery);
            this.body = body;
            this.authorization = authorization;
            this.contentType = contentType;
        }

        /** Query value by case-insensitive name, "" when absent. */
        String param(String name) {
            String v = query.get(name.toLowerCase());
            return v == null ? "" : v;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Like Web API, a model body labelled text/plain has no formatter: 415. */
        private void jsonType() {
            if (contentType != null && contentType.toLowerCase().startsWith("text/plain")) {
                throw Fail.message(415, "The request entity's media type 'text/plain' is not supported for this resource.");
            }
        }

        JSONObject json() {
            jsonType();
            try {
                return new JSONObject(text());
            } catch (Exception e) {
                throw Fail.invalid("model", "The request is invalid.");
            }
        }

        JSONArray jsonArray() {
            jsonType();
            try {
                return new JSONArray(text());
            } catch (Exception e) {
                throw Fail.invalid("model", "The request is invalid.");
            }
        }
    }

    /** Parses "a=1&b=x+y" (URL-decoded, UTF-8); names are lower-cased. */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) {
            return m;
        }
        for (String pair : raw.trim().split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(),
                    URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A response: status, content type and body bytes. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** JSON response from a JSONObject, a JSONArray or JSON text. */
        static Res json(int status, Object json) {
            return new Res(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        /** The text sent as one JSON string, e.g. "\"abc.jpg\"". */
        static Res string(String text) {
            return json(200, JSONObject.quote(text));
        }

        static Res text(int status, String text) {
            return new Res(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Res ok() {
            return new Res(200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        }

        static Res image(byte[] data) {
            boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            return new Res(200, jpeg ? "image/jpeg" : "application/octet-stream", data);
        }
    }

    /** Ends a request with an error response. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Res res;

        Fail(Res res) {
            super("HTTP " + res.status, null, false, false);
            this.res = res;
        }

        static Fail message(int status, String message) {
            return new Fail(Res.json(status, "{\"Message\":" + JSONObject.quote(message) + "}"));
        }

        static Fail invalid(String field, String message) {
            return new Errors().add(field, message).fail();
        }
    }

    /** Collects ModelState errors: {"Message":..,"ModelState":{"field":["msg"]}} with status 400. */
    static final class Errors {
        private final Map<String, String> first = new java.util.LinkedHashMap<>();

        Errors add(String field, String message) {
            first.putIfAbsent(field, message);
            return this;
        }

        boolean any() {
            return !first.isEmpty();
        }

        void check() {
            if (any()) {
                throw fail();
            }
        }

        Fail fail() {
            StringBuilder sb = new StringBuilder("{\"Message\":\"The request is invalid.\",\"ModelState\":{");
            String sep = "";
            for (Map.Entry<String, String> e : first.entrySet()) {
                sb.append(sep).append(JSONObject.quote(e.getKey())).append(":[")
                        .append(JSONObject.quote(e.getValue())).append(']');
                sep = ",";
            }
            return new Fail(Res.json(400, sb.append("}}").toString()));
        }
    }
}
