// Replacement for the authentication server the app talks to, which can't be had here.
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the authentication server the app talks to, which can't be had here. Own code,
 * written from the app's RESTClient, AuthenticatorContext, crypto/ and models/. It listens on the
 * loopback address only, over plain http.
 *
 * Device API (POST, JSON body, reply {"error","msg","obj"} with RESTClient's error codes):
 * /api/getenrolmsg, /api/repenrol, /api/gettoks, /api/getmsg, /api/repauth, /api/deletemsg,
 * /api/repway. Each enrolment gets its own RSA key, sent in an Enroll (op 0) QR-entry blob; the
 * control code the device sends back on repenrol and the auth code on repauth are checked.
 *
 * Administrator side: the public methods below (for tests) and POST /admin/{enrol, qrenrol,
 * qrenrolcheck, qrlogin, qrlogincheck, push, notify, delete, way, state} for a person.
 *
 * Run: mvn -B -q test-compile exec:java -Dexec.mainClass=authserver.AuthServer
 * -Dexec.classpathScope=test -Dauthserver.port=8443 (the port is a property, not exec.args, which
 * would also replace the arguments of the build's aapt step).
 */
public class AuthServer {
    /**
     * Shared lifecycle values for every state field below. Each object starts PENDING, and each
     * device or admin check moves it to exactly one end state, so a second reply finds it no
     * longer pending and is turned away.
     */
    public static final String PENDING = "pending", ENROLLED = "enrolled", DELETED = "deleted",
            FAILED = "failed", DELIVERED = "delivered", ACCEPTED = "accepted", REFUSED = "refused",
            DECLINED = "declined", EXPIRED = "expired";
    public static final String SCHEME = "com.elrilix.evidianauthenticator://";
    /**
     * DATE formats creationdate and eventdate, and ISO formats datecreate. Both are pinned to UTC,
     * so the server's own time zone never shows up in replies.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** How long an enrolment link, a push request or a WAY login stays valid. */
    public long ttlMillis = 10 * 60 * 1000L;
    /** Prints one line per request (set by main). */
    public boolean log = false;

    /**
     * All request handling runs on these four pool threads. The maps below are only touched inside
     * synchronized methods or the synchronized block in handle.
     */
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Every map is keyed by the object's random id. Nothing is ever removed from them, so a lookup
     * by an authid stored in a Message always finds its Enrolment. LinkedHashMap keeps insertion
     * order for state().
     */
    private final Map<String, Enrolment> enrolments = new LinkedHashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final Map<String, Way> ways = new LinkedHashMap<>();
    private final Map<String, QrCode> qrCodes = new LinkedHashMap<>();
    /** Mobile virtual ID per user: the device stores it per user and binds codes to it. */
    private final Map<String, String> mobileIds = new HashMap<>();

    /** An enrolment of one user's device: by link (network, type-4 account) or by QR entry. */
    public static final class Enrolment {
        /**
         * Three independent random ids per enrolment. authid names it, token proves the enrolment
         * link on getenrolmsg and repenrol, and keyId goes into the QR blobs next to the RSA key.
         */
        public final String authid = QrCrypto.randomId(), token = QrCrypto.randomId(), keyId = QrCrypto.randomId();
        public final String userId, prettyName;
        public final boolean network;
        public final int parts;
        /**
         * These fields are filled from what the device sends on getenrolmsg and repenrol. They
         * stay empty for QR-entry enrolments, which never call the device API.
         */
        public String state = PENDING, gcmid = "", mobiletype = "", mobileos = "", codeenrol = "";
        /**
         * Creation time in epoch millis, compared against ttlMillis in expired().
         */
        final long created = System.currentTimeMillis();
        /**
         * key and expectedCode stay null until issueEnrolCode runs. For a link enrolment that
         * happens only on getenrolmsg, which is why repEnrol rejects a null expectedCode.
         */
        KeyPair key;
        String expectedCode;

        Enrolment(String userId, String prettyName, boolean network, int parts) {
            this.userId = userId;
            this.prettyName = prettyName;
            this.network = network;
            this.parts = parts;
        }

        /** The enrolment link the user opens or scans. */
        public String link() {
            // With the random ids this gives a link like SCHEME + "r/?id=<authid>&tok=<token>".
            // getEnrolMsg later checks the tok value against token.
            return SCHEME + "r/?id=" + authid + "&tok=" + token;
        }

        Map<String, Object> view() {
            // QR-entry enrolments have no usable link, so link is blanked and kind says qrentry.
            return map("authid", authid, "token", token, "link", network ? link() : "", "user", userId,
                    "name", prettyName, "kind", network ? "link" : "qrentry", "state", state, "gcmid", gcmid,
                    "mobiletype", mobiletype, "mobileos", mobileos, "codeenrol", codeenrol);
        }
    }

    /** A QR-entry code shown to the user: an enrolment (op 0) or a login (op 1). */
    public static final class QrCode {
        public final String id = QrCrypto.randomId();
        public final Enrolment enrolment;
        public final boolean login;
        /** Base64 text of each part, in scan order. */
        public final String[] parts;
        /** The code the device must show: confirmation code (enrolment) or OTP (login). */
        public final String expected;
        /**
         * answer keeps whatever code the user typed, right or wrong, for the state() view.
         */
        public String state = PENDING, answer = "";
        /**
         * base is the server's base URL taken when the code was made. Each scan text is base +
         * "/iam/qrentry?" + part.
         */
        private final String base;

        QrCode(Enrolment enrolment, boolean login, String[] parts, String expected, String base) {
            this.enrolment = enrolment;
            this.login = login;
            this.parts = parts;
            this.expected = expected;
            this.base = base;
        }

        /** Text of each QR image to scan. */
        public String[] scans() {
            return Arrays.stream(parts).map(p -> base + "/iam/qrentry?" + p).toArray(String[]::new);
        }

        /** The redirect link (rqr) carrying the same parts. */
        public String link() {
            return rqrLink(parts);
        }

        Map<String, Object> view() {
            return map("id", id, "authid", enrolment.authid, "kind", login ? "login" : "enrol",
                    "parts", Arrays.asList(parts), "scans", Arrays.asList(scans()), "link", link(),
                    "state", state, "answer", answer);
        }
    }

    /** A message for an enrolled device: 0 push authentication, 1 IAM notification, 2 deletion. */
    public static final class Message {
        public final String token = QrCrypto.randomId();
        public final String authid, title, msg, imgurl;
        public final int type;
        /**
         * authcode, security and gcmid hold what the device sent on repauth. They stay empty for
         * other message types.
         */
        public String state = PENDING, authcode = "", security = "", gcmid = "";
        final long created = System.currentTimeMillis();
        /**
         * Filled only for push authentication (type 0) by queuePushAuth. cypheredcode is the
         * one-part blob the device decrypts, and expectedAuthCode is what repauth must match.
         */
        String cypheredcode = "", expectedAuthCode = "";

        Message(String authid, int type, String title, String msg, String imgurl) {
            this.authid = authid;
            this.type = type;
            this.title = title;
            this.msg = msg;
            this.imgurl = imgurl;
        }

        /** The data payload FCM delivers (NotificationMessagingService.onMessageReceived). */
        public Map<String, String> payload() {
            // Every value is a String, because FCM data payloads are string maps. getToks and
            // event() re-add type as an int where the device reads a number.
            Map<String, String> m = new LinkedHashMap<>();
            m.put("msg", msg);
            m.put("imgurl", imgurl);
            m.put("title", title);
            m.put("token", token);
            m.put("type", String.valueOf(type));
            m.put("authid", authid);
            return m;
        }

        Map<String, Object> view() {
            // payload() is copied into a new map so that adding the answer fields never changes
            // what payload() returns.
            Map<String, Object> m = new LinkedHashMap<>(payload());
            m.putAll(map("state", state, "authcode", authcode, "security", security));
            return m;
        }
    }

    /** A WAY login waiting for the device's approval. */
    public static final class Way {
        public final String wayid = QrCrypto.randomId();
        /** The user expected to approve, or null for any enrolled user. */
        public final String userId;
        /**
         * These fields record who approved: they are filled by repWay, even when the approval then
         * fails.
         */
        public String state = PENDING, username = "", gcmid = "", mobiletype = "", mobileos = "";
        final long created = System.currentTimeMillis();

        Way(String userId) {
            this.userId = userId;
        }

        public String link() {
            return SCHEME + "way/?wayid=" + wayid;
        }

        Map<String, Object> view() {
            return map("wayid", wayid, "link", link(), "user", userId == null ? "" : userId, "state", state,
                    "username", username, "gcmid", gcmid, "mobiletype", mobiletype, "mobileos", mobileos);
        }
    }

    /** Binds to the loopback address; port 0 takes a free port. */
    public AuthServer(int port) throws IOException {
        // Backlog 0 lets the system pick its default. The single "/" context sends every path to
        // handle, which routes by prefix.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public AuthServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        // The HTTP server is stopped first with no delay, then the pool threads are interrupted. A
        // stopped instance cannot be started again because the pool is gone.
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:8443. */
    public String baseUrl() {
        InetAddress a = http.getAddress().getAddress();
        String host = a instanceof Inet6Address ? "[" + a.getHostAddress() + "]" : a.getHostAddress();
        return "http://" + host + ":" + port();
    }

    // ---------------------------------------------------------------- administrator side

    /** A network enrolment for a user: open or scan enrolment.link() on the device. */
    public synchronized Enrolment createEnrolment(String userId, String prettyName, int parts) {
        return newEnrolment(userId, prettyName, true, parts);
    }

    /** A QR-entry enrolment code; the user then types the confirmation code the device shows. */
    public synchronized QrCode createQrEnrolment(String userId, String prettyName, int parts) {
        Enrolment e = newEnrolment(userId, prettyName, false, parts);
        // The key and expected confirmation code are issued right away, because a QR-entry
        // enrolment never passes through getenrolmsg.
        QrCode q = new QrCode(e, false, issueEnrolCode(e), e.expectedCode, baseUrl());
        qrCodes.put(q.id, q);
        return q;
    }

    /** Checks the confirmation code the user read back; the enrolment then counts as done. */
    public synchronized boolean checkQrEnrolCode(String id, String code) {
        return checkQr(id, code, false);
    }

    /** A QR-entry login code for an enrolled device; the user then types the OTP it shows. */
    public synchronized QrCode createQrLogin(String authid, int parts) {
        // Passing false accepts an enrolled device of either kind, since a QR login needs only the
        // stored key, not a push channel.
        Enrolment e = enrolled(authid, false);
        checkParts(parts);
        // A fresh 8-character OTP is sealed under the enrolment's RSA key with new random bytes.
        // The code the device will show is worked out here from the same OTP and bytes, so
        // checkQrLoginOtp compares plain strings.
        String otp = QrCrypto.randomCode(8);
        byte[] obfuscation = QrCrypto.randomBytes(8);
        String[] p = QrCrypto.wrap(QrCrypto.OP_DECRYPT,
                QrCrypto.decryptPayload(e.keyId, e.userId, obfuscation, otp, e.key), parts);
        QrCode q = new QrCode(e, true, p, deviceCode(e, otp, obfuscation), baseUrl());
        qrCodes.put(q.id, q);
        return q;
    }

    /** Checks the OTP the user read back from a QR-entry login code (one try). */
    public synchronized boolean checkQrLoginOtp(String id, String otp) {
        return checkQr(id, otp, true);
    }

    /** Queues a push authentication request; returns the FCM data payload. */
    public synchronized Map<String, String> queuePushAuth(String authid, String title, String msg, String imgurl) {
        // Push needs a link enrolment, because only those record the gcmid that getToks and FCM
        // use to reach the device.
        Enrolment e = enrolled(authid, true);
        Message m = queue(authid, 0, title, msg, imgurl);
        String otp = QrCrypto.randomCode(8);
        byte[] obfuscation = QrCrypto.randomBytes(8);
        // The same OTP scheme as createQrLogin, but it is always wrapped into one part and only
        // the text is kept. It travels inside the GETMSG reply as cypheredcode, not as a QR image.
        m.cypheredcode = QrCrypto.wrap(QrCrypto.OP_DECRYPT,
                QrCrypto.decryptPayload(e.keyId, e.userId, obfuscation, otp, e.key), 1)[0];
        m.expectedAuthCode = deviceCode(e, otp, obfuscation);
        return m.payload();
    }

    /** Queues an IAM notification; returns the FCM data payload. */
    public synchronized Map<String, String> queueNotification(String authid, String title, String msg, String imgurl) {
        enrolled(authid, true);
        return queue(authid, 1, title, msg, imgurl).payload();
    }

    /** Deletes the account on the server and queues the deletion; returns the FCM data payload. */
    public synchronized Map<String, String> queueDeletion(String authid) {
        Enrolment e = enrolled(authid, true);
        // The enrolment is marked deleted before the message is queued. After this, further push,
        // notify or delete calls for the authid fail in enrolled(), while getToks can still
        // deliver this deletion message.
        e.state = DELETED;
        return queue(authid, 2, "", "Account " + e.userId + " deleted", "").payload();
    }

    /** Starts a WAY login; the device opens way.link(). userId null lets any enrolled user approve. */
    public synchronized Way startWay(String userId) {
        // An empty user string is treated like null, so the admin endpoint's missing "user" field
        // opens the login to any enrolled user.
        Way w = new Way(userId == null || userId.isEmpty() ? null : userId);
        ways.put(w.wayid, w);
        return w;
    }

    public synchronized Enrolment enrolment(String authid) {
        return enrolments.get(authid);
    }

    public synchronized Message message(String token) {
        return messages.get(token);
    }

    public synchronized Way way(String wayid) {
        return ways.get(wayid);
    }

    public synchronized QrCode qrCode(String id) {
        return qrCodes.get(id);
    }

    /** Everything the server holds, with what the device answered. */
    public synchronized Map<String, Object> state() {
        // One list per object kind, each built from the object's view(), in creation order.
        List<Object> e = new ArrayList<>(), q = new ArrayList<>(), m = new ArrayList<>(), w = new ArrayList<>();
        enrolments.values().forEach(x -> e.add(x.view()));
        qrCodes.values().forEach(x -> q.add(x.view()));
        messages.values().forEach(x -> m.add(x.view()));
        ways.values().forEach(x -> w.add(x.view()));
        return map("enrolments", e, "qrcodes", q, "messages", m, "ways", w);
    }

    private Enrolment newEnrolment(String userId, String prettyName, boolean network, int parts) {
        if (userId == null || userId.isEmpty())
            throw new IllegalArgumentException("user is required");
        checkParts(parts);
        // A missing name falls back to the user id, so the device always gets a non-empty display
        // name.
        String name = prettyName == null || prettyName.isEmpty() ? userId : prettyName;
        // the app reads string lengths from one byte
        if (userId.getBytes(StandardCharsets.UTF_8).length > 255 || name.getBytes(StandardCharsets.UTF_8).length > 255)
            throw new IllegalArgumentException("user and name must be at most 255 bytes");
        Enrolment e = new Enrolment(userId, name, network, parts);
        enrolments.put(e.authid, e);
        return e;
    }

    /** The app takes a code in one part (q) or two (q1, q2). */
    private static void checkParts(int parts) {
        // Any other count, including 0 or 3, throws. handle turns that into a 400 reply.
        if (parts != 1 && parts != 2)
            throw new IllegalArgumentException("parts must be 1 or 2");
    }

    private Enrolment enrolled(String authid, boolean network) {
        Enrolment e = enrolments.get(authid);
        // With network true, the enrolment must also have been made by link. An unknown authid, a
        // pending, failed or deleted enrolment, or a QR-entry one in that case all throw the same
        // IllegalArgumentException.
        if (e == null || !ENROLLED.equals(e.state) || (network && !e.network))
            throw new IllegalArgumentException("no enrolled device" + (network ? " (by link)" : "") + " with authid " + authid);
        return e;
    }

    private Message queue(String authid, int type, String title, String msg, String imgurl) {
        // Null texts become empty strings, so payload() never holds a null value.
        Message m = new Message(authid, type, title == null ? "" : title, msg == null ? "" : msg, imgurl == null ? "" : imgurl);
        messages.put(m.token, m);
        return m;
    }

    private boolean checkQr(String id, String code, boolean login) {
        QrCode q = qrCodes.get(id);
        // A wrong kind (login against enrol) returns false and leaves the code untouched. Once the
        // code has left PENDING, every later check returns false, so each code gets exactly one
        // try. QR codes carry no expiry check.
        if (q == null || q.login != login || !PENDING.equals(q.state))
            return false;
        q.answer = code == null ? "" : code;
        // The comparison is exact and case-sensitive.
        boolean ok = q.expected.equals(q.answer);
        q.state = ok ? ACCEPTED : REFUSED;
        // Only an enrolment code settles its enrolment. A login check leaves the enrolment
        // ENROLLED whatever the answer.
        if (!login)
            q.enrolment.state = ok ? ENROLLED : FAILED;
        return ok;
    }

    // ---------------------------------------------------------------- codes

    private String mobileId(String userId) {
        // Made once per user and reused for every later enrolment and login of that user, so all
        // of a user's codes are bound to the same ID.
        return mobileIds.computeIfAbsent(userId, u -> QrCrypto.randomId().substring(0, 16).toUpperCase(Locale.ROOT));
    }

    /** New key and control code for an enrolment; returns the QR-entry parts of the Enroll blob. */
    private String[] issueEnrolCode(Enrolment e) {
        String mobileId = mobileId(e.userId);
        // Each call replaces the key and the expected code. Calling getenrolmsg again therefore
        // invalidates the code from the previous link, and only the latest control code passes
        // repenrol.
        e.key = QrCrypto.newRsaKey();
        String control = QrCrypto.randomCode(8);
        // Operation_Enroll, version 2: obfuscate with SHA-256 of "ANDROID" + mobile virtual ID
        e.expectedCode = QrCrypto.obfuscate(control, ("ANDROID" + mobileId).toUpperCase(Locale.ROOT), QrCrypto.ALGO_SHA256);
        return QrCrypto.wrap(QrCrypto.OP_ENROLL,
                QrCrypto.enrollPayload(control, e.keyId, e.userId, e.prettyName, e.key, mobileId), e.parts);
    }

    /** The code Operation_Decrypt (version 1) returns for otp: device-ID obfuscation (MD5), then the blob's bytes. */
    private String deviceCode(Enrolment e, String otp, byte[] obfuscation) {
        // This takes two steps in order: first an MD5-based transform with the user's mobile ID,
        // then one with the random bytes sent in the blob. Swapping them would give a different
        // code from the one the device returns.
        String c = QrCrypto.obfuscate(otp, mobileId(e.userId).toUpperCase(Locale.ROOT), QrCrypto.ALGO_MD5);
        return QrCrypto.obfuscate(c, obfuscation);
    }

    static String rqrLink(String[] parts) {
        // Only the first two parts are used. Example: {"A"} gives SCHEME + "rqr/?q=A", and
        // {"A","B"} gives SCHEME + "rqr/?q1=A&q2=B", with each part URL-encoded because base64 can
        // contain + and /.
        return parts.length == 1 ? SCHEME + "rqr/?q=" + enc(parts[0])
                : SCHEME + "rqr/?q1=" + enc(parts[0]) + "&q2=" + enc(parts[1]);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private boolean expired(long created) {
        // The comparison is strict. With the default 600000 ms TTL, something created at time t is
        // still valid at t + 600000 and expired at t + 600001. It is checked for link enrolments,
        // push requests and WAY logins only.
        return System.currentTimeMillis() - created > ttlMillis;
    }

    // ---------------------------------------------------------------- device API

    private Map<String, Object> api(String op, Map<String, Object> in) {
        switch (op) {
            case "getenrolmsg": return getEnrolMsg(in);
            case "repenrol": return repEnrol(in);
            case "gettoks": return getToks(in);
            case "getmsg": return getMsg(in);
            case "repauth": return repAuth(in);
            case "deletemsg": return deleteMsg(in);
            case "repway": return repWay(in);
            // An unknown operation returns null, which handle turns into a 404.
            default: return null;
        }
    }

    private Map<String, Object> getEnrolMsg(Map<String, Object> in) {
        String authid = str(in, "authid"), token = str(in, "token");
        if (authid.isEmpty() || token.isEmpty())
            return reply(-22, "missing parameter", null);
        Enrolment e = enrolments.get(authid);
        Map<String, Object> error = checkEnrolment(e, token);
        if (error != null)
            return error;
        // gcmid is recorded now so the enrolment can later be reached by gettoks queries that send
        // only a gcmid.
        e.gcmid = str(in, "gcmid");
        // Each call makes a new key and control code and returns them as an rqr link in qrkey.
        return reply(0, "ok", map("qrkey", rqrLink(issueEnrolCode(e))));
    }

    private Map<String, Object> repEnrol(Map<String, Object> in) {
        String authid = str(in, "authid"), token = str(in, "token"), code = str(in, "codeenrol");
        if (authid.isEmpty() || token.isEmpty() || code.isEmpty())
            return reply(-22, "missing parameter", null);
        Enrolment e = enrolments.get(authid);
        Map<String, Object> error = checkEnrolment(e, token);
        if (error != null)
            return error;
        if (e.expectedCode == null)
            return reply(-24, "no enrolment code issued", null);
        e.codeenrol = code;
        e.gcmid = str(in, "gcmid");
        e.mobiletype = str(in, "mobiletype");
        e.mobileos = str(in, "mobileos");
        // Everything the device sent is stored before the comparison, so state() shows a wrong
        // answer too. A mismatch sets FAILED, so any retry then stops in checkEnrolment with -24.
        if (!code.equals(e.expectedCode)) {
            e.state = FAILED;
            return reply(-24, "wrong enrolment code", null);
        }
        e.state = ENROLLED;
        return reply(0, "enrolled", null);
    }

    private Map<String, Object> checkEnrolment(Enrolment e, String token) {
        // QR-entry enrolments are reported as unknown here, so they can never be driven through
        // the link API.
        if (e == null || !e.network)
            return reply(-21, "unknown enrolment", null);
        if (!e.token.equals(token))
            return reply(-2, "invalid enrolment token", null);
        // The checks run in a fixed order: unknown, bad token, not pending, then expired. An
        // expired enrolment is only marked EXPIRED when it is first checked after its TTL.
        if (!PENDING.equals(e.state))
            return reply(-24, "enrolment is " + e.state, null);
        if (expired(e.created)) {
            e.state = EXPIRED;
            return reply(-28, "enrolment out of time", null);
        }
        return null;
    }

    private Map<String, Object> getToks(Map<String, Object> in) {
        String authid = str(in, "authid"), gcmid = str(in, "gcmid");
        // Either identifier is enough. When authid is given it takes precedence, and gcmid is then
        // ignored.
        if (authid.isEmpty() && gcmid.isEmpty())
            return reply(-22, "missing parameter", null);
        List<Object> msgs = new ArrayList<>();
        for (Message m : messages.values()) {
            if (!PENDING.equals(m.state))
                continue;
            // Only push authentications expire here. Notifications and deletions stay pending
            // until fetched or declined.
            if (m.type == 0 && expired(m.created)) {
                m.state = EXPIRED;
                continue;
            }
            Enrolment e = enrolments.get(m.authid);
            // The enrolment lookup cannot be null, because messages are only queued for existing
            // enrolments and enrolments are never removed. When matching by gcmid, a message
            // queued before the device's gcmid changed is no longer found.
            if (authid.isEmpty() ? !gcmid.equals(e.gcmid) : !authid.equals(m.authid))
                continue;
            Map<String, Object> x = new LinkedHashMap<>(m.payload());
            x.put("type", m.type);
            x.put("creationdate", DATE.format(Instant.ofEpochMilli(m.created)));
            msgs.add(x);
            // A deletion is marked delivered as soon as it is listed. Push and notification
            // messages stay pending, so they are listed again on every gettoks until getmsg,
            // repauth or deletemsg moves them on.
            if (m.type == 2)
                m.state = DELIVERED;
        }
        return reply(0, "ok", map("msgs", msgs));
    }

    private Map<String, Object> getMsg(Map<String, Object> in) {
        String authid = str(in, "authid"), token = str(in, "token");
        if (authid.isEmpty() || token.isEmpty())
            return reply(-3, "missing parameter", null);
        Message m = messages.get(token);
        // A declined message looks the same as a missing one or one sent with the wrong authid.
        if (m == null || !m.authid.equals(authid) || DECLINED.equals(m.state))
            return reply(-27, "message not found", null);
        // A push request must still be pending, unexpired and belong to an enrolled device. Other
        // messages are marked delivered on their first fetch and can be fetched again after that.
        if (m.type == 0) {
            Map<String, Object> error = checkAuth(m);
            if (error != null)
                return error;
        } else if (PENDING.equals(m.state)) {
            m.state = DELIVERED;
        }
        return reply(0, "ok", event(m, enrolments.get(authid)));
    }

    private Map<String, Object> repAuth(Map<String, Object> in) {
        String authid = str(in, "authid"), token = str(in, "token"), code = str(in, "authcode");
        if (authid.isEmpty() || token.isEmpty() || code.isEmpty())
            return reply(-3, "missing parameter", null);
        Message m = messages.get(token);
        if (m == null || !m.authid.equals(authid) || m.type != 0)
            return reply(-27, "message not found", null);
        Map<String, Object> error = checkAuth(m);
        if (error != null)
            return error;
        m.authcode = code;
        m.gcmid = str(in, "gcmid");
        try {
            // security is stored decoded when it is valid base64. Otherwise the raw text is kept,
            // because the decoder throws IllegalArgumentException on bad input.
            m.security = new String(Base64.getDecoder().decode(str(in, "security")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            m.security = str(in, "security");
        }
        // A wrong code refuses the request for good, since checkAuth answers -42 to any later
        // reply. One try per push.
        if (!code.equals(m.expectedAuthCode)) {
            m.state = REFUSED;
            return reply(-40, "invalid authentication code", null);
        }
        m.state = ACCEPTED;
        return reply(0, "accepted", null);
    }

    private Map<String, Object> checkAuth(Message m) {
        Enrolment e = enrolments.get(m.authid);
        if (e == null || !ENROLLED.equals(e.state))
            return reply(-21, "device not enrolled", null);
        if (!PENDING.equals(m.state))
            return reply(-42, "request is " + m.state, null);
        if (expired(m.created)) {
            m.state = EXPIRED;
            return reply(-41, "request out of time", null);
        }
        return null;
    }

    private Map<String, Object> deleteMsg(Map<String, Object> in) {
        // tokenlist must be a JSON array. Entries that are not objects are skipped silently.
        if (!(in.get("tokenlist") instanceof List))
            return reply(-3, "missing parameter", null);
        int count = 0;
        for (Object o : (List<?>) in.get("tokenlist")) {
            if (!(o instanceof Map))
                continue;
            @SuppressWarnings("unchecked")
            Map<String, Object> t = (Map<String, Object>) o;
            Message m = messages.get(str(t, "token"));
            // A token only counts when its authid matches and the message is still pending or
            // delivered. An already declined, accepted or expired one is left alone, so a repeated
            // call reports 0.
            if (m != null && m.authid.equals(str(t, "authid")) && (PENDING.equals(m.state) || DELIVERED.equals(m.state))) {
                m.state = DECLINED;
                count++;
            }
        }
        return reply(0, "ok", map("deleted", count));
    }

    private Map<String, Object> repWay(Map<String, Object> in) {
        // The WAY id arrives in the field named token.
        String wayid = str(in, "token"), username = str(in, "username"), gcmid = str(in, "gcmid");
        if (wayid.isEmpty() || username.isEmpty())
            return reply(-22, "missing parameter", null);
        Way w = ways.get(wayid);
        if (w == null)
            return reply(-62, "way not found", null);
        if (!PENDING.equals(w.state))
            return reply(-66, "way is " + w.state, null);
        if (expired(w.created)) {
            w.state = EXPIRED;
            return reply(-65, "way out of time", null);
        }
        w.username = username;
        w.gcmid = gcmid;
        w.mobiletype = str(in, "mobiletype");
        w.mobileos = str(in, "mobileos");
        // Approval needs a link enrolment of that user which is ENROLLED and whose stored gcmid
        // equals the one sent now. The device that approves must be the one that enrolled.
        boolean deviceOfUser = enrolments.values().stream().anyMatch(e -> e.network && ENROLLED.equals(e.state)
                && e.userId.equals(username) && e.gcmid.equals(gcmid));
        // Both rules are settled in one try. On any mismatch the way becomes FAILED, and a retry
        // then gets -66.
        if (!deviceOfUser || (w.userId != null && !w.userId.equals(username))) {
            w.state = FAILED;
            return reply(-63, "way failed", null);
        }
        w.state = ACCEPTED;
        return reply(0, "ok", null);
    }

    /** GETMSG obj: the Event fields the app reads (Event.setFromJSON), msgtype, and for push auth the cypheredcode. */
    private static Map<String, Object> event(Message m, Enrolment e) {
        // eventdate, enddate and datecreate all carry the message's creation time, not the time of
        // the request.
        String user = e == null ? "" : e.userId, now = DATE.format(Instant.ofEpochMilli(m.created));
        Map<String, Object> o = map("msgtype", m.type, "authid", m.authid, "gcmid", e == null ? "" : e.gcmid,
                "name", m.title, "comment", "", "accountname", user, "servername", "authserver",
                "servicename", m.title, "url", "", "eventdate", now, "enddate", now,
                "type", m.type == 0 ? 1 : 2, "authtype", m.type == 0 ? 8 : 0, "usepin", 0, "replied", 0,
                "msg", m.msg, "token", m.token, "issuccess", false, "levelalert", 0, "geoip", "", "ip", "",
                "displaylogin", user, "useragent", "", "actionurl", "", "imgurl", m.imgurl,
                "notiftype", m.type == 0 ? 0 : 2, "msginfo", "", "isnew", 1,
                "datecreate", ISO.format(Instant.ofEpochMilli(m.created)));
        // Only push authentications carry the blob the device decrypts to produce its authcode.
        if (m.type == 0)
            o.put("cypheredcode", m.cypheredcode);
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        Object out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // An empty body counts as an empty object, so endpoints that need no parameters can be
            // posted without a body.
            Object parsed = body.isEmpty() ? new LinkedHashMap<String, Object>() : Json.parse(body);
            if (!(parsed instanceof Map))
                throw new IllegalArgumentException("body must be a JSON object");
            @SuppressWarnings("unchecked")
            Map<String, Object> in = (Map<String, Object>) parsed;
            // Parsing happens outside the lock, and only dispatch and state changes are serialized
            // on this instance. The synchronized admin methods re-enter the same lock.
            synchronized (this) {
                out = path.startsWith("/api/") ? api(path.substring(5), in)
                        : path.startsWith("/admin/") ? admin(path.substring(7), in) : null;
            }
            if (out == null) {
                status = 404;
                out = reply(-27, "unknown path", null);
            }
        } catch (IllegalArgumentException e) {
            status = 400;
            out = reply(-3, String.valueOf(e.getMessage()), null);
        }
        // The reply is serialized once for sending and again for the log line.
        byte[] bytes = Json.write(out).getBytes(StandardCharsets.UTF_8);
        if (log)
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + status + " " + Json.write(out));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte length is sent up front, so the body is written without chunking.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object admin(String op, Map<String, Object> in) {
        String user = str(in, "user"), name = str(in, "name"), authid = str(in, "authid"), id = str(in, "id");
        // parts defaults to 1. Whatever JSON value was sent is turned into text and parsed as an
        // int, so text that is not an integer throws NumberFormatException and handle answers 400.
        int parts = Integer.parseInt(String.valueOf(in.getOrDefault("parts", 1)));
        switch (op) {
            case "enrol": return createEnrolment(user, name, parts).view();
            case "qrenrol": return createQrEnrolment(user, name, parts).view();
            case "qrenrolcheck": return map("ok", checkQrEnrolCode(id, str(in, "code")));
            case "qrlogin": return createQrLogin(authid, parts).view();
            case "qrlogincheck": return map("ok", checkQrLoginOtp(id, str(in, "otp")));
            case "push": return queuePushAuth(authid, str(in, "title"), str(in, "msg"), str(in, "imgurl"));
            case "notify": return queueNotification(authid, str(in, "title"), str(in, "msg"), str(in, "imgurl"));
            case "delete": return queueDeletion(authid);
            case "way": return startWay(user).view();
            case "state": return state();
            default: return null;
        }
    }

    private static String str(Map<String, Object> in, String key) {
        Object v = in.get(key);
        // A missing key or a JSON null both give an empty string, which the callers test with
        // isEmpty.
        return v == null ? "" : v.toString();
    }

    private static Map<String, Object> reply(int error, String msg, Object obj) {
        Map<String, Object> r = map("error", error, "msg", msg);
        // obj is left out when null, so error replies carry only error and msg.
        if (obj != null)
            r.put("obj", obj);
        return r;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The arguments are read as key, value pairs. Each key must be a String, and an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int k = 0; k < kv.length; k += 2)
            m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    public static void main(String[] args) throws Exception {
        // A first program argument wins over the authserver.port property, and the port is 8443
        // when neither is given.
        AuthServer s = new AuthServer(Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("authserver.port", "8443")));
        s.log = true;
        s.start();
        System.out.println("Replacement authentication server on " + s.baseUrl());
        System.out.println("Admin: POST " + s.baseUrl() + "/admin/enrol {\"user\":\"alice\"}, then /admin/state");
        // Joining the current thread blocks main forever, so the process keeps serving until it is
        // killed.
        Thread.currentThread().join();
    }
}
