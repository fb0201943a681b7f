/*
 * Stand-in for the app's MobileApi backend, which cannot be had here: a small JDK-only server with
 * in-memory state. The app reaches it over HTTPS through its proxy port (https.proxyHost /
 * https.proxyPort), which answers CONNECT with a tunnel to the server's TLS side, whose certificate
 * for server.example the JDK's keytool makes at each start; plain HTTP comes as to a proxy
 * (http.proxyHost / http.proxyPort), the request line carrying the full URL. The path decides.
 * It keeps users with salted passwords, sessions and tokens, checks the signature (strHash) of
 * signed requests as the app computes it, hands out the core token encrypted for the app, issues
 * codes per phone or email address and prints them (the SMS and email gateway's stand-in), and
 * serves the app catalogue (apps.tsv), the releases (releases.tsv) and their package files from
 * this folder, and names the pick-list ids it stores (categories.tsv). JSON answers take ResultObj's shape and are gzipped when the request asks.
 *
 * Start: java stubs/server/MobileApiServer.java [port]   (port 0 or none: any free port)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MobileApiServer {

    static final String HOST = "https://server.example";
    static final String[] ALL_KEYS = {"realname", "idcard", "nickname", "gender", "email", "mobile", "msg"};
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000;

    static class User {
        int id;
        String nickName, mobile, email = "", salt, passHash, realName = "", idCard = "", avatar = "";
        String workUnit = "", address = "", position = "", deviceToken = "";
        int politicalId, nationalityId, homeTownId, degreeId, areaId;
        boolean confirmed;
        Map<Integer, String> grants = new HashMap<>();
    }

    static class Session {
        int tokenId;
        String token, coreToken;
        User user;
    }

    static class Code {
        int id;
        String code;
        long issued;
    }

    static class App {
        int id;
        String name, img, desc, url, privilege, optional;
    }

    static class Release {
        int versionCode, forced;
        String version, info, file;
    }

    final Path dir;
    final SecureRandom random = new SecureRandom();
    final List<User> users = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();      // address -> newest code
    final Map<String, User> confirmCodes = new HashMap<>(); // one-time login code -> user
    final Map<String, byte[]> avatars = new HashMap<>();
    final List<App> apps = new ArrayList<>();
    final List<Release> releases = new ArrayList<>();
    final Map<String, String> categories = new HashMap<>(); // "area 4" -> 南明区
    int nextUserId = 1000, nextTokenId = 1, nextCodeId = 1;

    MobileApiServer(Path dir) throws IOException {
        this.dir = dir;
        for (String[] f : table("apps.tsv")) {
            App app = new App();
            app.id = Integer.parseInt(f[0]);
            app.name = f[1];
            app.img = HOST + "/Mobile/img/" + f[2];
            app.desc = f[3];
            app.url = HOST + f[4];
            app.privilege = f[5];
            app.optional = f[6];
            apps.add(app);
        }
        for (String[] f : table("releases.tsv")) {
            Release r = new Release();
            r.versionCode = Integer.parseInt(f[0]);
            r.version = f[1];
            r.forced = Integer.parseInt(f[2]);
            r.file = f[3];
            r.info = f[4];
            releases.add(r);
        }
        for (String[] f : table("categories.tsv")) {
            categories.put(f[0] + " " + f[1], f[2]);
        }
    }

    List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        // Its data lies beside it: started from the project root or from this folder.
        Path dir = Files.exists(Paths.get("stubs/server/apps.tsv")) ? Paths.get("stubs/server") : Paths.get(".");
        MobileApiServer api = new MobileApiServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        startHttps(api);
        log("MobileApiServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** The TLS side with a new self-signed certificate, and the proxy port that tunnels to it. */
    static void startHttps(MobileApiServer api) throws Exception {
        Path keys = Files.createTempDirectory("mobileapi");
        String store = keys.resolve("server.p12").toString(), cert = keys.resolve("server.crt").toString();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(keytool, "-genkeypair", "-alias", "server", "-keyalg", "EC", "-validity", "30", "-dname", "CN=server.example",
                "-ext", "SAN=dns:server.example", "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit");
        keytool(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", store, "-storepass", "changeit", "-file", cert);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(store))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", api::handle);
        https.start();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        log("MobileApiServer HTTPS proxy on 127.0.0.1:" + proxy.getLocalPort() + ", certificate " + cert);
    }

    static void keytool(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    /** Reads the CONNECT request's head, answers that the tunnel stands, then copies both ways. */
    static void tunnel(Socket client, int port) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
            InputStream in = c.getInputStream();
            int last = 0, b;
            while ((b = in.read()) >= 0 && (last = last << 8 | b) != 0x0d0a0d0a) {
            }
            if (b < 0) {
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> copy(in, server)).start();
            copy(server.getInputStream(), c);
        } catch (IOException ignored) {
        }
    }

    static void copy(InputStream in, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                to.getOutputStream().write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---------------------------------------------------------------- dispatch

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/Mobile/download/")) {
                Path file = dir.resolve(path.substring("/Mobile/download/".length()).replace("/", ""));
                send(ex, Files.isRegularFile(file) ? 200 : 404, Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0], "application/vnd.android.package-archive", false);
                return;
            }
            if (path.startsWith("/Mobile/avatar/")) {
                byte[] image = avatars.get(path);
                send(ex, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/jpeg", false);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = new TreeMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            Map<String, Object> r = route(path, ex, p, files);
            if (r == null) {
                send(ex, 404, json(fail("接口不存在")).getBytes(StandardCharsets.UTF_8), "application/json", false);
                return;
            }
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            send(ex, 200, json(r).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8",
                    accept != null && accept.contains("gzip"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0], "text/plain", false);
        }
    }

    Map<String, Object> route(String path, HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws Exception {
        switch (path) {
            case "/MobileApi/User/getsalt": return getSalt(p);
            case "/MobileApi/User/login": return login(p, ex.getRequestHeaders().getFirst("TIME"));
            case "/Mobile/Api/getmobilecode": return issueCode(p.get("strMobile"), p, "SMS");
            case "/Mobile/Api/register": return register(p);
            case "/Mobile/Api/sync_do": return confirm(p);
            case "/Mobile/Api/appversion": return appVersion(p);
            default:
        }
        if (!path.startsWith("/MobileApi/")) {
            return null;
        }
        Session s = sessions.get(String.valueOf(ex.getRequestHeaders().getFirst("TOKEN")));
        if (s == null) {
            return fail("登录已失效，请重新登录");
        }
        if (!signature(ex, s, p)) {
            return fail("签名错误");
        }
        User u = s.user;
        switch (path) {
            case "/MobileApi/User/getmobilecode": return issueCode(p.get("strMobile"), p, "SMS");
            case "/MobileApi/User/getemailcode": return issueCode(p.get("strEmail"), p, "EMAIL");
            case "/MobileApi/User/getuserinfo": return userInfo(u);
            case "/MobileApi/User/edituserinfo": return editUserInfo(u, p);
            case "/MobileApi/User/editmobile": return editMobile(u, p);
            case "/MobileApi/User/editemail": return editEmail(u, p);
            case "/MobileApi/User/editpassword": return editPassword(u, p);
            case "/MobileApi/User/updateavatar": return updateAvatar(u, files.get("FileAvatar"));
            case "/MobileApi/Setting/updatepush":
                u.deviceToken = "_".equals(p.get("strDeviceToken")) ? "" : p.get("strDeviceToken");
                log("PUSH device token of user " + u.id + ": " + (u.deviceToken.isEmpty() ? "(none)" : u.deviceToken));
                return ok();
            case "/MobileApi/App/getapplist": return appList(u, p);
            case "/MobileApi/App/privilege": return privilege(u, p);
            case "/MobileApi/App/removeapp":
                u.grants.remove(intParam(p, "nAppID"));
                return ok();
            default: return null;
        }
    }

    /**
     * strHash = md5(TOKENID + core token + T + UID + the other params, in key order, each non-empty
     * one as key=urlencoded value, followed by "&" unless it is the last param).
     */
    boolean signature(HttpExchange ex, Session s, Map<String, String> p) {
        String hash = p.remove("strHash");
        p.remove("nTokenID");
        String time = p.remove("T");
        StringBuilder sb = new StringBuilder();
        sb.append(ex.getRequestHeaders().getFirst("TOKENID")).append(s.coreToken).append(time)
                .append(ex.getRequestHeaders().getFirst("UID"));
        int index = 0;
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getValue().isEmpty()) {
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                if (index + 1 < p.size()) {
                    sb.append('&');
                }
            }
            index++;
        }
        p.put("T", String.valueOf(time));
        return md5(sb.toString()).equals(hash);
    }

    // ---------------------------------------------------------------- accounts

    Map<String, Object> getSalt(Map<String, String> p) {
        User u = findUser(p.get("strUserName"));
        if (u == null) {
            return fail("用户不存在");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("nUserID", u.id);
        data.put("strSalt", u.salt);
        data.put("nTime", System.currentTimeMillis() / 1000);
        return ok("Data", data);
    }

    Map<String, Object> login(Map<String, String> p, String time) throws Exception {
        User u = userById(intParam(p, "nUserID"));
        if (u == null || !md5(u.passHash + time).equals(p.get("strPassWord"))) {
            return fail("用户名或密码错误");
        }
        if (!u.confirmed) {
            String code = randomHex(8);
            confirmCodes.put(code, u);
            Map<String, Object> r = ok("strCode", code, "strRealName", u.realName, "strIDCard", u.idCard);
            r.put("nFlag", 2);
            return r;
        }
        Session s = newSession(u, randomHex(16));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("nTokenID", s.tokenId);
        data.put("strToken", s.token);
        data.put("strCoreToken", encrypt(s.coreToken, u.passHash));
        return ok("Data", data);
    }

    Map<String, Object> issueCode(String address, Map<String, String> p, String gateway) {
        String time = p.containsKey("nTime") ? p.get("nTime") : p.get("T");
        if (address == null || address.isEmpty()) {
            return fail("请输入" + ("SMS".equals(gateway) ? "手机号" : "邮箱"));
        }
        if (!md5(address + time).equals(p.get("strSafeCode"))) {
            return fail("安全码错误");
        }
        Code c = new Code();
        c.id = nextCodeId++;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.issued = System.currentTimeMillis();
        codes.put(address, c);
        log(gateway + " to " + address + ": " + c.code);
        return ok("nID", c.id);
    }

    /** A code is good once, for its address, while it is the newest one and younger than its lifetime. */
    boolean useCode(String address, String code) {
        Code c = codes.get(address);
        if (c == null || !c.code.equals(code) || System.currentTimeMillis() - c.issued > CODE_LIFETIME_MS) {
            return false;
        }
        codes.remove(address);
        return true;
    }

    Map<String, Object> register(Map<String, String> p) {
        String nick = p.getOrDefault("strNickName", ""), mobile = p.getOrDefault("strMobile", "");
        String password = p.getOrDefault("strPassWord", "");
        if (nick.isEmpty() || mobile.isEmpty() || password.isEmpty()) {
            return fail("注册信息不完整");
        }
        if (findUser(nick) != null || findUser(mobile) != null) {
            return fail("用户名或手机号已被注册");
        }
        if (!useCode(mobile, p.get("strMobileCode"))) {
            return fail("验证码错误或已失效");
        }
        User u = new User();
        u.id = nextUserId++;
        u.nickName = nick;
        u.mobile = mobile;
        u.email = p.getOrDefault("strEmail", "");
        u.realName = p.getOrDefault("strRealName", "");
        u.idCard = p.getOrDefault("strIDCard", "");
        u.politicalId = p.containsKey("nPoliticalId") ? intParam(p, "nPoliticalId") : 0;
        u.confirmed = !u.realName.isEmpty() && !u.idCard.isEmpty();
        u.salt = randomHex(6);
        u.passHash = md5(u.salt + password);
        users.add(u);
        log("REGISTERED user " + u.id + " " + nick + " political status " + u.politicalId);
        return loginSession(u);
    }

    Map<String, Object> confirm(Map<String, String> p) {
        User u = confirmCodes.get(String.valueOf(p.get("strCode")));
        if (u == null) {
            return fail("确认码无效，请重新登录");
        }
        String mobile = p.getOrDefault("strMobile", "");
        User owner = findUser(mobile);
        if (owner != null && owner != u) {
            return fail("手机号已被使用");
        }
        if (!useCode(mobile, p.get("strMobileCode"))) {
            return fail("验证码错误或已失效");
        }
        confirmCodes.remove(p.get("strCode"));
        u.mobile = mobile;
        u.realName = p.getOrDefault("strRealName", "");
        u.idCard = p.getOrDefault("strIDCard", "");
        u.confirmed = true;
        return loginSession(u);
    }

    /** Register and confirm log the user in with a session that has no core token. */
    Map<String, Object> loginSession(User u) {
        Session s = newSession(u, "");
        return ok("nLoginId", s.tokenId, "strToken", s.token);
    }

    Session newSession(User u, String coreToken) {
        Session s = new Session();
        s.tokenId = nextTokenId++;
        s.token = randomHex(16);
        s.coreToken = coreToken;
        s.user = u;
        sessions.put(s.token, s);
        return s;
    }

    Map<String, Object> userInfo(User u) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("nUserID", u.id);
        d.put("strRealName", u.realName);
        d.put("strNickName", u.nickName);
        d.put("strIDCard", u.idCard);
        d.put("strMobile", u.mobile);
        d.put("strEmail", u.email);
        d.put("strAvatar", u.avatar);
        d.put("nNationalityID", u.nationalityId);
        d.put("nHomeTownID", u.homeTownId);
        d.put("nDegreeID", u.degreeId);
        d.put("nAreaID", u.areaId);
        d.put("strNationality", categories.getOrDefault("national " + u.nationalityId, ""));
        d.put("strHomeTown", categories.getOrDefault("area " + u.homeTownId, ""));
        d.put("strDegree", categories.getOrDefault("degree " + u.degreeId, ""));
        d.put("strArea", categories.getOrDefault("area " + u.areaId, ""));
        d.put("strWorkUnit", u.workUnit);
        d.put("strAddress", u.address);
        d.put("strPosition", u.position);
        return ok("Data", d);
    }

    Map<String, Object> editUserInfo(User u, Map<String, String> p) {
        String nick = p.get("strNickName");
        if (nick != null) {
            User other = findUser(nick);
            if (nick.isEmpty() || other != null && other != u) {
                return fail("昵称已被使用");
            }
            u.nickName = nick;
        }
        u.realName = p.getOrDefault("strRealName", u.realName);
        u.idCard = p.getOrDefault("strIDCard", u.idCard);
        u.workUnit = p.getOrDefault("strWorkUnit", u.workUnit);
        u.address = p.getOrDefault("strAddress", u.address);
        u.position = p.getOrDefault("strPosition", u.position);
        u.nationalityId = p.containsKey("nNationalityID") ? intParam(p, "nNationalityID") : u.nationalityId;
        u.homeTownId = p.containsKey("nHomeTownID") ? intParam(p, "nHomeTownID") : u.homeTownId;
        u.degreeId = p.containsKey("nDegreeID") ? intParam(p, "nDegreeID") : u.degreeId;
        u.areaId = p.containsKey("nAreaID") ? intParam(p, "nAreaID") : u.areaId;
        return ok();
    }

    Map<String, Object> editMobile(User u, Map<String, String> p) {
        String mobile = p.getOrDefault("strMobile", "");
        User other = findUser(mobile);
        if (other != null && other != u) {
            return fail("手机号已被使用");
        }
        if (!useCode(mobile, p.get("strCode"))) {
            return fail("验证码错误或已失效");
        }
        u.mobile = mobile;
        return ok();
    }

    Map<String, Object> editEmail(User u, Map<String, String> p) {
        String email = p.getOrDefault("strEmail", "");
        if (!useCode(email, p.get("strCode"))) {
            return fail("验证码错误或已失效");
        }
        u.email = email;
        return ok();
    }

    Map<String, Object> editPassword(User u, Map<String, String> p) {
        if (!md5(u.salt + p.get("strOldPwd")).equals(u.passHash)) {
            return fail("原密码错误");
        }
        u.passHash = md5(u.salt + p.get("strNewPwd"));
        return ok();
    }

    Map<String, Object> updateAvatar(User u, byte[] image) {
        if (image == null || image.length == 0) {
            return fail("请选择头像");
        }
        String path = "/Mobile/avatar/" + u.id + "-" + (avatars.size() + 1) + ".jpg";
        avatars.put(path, image);
        u.avatar = HOST + path;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("strAvatar", u.avatar);
        return ok("Data", data);
    }

    // ---------------------------------------------------------------- apps and releases

    Map<String, Object> appList(User u, Map<String, String> p) {
        int page = Math.max(1, intParam(p, "nPage")), size = Math.max(1, intParam(p, "nPageSize"));
        List<Map<String, Object>> all = new ArrayList<>();
        for (App app : apps) {
            String grant = u.grants.getOrDefault(app.id, "");
            if (intParam(p, "nType") == 1 && grant.isEmpty()) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("nAppID", app.id);
            m.put("strName", app.name);
            m.put("strImgUrl", app.img);
            m.put("strDesc", app.desc);
            m.put("strAppUrl", app.url);
            m.put("strPrivilege", app.privilege);
            m.put("strOptionalPrivilege", app.optional);
            m.put("strMyPrivilege", grant);
            all.add(m);
        }
        int maxPage = Math.max(1, (all.size() + size - 1) / size);
        List<Map<String, Object>> list = all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
        return ok("AppList", list, "nTotal", all.size(), "nCurPage", page, "nMaxPage", maxPage);
    }

    /** The grant is the app's must keys and the optional keys posted "on". */
    Map<String, Object> privilege(User u, Map<String, String> p) {
        App app = null;
        for (App a : apps) {
            if (a.id == intParam(p, "nAppID")) {
                app = a;
            }
        }
        if (app == null) {
            return fail("应用不存在");
        }
        Set<String> grant = new LinkedHashSet<>();
        for (String key : app.privilege.split(",")) {
            if (!key.isEmpty()) {
                grant.add(key);
            }
        }
        for (String key : ALL_KEYS) {
            if ("on".equals(p.get(key))) {
                grant.add(key);
            }
        }
        u.grants.put(app.id, String.join(",", grant));
        return ok();
    }

    Map<String, Object> appVersion(Map<String, String> p) {
        int current = intParam(p, "nVersionCode");
        Release newest = null;
        int forced = 0;
        for (Release r : releases) {
            if (r.versionCode > current) {
                forced |= r.forced;
                if (newest == null || r.versionCode > newest.versionCode) {
                    newest = r;
                }
            }
        }
        if (newest == null) {
            return fail("已是最新版本");
        }
        return ok("strVersion", newest.version, "strUpdateInfo", newest.info, "nForcedUpdate", forced,
                "strDownUrl", HOST + "/Mobile/download/" + newest.file);
    }

    // ---------------------------------------------------------------- helpers

    User findUser(String name) {
        for (User u : users) {
            if (u.nickName.equals(name) || u.mobile.equals(name)) {
                return u;
            }
        }
        return null;
    }

    User userById(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Map<String, Object> ok(Object... pairs) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("nFlag", 1);
        for (int i = 0; i < pairs.length; i += 2) {
            r.put((String) pairs[i], pairs[i + 1]);
        }
        return r;
    }

    static Map<String, Object> fail(String error) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("nFlag", 0);
        r.put("strError", error);
        return r;
    }

    static String json(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5Padding, zero IV, the key's UTF-8 bytes, Base64: what AES256Cipher.AES_Decode opens. */
    static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void parseForm(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(head, "filename") != null) {
                files.put(name, bytes);
            } else {
                p.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    static String attribute(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static void send(HttpExchange ex, int status, byte[] body, String type, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
