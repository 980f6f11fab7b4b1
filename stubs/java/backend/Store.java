// Stand-in for the app's server (backend replacement): all state, in memory. Accounts with salted password
// hashes, sessions, providers, schedules, requests, chats, charges, history, notes, ratings, plans, coupons,
// organizations, stored files and the mail log. Every method is called with the Store's lock held.
package backend;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

class Store {

    /** Ends a request with this status code and body. */
    static class Http extends RuntimeException {
        final int code;
        final Object body;

        Http(int code, Object body) {
            super(code + " " + body);
            this.code = code;
            this.body = body;
        }
    }

    static class User {
        int id;
        boolean provider;
        boolean confirmed;
        String email, salt, hash, confirmToken, resetToken, photo;
        final Map<String, String> fields = new HashMap<>(); // profile fields as the forms name them
        final List<String> languages = new ArrayList<>();
        Integer org;
        int plan;
        LocalDate planExpires;
        double credits;
        Map<String, Object> health;
        final Set<Integer> favourites = new HashSet<>(), notify = new HashSet<>();
        final int[][] schedule = new int[7][24]; // Sunday first, in the provider's time zone
        final Map<Integer, String[]> certs = new TreeMap<>(); // id -> {state, detail}
    }

    static class Chat {
        int id, patientId, providerId;
        Integer requestId;
        String reason, method, textNotes, audio, ratingText;
        String state = "waiting"; // waiting, active, ended, rejected, cancelled
        Instant created = Instant.now(), started, ended;
        boolean charged, rated;
        double price;
        Integer rating;
    }

    static class Request {
        int id, patientId, providerId;
        Instant at;
        String communication, reason;
        int status; // 0 requested, 1 declined, 2 confirmed, 3 completed, 4 cancelled
    }

    static class Org {
        int id;
        String code, name, logo;
        boolean billable;
        final Set<Integer> types = new HashSet<>();
    }

