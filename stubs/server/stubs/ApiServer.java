/*
 * Serves an HTTP API on the loopback address from in-memory state seeded from data.json: start
 * reads the file, creates its accounts with their credited payments, then binds one handler for
 * every path. handle turns /image/<hex>.png into a solid 96-pixel PNG, and /api/<name>[/<page>]
 * into a JSON array, merging a POST body into the query and taking a numeric third segment as the
 * page; an unknown path gets 404 and any exception 500 with the exception's class name. answer
 * runs under the instance lock, so balances, bills, gift stock and schedules change one request at
 * a time, and for signed, payment and bill paths it first requires the username's current hash,
 * which only login sets and a password reset or change clears. Purchases go through charge, which
 * refuses when the balance is short and otherwise debits it, records a newest-first entry with a
 * sequential reference, and answers the new figures; bill payment and gift purchase change the
 * bill or stock only once charge reports status 1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend (the hosts topup-api, payments, billpay, service, topup-service,
 * backend and api .example), which can't be had. The app's request queue sends every request here
 * (the "server" setting); answers go by path, as JSON arrays of objects, and are computed from the
 * request and the in-memory state: accounts, hashes, balances, payments credited and purchases made,
 * schedules, and the catalogues, bills and notices read from data.json at start.
 */
public class ApiServer {

    public static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** Recharges and bill payments: path, label, and the operator of the bill it pays, if any. */
    private static final Map<String, String[]> PAYS = Map.of("raastas", new String[]{"Raastas", null},
            "reload", new String[]{"Reload", null}, "ooredoo_billpay", new String[]{"Ooredoo BillPay", "ooredoo"},
            "dhiraagu_billpay", new String[]{"Dhiraagu BillPay", "dhiraagu"},
            "dhiraagu_billpay_other", new String[]{"Dhiraagu Other", "dhiraagu_other"},
            "ooredoo_supernet", new String[]{"SuperNet", "supernet"},
            "dhiraagu_cash", new String[]{"Dhiraagu Cash-in", null}, "mfaisacash", new String[]{"m-Faisaa Cash-in", null});

    /** Bill look-up paths and the operator whose bills they read. */
    private static final Map<String, String> BILLS = Map.of("ooredoo_bill", "ooredoo",
            "dhiraagu_bill", "dhiraagu", "dhiraagu_other_bill", "dhiraagu_other", "super_bill", "supernet");

    /** Paths (besides PAYS and BILLS) that check username and hash. */
    private static final Set<String> SIGNED = Set.of("account", "history_payments", "history_recharges",
            "package_ooredoo", "package_dhiraagu", "gift_available", "gift_buy", "notify_me", "gift_error",
            "service_error", "services_available", "pubg_user", "services", "medianet_prepare", "medianet",
            "schedule", "scheduled", "bml", "sms", "password", "sms_status", "sms_notification", "push_notification");

    /** One movement of money: a payment credited to an account, or a purchase taken from it. */
    public static class Entry {
        public final double amount;
        public final String message, details, reference, state, from, date, time;

        public Entry(double amount, String message, String details, String reference, String state, String from) {
            LocalDateTime now = LocalDateTime.now();
            this.amount = amount;
            this.message = message;
            this.details = details;
            this.reference = reference;
            this.state = state;
            this.from = from;
            this.date = now.format(DATE);
            this.time = now.format(TIME);
        }
    }

    public static class Account {
        public final String username;
        public String password;
        public boolean active;
        public double balance;
        public String hash = "", resetKey = "", smsPin = "", bmlName = "", mibName = "";
        public String smsSupport = "0", notificationSupport = "1", pushSupport = "1";
        /** Newest first. */
        public final List<Entry> payments = new ArrayList<>(), purchases = new ArrayList<>();
        /** Scheduled recharges and packages, newest first, as the list answers them (message, details, repeat, ...). */
        public final List<JSONObject> schedules = new ArrayList<>();
        public final Set<String> notifyMe = new LinkedHashSet<>();

        Account(String username, String password, boolean active, double balance) {
            this.username = username;
            this.password = password;
            this.active = active;
            this.balance = balance;
        }

        public double totalPayments() {
            return payments.stream().mapToDouble(e -> e.amount).sum();
        }

        public double totalRecharges() {
            return purchases.stream().mapToDouble(e -> e.amount).sum();
        }
    }

