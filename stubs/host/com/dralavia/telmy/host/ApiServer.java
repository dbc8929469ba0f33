/*
 * Stand-in for the app's JSON API server (<domain>/spai/), which these machines cannot reach.
 * JDK only (com.sun.net.httpserver). Accounts, activation, credits, settings, sent messages and
 * devices live in memory; news, tariffs and terms come from the files in stubs/data. Every answer
 * is computed from the request and that state. Parameters are read from the path pairs
 * (/controller/action/key/value/...), the query string and a form body alike.
 */
package com.dralavia.telmy.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

public class ApiServer {

    /** Cost of one message part in cents, and the length of one part. */
    public static final int SMS_PART_COST = 9;
    public static final int SMS_PART_LENGTH = 160;
    public static final int SMS_MAX_LENGTH = 300;
    public static final int START_CREDITS = 500;

    public static class Account {
        public String email;
        public String phone;
        String passwordHash;
        String passwordHashLower;
        public boolean activated;
        public boolean appAllowed = true;
        public int customerNo;
        public int credits = START_CREDITS;
        public String sipUsername;
        public String sipPassword = UUID.randomUUID().toString().substring(0, 8);
        public String firstname = "", lastname = "", street = "", zip = "", city = "";
        public String disableWelcomePrompt = "0", premiumQuality = "0", announceType = "all", presentationSipNumber = "";
        public final List<String[]> sentMessages = new ArrayList<>();
        public final List<String> devices = new ArrayList<>();
        public final Map<String, String> callThrough = new LinkedHashMap<>();
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Account> activationTokens = new LinkedHashMap<>();
    static int lastCustomerNo = 0;
    static HttpServer server;
    static String host = "127.0.0.1";
    /** Set by the host to play an outage: the HTTP status every call gets, or -1 to drop each call unanswered; 0 serves. */
    public static volatile int outage;

    /** Starts the server on the address of the telmy.domain property, once per JVM. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI domain = URI.create(System.getProperty("telmy.domain", "http://127.0.0.1:18631/"));
        host = domain.getHost();
        try {
            server = HttpServer.create(new InetSocketAddress(host, domain.getPort()), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.createContext("/spai/", ApiServer::handle);
        server.createContext("/activate/", ApiServer::activate);
        server.start();
    }

    // ------------------------------------------------------------------ what the user does outside the app

    public static synchronized Account addAccount(String email, String password, boolean activated) {
        Account a = new Account();
        a.email = email;
        a.passwordHash = sha1(password);
        a.passwordHashLower = sha1(password.toLowerCase());
        a.activated = activated;
        a.customerNo = ++lastCustomerNo;
        a.sipUsername = String.valueOf(4900000 + a.customerNo);
        accounts.put(sha1(email.toLowerCase()), a);
        return a;
    }

    public static synchronized Account account(String email) {
        return accounts.get(sha1(email.toLowerCase()));
    }

    /** The link of the activation mail sent to a new account, or null. */
    public static synchronized String activationLink(String email) {
        for (Map.Entry<String, Account> e : activationTokens.entrySet()) {
            if (e.getValue().email.equalsIgnoreCase(email)) {
                return "http://" + host + ":" + server.getAddress().getPort() + "/activate/" + e.getKey();
            }
        }
        return null;
    }

    static void activate(HttpExchange ex) throws IOException {
        String token = ex.getRequestURI().getPath().substring("/activate/".length());
        synchronized (ApiServer.class) {
            Account a = activationTokens.remove(token);
            if (a == null) {
                send(ex, 404, "unknown link");
                return;
            }
            a.activated = true;
        }
        // the mail's link hands over to the app
        ex.getResponseHeaders().add("Location", "telmy://registration-activated");
        send(ex, 302, "");
    }

    // ------------------------------------------------------------------ the API

    static void handle(HttpExchange ex) throws IOException {
        if (outage != 0) {
            if (outage < 0) {
                ex.close();
            } else {
                send(ex, outage, "");
            }
            return;
        }
        JsonObject answer;
        try {
            Map<String, String> p = params(ex);
            String[] route = ex.getRequestURI().getRawPath().substring("/spai/".length()).split("/");
            synchronized (ApiServer.class) {
                answer = answer(route.length > 1 ? route[0] + "/" + route[1] : route[0], p);
            }
        } catch (Exception e) {
            answer = result(0);
            answer.addProperty("error", String.valueOf(e));
        }
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, answer.toString());
    }

