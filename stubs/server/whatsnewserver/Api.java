// Stands in for the app's web API server: a stand-in for tests and manual runs, all state kept in memory.
package whatsnewserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import whatsnewserver.Http.Errors;
import whatsnewserver.Http.Fail;
import whatsnewserver.Http.Req;
import whatsnewserver.Http.Res;

/** The endpoints and the in-memory state behind them; every state access holds this object's lock. */
final class Api {
    /** "EEE, dd MMM yyyy HH:mm:ss z", Locale.US, GMT: the token's ".expires" and the notifications' "date". */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    static final long TOKEN_LIFE_MS = 14L * 24 * 3600 * 1000;
    static final int MIN_PASSWORD = 6;

    static final class User {
        final String id = UUID.randomUUID().toString();
        String name;
        String email;
        String password;
        boolean confirmed;
        String image;
    }

    record Token(String userId, long expires) {
    }

    record Stored(String owner, byte[] data) {
    }

    record Link(String kind, String userId, String email) {
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Set<String>> contacts = new HashMap<>(); // user id -> contact ids (kept symmetric)
    private final Set<String> authorized = new HashSet<>(); // "a b": user a has authorized user b
    private final Map<String, List<JSONObject>> queues = new HashMap<>(); // user id -> queued notifications
    private final Map<String, Stored> files = new HashMap<>();
    private final Map<String, Set<String>> handles = new HashMap<>(); // user id -> push handles
    private final Map<String, String> mails = new HashMap<>(); // lower-case address -> last mail
    private final Map<String, Link> links = new HashMap<>(); // mail link token -> what it does
    private final List<String> logLines = new ArrayList<>();
    private String base = "http://localhost:8080/";

    synchronized void setBaseUrl(String baseUrl) {
        base = baseUrl;
    }

    Res handle(Req q) throws Exception {
        String route = q.method + " " + q.path.toLowerCase(Locale.ROOT);
        if (route.equals("GET api/files/downloadsharedpreviewfile")) { // scales outside the lock
            int width;
            try {
                width = Integer.parseInt(q.param("aWidth").trim());
            } catch (NumberFormatException e) {
                width = 0;
            }
            if (width < 1 || width > 4096) {
                throw Fail.invalid("aWidth", "The width must be a number from 1 to 4096.");
            }
            return Res.image(preview(file(q, "aFileName"), width));
        }
        synchronized (this) {
            return route(q, route);
        }
    }