    private final JSONObject data;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int sequence = 0;
    private HttpServer http;
    /** Every request's path and query, in order, as a server's access log keeps them. */
    public final List<String> requested = new java.util.concurrent.CopyOnWriteArrayList<>();

    private ApiServer(JSONObject data) {
        this.data = data;
    }

    /** Loads data.json, makes its accounts and serves on 127.0.0.1 (port 0: a free one). */
    public static ApiServer start(int port) throws IOException {
        try {
            ApiServer server = new ApiServer(new JSONObject(Files.readString(Path.of("stubs", "server", "data.json"))));
            JSONArray seeded = server.data.optJSONArray("accounts");
            for (int i = 0; seeded != null && i < seeded.length(); i++) {
                JSONObject a = seeded.getJSONObject(i);
                server.addAccount(a.getString("username"), a.getString("password"), a.optBoolean("active"),
                        a.optDouble("balance", 0));
                JSONArray paid = a.optJSONArray("payments");
                for (int k = 0; paid != null && k < paid.length(); k++) {
                    server.addPayment(a.getString("username"), paid.getJSONObject(k).getDouble("amount"),
                            paid.getJSONObject(k).getString("from"));
                }
            }
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.http.createContext("/", server::handle);
            server.http.start();
            return server;
        } catch (JSONException e) {
            throw new IOException("data.json: " + e.getMessage(), e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- Java access for tests and the start ----

    public synchronized Account addAccount(String username, String password, boolean active, double balance) {
        Account account = new Account(username, password, active, balance);
        accounts.put(username, account);
        return account;
    }

    public synchronized Account account(String username) {
        return accounts.get(username);
    }

    /** Money credited to an account, as a bank transfer would be: raises the balance, listed under payments. */
    public synchronized Entry addPayment(String username, double amount, String from) {
        Account account = accounts.get(username);
        Entry entry = new Entry(amount, "Payment from " + from, "Transfer credited to " + username,
                reference("P"), "1", from);
        account.payments.add(0, entry);
        account.balance += amount;
        return entry;
    }

    /** The notice shown above the gift cards ("gift") or the game top-ups ("service"); "" for none. */
    public synchronized void setNotice(String which, String message) throws JSONException {
        data.getJSONObject("notices").put(which, message);
    }

    /** Sets the bill of a number (operator ooredoo, dhiraagu, dhiraagu_other or supernet); nid "" when none is asked. */
    public synchronized void setBill(String operator, String number, double amount, String owner, String nid)
            throws JSONException {
        JSONObject bill = bill(operator, number);
        if (bill == null) {
            bill = new JSONObject().put("operator", operator).put("number", number);
            data.getJSONArray("bills").put(bill);
        }
        bill.put("amount", amount).put("owner", owner).put("nid", nid);
    }

    /** The live catalogue state (packages, gifts with their code stock, services, medianet, bills, notices). */
    public JSONObject data() {
        return data;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(exchange.getRequestURI().toString());
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] body;
        try {
            if (path.startsWith("/image/")) {
                body = image(path.substring(7).replace(".png", ""));
                type = "image/png";
            } else {
                String[] parts = path.replaceAll("^/+|/+$", "").split("/");
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                // A POST's form fields (passwords, PINs) count as the query's.
                query.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                if (parts.length > 2 && parts[2].matches("\\d+")) {
                    query.putIfAbsent("page", parts[2]);
                }
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                JSONArray answer = parts.length > 1 && parts[0].equals("api") ? answer(parts[1], query, base) : null;
                if (answer == null) {
                    code = 404;
                    answer = one(result(0, "Unknown path " + path));
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            body = ("[{\"status\":0,\"message\":\"" + e.getClass().getSimpleName() + "\"}]").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8).trim());
            }
        }
        return query;
    }

    /** A solid square of the colour named by the path (hex), for the category pictures. */
    private static byte[] image(String hex) throws IOException {
        BufferedImage picture = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(hex, 16)).getRGB();
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    private synchronized JSONArray answer(String name, Map<String, String> q, String base) throws JSONException {
        Account a = null;
        if (SIGNED.contains(name) || PAYS.containsKey(name) || BILLS.containsKey(name)) {
            a = accounts.get(q.getOrDefault("username", ""));
            if (a == null || a.hash.isEmpty() || !a.hash.equals(q.get("hash"))) {
                return one(result(0, "Your session has expired. Please log in again."));
            }
        }
        if (PAYS.containsKey(name)) return one(pay(name, a, q));
        if (BILLS.containsKey(name)) return one(billInfo(BILLS.get(name), q.getOrDefault("number", "")));
        switch (name) {
            case "register": return one(register(q));
            case "activate": return one(activate(q.getOrDefault("code", "")));
            case "login": return one(login(q));
            case "forgot": return one(forgot(q.getOrDefault("mobile", "")));
            case "reset_password": return one(resetPassword(q));
            case "account": return one(accountInfo(result(1, ""), a));
            case "history_payments": return history(a.payments, q, "payment_");
            case "history_recharges": return history(a.purchases, q, "transaction_");
            case "ooredoo_packages": return packages("ooredoo");
            case "dhiraagu_packages": return packages("dhiraagu");
            case "package_ooredoo": return one(buyPackage("ooredoo", a, q));
            case "package_dhiraagu": return one(buyPackage("dhiraagu", a, q));
            case "gift_category": return giftCategories(base);
            case "gift_available": return giftCards(q.getOrDefault("code", ""));
            case "gift_buy": return one(buyGift(a, q.getOrDefault("gift_code", "")));
            case "notify_me": return one(notifyMe(a, q.getOrDefault("type", "")));
            case "gift_error": return one(notice("gift"));
            case "service_error": return one(notice("service"));
            case "service_category": return serviceCategories(base);
            case "services_available": return serviceCategory(q.getOrDefault("code", "")) == null ? new JSONArray()
                    : packageList(serviceCategory(q.get("code")).getJSONArray("packages"));
            case "pubg_user": return one(order(a, q, false));
            case "services": return one(order(a, q, true));
            case "medianet_prepare": return one(medianet(a, q, false));
            case "medianet": return one(medianet(a, q, true));
            case "schedule": return one(schedule(a, q));
            case "scheduled": return scheduled(a, q);
            case "bml": return one(setBmlName(a, q));
            case "sms": return one(setSmsPin(a, q.getOrDefault("sms_pin", "")));
            case "password": return one(changePassword(a, q));
            case "sms_status":
            case "sms_notification":
            case "push_notification": return one(setSwitch(name, a, q.getOrDefault("sms_status", "")));
            default: return null;
        }
    }

    // ---- answers ----

    private static JSONArray one(JSONObject object) {
        return new JSONArray().put(object);
    }

    /** status 1 ok / 0 refused; "valid" follows status; "url" empty (no page to open). */
    private static JSONObject result(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("valid", status).put("message", message).put("url", "")
                .put("activation", 0);
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** A positive amount, or NaN. */
    private static double amount(String text) {
        try {
            double value = Double.parseDouble(text == null ? "" : text.trim());
            return value > 0 && !Double.isInfinite(value) ? value : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private String reference(String prefix) {
        return String.format(Locale.US, "%s%08d", prefix, ++sequence);
    }

    /** A random session hash: 32 hex digits. */
    private String token() {
        return String.format("%032x", new BigInteger(128, random));
    }

    /** The figures and settings of an account that login and account answer. */
    private JSONObject accountInfo(JSONObject out, Account a) throws JSONException {
        JSONObject funding = data.getJSONObject("funding");
        for (Iterator<String> keys = funding.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(key, funding.getString(key).replace("{username}", a.username));
        }
        return figures(out, a)
                .put("bml_name", a.bmlName)
                .put("bml_name_text", a.bmlName.isEmpty() ? "No BML account name set" : "BML account name: " + a.bmlName)
                .put("mib_name", a.mibName)
                .put("mib_name_text", a.mibName.isEmpty() ? "No MIB account name set" : "MIB account name: " + a.mibName)
                .put("sms_support", a.smsSupport)
                .put("notification_support", a.notificationSupport)
                .put("push_notification_support", a.pushSupport);
    }

    private static JSONObject figures(JSONObject out, Account a) throws JSONException {
        return out.put("balance", money(a.balance))
                .put("total_payments", money(a.totalPayments()))
                .put("total_recharges", money(a.totalRecharges()));
    }

    /** Takes the amount from the balance and records the purchase; answers the new figures. */
    private JSONObject charge(Account a, double amount, String message, String details) throws JSONException {
        if (a.balance + 1e-9 < amount) {
            return result(0, "Insufficient balance: this needs " + money(amount) + " MVR, your balance is "
                    + money(a.balance) + " MVR.");
        }
        a.balance -= amount;
        a.purchases.add(0, new Entry(amount, message, details, reference("R"), "1", "Balance"));
        return figures(result(1, details + ": done."), a);
    }

    /** A page of entries, each key led by the list's prefix (payment_ or transaction_). */
    private JSONArray history(List<Entry> entries, Map<String, String> q, String prefix) throws JSONException {
        JSONArray out = new JSONArray();
        for (Entry e : page(entries, q)) {
            out.put(new JSONObject()
                    .put(prefix + "amount", money(e.amount))
                    .put(prefix + "message", e.message)
                    .put(prefix + "message_details", e.details)
                    .put(prefix + "reference_full", e.reference)
                    .put(prefix + "state", e.state)
                    .put(prefix + "date", e.date)
                    .put(prefix + "time", e.time)
                    .put(prefix + "from", e.from));
        }
        return out;
    }

    /** Page "page" (from 1) of a newest-first list. */
    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int page;
        try {
            page = Integer.parseInt(q.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = (page - 1) * PAGE_SIZE;
        return page < 1 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    // ---- accounts ----

    private JSONObject register(Map<String, String> q) throws JSONException {
        String username = q.getOrDefault("username", "");
        String password = q.getOrDefault("password", "");
        if (username.isEmpty() || password.isEmpty()) return result(0, "Username and password are required.");
        if (accounts.containsKey(username)) return result(0, "The username " + username + " is already registered.");
        addAccount(username, password, false, 0);
        return result(1, "Your account " + username + " has been created. Activate it to continue.");
    }

    private JSONObject activate(String username) throws JSONException {
        Account a = accounts.get(username);
        if (a == null) return result(0, "No account found for " + username + ".");
        if (a.active) return result(0, "The account " + username + " is already active.");
        a.active = true;
        return result(1, "Your account " + username + " is now active. You can log in.");
    }

    private JSONObject login(Map<String, String> q) throws JSONException {
        Account a = accounts.get(q.getOrDefault("username", ""));
        // The app keeps the password lowercased for its PIN login, so case is not compared.
        if (a == null || !a.password.equalsIgnoreCase(q.getOrDefault("password", ""))) {
            return result(0, "Invalid username or password.");
        }
        if (!a.active) {
            return result(0, "Your account is not active yet. Activate it to continue.").put("activation", 2);
        }
        a.hash = token();
        return accountInfo(result(1, ""), a).put("hash", a.hash).put("activation", 1);
    }

    private JSONObject forgot(String username) throws JSONException {
        Account a = accounts.get(username);
        if (a == null) return result(0, "No account found for " + username + ".");
        String key;
        do {
            key = String.format(Locale.US, "%06d", random.nextInt(1000000));
        } while (keyOwner(key) != null);
        a.resetKey = key;
        return result(1, "A reset key has been sent to " + username + ".");
    }

    private Account keyOwner(String key) {
        return accounts.values().stream().filter(a -> !key.isEmpty() && key.equals(a.resetKey)).findFirst().orElse(null);
    }

    private JSONObject resetPassword(Map<String, String> q) throws JSONException {
        Account a = keyOwner(q.getOrDefault("code", ""));
        String password = q.getOrDefault("password", "");
        if (a == null) return result(0, "Invalid reset key.");
        if (password.isEmpty() || !password.equals(q.get("confirm_password"))) {
            return result(0, "Enter the new password twice.");
        }
        a.password = password;
        a.resetKey = "";
        a.hash = "";
        return result(1, "Your password has been reset. Log in with the new password.");
    }

    // ---- settings ----

    private JSONObject setBmlName(Account a, Map<String, String> q) throws JSONException {
        boolean mib = "1".equals(q.get("mib"));
        String bank = mib ? "MIB" : "BML";
        String name = q.getOrDefault("bml_name", "");
        if (name.isEmpty()) return result(1, "Enter the name of your " + bank + " account.").put("valid", 0);
        if (mib) {
            a.mibName = name;
        } else {
            a.bmlName = name;
        }
        return result(1, "Your " + bank + " account name is now " + name + ".");
    }

    private JSONObject setSmsPin(Account a, String pin) throws JSONException {
        if (pin.length() < 4 || pin.length() > 8) {
            return result(1, "The SMS PIN must have 4 to 8 characters.").put("valid", 0);
        }
        a.smsPin = pin;
        return result(1, "Your SMS PIN has been updated. Please log in again.");
    }

    private JSONObject changePassword(Account a, Map<String, String> q) throws JSONException {
        String next = q.getOrDefault("password_new", "");
        if (!a.password.equalsIgnoreCase(q.getOrDefault("password", ""))) {
            return result(1, "Your current password is incorrect.").put("valid", 0);
        }
        if (next.isEmpty()) return result(1, "Password cannot be blank.").put("valid", 0);
        a.password = next;
        a.hash = "";
        return result(1, "Your password has been changed. Please log in again.");
    }

    private JSONObject setSwitch(String name, Account a, String value) throws JSONException {
        String what = name.equals("sms_status") ? "Offline SMS recharge"
                : name.equals("sms_notification") ? "SMS notifications" : "Push notifications";
        if (!value.equals("0") && !value.equals("1")) {
            return result(1, what + ": unknown setting " + value + ".").put("valid", 0);
        }
        if (name.equals("sms_status")) {
            a.smsSupport = value;
        } else if (name.equals("sms_notification")) {
            a.notificationSupport = value;
        } else {
            a.pushSupport = value;
        }
        return result(1, what + (value.equals("1") ? " enabled." : " disabled."));
    }

    // ---- recharges, bills, packages ----

    private JSONObject pay(String name, Account a, Map<String, String> q) throws JSONException {
        String label = PAYS.get(name)[0];
        String operator = PAYS.get(name)[1];
        String number = q.getOrDefault("number", "");
        double amount = amount(q.get("amount"));
        boolean mobile = !name.equals("dhiraagu_billpay_other") && !name.equals("ooredoo_supernet");
        if (mobile ? !number.matches("\\d{7}") : number.isEmpty()) return result(0, "Invalid number " + number + ".");
        if (Double.isNaN(amount)) return result(0, "Enter a valid amount.");
        JSONObject bill = operator == null ? null : bill(operator, number);
        String nid = bill == null ? "" : bill.optString("nid");
        if (operator != null && operator.equals("ooredoo") && !nid.isEmpty() && !nid.equalsIgnoreCase(q.getOrDefault("nid", ""))) {
            return result(0, q.containsKey("nid") ? "The national ID card number does not match the owner of " + number + "."
                    : "The bill of " + number + " is paid with the national ID card number of its owner.");
        }
        JSONObject answer = charge(a, amount, label + " " + number, label + " of " + money(amount) + " MVR to " + number);
        if (bill != null && answer.getInt("status") == 1) {
            bill.put("amount", Math.max(0, bill.getDouble("amount") - amount));
        }
        return answer;
    }

    private JSONObject bill(String operator, String number) throws JSONException {
        JSONArray bills = data.getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            if (bill.getString("operator").equals(operator) && bill.getString("number").equalsIgnoreCase(number)) {
                return bill;
            }
        }
        return null;
    }

    private JSONObject billInfo(String operator, String number) throws JSONException {
        JSONObject bill = bill(operator, number);
        if (bill == null) return result(0, "No bill found for " + number + ".");
        double due = bill.getDouble("amount");
        return result(1, "").put("bill_number", number).put("bill_amount", money(due))
                .put("bill_msg", bill.getString("owner") + ": " + (due > 0 ? money(due) + " MVR due" : "nothing due"));
    }

    /** Catalogue entries (code, name, price, details, tag) in the shape the lists read. */
    private static JSONArray packageList(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.getJSONObject(i);
            out.put(new JSONObject().put("pkg_code", p.getString("code")).put("pkg_name", p.getString("name"))
                    .put("pkg_amount", money(p.getDouble("price"))).put("pkg_details", p.getString("details"))
                    .put("pkg_tag", p.has("stock") ? stockText(p) : p.has("tag") ? p.get("tag") : JSONObject.NULL));
        }
        return out;
    }

    private static String stockText(JSONObject card) throws JSONException {
        int left = card.getJSONArray("stock").length();
        return left == 0 ? "Out of stock" : left + " in stock";
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    private JSONArray packages(String operator) throws JSONException {
        return packageList(data.getJSONObject("packages").getJSONArray(operator));
    }

    private JSONObject buyPackage(String operator, Account a, Map<String, String> q) throws JSONException {
        JSONObject p = find(data.getJSONObject("packages").getJSONArray(operator), "code", q.getOrDefault("package", ""));
        String number = q.getOrDefault("number", "");
        if (p == null) return result(0, "Unknown package.");
        if (!number.matches("\\d{7}")) return result(0, "Invalid mobile number " + number + ".");
        return charge(a, p.getDouble("price"), p.getString("name") + " " + number,
                p.getString("name") + " (" + operator + ") for " + number);
    }

    // ---- gift cards ----

    private JSONArray giftCategories(String base) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray gifts = data.getJSONArray("gifts");
        for (int i = 0; i < gifts.length(); i++) {
            JSONObject g = gifts.getJSONObject(i);
            out.put(new JSONObject().put("gift_code", g.getString("code")).put("gift_name", g.getString("name"))
                    .put("gift_image", base + "/image/" + g.getString("color") + ".png"));
        }
        return out;
    }

    private JSONArray giftCards(String category) throws JSONException {
        JSONObject g = find(data.getJSONArray("gifts"), "code", category);
        return g == null ? new JSONArray() : packageList(g.getJSONArray("cards"));
    }

    private JSONObject buyGift(Account a, String code) throws JSONException {
        JSONArray gifts = data.getJSONArray("gifts");
        JSONObject card = null;
        for (int i = 0; i < gifts.length() && card == null; i++) {
            card = find(gifts.getJSONObject(i).getJSONArray("cards"), "code", code);
        }
        if (card == null) return result(0, "Unknown gift card.");
        JSONArray stock = card.getJSONArray("stock");
        if (stock.length() == 0) return result(0, card.getString("name") + " is out of stock.");
        JSONObject answer = charge(a, card.getDouble("price"), "Gift card " + card.getString("name"),
                card.getString("name") + " gift card");
        if (answer.getInt("status") == 1) {
            String giftCode = (String) stock.remove(0);
            answer.put("gift_copy", giftCode).put("message", "Your " + card.getString("name") + " code: " + giftCode);
        }
        return answer;
    }

    private JSONObject notifyMe(Account a, String category) throws JSONException {
        JSONObject g = find(data.getJSONArray("gifts"), "code", category);
        if (g == null) return result(0, "Unknown gift category.");
        boolean added = a.notifyMe.add(category);
        return result(1, (added ? "We will let you know" : "You are already on the list. We will let you know")
                + " when " + g.getString("name") + " gift cards are available.");
    }

    private JSONObject notice(String which) throws JSONException {
        String message = data.getJSONObject("notices").optString(which);
        return result(message.isEmpty() ? 0 : 1, message);
    }

    // ---- game top-ups ----

    private JSONObject serviceCategory(String id) throws JSONException {
        return find(data.getJSONArray("services"), "id", id);
    }

    private JSONArray serviceCategories(String base) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray services = data.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            JSONObject s = services.getJSONObject(i);
            String image = base + "/image/" + s.getString("color") + ".png";
            JSONArray hints = s.getJSONArray("hints");
            out.put(new JSONObject().put("online_id", s.getString("id")).put("online_name", s.getString("name"))
                    .put("online_image", image).put("online_logo", image)
                    .put("online_tag1", hints.getString(0)).put("online_tag2", hints.optString(1))
                    .put("online_tag3", s.optString("note")));
        }
        return out;
    }

    /** pubg_user (check only: the player's name and the confirmation text) and services (the order). */
    private JSONObject order(Account a, Map<String, String> q, boolean buy) throws JSONException {
        JSONObject s = serviceCategory(q.getOrDefault("service_type", ""));
        JSONObject p = s == null ? null : find(s.getJSONArray("packages"), "code", q.getOrDefault("package", ""));
        if (p == null) return result(0, "Choose a package.");
        String id = q.getOrDefault("service_id", "");
        boolean twoInputs = !s.getJSONArray("hints").optString(1).isEmpty();
        JSONObject player = null;
        JSONArray players = s.getJSONArray("players");
        for (int i = 0; i < players.length() && player == null; i++) {
            JSONObject candidate = players.getJSONObject(i);
            if (candidate.getString("id").equals(id)
                    && (!twoInputs || candidate.optString("id2").equals(q.getOrDefault("service_id2", "")))) {
                player = candidate;
            }
        }
        if (player == null) return result(0, "No " + s.getString("name") + " player " + id + ".");
        String what = p.getString("name") + " for " + player.getString("name") + " (" + id + ")";
        if (!buy) {
            return result(1, player.getString("name")).put("msg", "Order " + what + " at " + money(p.getDouble("price")) + " MVR?");
        }
        return charge(a, p.getDouble("price"), s.getString("name") + " " + p.getString("name"), what);
    }

    // ---- medianet ----

    private JSONObject medianet(Account a, Map<String, String> q, boolean activate) throws JSONException {
        String number = q.getOrDefault("number", "");
        JSONObject m = find(data.getJSONArray("medianet"), "number", number);
        if (m == null || !m.getString("nid").equalsIgnoreCase(q.getOrDefault("nid", ""))) {
            return result(0, "No Medianet account " + number + " with that ID card number.");
        }
        if (!activate) {
            JSONArray packages = new JSONArray();
            JSONArray items = m.getJSONArray("packages");
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.getJSONObject(i);
                packages.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                        .put("price", money(p.getDouble("price"))));
            }
            return result(1, "").put("medianet_owner", m.getString("owner")).put("medianet_packages", packages);
        }
        JSONObject p = find(m.getJSONArray("packages"), "id", q.getOrDefault("package", ""));
        if (p == null) return result(0, "Unknown Medianet package.");
        return charge(a, p.getDouble("price"), "Medianet " + number, p.getString("name") + " on Medianet " + number);
    }