    static JsonObject answer(String call, Map<String, String> p) throws IOException {
        switch (call) {
            case "account/register-user":
                return register(p);
            case "notification/un-register-device":
                // the app unregisters after logging out, with no account left to name
                for (Account owner : accounts.values()) {
                    if (owner.devices.remove(p.getOrDefault("registrationId", ""))) {
                        return result(1);
                    }
                }
                return result(0);
            case "content/get-agb":
                JsonObject agb = result(1);
                agb.addProperty("agb", resource("agb.txt"));
                return agb;
            default:
        }
        Account a = accounts.get(p.get("username"));
        if (a == null || !(p.getOrDefault("password", "").equals(a.passwordHash) || p.getOrDefault("password", "").equals(a.passwordHashLower))) {
            return result(0);
        }
        if (call.equals("account/login")) {
            JsonObject r = result(!a.activated ? 1001 : !a.appAllowed ? 1002 : 1);
            r.addProperty("customerNo", String.valueOf(a.customerNo));
            r.addProperty("sipUsername", a.sipUsername);
            r.addProperty("sipDomain", host);
            r.addProperty("sipPassword", a.sipPassword);
            return r;
        }
        if (!a.activated || !a.appAllowed) {
            return result(0);
        }
        switch (call) {
            case "account/get-home-info":
                return homeInfo(a);
            case "account/get-user-data":
                return userData(a);
            case "account/get-settings":
                return settings(a);
            case "account/save-settings":
                return saveSettings(a, p);
            case "telephonie/call-gsm":
                return callGsm(a, p.getOrDefault("number", ""));
            case "telephonie/send-sms":
                return sendSms(a, p);
            case "news/index":
                JsonObject news = result(1);
                news.add("news", JsonParser.parseString(resource("news.json")));
                return news;
            case "tariffs/get-link-list":
                return tariffLetters();
            case "tariffs/get-destinations":
                return tariffDestinations(p.getOrDefault("letter", ""));
            case "tariffs/get-details":
                return tariffDetails(p.getOrDefault("country", ""));
            case "notification/register-device":
                String id = p.getOrDefault("registrationId", "");
                if (id.isEmpty()) {
                    return result(0);
                }
                if (!a.devices.contains(id)) {
                    a.devices.add(id);
                }
                return result(1);
            default:
                return result(0);
        }
    }

