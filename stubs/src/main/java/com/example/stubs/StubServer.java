/*
 * A stand-in for the app's server, for running the app and its tests on this machine: the real server
 * can't be had here. It answers the same calls (POST, JSON body, path /<name>, JSON reply) and keeps
 * everything in memory: users (salted SHA-256 password hashes, role), practice and test attempts, and
 * lesson texts with their versions. Which emails are admins is given when it starts.
 */
package com.example.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String ROLE_ADMIN = "ROLE_ADMIN";
    private static final String ROLE_USER = "ROLE_USER";

    private static final class User { byte[] salt; byte[] hash; String role; }
    private static final class Practice { String email; int lesson; int question; String query; boolean correct; String ts; }
    private static final class Test { String email; int lesson; int total; int correct; boolean passed; }
    private static final class Lesson { String text; long version; }

    private static final Set<String> CALLS = Set.of("register", "login", "save_attempt", "user_practice_last_status",
            "user_practice_stats", "save_test_attempt", "user_test_stats", "admin_get_attempts", "admin_test_stats",
            "get_lesson", "update_lesson");

    private final Set<String> admins = new LinkedHashSet<>();
    private final Map<String, User> users = new HashMap<>();
    private final List<Practice> practice = new ArrayList<>();
    private final List<Test> tests = new ArrayList<>();
    private final Map<String, Lesson> lessons = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;

    private StubServer(int port, Set<String> adminEmails) throws IOException {
        for (String e : adminEmails) admins.add(e.trim());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free one); the given emails get ROLE_ADMIN on register. */
    public static StubServer start(int port, Set<String> adminEmails) throws IOException {
        StubServer s = new StubServer(port, adminEmails);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", to which each call's name is appended. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Arguments: port (default 8765) and a comma-separated list of admin emails (default admin@example.com). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Set<String> admins = new LinkedHashSet<>(Arrays.asList((args.length > 1 ? args[1] : "admin@example.com").split(",")));
        admins.remove("");
        StubServer s = start(port, admins);
        System.out.println("Stub server listening on " + s.baseUrl() + " (admins: " + String.join(",", admins) + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        int code = !CALLS.contains(name) ? 404 : !"POST".equals(ex.getRequestMethod()) ? 405 : 200;
        JsonObject reply = row("status", "error");
        if (code == 200) {
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply = call(name, JsonParser.parseString(body).getAsJsonObject());
            } catch (JsonParseException | IllegalStateException e) {
                code = 400; // not JSON, not an object, or a field missing or of the wrong kind
            } catch (RuntimeException e) {
                code = 500;
            }
        }
        try {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    /** Answers one of CALLS; a missing or ill-typed field throws JsonParseException. */
    private synchronized JsonObject call(String name, JsonObject in) {
        switch (name) {
            case "register": {
                String email = str(in, "email"), password = str(in, "password");
                if (users.containsKey(email)) return row("status", "exists");
                User u = new User();
                u.salt = new byte[16];
                random.nextBytes(u.salt);
                u.hash = hash(u.salt, password);
                u.role = admins.contains(email) ? ROLE_ADMIN : ROLE_USER;
                users.put(email, u);
                return row("status", "ok", "role", u.role);
            }
            case "login": {
                User u = users.get(str(in, "email"));
                String password = str(in, "password");
                if (u == null || !MessageDigest.isEqual(u.hash, hash(u.salt, password))) return row("status", "invalid");
                return row("status", "ok", "role", u.role);
            }
            case "save_attempt": {
                Practice p = new Practice();
                p.email = str(in, "email");
                p.lesson = num(in, "lesson_number");
                p.question = num(in, "question_number");
                p.query = in.has("user_query") ? str(in, "user_query") : "";
                p.correct = flag(in, "is_correct");
                p.ts = LocalDateTime.now().format(TS);
                practice.add(p);
                return row("status", "ok");
            }
            case "user_practice_last_status": {
                String email = str(in, "email");
                int lesson = num(in, "lesson_number");
                Map<Integer, Boolean> last = new TreeMap<>();
                for (Practice p : practice) {
                    if (p.email.equals(email) && p.lesson == lesson) last.put(p.question, p.correct);
                }
                JsonArray rows = new JsonArray();
                last.forEach((q, ok) -> rows.add(row("question_number", q, "is_correct", ok)));
                return row("status", "ok", "tasks", rows);
            }
            case "user_practice_stats": {
                String email = str(in, "email");
                Map<Integer, int[]> counts = new TreeMap<>();
                for (Practice p : practice) {
                    if (p.email.equals(email)) counts.computeIfAbsent(p.lesson, k -> new int[2])[p.correct ? 0 : 1]++;
                }
                JsonArray rows = new JsonArray();
                counts.forEach((lesson, c) ->
                        rows.add(row("lesson_number", lesson, "correct_count", c[0], "incorrect_count", c[1])));
                return row("status", "ok", "lessons", rows);
            }
            case "save_test_attempt": {
                Test t = new Test();
                t.email = str(in, "email");
                t.lesson = num(in, "lesson_number");
                t.total = num(in, "total_questions");
                t.correct = num(in, "correct_answers");
                t.passed = flag(in, "is_passed");
                tests.add(t);
                return row("status", "ok");
            }
            case "user_test_stats": {
                String email = str(in, "email");
                Map<Integer, Boolean> passed = new TreeMap<>();
                for (Test t : tests) {
                    if (t.email.equals(email)) passed.merge(t.lesson, t.passed, Boolean::logicalOr);
                }
                JsonArray rows = new JsonArray();
                passed.forEach((lesson, ok) -> rows.add(row("lesson_number", lesson, "passed", ok ? 1 : 0)));
                return row("status", "ok", "tests", rows);
            }
            case "admin_get_attempts": {
                if (!isAdmin(in)) return row("status", "forbidden");
                JsonArray rows = new JsonArray();
                for (Practice p : practice) {
                    rows.add(row("email", p.email, "lesson_number", p.lesson, "question_number", p.question,
                            "user_query", p.query, "is_correct", p.correct, "ts", p.ts));
                }
                return row("status", "ok", "attempts", rows);
            }
            case "admin_test_stats": {
                if (!isAdmin(in)) return row("status", "forbidden");
                Map<String, Test> best = new TreeMap<>(); // by email, then lesson
                for (Test t : tests) {
                    Test b = best.computeIfAbsent(String.format("%s\n%09d", t.email, t.lesson), k -> new Test());
                    if (b.email == null || t.correct > b.correct) {
                        b.correct = t.correct;
                        b.total = t.total;
                    }
                    b.email = t.email;
                    b.lesson = t.lesson;
                    b.passed |= t.passed;
                }
                JsonArray rows = new JsonArray();
                for (Test t : best.values()) {
                    rows.add(row("email", t.email, "lesson_number", t.lesson, "passed", t.passed ? 1 : 0,
                            "best_correct_answers", t.correct, "total_questions", t.total));
                }
                return row("status", "ok", "tests", rows);
            }
            case "get_lesson": {
                Lesson l = lessons.get(str(in, "key"));
                if (l == null) return row("status", "not_found");
                return row("status", "ok", "text", l.text, "version", l.version);
            }
            case "update_lesson": {
                String key = str(in, "key"), text = str(in, "text");
                if (!isAdmin(in)) return row("status", "forbidden");
                Lesson l = lessons.computeIfAbsent(key, k -> new Lesson());
                l.text = text;
                l.version++;
                return row("status", "ok", "version", l.version);
            }
            default:
                throw new IllegalArgumentException(name);
        }
    }

    private boolean isAdmin(JsonObject in) {
        User u = users.get(str(in, "email"));
        return u != null && ROLE_ADMIN.equals(u.role);
    }

    /** A JSON object from name/value pairs (String, Number, Boolean or JsonElement values). */
    private static JsonObject row(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String k = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else o.addProperty(k, (String) v);
        }
        return o;
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            return md.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A required string field (an email is trimmed). */
    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        if (e == null || !e.isJsonPrimitive()) throw new JsonParseException("bad field " + name);
        return "email".equals(name) ? e.getAsString().trim() : e.getAsString();
    }

    private static int num(JsonObject in, String name) {
        try {
            return in.get(name).getAsJsonPrimitive().getAsInt();
        } catch (RuntimeException e) {
            throw new JsonParseException("bad field " + name);
        }
    }

    /** A boolean sent as true/false, 1/0 or "true"/"1". */
    private static boolean flag(JsonObject in, String name) {
        String s = str(in, name).trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }
}