    private Res route(Req q, String route) throws Exception {
        switch (route) { // no token needed; a stale one is ignored
            case "POST api/account/register": return register(q.json());
            case "POST api/account/login": return login(Http.form(q.text()));
            case "POST api/account/resetpassword": return resetPassword(q.json());
            case "GET api/ping": return Res.string("pong");
            case "POST log": return log(q.text());
            case "GET mail/confirm": return confirmLink(q.param("token"));
            case "GET mail/reset": return resetLink(q.param("token"));
            default: break;
        }
        User u = caller(q);
        switch (route) {
            case "POST api/account/logout": tokens.remove(bearer(q)); return Res.ok();
            case "GET api/account": return Res.json(200, userJson(u));
            case "POST api/account/changename": return changeName(u, q.json());
            case "POST api/account/changeemail": return changeEmail(u, q.json());
            case "POST api/account/changepassword": return changePassword(u, q.json());
            case "POST api/account/setpassword": return setPassword(u, q.json());
            case "POST api/account/resendverificationemail": sendVerification(u); return Res.ok();
            case "GET api/account/users": return findUsers(u, q.param("aPartOfName"));
            case "POST api/account/existusers": return existUsers(q.jsonArray());
            case "GET api/contacts": return listContacts(u);
            case "PUT api/contacts/authorize": return authorize(u, contact(u, q.param("aContactId")));
            case "PUT api/contacts/reauthorize":
                notify(contact(u, q.param("aContactId")), "AuthorizeUserAsContact", u, "", "", "");
                return Res.ok();
            case "POST api/notification": return registerDevice(u, q.json(), true);
            case "DELETE api/notification": return registerDevice(u, q.json(), false);
            case "GET api/notification/notifications": return Res.json(200, new JSONArray(queue(u.id)));
            case "DELETE api/notification/notifications": return deleteNotification(u, q.param("aId"));
            case "PUT api/notification/whatsnew":
                notify(contact(u, q.param("aContactId")), "WhatsNew", u, "", "", "");
                return Res.ok();
            case "PUT api/notification/whatsnewanswer":
                notify(contact(u, q.param("aContactId")), "WhatsNewAnswer", u, q.param("aMessage"),
                        q.param("aFile1"), q.param("aFile2"));
                return Res.ok();
            case "POST api/files/uploadsharedfile": return upload(u, q.body, false);
            case "POST api/files/uploadprofileimage": return upload(u, q.body, true);
            case "GET api/files/downloadsharedfile": return Res.image(file(q, "aFileName"));
            case "GET api/files/downloadprofileimage": return Res.image(file(q, "aImageName"));
            case "DELETE api/files": return deleteFile(u, q.param("aFileName"));
            default: break;
        }
        if (q.path.toLowerCase(Locale.ROOT).startsWith("api/contacts/") && q.path.indexOf('/', 13) < 0) {
            String id = q.path.substring(13);
            switch (q.method) {
                case "GET": return Res.json(200, contactJson(u, users.get(contact(u, id))));
                case "POST": return addContact(u, id);
                case "DELETE": return deleteContact(u, contact(u, id));
                default: break;
            }
        }
        throw Fail.message(404, "No HTTP resource was found that matches the request URI.");
    }

    // ---- accounts ---------------------------------------------------------------------------------------------

    private Res register(JSONObject b) {
        String name = str(b, "Name").trim();
        String email = str(b, "Email").trim();
        String password = str(b, "Password");
        Errors e = new Errors();
        if (name.isEmpty()) {
            e.add("model.Name", "The Name field is required.");
        }
        checkEmail(e, email, null);
        checkNewPassword(e, password, str(b, "ConfirmPassword"), "model.Password");
        e.check();
        User u = new User();
        u.name = name;
        u.email = email;
        u.password = password;
        users.put(u.id, u);
        sendVerification(u);
        return Res.ok();
    }