    static JsonObject register(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        String password = p.getOrDefault("password1", "");
        List<String> errors = new ArrayList<>();
        if (!Pattern.matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}", email)) {
            errors.add("The e-mail address is not valid.");
        } else if (account(email) != null) {
            errors.add("This e-mail address is already registered.");
        }
        if (password.length() < 6) {
            errors.add("The password needs at least 6 characters.");
        }
        if (!password.equals(p.getOrDefault("password2", ""))) {
            errors.add("The passwords do not match.");
        }
        if (!"1".equals(p.get("agb"))) {
            errors.add("The terms and conditions were not accepted.");
        }
        if (p.getOrDefault("phone1", "").replaceAll("[^0-9]", "").length() < 10) {
            errors.add("The mobile number is not valid.");
        }
        if (!errors.isEmpty()) {
            JsonObject r = result(0);
            JsonArray list = new JsonArray();
            errors.forEach(list::add);
            r.add("errors", list);
            return r;
        }
        Account a = addAccount(email, password, false);
        a.phone = p.get("phone1");
        activationTokens.put(UUID.randomUUID().toString(), a);
        return result(1);
    }

    static JsonObject homeInfo(Account a) throws IOException {
        JsonObject r = result(1);
        r.addProperty("remainingCredits", a.credits);
        JsonArray news = JsonParser.parseString(resource("news.json")).getAsJsonArray();
        if (news.size() > 0) {
            JsonObject latest = news.get(0).getAsJsonObject();
            JsonObject teaser = new JsonObject();
            teaser.add("title", latest.get("title"));
            teaser.add("text", latest.get("text"));
            r.add("news", teaser);
        }
        // the three destinations with the lowest rate
        List<JsonObject> destinations = new ArrayList<>();
        tariffs().get("destinations").getAsJsonArray().forEach(d -> destinations.add(d.getAsJsonObject()));
        destinations.sort((x, y) -> Integer.compare(lowestRate(x), lowestRate(y)));
        JsonArray top = new JsonArray();
        for (JsonObject d : destinations.subList(0, Math.min(3, destinations.size()))) {
            JsonObject t = new JsonObject();
            t.add("destination", d.get("name"));
            t.addProperty("tariff", lowestRate(d));
            top.add(t);
        }
        JsonObject tariffs = new JsonObject();
        tariffs.add("topTariff", top);
        r.add("tariffs", tariffs);
        return r;
    }

    static JsonObject userData(Account a) {
        JsonObject u = new JsonObject();
        u.addProperty("username", a.email);
        u.addProperty("userid", a.customerNo);
        u.addProperty("firstname", a.firstname);
        u.addProperty("lastname", a.lastname);
        JsonObject address = new JsonObject();
        address.addProperty("street", a.street);
        address.addProperty("zip", a.zip);
        address.addProperty("city", a.city);
        u.add("address", address);
        JsonObject r = result(1);
        r.add("userdata", u);
        return r;
    }

    static JsonObject settings(Account a) {
        JsonObject data = new JsonObject();
        data.add("disableWelcomePrompt", value(a.disableWelcomePrompt));
        data.add("premiumQuality", value(a.premiumQuality));
        data.add("announceType", value(a.announceType));
        JsonObject number = value(a.presentationSipNumber);
        JsonArray possible = new JsonArray();
        if (a.phone != null) {
            possible.add(a.phone);
        }
        number.add("possibleValues", possible);
        data.add("presentationSipNumber", number);
        JsonObject r = result(1);
        r.add("data", data);
        return r;
    }

    static JsonObject saveSettings(Account a, Map<String, String> p) {
        String announce = p.getOrDefault("announceType", "");
        String number = p.getOrDefault("presentationSipNumber", "");
        if (!announce.matches("|all|tariff|remainingTime") || !(number.isEmpty() || number.equals(a.phone))) {
            return result(0);
        }
        a.disableWelcomePrompt = p.getOrDefault("disableWelcomePrompt", a.disableWelcomePrompt);
        a.premiumQuality = p.getOrDefault("premiumQuality", a.premiumQuality);
        a.announceType = announce;
        a.presentationSipNumber = number;
        return result(1);
    }

    /** Hands out an access number of the call-through service that connects to the destination. */
    static JsonObject callGsm(Account a, String destination) {
        String digits = destination.replace("+", "00").replaceAll("[^0-9]", "");
        if (digits.length() < 3 || a.credits <= 0) {
            return result(0);
        }
        String access = null;
        for (Map.Entry<String, String> e : a.callThrough.entrySet()) {
            if (e.getValue().equals(digits)) {
                access = e.getKey();
            }
        }
        if (access == null) {
            access = "+49301234" + String.format("%03d", a.callThrough.size() + 100 * (a.customerNo % 10));
            a.callThrough.put(access, digits);
        }
        JsonObject r = result(1);
        r.addProperty("number", access);
        return r;
    }

    static JsonObject sendSms(Account a, Map<String, String> p) {
        String recipient = p.getOrDefault("recipient", "");
        String text = p.getOrDefault("text", "");
        String type = p.getOrDefault("type", "");
        // pairs of result code and reason, as the app reads them
        JsonArray codes = new JsonArray();
        int parts = Math.max(1, (text.length() + SMS_PART_LENGTH - 1) / SMS_PART_LENGTH);
        if (!recipient.replace("+", "").matches("[0-9]{5,}")) {
            codes.add(-7);
            codes.add("recipient missing or invalid");
        }
        if (text.trim().isEmpty()) {
            codes.add(-8);
            codes.add("text missing");
        }
        if (text.length() > SMS_MAX_LENGTH) {
            codes.add(-11);
            codes.add("text too long");
        }
        if (!type.equals("PAYED") && !type.equals("FREE")) {
            codes.add(-6);
            codes.add("invalid type");
        } else if (type.equals("PAYED") && a.credits < parts * SMS_PART_COST) {
            codes.add(-10);
            codes.add("not enough credits");
        } else if (type.equals("FREE")) {
            for (String[] sent : a.sentMessages) {
                if (sent[0].equals(recipient) && sent[2].equals("FREE")) {
                    codes.add(-9);
                    codes.add("free message to this recipient already sent");
                    break;
                }
            }
        }
        if (codes.size() > 0) {
            JsonObject r = result(0);
            r.add("resultCodes", codes);
            return r;
        }
        if (type.equals("PAYED")) {
            a.credits -= parts * SMS_PART_COST;
        }
        a.sentMessages.add(new String[]{recipient, text, type});
        return result(1);
    }

    // ------------------------------------------------------------------ tariffs from stubs/data/tariffs.json

    static JsonObject tariffs() throws IOException {
        return JsonParser.parseString(resource("tariffs.json")).getAsJsonObject();
    }

    static int lowestRate(JsonObject d) {
        if (d.has("flat")) {
            return d.get("flat").getAsInt();
        }
        int low = Integer.MAX_VALUE;
        for (String band : new String[]{"week", "weekend"}) {
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject(band).entrySet()) {
                low = Math.min(low, e.getValue().getAsInt());
            }
        }
        return low;
    }

    static JsonObject tariffLetters() throws IOException {
        JsonObject t = tariffs();
        TreeSet<String> letters = new TreeSet<>();
        t.get("destinations").getAsJsonArray().forEach(d -> letters.add(d.getAsJsonObject().get("name").getAsString().substring(0, 1).toUpperCase()));
        JsonArray list = new JsonArray();
        letters.forEach(list::add);
        JsonObject r = result(1);
        r.add("list", list);
        r.add("validFrom", t.get("validFrom"));
        return r;
    }

    static JsonObject tariffDestinations(String letter) throws IOException {
        JsonObject t = tariffs();
        JsonArray data = new JsonArray();
        for (JsonElement e : t.get("destinations").getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            if (!letter.isEmpty() && d.get("name").getAsString().toUpperCase().startsWith(letter.toUpperCase())) {
                JsonObject item = new JsonObject();
                item.add("name", d.get("name"));
                item.add("link", d.get("link"));
                data.add(item);
            }
        }
        JsonObject r = result(1);
        r.add("validFrom", t.get("validFrom"));
        r.add("data", data.size() == 0 ? null : data);
        return r;
    }

    static JsonObject tariffDetails(String link) throws IOException {
        JsonObject t = tariffs();
        for (JsonElement e : t.get("destinations").getAsJsonArray()) {
            JsonObject d = e.getAsJsonObject();
            if (!d.get("link").getAsString().equals(link)) {
                continue;
            }
            JsonObject r = result(1);
            r.add("validFrom", t.get("validFrom"));
            r.add("name", d.get("name"));
            r.add("premium_addition", d.get("premium_addition"));
            if (d.has("flat")) {
                JsonArray flat = new JsonArray();
                flat.add(bands(singleBand(d.get("flat").getAsInt())));
                r.add("data", flat);
            } else {
                JsonObject week = new JsonObject();
                week.add("1", bands(d.getAsJsonObject("week")));
                week.add("2", bands(d.getAsJsonObject("weekend")));
                r.add("data", week);
            }
            return r;
        }
        return result(0);
    }

    static JsonObject singleBand(int rate) {
        JsonObject o = new JsonObject();
        o.addProperty("00;00", rate);
        return o;
    }

    /** {"HH;HH": rate} as {"HH;HH": {"1": {"tariff": "rate"}}} */
    static JsonObject bands(JsonObject rates) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : rates.entrySet()) {
            JsonObject tariff = new JsonObject();
            tariff.addProperty("tariff", e.getValue().getAsString());
            JsonObject one = new JsonObject();
            one.add("1", tariff);
            out.add(e.getKey(), one);
        }
        return out;
    }

    // ------------------------------------------------------------------ helpers

    static JsonObject result(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("result", code);
        return r;
    }

    static JsonObject value(String v) {
        JsonObject o = new JsonObject();
        o.addProperty("value", v);
        return o;
    }

    /** Path pairs after controller/action (an empty key is skipped), then query, then form fields. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        String[] seg = ex.getRequestURI().getRawPath().substring("/spai/".length()).split("/", -1);
        for (int i = 2; i < seg.length; i++) {
            if (seg[i].isEmpty()) {
                continue;
            }
            p.put(decode(seg[i]), i + 1 < seg.length ? decode(seg[i + 1]) : "");
            i++;
        }
        addForm(p, ex.getRequestURI().getRawQuery());
        addForm(p, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        return p;
    }

    static void addForm(Map<String, String> p, String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Percent-decoding of a path segment, where '+' stands for itself. */
    static String decode(String segment) throws IOException {
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    static String resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getClassLoader().getResourceAsStream("stubs/" + name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