    static class Coupon {
        String code;
        int discount;
        boolean amountOff;
    }

    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    static final DateTimeFormatter DMY_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.US);
    static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US);
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    static final DateTimeFormatter SLOT_TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    static final String API_KEY = "backend-api-key";

    final Data data;
    Sockets sockets;
    private final SecureRandom random = new SecureRandom();
    private int userSeq;
    private int chatSeq; // chats and requests share it: a booked call's chat id is the request id
    int certSeq;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> byEmail = new HashMap<>();
    final Map<String, Integer> sessions = new HashMap<>();
    final Set<String> resetSessions = new HashSet<>();
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    final Map<Integer, Request> requests = new LinkedHashMap<>();
    final Map<Integer, Org> orgs = new LinkedHashMap<>();
    final Map<String, Coupon> coupons = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> mail = new ArrayList<>();

    Store(Data data) {
        this.data = data;
    }

    // ---- Small helpers ----
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                map.put((String) kv[i], kv[i + 1]);
            }
        }
        return map;
    }

    static Http fail(int code, String message) {
        return new Http(code, m("message", message));
    }

    static void failIf(boolean bad, int code, String message) {
        if (bad) {
            throw fail(code, message);
        }
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null") || s.equals("None");
    }

    String randomToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hash(String password, String salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(User u, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        u.salt = Base64.getEncoder().encodeToString(salt);
        u.hash = hash(password, u.salt);
    }

    static boolean checkPassword(User u, String password) {
        return password != null && u.hash != null && u.hash.equals(hash(password, u.salt));
    }

    void sendMail(String to, String link) {
        String line = "MAIL to " + to + ": " + link;
        mail.add(line);
        System.out.println(line);
    }

    static String fullName(User u) {
        String sal = u.fields.getOrDefault("salutation", "");
        String name = u.fields.getOrDefault("firstName", "") + " " + u.fields.getOrDefault("lastName", "");
        return sal.isEmpty() ? name : Character.toUpperCase(sal.charAt(0)) + sal.substring(1) + ". " + name;
    }

    ZoneId zone(User u) {
        try {
            return ZoneId.of(u.fields.getOrDefault("timezone", "America/New_York"));
        } catch (Exception e) {
            return ZoneId.of("America/New_York");
        }
    }

    // ---- Accounts and sessions ----
    User createUser(boolean provider, String email, String password) {
        User u = new User();
        u.id = ++userSeq;
        u.provider = provider;
        u.email = email.trim().toLowerCase(Locale.US);
        setPassword(u, password);
        users.put(u.id, u);
        byEmail.put(u.email, u);
        return u;
    }

    void mailConfirmation(User u) {
        u.confirmToken = randomToken();
        sendMail(u.email, "http://telehealth.example/confirm/" + u.confirmToken);
    }

    Map<String, Object> login(User u, boolean byReset) {
        String token = randomToken();
        sessions.put(token, u.id);
        if (byReset) {
            resetSessions.add(token);
        }
        Org o = u.org == null ? null : orgs.get(u.org);
        return m("token", token, "userType", u.provider ? 1 : 0, "logoUrl", o == null ? null : o.logo);
    }

    User user(String token) {
        Integer id = token == null ? null : sessions.get(token);
        failIf(id == null, 403, "Invalid token");
        return users.get(id);
    }

    User confirmed(String token) {
        User u = user(token);
        failIf(!u.confirmed, 403, "Email is not confirmed");
        return u;
    }

    User patient(String token) {
        User u = confirmed(token);
        failIf(u.provider, 403, "Only patients may do this");
        return u;
    }

    User provider(String token) {
        User u = confirmed(token);
        failIf(!u.provider, 403, "Only providers may do this");
        return u;
    }

    boolean planActive(User p) {
        return p.plan > 0 && p.planExpires != null && !p.planExpires.isBefore(LocalDate.now(zone(p)));
    }

    void requirePlan(User p) {
        failIf(!planActive(p), 402, "Your plan has expired");
    }

    /** 428 with the chat id when the patient has a finished session not yet rated. */
    void requireRated(User p) {
        for (Chat c : chats.values()) {
            failIf(c.patientId == p.id && c.started != null && c.ended != null && !c.rated, 428, String.valueOf(c.id));
        }
    }

    double price(User provider) {
        Integer price = data.typePrices.get(intOf(provider.fields.get("providerType")));
        return price == null ? 0 : price;
    }

    void requireCredits(User p, User provider) {
        double price = price(provider);
        if (p.credits < price) {
            throw new Http(400, m("amount", price, "credits", p.credits, "message", "Not enough credits"));
        }
    }

    static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    User providerById(String id) {
        User u = users.get(intOf(id));
        failIf(u == null || !u.provider, 404, "Provider not found");
        return u;
    }

    // ---- Plans, coupons, organizations ----
    void activate(User p, Data.Plan plan) {
        LocalDate today = LocalDate.now(zone(p));
        LocalDate base = p.plan == plan.id && planActive(p) ? p.planExpires : today;
        p.plan = plan.id;
        p.planExpires = base.plusDays(plan.days);
    }

    Org orgByCode(String code) {
        for (Org o : orgs.values()) {
            if (code != null && o.code.equalsIgnoreCase(code.trim())) {
                return o;
            }
        }
        return null;
    }

    Coupon coupon(String code) {
        return code == null ? null : coupons.get(code.trim().toUpperCase(Locale.US));
    }

    int discountCents(Coupon c, int amount) {
        return c.amountOff ? c.discount * 100 : amount * c.discount / 100;
    }

    /** The plan a plan purchase of this amount pays for: the patient's own plan, or the plan with that price. */
    Data.Plan planFor(User p, int amount) {
        Data.Plan own = data.plans.get(p.plan);
        if (own != null && own.priceCents == amount) {
            return own;
        }
        for (Data.Plan plan : data.plans.values()) {
            if (plan.priceCents == amount) {
                return plan;
            }
        }
        return own != null && amount >= own.priceCents ? own : null;
    }

    Map<String, Object> buy(User p, String product, String amountText, String coupon, String stripeToken) {
        if ("organization".equals(product)) {
            Org o = orgByCode(coupon);
            failIf(o == null, 404, "Organization code is not valid");
            p.org = o.id;
            activate(p, data.plans.get(3));
            return m("message", "Plan activated", "plan", p.plan);
        }
        int amount = intOf(amountText == null ? "" : amountText);
        failIf(amount <= 0, 400, "Amount is not valid");
        int discount = 0;
        if (!empty(coupon)) {
            Coupon c = coupon(coupon);
            failIf(c == null, 400, "Coupon is not valid");
            discount = discountCents(c, amount);
        }
        failIf(empty(stripeToken) && discount < amount, 400, "Payment is required");
        if ("credit".equals(product)) {
            p.credits += amount / 100.0;
        } else if ("plan".equals(product) || "registration".equals(product)) {
            Data.Plan plan = planFor(p, amount);
            failIf(plan == null || (plan.id == 3 && p.org == null), 400, "No plan matches this purchase");
            activate(p, plan);
            p.credits += (amount - plan.priceCents) / 100.0;
        } else {
            throw fail(400, "Unknown product");
        }
        return m("message", "Charge completed", "credits", p.credits, "plan", p.plan);
    }

    List<Map<String, Object>> orgList(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        Org o = u.org == null ? null : orgs.get(u.org);
        if (o != null) {
            list.add(m("id", String.valueOf(o.id), "name", o.name, "billable", o.billable));
        }
        return list;
    }

    Map<String, String> typesFor(Org o) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> e : data.types.entrySet()) {
            if (o == null || o.types.isEmpty() || o.types.contains(e.getKey())) {
                map.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return map;
    }

    // ---- Profiles ----
    /** Copies form fields "prefix[key]..." into the user's fields; languages go to the language list. */
    void copyForm(User u, Map<String, String> params, String prefix) {
        boolean languagesSent = false;
        List<String> languages = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().startsWith(prefix + "[")) {
                continue;
            }
            String key = e.getKey().substring(prefix.length() + 1, e.getKey().length() - 1);
            String value = e.getValue();
            if (key.startsWith("languages")) {
                languagesSent = true;
                languages.add(value);
            } else if (!key.startsWith("plainPassword") && !key.equals("email") && !key.equals("t_and_c")) {
                if (key.equals("specialities")) {
                    value = value.replace('\u205f', ' ');
                } else if (key.equals("country")) {
                    value = data.countryCode(value);
                } else if (key.equals("city") && empty(value)) {
                    continue;
                }
                u.fields.put(key, value);
            }
        }
        if (languagesSent) {
            u.languages.clear();
            u.languages.addAll(languages);
        }
    }

    void changeEmail(User u, String email) {
        if (empty(email) || email.trim().toLowerCase(Locale.US).equals(u.email)) {
            return;
        }
        String e = email.trim().toLowerCase(Locale.US);
        failIf(!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || byEmail.containsKey(e), 400, "This email can not be used");
        byEmail.remove(u.email);
        u.email = e;
        byEmail.put(e, u);
        u.confirmed = false;
        mailConfirmation(u);
    }

    Map<String, Object> place(User u, Map<String, Object> map) {
        String country = u.fields.get("country");
        if (!empty(country)) {
            map.put("country", m("name", data.countries.getOrDefault(country, country)));
        }
        map.put("state", empty(u.fields.get("state")) ? "NO_STATE" : u.fields.get("state"));
        Data.City city = data.cities.get(intOf(u.fields.getOrDefault("city", "")));
        if (city != null) {
            map.put("city", m("name", city.name));
        }
        String tz = zone(u).getId();
        map.put("timezone", m("key", tz, "name", data.timezones.getOrDefault(tz, tz)));
        return map;
    }

    Map<String, Object> patientInfo(User p) {
        Map<String, Object> map = m("id", p.id, "firstName", p.fields.getOrDefault("firstName", ""),
                "lastName", p.fields.getOrDefault("lastName", ""), "email", p.email, "salutation", p.fields.get("salutation"),
                "photoURL", p.photo, "phone", p.fields.get("mobilePhone"), "organizations", orgList(p), "credits", p.credits,
                "type", p.fields.get("provider"), "streetLineOne", p.fields.get("streetLineOne"),
                "streetLineTwo", p.fields.get("streetLineTwo"), "zipCode", p.fields.get("zipCode"), "birthDate", p.fields.get("birthDate"),
                "plan", p.plan > 0 ? p.plan : null, "hasHealthHistory", p.health != null,
                "expirationDate", planActive(p) ? p.planExpires.format(US_DATE) : null);
        return place(p, map);
    }

    int[] rating(User provider) {
        int sum = 0;
        int votes = 0;
        for (Chat c : chats.values()) {
            if (c.providerId == provider.id && c.rating != null) {
                sum += c.rating;
                votes++;
            }
        }
        return new int[]{votes == 0 ? 0 : Math.round((float) sum / votes), votes};
    }

    String languageNames(User u) {
        List<String> names = new ArrayList<>();
        for (String code : u.languages) {
            names.add(data.languages.getOrDefault(code, code));
        }
        return String.join(",", names);
    }

    Map<String, Object> providerSummary(User d, User viewer) {
        int[] rating = rating(d);
        Map<String, Object> map = m("id", String.valueOf(d.id), "firstName", d.fields.getOrDefault("firstName", ""),
                "lastName", d.fields.getOrDefault("lastName", ""), "salutation", d.fields.getOrDefault("salutation", ""),
                "rating", rating[0], "votes", rating[1], "photoURL", d.photo, "speciality", d.fields.getOrDefault("specialities", ""),
                "favorite", viewer != null && viewer.favourites.contains(d.id),
                "sendNotification", viewer != null && viewer.notify.contains(d.id),
                "status", sockets == null ? "offline" : sockets.status(d.id), "price", price(d));
        return place(d, map);
    }

    Map<String, Object> providerInfo(User d, User viewer, boolean own) {
        Map<String, Object> map = providerSummary(d, viewer);
        List<Map<String, Object>> certs = new ArrayList<>();
        for (Map.Entry<Integer, String[]> e : d.certs.entrySet()) {
            certs.add(m("state", e.getValue()[0], "detail", e.getValue()[1], "id", e.getKey()));
        }
        String birth = d.fields.get("birthDate");
        String age = null;
        try {
            age = String.valueOf(Period.between(LocalDate.parse(birth, US_DATE), LocalDate.now()).getYears());
        } catch (Exception e) {
            // no usable birth date: no age
        }
        map.putAll(m("typeRate", price(d), "type", data.types.get(intOf(d.fields.getOrDefault("providerType", ""))),
                "organizations", orgList(d), "language", languageNames(d), "communication", d.fields.getOrDefault("communication", "video"),
                "workExperience", d.fields.get("experience"), "education", d.fields.get("education"),
                "professionalStatement", d.fields.get("profStatement"), "additionalInformation", d.fields.get("additionalInfo"),
                "certifiedState", certs, "age", age, "busy", "busy".equals(map.get("status")) ? 1 : 0,
                "professionalCertification", d.fields.get("boardCertification"), "hospitalAffiliation", d.fields.get("affiliation"),
                "licenseNumber", d.fields.get("licenseNumber"), "npiNumber", d.fields.get("NPINumber")));
        if (own) {
            map.putAll(m("email", d.email, "phone", d.fields.get("mobilePhone"), "streetLineOne", d.fields.get("streetLineOne"),
                    "streetLineTwo", d.fields.get("streetLineTwo"), "zipCode", d.fields.get("zipCode"), "birthDate", birth,
                    "providerType", d.fields.get("providerType")));
        }
        return map;
    }

    // ---- Health history ----
    /** Builds the questionnaire from "questionnaire[a]", "questionnaire[a][i]" and "questionnaire[a][i][b]" fields. */
    @SuppressWarnings("unchecked")
    Map<String, Object> questionnaire(Map<String, String> params) {
        Map<String, Object> q = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().startsWith("questionnaire[")) {
                continue;
            }
            String[] path = e.getKey().substring("questionnaire[".length(), e.getKey().length() - 1).split("\\]\\[");
            String name = path[0].equals("allergies_to_medications") ? "allergiesToMedications"
                    : path[0].equals("family_members") ? "familyMembers" : path[0];
            if (path.length == 1) {
                q.put(name, e.getValue());
            } else {
                Map<Integer, Object> items = (Map<Integer, Object>) q.computeIfAbsent(name, k -> new TreeMap<Integer, Object>());
                int index = intOf(path[1]);
                if (path.length == 2) {
                    items.put(index, e.getValue());
                } else {
                    ((Map<String, Object>) items.computeIfAbsent(index, k -> new LinkedHashMap<String, Object>()))
                            .put(path[2], e.getValue());
                }
            }
        }
        for (Map.Entry<String, Object> e : q.entrySet()) {
            if (e.getValue() instanceof Map) {
                e.setValue(new ArrayList<>(((Map<Integer, Object>) e.getValue()).values()));
            }
        }
        return q;
    }

    Map<String, Object> healthHistory(User p) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (p.health != null) {
            map.putAll(p.health);
        }
        Object birth = map.get("birthDate");
        if (birth instanceof String && ((String) birth).split("/").length == 3) {
            String[] d = ((String) birth).split("/");
            map.put("birthDate", d[1] + "/" + d[0] + "/" + d[2]); // the app shows it with day and month swapped back
        }
        if (p.fields.get("mobilePhone") != null) {
            map.put("mobilePhone", p.fields.get("mobilePhone"));
        }
        return map;
    }

    boolean knows(User provider, int patientId) {
        for (Chat c : chats.values()) {
            if (c.providerId == provider.id && c.patientId == patientId) {
                return true;
            }
        }
        for (Request r : requests.values()) {
            if (r.providerId == provider.id && r.patientId == patientId) {
                return true;
            }
        }
        return false;
    }

    // ---- Schedule and bookings ----
    /** The provider's week (Sunday first, 24 hours) as seen from another time zone. */
    List<List<Integer>> schedule(User d, ZoneId viewer) {
        Instant now = Instant.now();
        int shift = (zone(d).getRules().getOffset(now).getTotalSeconds()
                - viewer.getRules().getOffset(now).getTotalSeconds()) / 3600;
        List<List<Integer>> week = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            List<Integer> hours = new ArrayList<>();
            for (int h = 0; h < 24; h++) {
                int i = Math.floorMod(day * 24 + h + shift, 168);
                hours.add(d.schedule[i / 24][i % 24]);
            }
            week.add(hours);
        }
        return week;
    }

    boolean slotFree(User d, ZonedDateTime start) {
        ZonedDateTime local = start.withZoneSameInstant(zone(d));
        int day = local.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : local.getDayOfWeek().getValue();
        if (d.schedule[day][local.getHour()] != 1 || !start.toInstant().isAfter(Instant.now())) {
            return false;
        }
        for (Request r : requests.values()) {
            if (r.providerId == d.id && r.at.equals(start.toInstant()) && (r.status == 0 || r.status == 2)) {
                return false;
            }
        }
        return true;
    }

    /** Free hourly slots of one day in the given zone: {"hour":"9:00 AM - 10:00 AM"}. */
    Map<String, Object> daySlots(User d, LocalDate day, ZoneId zone) {
        Map<String, Object> slots = new LinkedHashMap<>();
        for (int h = 0; h < 24; h++) {
            ZonedDateTime start = day.atTime(h, 0).atZone(zone);
            if (slotFree(d, start)) {
                slots.put(String.valueOf(h), start.format(SLOT_TIME) + " - " + start.plusHours(1).format(SLOT_TIME));
            }
        }
        return slots;
    }

    int status(Request r) {
        Chat c = chats.get(r.id);
        if (r.status == 2 && c != null && c.ended != null) {
            return 3;
        }
        if (r.status == 0 && r.at.plus(Duration.ofHours(1)).isBefore(Instant.now())) {
            return 4;
        }
        return r.status;
    }

    Request book(User p, User d, String date, String hour, String communication, String reason) {
        LocalDate day;
        try {
            day = LocalDate.parse(date, US_DATE);
        } catch (Exception e) {
            throw fail(400, "Date is not valid");
        }
        int h = intOf(hour == null ? "" : hour);
        ZonedDateTime start = day.atTime(Math.max(0, Math.min(23, h)), 0).atZone(zone(p));
        failIf(hour == null || h < 0 || h > 23 || !slotFree(d, start), 400, "This time is not available");
        Request r = new Request();
        r.id = ++chatSeq;
        r.patientId = p.id;
        r.providerId = d.id;
        r.at = start.toInstant();
        r.communication = "audio".equals(communication) ? "audio" : "video";
        r.reason = reason == null ? "" : reason;
        requests.put(r.id, r);
        return r;
    }

    Map<String, Object> requestRow(Request r, User viewer) {
        User other = users.get(viewer.provider ? r.patientId : r.providerId);
        ZonedDateTime at = r.at.atZone(zone(viewer));
        Map<String, Object> map = m("id", String.valueOf(r.id), "firstName", other.fields.getOrDefault("firstName", ""),
                "lastName", other.fields.getOrDefault("lastName", ""), "salutation", other.fields.get("salutation"),
                "date", at.format(ISO_DATE), "time", at.format(TIME) + " - " + at.plusHours(1).format(TIME),
                "status", status(r), "doctorId", String.valueOf(r.providerId));
        if (viewer.provider) {
            map.putAll(m("patientId", String.valueOf(r.patientId), "reason", r.reason, "patient_photo", other.photo,
                    "doctorBillingRate", String.valueOf((int) price(viewer))));
        } else {
            map.putAll(m("photoURL", other.photo, "doctorTypeRate", String.valueOf((int) price(other))));
        }
        return map;
    }

    // ---- Chats ----
    Chat newChat(int id, User p, User d, String method, String reason) {
        Chat c = new Chat();
        c.id = id;
        c.patientId = p.id;
        c.providerId = d.id;
        c.method = "audio".equals(method) ? "audio" : "video";
        c.reason = reason == null ? "" : reason;
        chats.put(c.id, c);
        return c;
    }

    Chat callAppointment(User p, User d, String method, String reason) {
        failIf(sockets == null || sockets.status(d.id).equals("offline"), 409, "The provider is offline");
        for (Chat c : chats.values()) {
            if (c.patientId == p.id && c.providerId == d.id && c.state.equals("waiting")) {
                c.state = "cancelled";
                c.ended = Instant.now();
            }
        }
        Chat c = newChat(++chatSeq, p, d, method, reason);
        sockets.pushCall(c);
        return c;
    }

    /** v2/call: the chat (or the confirmed booking it starts from) for one of its two sides. */
    Chat joinChat(User u, String id) {
        int chatId = intOf(id == null ? "" : id);
        Chat c = chats.get(chatId);
        if (c == null) {
            Request r = requests.get(chatId);
            failIf(r == null || r.status != 2 || (r.patientId != u.id && r.providerId != u.id), 404, "Chat not found");
            User p = users.get(r.patientId);
            User d = users.get(r.providerId);
            if (!u.provider) {
                requirePlan(p);
                requireCredits(p, d);
            }
            c = newChat(r.id, p, d, r.communication, r.reason);
            c.requestId = r.id;
            if (!u.provider && sockets != null) {
                sockets.pushCall(c);
            }
        }
        failIf(c.patientId != u.id && c.providerId != u.id, 403, "This chat belongs to someone else");
        failIf(c.state.equals("rejected") || c.state.equals("cancelled") || c.state.equals("ended"), 410, "This call has ended");
        if (u.provider) {
            accept(c);
        }
        return c;
    }

    void accept(Chat c) {
        if (c.state.equals("waiting")) {
            c.state = "active";
            c.started = Instant.now();
            if (sockets != null) {
                sockets.pushQueue(c.providerId);
            }
        }
    }

    void end(Chat c) {
        if (c.state.equals("active")) {
            c.state = "ended";
            c.ended = Instant.now();
        } else if (c.state.equals("waiting")) {
            c.state = "cancelled";
            c.ended = Instant.now();
        }
    }

    Map<String, Object> callObject(Chat c, String sessionToken) {
        User p = users.get(c.patientId);
        User d = users.get(c.providerId);
        return m("chat_id", String.valueOf(c.id), "patient_id", String.valueOf(c.patientId),
                "doctor_id", String.valueOf(c.providerId), "patient_name", p.fields.getOrDefault("firstName", "") + " "
                        + p.fields.getOrDefault("lastName", ""), "patient_photo", p.photo, "doctorAvatar", d.photo,
                "appointment_reason", c.reason, "method", c.method, "doctorEmail", d.email,
                "apiKey", sessionToken == null ? null : API_KEY,
                "sessionId", sessionToken == null ? null : "session-" + c.id, "token", sessionToken);
    }

    List<Map<String, Object>> queue(int providerId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chat c : chats.values()) {
            if (c.providerId == providerId && c.state.equals("waiting")) {
                list.add(callObject(c, null));
            }
        }
        return list;
    }

    Chat openChat(String patientId, String doctorId) {
        Chat found = null;
        for (Chat c : chats.values()) {
            if (String.valueOf(c.patientId).equals(patientId) && String.valueOf(c.providerId).equals(doctorId)
                    && (c.state.equals("waiting") || c.state.equals("active"))) {
                found = c;
            }
        }
        return found;
    }

    void charge(Chat c) {
        if (c.charged) {
            return;
        }
        User p = users.get(c.patientId);
        requireCredits(p, users.get(c.providerId));
        c.price = price(users.get(c.providerId));
        p.credits -= c.price;
        c.charged = true;
    }

    Chat chatOf(User u, String id) {
        Chat c = chats.get(intOf(id == null ? "" : id));
        failIf(c == null || (c.patientId != u.id && c.providerId != u.id), 404, "Chat not found");
        return c;
    }

    String duration(Chat c) {
        if (c.started == null) {
            return "0 min";
        }
        long seconds = Duration.between(c.started, c.ended == null ? Instant.now() : c.ended).getSeconds();
        return Math.max(1, (seconds + 59) / 60) + " min";
    }

    Map<String, Object> historyRow(Chat c, User viewer, boolean full) {
        User other = users.get(viewer.provider ? c.patientId : c.providerId);
        ZonedDateTime at = (c.started == null ? c.created : c.started).atZone(zone(viewer));
        Map<String, Object> map = m("id", String.valueOf(c.id), "firstName", other.fields.getOrDefault("firstName", ""),
                "lastName", other.fields.getOrDefault("lastName", ""), "salutation", other.fields.getOrDefault("salutation", ""),
                "date", at.format(DMY_DATE), "time", at.format(TIME), "rating", c.rating);
        if (viewer.provider) {
            map.putAll(m("patientId", String.valueOf(c.patientId), "photoUrl", other.photo));
            if (full) {
                map.putAll(m("ratingText", c.ratingText, "recordedAudio", c.audio, "textNotes", c.textNotes,
                        "hasAudio", c.audio == null ? 0 : 1, "providerId", c.providerId, "duration", duration(c)));
            }
        } else {
            map.putAll(m("photoURL", other.photo, "ratingText", c.ratingText, "duration", duration(c),
                    "providerId", c.providerId));
        }
        return map;
    }

    List<Map<String, Object>> history(User u) {
        List<Chat> mine = new ArrayList<>();
        for (Chat c : chats.values()) {
            if (c.started != null && (u.provider ? c.providerId : c.patientId) == u.id) {
                mine.add(c);
            }
        }
        mine.sort((a, b) -> b.started.compareTo(a.started));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chat c : mine) {
            list.add(historyRow(c, u, false));
        }
        return list;
    }

    Map<String, Object> sessionInfo(Chat c, User viewer) {
        ZonedDateTime at = (c.started == null ? c.created : c.started).atZone(zone(viewer));
        return m("date", at.format(LONG_DATE), "time", at.format(TIME),
                "doctor_name", fullName(users.get(c.providerId)), "duration", duration(c));
    }
}