    private Res login(Map<String, String> form) throws Exception {
        if (!"password".equals(form.get("grant_type"))) {
            return Res.json(400, new JSONObject().put("error", "unsupported_grant_type"));
        }
        User u = byEmail(form.get("username"));
        if (u == null || !u.password.equals(form.get("password"))) {
            return Res.json(400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "The user name or password is incorrect."));
        }
        String token = randomText(32);
        long now = System.currentTimeMillis();
        tokens.put(token, new Token(u.id, now + TOKEN_LIFE_MS));
        return Res.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", TOKEN_LIFE_MS / 1000 - 1).put("userName", u.email).put("id", u.id)
                .put(".issued", date(now)).put(".expires", date(now + TOKEN_LIFE_MS)));
    }

    private Res changeName(User u, JSONObject b) {
        String name = str(b, "Name").trim();
        if (name.isEmpty()) {
            throw Fail.invalid("model.Name", "The Name field is required.");
        }
        u.name = name;
        return Res.ok();
    }

    private Res changeEmail(User u, JSONObject b) {
        String email = str(b, "Email").trim();
        Errors e = new Errors();
        if (!u.password.equals(str(b, "Password"))) {
            e.add("model.Password", "Incorrect password.");
        }
        checkEmail(e, email, u);
        e.check();
        u.email = email;
        u.confirmed = false;
        sendVerification(u);
        return Res.ok();
    }

    private Res changePassword(User u, JSONObject b) {
        Errors e = new Errors();
        if (!u.password.equals(str(b, "OldPassword"))) {
            e.add("model.OldPassword", "Incorrect password.");
        }
        checkNewPassword(e, str(b, "NewPassword"), str(b, "ConfirmPassword"), "model.NewPassword");
        e.check();
        u.password = str(b, "NewPassword");
        return Res.ok();
    }

    private Res setPassword(User u, JSONObject b) {
        Errors e = new Errors();
        checkNewPassword(e, str(b, "NewPassword"), str(b, "ConfirmPassword"), "model.NewPassword");
        e.check();
        u.password = str(b, "NewPassword");
        return Res.ok();
    }

    private Res resetPassword(JSONObject b) {
        String email = str(b, "Email").trim();
        User u = byEmail(email);
        if (u == null) {
            throw Fail.invalid("model.Email", email.isEmpty() ? "The Email field is required."
                    : "No user is registered with the e-mail " + email + ".");
        }
        mail(u, "reset", "Reset your password",
                "Hello " + u.name + ",\nopen this link to get a new password for What's new:");
        return Res.ok();
    }

    private Res findUsers(User u, String part) throws Exception {
        String p = part.trim().toLowerCase(Locale.ROOT);
        JSONArray a = new JSONArray();
        for (User o : users.values()) {
            if (o != u && (o.name.toLowerCase(Locale.ROOT).contains(p) || o.email.toLowerCase(Locale.ROOT).contains(p))) {
                a.put(userJson(o));
            }
        }
        return Res.json(200, a);
    }

    private Res existUsers(JSONArray in) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = in.optJSONObject(i);
            User u = o == null ? null : byEmail(str(o, "Email").trim());
            if (u != null) {
                out.put(new JSONObject().put("Email", o.get("Email")).put("Id", u.id));
            }
        }
        return Res.json(200, out);
    }

    private void checkEmail(Errors e, String email, User self) {
        User owner = byEmail(email);
        if (email.isEmpty()) {
            e.add("model.Email", "The Email field is required.");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            e.add("model.Email", "The Email field is not a valid e-mail address.");
        } else if (owner != null && owner != self) {
            e.add("model.Email", "Email '" + email + "' is already taken.");
        }
    }

    private static void checkNewPassword(Errors e, String password, String confirm, String field) {
        if (password.length() < MIN_PASSWORD) {
            e.add(field, "The password must be at least " + MIN_PASSWORD + " characters long.");
        }
        if (!password.equals(confirm)) {
            e.add("model.ConfirmPassword", "The password and confirmation password do not match.");
        }
    }

    // ---- mails ------------------------------------------------------------------------------------------------

    private void sendVerification(User u) {
        mail(u, "confirm", "Confirm your e-mail",
                "Hello " + u.name + ",\nopen this link to confirm your e-mail address for What's new:");
    }

    /** "Sends" a mail with a link to /mail/{kind}: prints it and keeps it for lastMail. */
    private void mail(User u, String kind, String subject, String text) {
        String token = randomText(24);
        links.put(token, new Link(kind, u.id, u.email));
        String mail = "To: " + u.email + "\nSubject: " + subject + "\n\n" + text + "\n"
                + base + "mail/" + kind + "?token=" + token + "\n";
        mails.put(u.email.toLowerCase(Locale.ROOT), mail);
        for (String line : mail.split("\n")) {
            System.out.println("[mail] " + line);
        }
    }

    private Res confirmLink(String token) throws Exception {
        Link l = links.get(token);
        User u = l == null ? null : users.get(l.userId());
        if (u == null || !l.kind().equals("confirm") || !u.email.equalsIgnoreCase(l.email())) {
            return Res.text(404, "This link is not valid (any more).\n");
        }
        if (!u.confirmed) {
            u.confirmed = true;
            notify(u.id, "EmailConfirmed", u, "", "", "");
        }
        return Res.text(200, "Your e-mail address " + u.email + " is confirmed.\n");
    }

    private Res resetLink(String token) {
        Link l = links.get(token);
        User u = l == null ? null : users.get(l.userId());
        if (u == null || !l.kind().equals("reset")) {
            return Res.text(404, "This link is not valid (any more).\n");
        }
        links.remove(token);
        u.password = randomText(9).replace('-', 'x').replace('_', 'y');
        return Res.text(200, "The password of " + u.email + " has been reset.\nNew password: " + u.password + "\n");
    }

    // ---- contacts ---------------------------------------------------------------------------------------------

    private Res listContacts(User u) throws Exception {
        JSONArray a = new JSONArray();
        for (String id : contacts.getOrDefault(u.id, Set.of())) {
            a.put(contactJson(u, users.get(id)));
        }
        return Res.json(200, a);
    }

    private Res addContact(User u, String id) throws Exception {
        User o = users.get(id);
        if (o == null) {
            throw Fail.message(404, "No user with the id " + id + ".");
        }
        if (o == u) {
            throw Fail.invalid("id", "You cannot add yourself as a contact.");
        }
        contacts.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(o.id);
        contacts.computeIfAbsent(o.id, k -> new LinkedHashSet<>()).add(u.id);
        authorized.add(u.id + " " + o.id);
        if (!authorized.contains(o.id + " " + u.id)) {
            notify(o.id, "AuthorizeUserAsContact", u, "", "", "");
        }
        return Res.json(200, contactJson(u, o));
    }

    private Res deleteContact(User u, String id) {
        contacts.get(u.id).remove(id);
        contacts.getOrDefault(id, new HashSet<>()).remove(u.id);
        authorized.remove(u.id + " " + id);
        authorized.remove(id + " " + u.id);
        return Res.ok();
    }

    private Res authorize(User u, String id) throws Exception {
        authorized.add(u.id + " " + id);
        notify(id, "UserAuthorizeContact", u, "", "", "");
        return Res.ok();
    }

    /** The id if that user is a contact of u, else a 404. */
    private String contact(User u, String id) {
        if (!contacts.getOrDefault(u.id, Set.of()).contains(id)) {
            throw Fail.message(404, "No contact with the id " + id + ".");
        }
        return id;
    }

    // ---- notifications ----------------------------------------------------------------------------------------

    private Res registerDevice(User u, JSONObject b, boolean add) {
        String handle = str(b, "Handle").trim();
        if (handle.isEmpty()) {
            throw Fail.invalid("model.Handle", "The Handle field is required.");
        }
        for (Set<String> s : handles.values()) {
            s.remove(handle); // a device belongs to the last user who registered it
        }
        if (add) {
            handles.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(handle);
        }
        return Res.ok();
    }

    private void notify(String to, String category, User from, String message, String file1, String file2)
            throws Exception {
        JSONObject n = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("category", category).put("userId", from.id).put("name", from.name)
                .put("date", date(System.currentTimeMillis())).put("message", message)
                .put("file1", file1).put("file2", file2);
        queue(to).add(n);
        int devices = handles.getOrDefault(to, Set.of()).size();
        System.out.println("[notification] " + category + " from " + from.email + " to " + users.get(to).email
                + " (queued; " + devices + " push handle(s))");
    }

    private List<JSONObject> queue(String userId) {
        return queues.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private Res deleteNotification(User u, String id) {
        for (Iterator<JSONObject> it = queue(u.id).iterator(); it.hasNext(); ) {
            if (id.equals(it.next().optString("id"))) {
                it.remove();
                return Res.ok();
            }
        }
        throw Fail.message(404, "No notification with the id " + id + ".");
    }

    // ---- files ------------------------------------------------------------------------------------------------

    private Res upload(User u, byte[] data, boolean profile) {
        if (data.length == 0) {
            throw Fail.invalid("file", "The request contains no file.");
        }
        String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        files.put(name, new Stored(u.id, data));
        if (profile) {
            u.image = name;
        }
        return Res.string(name);
    }

    /** The bytes of the file named by that query parameter, for any logged-in user; 404 when unknown. */
    private synchronized byte[] file(Req q, String param) {
        caller(q);
        Stored s = files.get(q.param(param));
        if (s == null) {
            throw Fail.message(404, "No file named " + q.param(param) + ".");
        }
        return s.data();
    }

    private Res deleteFile(User u, String name) {
        Stored s = files.get(name);
        if (s == null || !s.owner().equals(u.id)) {
            throw Fail.message(404, "No file named " + name + ".");
        }
        files.remove(name);
        if (name.equals(u.image)) {
            u.image = null;
        }
        return Res.ok();
    }

    /** The image scaled to that width, aspect ratio kept, as JPEG; bytes that are no image come back unchanged. */
    static byte[] preview(byte[] data, int width) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) {
                return data;
            }
            int height = Math.max(1, (int) Math.round((double) src.getHeight() * width / src.getWidth()));
            BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, width, height, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            return ImageIO.write(dst, "jpg", out) ? out.toByteArray() : data;
        } catch (Exception | LinkageError e) {
            return data;
        }
    }

    // ---- log collector ----------------------------------------------------------------------------------------

    private Res log(String text) {
        for (String line : text.split("\r?\n")) {
            if (!line.isBlank()) {
                System.out.println("[log] " + line);
                logLines.add(line);
            }
        }
        while (logLines.size() > 10000) {
            logLines.remove(0);
        }
        return Res.ok();
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    private static String bearer(Req q) {
        String a = q.authorization == null ? "" : q.authorization.trim();
        int sp = a.indexOf(' ');
        return sp > 0 && a.substring(0, sp).equalsIgnoreCase("bearer") ? a.substring(sp + 1).trim() : "";
    }

    /** The user owning a valid bearer token, else a 401. */
    private synchronized User caller(Req q) {
        String token = bearer(q);
        Token t = tokens.get(token);
        if (t != null && t.expires() <= System.currentTimeMillis()) {
            tokens.remove(token);
            t = null;
        }
        User u = t == null ? null : users.get(t.userId());
        if (u == null) {
            throw Fail.message(401, "Authorization has been denied for this request.");
        }
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject userJson(User u) throws Exception {
        return new JSONObject().put("Id", u.id).put("Name", u.name).put("Email", u.email)
                .put("EmailConfirmed", u.confirmed).put("PhoneNumber", JSONObject.NULL)
                .put("ProfileImageName", u.image == null ? JSONObject.NULL : u.image);
    }

    /** Contact c as seen by u: ContactAuthorized = u authorized c, UserAuthorized = c authorized u. */
    private JSONObject contactJson(User u, User c) throws Exception {
        return userJson(c).put("ContactAuthorized", authorized.contains(u.id + " " + c.id))
                .put("UserAuthorized", authorized.contains(c.id + " " + u.id))
                .put("ContactBlocked", false).put("UserBlocked", false);
    }

    /** A string member; "" when absent or JSON null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    private static String date(long millis) {
        return DATE.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.of("GMT")));
    }

    private String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- read by the static helpers of WhatsnewServer ---------------------------------------------------------

    synchronized String lastMail(String email) {
        return email == null ? null : mails.get(email.trim().toLowerCase(Locale.ROOT));
    }

    synchronized String pushHandle(String email) {
        User u = byEmail(email);
        Set<String> s = u == null ? null : handles.get(u.id);
        return s == null || s.isEmpty() ? null : String.join("\n", s);
    }

    synchronized boolean tokenValid(String token) {
        Token t = tokens.get(token);
        return t != null && t.expires() > System.currentTimeMillis();
    }

    synchronized String logs() {
        return String.join("\n", logLines);
    }
}
