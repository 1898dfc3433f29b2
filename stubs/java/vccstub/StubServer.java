/*
 * STAND-IN, not the real service: a small working replacement of the app's web service
 * (/VCCWebServiceV2/* and the statement download under /vcc_micro/) for tests and the start.
 * It keeps users, tokens, OTPs, vehicles and transactions in memory, seeded from
 * stubs/data/vccstub-seed.json, and computes every answer from that state and the request.
 * Run alone: see README.md.
 */
package vccstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.crypto.Cipher;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class StubServer {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    static final DateTimeFormatter REQUEST_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String PASSWORD_RULE = "^(?=.*[a-z])(?=.*[A-Z])(?=.*[\\d])(?=.{8,}).+$";
    static final String EMAIL_RULE = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    static final String MOBILE_RULE = "^[89][0-9]{7}$";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject seed;
    /** Users by upper-case login id. */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, KeyPair> rsaKeys = new ConcurrentHashMap<>();
    /** Logged-in tokens and tokens waiting for their OTP, to the login id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> otpTokens = new ConcurrentHashMap<>();
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, String> referralCodes = new ConcurrentHashMap<>();
    private final Map<String, Function<JsonObject, JsonObject>> routes = new HashMap<>();
    private HttpServer server;

    public StubServer() {
        try (InputStream in = StubServer.class.getResourceAsStream("/vccstub-seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement u : seed.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            for (JsonElement v : user.getAsJsonArray("vehicles")) {
                JsonObject vehicle = v.getAsJsonObject();
                JsonArray rows = vehicle.getAsJsonArray("transactions");
                // A daily trip [days, time, location, amount] is one ERP charge a day for that many days.
                if (vehicle.has("dailyTrips")) {
                    for (JsonElement trip : vehicle.remove("dailyTrips").getAsJsonArray()) {
                        JsonArray daily = trip.getAsJsonArray();
                        for (int day = 1; day <= daily.get(0).getAsInt(); day++) {
                            rows.add(gson.toJsonTree(new Object[]{day, daily.get(1), 0, daily.get(2), daily.get(3)}));
                        }
                    }
                }
                JsonArray dated = new JsonArray();
                for (JsonElement t : rows) {
                    JsonArray row = t.getAsJsonArray();
                    String time = LocalDate.now().minusDays(row.get(0).getAsInt())
                            .atTime(LocalTime.parse(row.get(1).getAsString())).format(STAMP);
                    JsonObject tnx = new JsonObject();
                    tnx.addProperty("statementFlag", row.get(2).getAsInt());
                    tnx.addProperty("transactionTime", time);
                    tnx.addProperty("statementDate", time);
                    tnx.addProperty("location", row.get(3).getAsString());
                    tnx.addProperty("amount", row.get(4).getAsLong());
                    dated.add(tnx);
                }
                vehicle.add("transactions", dated);
                vehicle.addProperty("svcstatusMsg", statusMessage(vehicle));
            }
            users.put(user.get("loginId").getAsString().toUpperCase(), user);
        }
        addRoutes();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer();
        stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in service on " + stub.url());
    }

    /** Starts on 127.0.0.1 at the port, 0 for a free one. */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/VCCWebServiceV2/", this::handleJson);
        server.createContext("/vcc_micro/mobDLMultiCANStmt.action", this::handleStatement);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The OTP last sent to the user, as a real service would text it. */
    public String otpOf(String loginId) {
        return otps.get(loginId.toUpperCase());
    }

    /** Publishes a new app version, as the store would. */
    public synchronized void setAppVersion(String androidVersionNo, boolean updateRequired) {
        seed.getAsJsonObject("appVersion").addProperty("androidVersionNo", androidVersionNo);
        seed.getAsJsonObject("appVersion").addProperty("androidUpdateFlag", updateRequired);
    }

    /** The user's current state as the service holds it. */
    public synchronized JsonObject user(String loginId) {
        JsonObject user = users.get(loginId.toUpperCase());
        return user == null ? null : user.deepCopy();
    }

    // ---- HTTP ----

    private void handleJson(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/VCCWebServiceV2/".length());
        Function<JsonObject, JsonObject> route = routes.get(name);
        if (route == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject request = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        JsonObject response;
        synchronized (this) {
            response = route.apply(request);
        }
        System.out.println("[stand-in] " + name + " -> " + response.get("respCode"));
        send(exchange, "application/json", gson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private void handleStatement(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        byte[] pdf;
        synchronized (this) {
            JsonObject user = userOfToken(form.get("token"));
            if (user == null) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            String[] cans = form.getOrDefault("canlist", "").split("-");
            List<JsonObject> rows = transactions(user, cans, form.get("fromdate") + " 00:00:00", form.get("todate") + " 23:59:59");
            pdf = statementPdf(user, form.get("fromdate"), form.get("todate"), rows);
        }
        send(exchange, "application/pdf", pdf);
    }

    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private byte[] statementPdf(JsonObject user, String from, String to, List<JsonObject> rows) {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            List<String> lines = new ArrayList<>();
            lines.add("Statement of " + text(user, "customerName") + " from " + from + " to " + to);
            lines.add(rows.size() + " transaction(s)");
            for (JsonObject row : rows) {
                lines.add(row.get("transactionTime").getAsString() + "  " + row.get("vehicleNo").getAsString() + "  "
                        + row.get("location").getAsString() + "  " + String.format("%.2f", row.get("amount").getAsLong() / 100.0));
            }
            for (int start = 0; start < lines.size(); start += 45) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(font, 10);
                    content.setLeading(15);
                    content.newLineAtOffset(40, 750);
                    for (String line : lines.subList(start, Math.min(lines.size(), start + 45))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private static JsonObject code(int respCode) {
        JsonObject o = new JsonObject();
        o.addProperty("respCode", respCode);
        return o;
    }

    private static JsonObject fieldErrors(int respCode, Map<String, String> errors) {
        JsonObject o = code(respCode);
        JsonObject list = new JsonObject();
        errors.forEach(list::addProperty);
        o.add("fieldValErrList", list);
        return o;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private JsonObject userOfToken(String token) {
        String loginId = token == null ? null : tokens.get(token);
        return loginId == null ? null : users.get(loginId);
    }

    private String newToken(Map<String, String> into, String loginId) {
        String token = new BigInteger(128, random).toString(16);
        into.put(token, loginId);
        return token;
    }

    private String decryptPassword(String loginId, String encrypted) {
        KeyPair pair = rsaKeys.get(loginId.toUpperCase());
        if (pair == null || encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String statusMessage(JsonObject vehicle) {
        boolean active = text(vehicle, "svcstatus").startsWith("ACTV");
        vehicle.addProperty("svcstatusMsgColor", active ? "2E7D32" : "C62828");
        return active ? "Active" : "Terminated";
    }

    private static JsonObject publicVehicle(JsonObject vehicle) {
        JsonObject copy = vehicle.deepCopy();
        copy.remove("transactions");
        return copy;
    }

    private JsonObject vehicleOf(JsonObject user, String svcregno) {
        for (JsonElement v : user.getAsJsonArray("vehicles")) {
            if (text(v.getAsJsonObject(), "svcregno").equals(svcregno)) {
                return v.getAsJsonObject();
            }
        }
        return null;
    }

    private List<JsonObject> transactions(JsonObject user, String[] cans, String from, String to) {
        String fromStamp = LocalDateTime.parse(from, REQUEST_TIME).format(STAMP);
        String toStamp = LocalDateTime.parse(to, REQUEST_TIME).format(STAMP);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement v : user.getAsJsonArray("vehicles")) {
            JsonObject vehicle = v.getAsJsonObject();
            if (!List.of(cans).contains(text(vehicle, "vanAcc"))) {
                continue;
            }
            for (JsonElement t : vehicle.getAsJsonArray("transactions")) {
                JsonObject row = t.getAsJsonObject().deepCopy();
                String time = text(row, "transactionTime");
                if (time.compareTo(fromStamp) >= 0 && time.compareTo(toStamp) <= 0) {
                    row.addProperty("vehicleNo", text(vehicle, "vehNo"));
                    rows.add(row);
                }
            }
        }
        rows.sort(Comparator.comparing((JsonObject r) -> text(r, "transactionTime")).reversed());
        return rows;
    }

    private JsonObject loggedIn(String loginId, int respCode) {
        JsonObject user = users.get(loginId);
        JsonObject o = code(respCode);
        o.addProperty("token", newToken(tokens, loginId));
        o.addProperty("userId", text(user, "loginId"));
        o.addProperty("userType", text(user, "userType"));
        o.addProperty("userName", text(user, "customerName"));
        o.addProperty("lastLoginTime", text(user, "lastLoginTime"));
        addVehicleLists(o, user);
        user.addProperty("lastLoginTime", LocalDateTime.now().format(STAMP));
        return o;
    }

    private void addVehicleLists(JsonObject o, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonElement v : user.getAsJsonArray("vehicles")) {
            list.add(publicVehicle(v.getAsJsonObject()));
        }
        boolean biz = "BIZ".equals(text(user, "userType"));
        o.add("vehicleList", biz ? new JsonArray() : list);
        o.add("fltCANVehList", biz ? list : new JsonArray());
    }

    private String sendOtp(String loginId) {
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(loginId, otp);
        System.out.println("[stand-in] OTP for " + loginId + ": " + otp);
        return otp;
    }

    private JsonObject idTypes() {
        return seed.getAsJsonObject("idTypes").deepCopy();
    }

    /** Checks the profile fields common to sign-up and profile edits; codes are base + offset. */
    private Map<String, String> contactErrors(JsonObject r, String email, String mobile, int emailCode, int mobileCode,
                                              int postalCode, int blockCode, int streetCode) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (text(r, email).isEmpty()) {
            errors.put(String.valueOf(emailCode), "E-mail address is required.");
        } else if (!text(r, email).matches(EMAIL_RULE)) {
            errors.put(String.valueOf(emailCode + 100), "Invalid e-mail address.");
        }
        if (!text(r, mobile).matches(MOBILE_RULE)) {
            errors.put(String.valueOf(mobileCode), "Invalid mobile no.");
        }
        if (!seed.getAsJsonObject("postalCodes").has(text(r, "postalCode"))) {
            errors.put(String.valueOf(postalCode), "Invalid postal code.");
        }
        if (text(r, "blockNumber").isEmpty()) {
            errors.put(String.valueOf(blockCode), "Block/house no. is required.");
        }
        if (text(r, "streetName").isEmpty()) {
            errors.put(String.valueOf(streetCode), "Street name is required.");
        }
        return errors;
    }

    // ---- the service ----

    private void route(String name, Function<JsonObject, JsonObject> handler) {
        routes.put(name, handler);
    }

    /** A call that needs a logged-in token: unknown or logged-off tokens get 7004. */
    private void tokenRoute(String name, java.util.function.BiFunction<JsonObject, JsonObject, JsonObject> handler) {
        route(name, r -> {
            JsonObject user = userOfToken(text(r, "token"));
            return user == null ? code(7004) : handler.apply(user, r);
        });
    }

    private void addRoutes() {
        route("postInitParam", r -> {
            KeyPairGenerator generator;
            try {
                generator = KeyPairGenerator.getInstance("RSA");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            rsaKeys.put(text(r, "userId").toUpperCase(), pair);
            RSAPublicKey key = (RSAPublicKey) pair.getPublic();
            JsonObject o = code(0);
            o.addProperty("mod", key.getModulus().toString(16));
            o.addProperty("expo", key.getPublicExponent().toString(16));
            return o;
        });
        route("postLogin", r -> {
            String loginId = text(r, "userId").toUpperCase();
            JsonObject user = users.get(loginId);
            String password = decryptPassword(loginId, text(r, "encryptedPwd"));
            if (user == null || !text(user, "password").equals(password)) {
                return code(6101);
            }
            if (user.has("otp") && user.get("otp").getAsBoolean() && "Y".equals(text(r, "mfaFlg"))) {
                sendOtp(loginId);
                JsonObject o = code(5110);
                o.addProperty("token", newToken(otpTokens, loginId));
                return o;
            }
            return loggedIn(loginId, user.has("requiredChange") ? user.get("requiredChange").getAsInt() : 0);
        });
        route("postMFALogin", r -> {
            String loginId = otpTokens.getOrDefault(text(r, "token"), tokens.get(text(r, "token")));
            if (loginId == null) {
                return code(7004);
            }
            if (!text(r, "otp").equals(otps.get(loginId))) {
                return code(5111);
            }
            otpTokens.remove(text(r, "token"));
            otps.remove(loginId);
            JsonObject user = users.get(loginId);
            return loggedIn(loginId, user.has("requiredChange") ? user.get("requiredChange").getAsInt() : 0);
        });
        route("postResendOTP", r -> {
            String loginId = otpTokens.getOrDefault(text(r, "token"), tokens.get(text(r, "token")));
            if (loginId == null) {
                return code(7004);
            }
            sendOtp(loginId);
            return code(0);
        });
        route("postUserMailUpdate", r -> {
            String loginId = otpTokens.getOrDefault(text(r, "token"), tokens.get(text(r, "token")));
            if (loginId == null) {
                return code(7004);
            }
            if (!text(r, "email").matches(EMAIL_RULE)) {
                return code(2104);
            }
            users.get(loginId).addProperty("email", text(r, "email"));
            sendOtp(loginId);
            return code(0);
        });
        route("postLogoff", r -> code(tokens.remove(text(r, "token")) == null ? 7004 : 0));
        route("getAppVerUpdateFlag", r -> {
            JsonObject o = seed.getAsJsonObject("appVersion").deepCopy();
            o.addProperty("respCode", 0);
            return o;
        });
        route("getPromoReferralStatus", r -> {
            JsonObject o = code(0);
            o.addProperty("status", text(seed, "promoStatus"));
            return o;
        });
        route("postUserRegPageParam", r -> {
            JsonObject o = code(0);
            o.add("useridTypeList", idTypes());
            o.add("secqnList", seed.getAsJsonObject("securityQuestions").deepCopy());
            return o;
        });
        route("postUserIDTypeList", r -> {
            JsonObject o = code(0);
            o.add("useridTypeList", idTypes());
            return o;
        });
        route("postPostalCode", r -> {
            JsonElement address = seed.getAsJsonObject("postalCodes").get(text(r, "postalCode"));
            if (address == null) {
                return code(4104);
            }
            JsonObject o = address.getAsJsonObject().deepCopy();
            o.addProperty("respCode", 0);
            return o;
        });
        route("postNewUserReg", this::register);
        route("postForgotLoginID", r -> {
            JsonObject user = userByContact(r);
            if (user == null) {
                return fieldErrors(3600, contactLookupErrors(r));
            }
            JsonObject o = code(0);
            o.addProperty("securityQuestion", question(user));
            return o;
        });
        route("postForgotLoginIDSecAns", r -> {
            JsonObject user = userByContact(r);
            if (user == null) {
                return fieldErrors(3600, contactLookupErrors(r));
            }
            if (!text(user, "securityAnswer").equalsIgnoreCase(text(r, "secAns"))) {
                return code(3644);
            }
            JsonObject o = code(0);
            o.addProperty("userId", text(user, "loginId"));
            return o;
        });
        route("postUserPasswordResetPersonalDetail", r -> {
            Map<String, String> errors = resetErrors(r);
            if (!errors.isEmpty()) {
                return fieldErrors(3600, errors);
            }
            JsonObject o = code(0);
            o.addProperty("securityQuestion", question(users.get(text(r, "userID").toUpperCase())));
            return o;
        });
        route("postUserPasswordResetSecAns", r -> {
            if (!resetErrors(r).isEmpty()) {
                return code(3634);
            }
            JsonObject user = users.get(text(r, "userID").toUpperCase());
            if (!text(user, "securityAnswer").equalsIgnoreCase(text(r, "secAns"))) {
                return code(3644);
            }
            String password = "Tmp" + String.format("%06d", random.nextInt(1000000)) + "a";
            user.addProperty("password", password);
            System.out.println("[stand-in] new password e-mailed to " + text(user, "email") + ": " + password);
            return code(0);
        });
        tokenRoute("postUserRegVehList", (user, r) -> {
            JsonObject o = code(0);
            addVehicleLists(o, user);
            return o;
        });
        tokenRoute("postUserCANLastTopupFullList", (user, r) -> {
            JsonArray list = new JsonArray();
            for (JsonElement v : user.getAsJsonArray("vehicles")) {
                JsonObject last = null;
                for (JsonElement t : v.getAsJsonObject().getAsJsonArray("transactions")) {
                    JsonObject tnx = t.getAsJsonObject();
                    if (tnx.get("statementFlag").getAsInt() == 1
                            && (last == null || text(tnx, "statementDate").compareTo(text(last, "statementDate")) > 0)) {
                        last = tnx;
                    }
                }
                if (last != null) {
                    JsonObject record = new JsonObject();
                    record.addProperty("can", text(v.getAsJsonObject(), "vanAcc"));
                    record.addProperty("date", text(last, "statementDate"));
                    record.addProperty("amount", last.get("amount").getAsInt());
                    list.add(record);
                }
            }
            JsonObject o = code(0);
            o.add("lastTopUpList", list);
            return o;
        });
        tokenRoute("postMultiVehERPStmtUpdated", (user, r) -> {
            String[] cans = gson.fromJson(r.get("cans"), String[].class);
            List<JsonObject> rows = transactions(user, cans == null ? new String[0] : cans, text(r, "fromDate"), text(r, "toDate"));
            JsonObject o = code(0);
            o.addProperty("totalRecords", rows.size());
            o.add("transactions", gson.toJsonTree(rows));
            return o;
        });
        tokenRoute("postUserQueryPromoReferralCode", (user, r) -> {
            JsonArray list = new JsonArray();
            for (JsonElement v : user.getAsJsonArray("vehicles")) {
                if (text(v.getAsJsonObject(), "svcstatus").startsWith("ACTV")) {
                    JsonObject refer = new JsonObject();
                    refer.addProperty("vehNum", text(v.getAsJsonObject(), "vehNo"));
                    refer.addProperty("can", text(v.getAsJsonObject(), "vanAcc"));
                    list.add(refer);
                }
            }
            JsonObject o = code(0);
            o.add("vehicleList", list);
            return o;
        });
        tokenRoute("postUserObtainPromoReferralCode", (user, r) -> {
            boolean owned = false;
            for (JsonElement v : user.getAsJsonArray("vehicles")) {
                owned |= text(v.getAsJsonObject(), "vanAcc").equals(text(r, "assignCAN"));
            }
            if (!owned) {
                return code(9999);
            }
            JsonObject o = code(0);
            o.addProperty("referralCode", referralCodes.computeIfAbsent(text(r, "assignCAN"),
                    can -> String.format("%6s", new BigInteger(30, random).toString(36)).replace(' ', '0').toUpperCase()));
            return o;
        });
        tokenRoute("postUserSingleVehQuery", (user, r) -> {
            JsonObject vehicle = vehicleOf(user, text(r, "svcregno"));
            if (vehicle == null) {
                return code(9999);
            }
            JsonObject o = code(0);
            o.add("vehDetail", publicVehicle(vehicle));
            return o;
        });
        tokenRoute("postUserEditProfilePageParam", this::profile);
        tokenRoute("postUserFltEditProfilePageParam", this::profile);
        tokenRoute("postUserEditProfile", this::editProfile);
        // A business edits its authorised person, sent in the name field.
        tokenRoute("postUserFltEditProfile", (user, r) -> {
            if (r.has("customerName")) {
                r.add("authPerson", r.remove("customerName"));
            }
            return editProfile(user, r);
        });
        tokenRoute("postUserAccDelete", (user, r) -> {
            String loginId = text(user, "loginId").toUpperCase();
            users.remove(loginId);
            tokens.values().removeIf(loginId::equals);
            return code(0);
        });
        tokenRoute("postChgUserPassword", (user, r) -> {
            String loginId = text(user, "loginId");
            String current = decryptPassword(loginId, text(r, "currentPwd"));
            String fresh = decryptPassword(loginId, text(r, "newPwd"));
            Map<String, String> errors = new LinkedHashMap<>();
            if (!text(user, "password").equals(current)) {
                errors.put("3102", "Current password is incorrect.");
            }
            if (fresh == null || !fresh.matches(PASSWORD_RULE)) {
                errors.put("3004", "Invalid new password.");
            } else if (fresh.equals(text(user, "password"))) {
                errors.put("3404", "New password cannot be the current one.");
            }
            if (!errors.isEmpty()) {
                return fieldErrors(3000, errors);
            }
            user.addProperty("password", fresh);
            if (user.has("requiredChange") && user.get("requiredChange").getAsInt() == 6222) {
                user.remove("requiredChange");
            }
            return code(0);
        });
        tokenRoute("postChangeLoginID", (user, r) -> {
            String newId = text(r, "newLoginId").toUpperCase();
            if (!newId.matches("[A-Z0-9]{6,40}")) {
                Map<String, String> errors = new LinkedHashMap<>();
                errors.put("14002", "Invalid new Login ID.");
                return fieldErrors(14001, errors);
            }
            if (users.containsKey(newId)) {
                return code(14007);
            }
            String oldId = text(user, "loginId").toUpperCase();
            users.remove(oldId);
            user.addProperty("loginId", newId);
            user.remove("requiredChange");
            users.put(newId, user);
            tokens.replaceAll((token, id) -> id.equals(oldId) ? newId : id);
            return code(0);
        });
        tokenRoute("postUserUpdVehNo", (user, r) -> {
            JsonObject vehicle = vehicleOf(user, text(r, "svcregno"));
            String vehNo = text(r, "newVehNo").toUpperCase();
            Map<String, String> errors = new LinkedHashMap<>();
            if (vehicle == null) {
                return code(9999);
            } else if (vehNo.isEmpty()) {
                errors.put("4503", "Vehicle no. is required.");
            } else if (!vehNo.matches("^[A-Z]+[0-9]+[A-Z]$")) {
                errors.put("4513", "Invalid vehicle no.");
            } else if (vehNo.equals(text(vehicle, "vehNo"))) {
                errors.put("4543", "Same as the current vehicle no.");
            } else if (vehicleNoTaken(vehNo)) {
                errors.put("4523", "The vehicle no. is already registered.");
            }
            if (!errors.isEmpty()) {
                return fieldErrors(4500, errors);
            }
            vehicle.addProperty("vehNo", vehNo);
            return code(0);
        });
        tokenRoute("postUserUpdVehIUNo", (user, r) -> {
            JsonObject vehicle = vehicleOf(user, text(r, "svcregno"));
            String iu = text(r, "newIUNo");
            if (vehicle == null) {
                return code(9999);
            }
            if (!iu.matches("[0-9]{10}")) {
                Map<String, String> errors = new LinkedHashMap<>();
                errors.put("4533", "The IU no. must have 10 digits.");
                return fieldErrors(4500, errors);
            }
            vehicle.addProperty("iulbl", iu);
            return code(0);
        });
        tokenRoute("postUserVehTrmPageParam", (user, r) -> {
            JsonObject vehicle = vehicleOf(user, text(r, "svcregno"));
            if (vehicle == null) {
                return code(9999);
            }
            if (!text(vehicle, "svcstatus").startsWith("ACTV")) {
                return code(11588);
            }
            JsonObject o = code(0);
            boolean card = "CC".equals(text(vehicle, "sofType"));
            o.addProperty("accountType", card ? "CC" : "GR");
            o.addProperty("accountNumber", card ? text(vehicle, "maskedCardNo") : text(vehicle, "grRefNum"));
            o.addProperty("refundFlag", vehicle.get("vanCurBal").getAsLong() > 0 ? 1 : 0);
            JsonObject banks = new JsonObject();
            banks.addProperty("-1", "Select a bank");
            seed.getAsJsonObject("banks").entrySet().forEach(e -> banks.addProperty(e.getKey(), text(e.getValue().getAsJsonObject(), "name")));
            o.add("refBankList", banks);
            return o;
        });
        route("postBankBranchList", r -> {
            JsonElement bank = seed.getAsJsonObject("banks").get(text(r, "bankId"));
            if (bank == null) {
                return code(11211);
            }
            JsonObject branches = bank.getAsJsonObject().getAsJsonObject("branches").deepCopy();
            branches.addProperty("-1", "Select a branch");
            JsonObject o = code(0);
            o.add("bankBranchList", branches);
            return o;
        });
        tokenRoute("postUserTrmVeh", (user, r) -> {
            JsonObject vehicle = vehicleOf(user, text(r, "svcregno"));
            if (vehicle == null) {
                return code(9999);
            }
            if (!text(vehicle, "svcstatus").startsWith("ACTV")) {
                return code(11588);
            }
            String refund = text(r, "refundType");
            Map<String, String> errors = new LinkedHashMap<>();
            if (!List.of("REF_CURR_SOF", "REF_BANK", "NO_REF").contains(refund)) {
                errors.put("11103", "Invalid refund option.");
            } else if (refund.equals("REF_BANK")) {
                JsonElement bank = seed.getAsJsonObject("banks").get(text(r, "bankId"));
                if (bank == null) {
                    errors.put("11104", "Invalid bank.");
                } else if (bank.getAsJsonObject().getAsJsonObject("branches").size() > 0
                        && !bank.getAsJsonObject().getAsJsonObject("branches").has(text(r, "branchId"))) {
                    errors.put("11105", "Invalid branch.");
                }
                if (text(r, "userName").isEmpty()) {
                    errors.put("11006", "Account holder name is required.");
                }
                if (!text(r, "accountNumber").matches("[0-9]{6,20}")) {
                    errors.put("11107", "Invalid account number.");
                }
            }
            if (!errors.isEmpty()) {
                return fieldErrors(11000, errors);
            }
            vehicle.addProperty("svcstatus", "TRM");
            vehicle.addProperty("svcstatusMsg", statusMessage(vehicle));
            vehicle.addProperty("trmDate", LocalDateTime.now().format(STAMP));
            vehicle.addProperty("refundType", refund);
            vehicle.addProperty("vanCurBal", 0);
            return code(0);
        });
    }

    private boolean vehicleNoTaken(String vehNo) {
        for (JsonObject user : users.values()) {
            for (JsonElement v : user.getAsJsonArray("vehicles")) {
                if (text(v.getAsJsonObject(), "vehNo").equalsIgnoreCase(vehNo)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String question(JsonObject user) {
        return text(seed.getAsJsonObject("securityQuestions"), text(user, "securityQuestion"));
    }

    private JsonObject userByContact(JsonObject r) {
        for (JsonObject user : users.values()) {
            if (text(user, "email").equalsIgnoreCase(text(r, "email")) && text(user, "mobileNumber").equals(text(r, "mobileNo"))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, String> contactLookupErrors(JsonObject r) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (text(r, "email").isEmpty()) {
            errors.put("3603", "E-mail address is required.");
        } else if (!text(r, "email").matches(EMAIL_RULE)) {
            errors.put("3613", "Invalid e-mail address.");
        }
        if (text(r, "mobileNo").isEmpty()) {
            errors.put("3604", "Mobile no. is required.");
        } else if (!text(r, "mobileNo").matches(MOBILE_RULE)) {
            errors.put("3614", "Invalid mobile no.");
        }
        if (errors.isEmpty()) {
            errors.put("3634", "The details do not match our records.");
        }
        return errors;
    }

    private Map<String, String> resetErrors(JsonObject r) {
        JsonObject user = users.get(text(r, "userID").toUpperCase());
        if (text(r, "userID").isEmpty()) {
            return Map.of("3601", "Login ID is required.");
        }
        if (user == null) {
            return Map.of("3611", "Login ID not found.");
        }
        Map<String, String> errors = new LinkedHashMap<>();
        if (!text(user, "email").equalsIgnoreCase(text(r, "email")) || !text(user, "mobileNumber").equals(text(r, "mobileNo"))) {
            errors.put("3634", "The details do not match our records.");
        }
        return errors;
    }

    private JsonObject register(JsonObject r) {
        String loginId = text(r, "loginId").toUpperCase();
        Map<String, String> errors = new LinkedHashMap<>();
        if (!loginId.matches("[A-Z0-9]{6,40}")) {
            errors.put("2114", "Invalid Login ID.");
        } else if (users.containsKey(loginId)) {
            errors.put("2214", "This Login ID is already taken.");
        }
        if (text(r, "customerName").isEmpty()) {
            errors.put("2001", "Name is required.");
        }
        errors.putAll(contactErrors(r, "email", "mobileNumber", 2004, 2110, 2105, 2006, 2107));
        String password = decryptPassword(loginId, text(r, "encryptedPwd"));
        if (password == null || !password.matches(PASSWORD_RULE)) {
            errors.put("2111", "Invalid password.");
        }
        if (!seed.getAsJsonObject("securityQuestions").has(text(r, "securityQuestion")) || text(r, "securityQuestion").equals("-1")) {
            errors.put("2012", "Security question is required.");
        }
        if (text(r, "securityAnswer").isEmpty()) {
            errors.put("2013", "Security answer is required.");
        }
        if (!errors.isEmpty()) {
            return fieldErrors(2000, errors);
        }
        JsonObject user = new JsonObject();
        for (String field : new String[]{"customerName", "email", "mobileNumber", "postalCode", "blockNumber",
                "streetName", "buildingName", "unitNumber", "securityQuestion", "securityAnswer", "referralCode"}) {
            user.addProperty(field, text(r, field));
        }
        user.addProperty("loginId", loginId);
        user.addProperty("password", password);
        user.addProperty("userType", "PER");
        user.addProperty("lastLoginTime", LocalDateTime.now().format(STAMP));
        user.add("vehicles", new JsonArray());
        users.put(loginId, user);
        return code(0);
    }

    private JsonObject profile(JsonObject user, JsonObject r) {
        JsonObject profile = new JsonObject();
        for (String field : new String[]{"loginId", "customerName", "authPerson", "email", "mobileNumber", "postalCode",
                "blockNumber", "streetName", "buildingName", "unitNumber", "securityQuestion", "securityAnswer"}) {
            profile.addProperty(field, text(user, field));
        }
        JsonObject o = code(0);
        o.add("userProfile", profile);
        o.add("secqnList", seed.getAsJsonObject("securityQuestions").deepCopy());
        return o;
    }

    private JsonObject editProfile(JsonObject user, JsonObject r) {
        Map<String, String> errors = contactErrors(r, "email", "mobileNumber", 4002, 4003, 4104, 4005, 4006);
        if (!seed.getAsJsonObject("securityQuestions").has(text(r, "securityQuestion")) || text(r, "securityQuestion").equals("-1")) {
            errors.put("4009", "Security question is required.");
        }
        if (text(r, "securityAnswer").isEmpty()) {
            errors.put("4010", "Security answer is required.");
        }
        if (r.has("authPerson") && text(r, "authPerson").isEmpty()) {
            errors.put("4011", "Name is required.");
        }
        if (!errors.isEmpty()) {
            return fieldErrors(4000, errors);
        }
        for (String field : new String[]{"authPerson", "email", "mobileNumber", "postalCode", "blockNumber",
                "streetName", "buildingName", "unitNumber", "securityQuestion", "securityAnswer"}) {
            if (r.has(field)) {
                user.addProperty(field, text(r, field));
            }
        }
        return code(0);
    }
}