    // ---- schedules ----

    private JSONObject schedule(Account a, Map<String, String> q) throws JSONException {
        String type = q.getOrDefault("type", "");
        String operator = q.getOrDefault("operator", "");
        String number = q.getOrDefault("number", "");
        String date = q.getOrDefault("date", "");
        String repeat = "1".equals(q.get("repeat")) ? "1" : "0";
        if (!number.matches("\\d{7}")) return result(0, "Invalid mobile number " + number + ".");
        try {
            if (LocalDate.parse(date, DATE).isBefore(LocalDate.now())) return result(0, "Choose a date from today on.");
        } catch (RuntimeException e) {
            return result(0, "Choose a valid date.");
        }
        String what;
        String amount = "";
        String pack = "";
        if (type.equals("recharge")) {
            double value = amount(q.get("amount"));
            if (Double.isNaN(value) || operator.isEmpty()) {
                return result(0, Double.isNaN(value) ? "Enter a valid amount." : "Choose a recharge type.");
            }
            amount = money(value);
            what = operator.substring(0, 1).toUpperCase(Locale.US) + operator.substring(1) + " of " + amount + " MVR to " + number;
        } else if (type.equals("package")) {
            JSONObject p = null;
            JSONObject catalogue = data.getJSONObject("packages");
            for (Iterator<String> ops = catalogue.keys(); ops.hasNext() && p == null; ) {
                p = find(catalogue.getJSONArray(ops.next()), "code", q.getOrDefault("package", ""));
            }
            if (p == null) return result(0, "Unknown package.");
            pack = p.getString("code");
            amount = money(p.getDouble("price"));
            what = p.getString("name") + " (" + amount + " MVR) to " + number;
        } else {
            return result(0, "Unknown schedule type.");
        }
        String details = repeat.equals("1") ? "Repeats from " + date : "Once on " + date;
        a.schedules.add(0, new JSONObject().put("message", what).put("details", details).put("repeat", repeat)
                .put("date", date).put("type", type).put("operator", operator).put("number", number)
                .put("amount", amount).put("package", pack));
        return result(1, "Scheduled: " + what + ". " + details + ".");
    }

    /** The whole list: the Scheduled Tasks page asks for it in one request, without pages. */
    private JSONArray scheduled(Account a, Map<String, String> q) throws JSONException {
        return new JSONArray(a.schedules);
    }

    /** Runs alone: java stubs.ApiServer [port] (default 8080). */
    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server replacement at " + server.url());
    }
}
