// Stand-in for the app's server (backend replacement): HTTP on 127.0.0.1:80 (the JDK's HttpServer) with every
// endpoint the app calls, socket.io on 127.0.0.1:8081 (Sockets), state in memory (Store), reference lists from
// one data file (Data). Tests call start() and stop(); main() runs it alone. It ships no paid account, coupon or
// organization: test code adds coupons and organizations with the static helpers below, and reads the mail log.
package backend;

import static backend.Store.empty;
import static backend.Store.fail;
import static backend.Store.failIf;
import static backend.Store.intOf;
import static backend.Store.m;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    interface Route {
        Object handle(Req r) throws Exception;
    }

    /** One request: query, form and multipart fields in params, uploaded files in files. */
    static class Req {
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String param(String key) {
            return params.get(key);
        }

        String token() {
            return params.get("token");
        }

        int intParam(String key, int def) {
            String v = params.get(key);
            return empty(v) ? def : intOf(v);
        }
    }

    /** A non-JSON answer: raw bytes with a content type. */
    static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final Map<String, Route> ROUTES = new HashMap<>();
    private static HttpServer http;
    private static ExecutorService pool;
    private static Sockets sockets;
    private static Store store;

    // ---- Start, stop, test helpers ----
    public static synchronized void start() {
        stop();
        try {
            store = new Store(Data.load());
            sockets = new Sockets(store);
            store.sockets = sockets;
            http = HttpServer.create(new InetSocketAddress(address("telemed-api.example"), 80), 0);
            http.createContext("/", Backend::handle);
            pool = Executors.newCachedThreadPool();
            http.setExecutor(pool);
            http.start();
            sockets.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("Backend did not start: " + e, e);
        }
    }

    /** Where the hosts setting points the app's host: 127.0.0.1 unless a test run picks another loopback address. */
    static String address(String host) {
        try {
            return java.net.InetAddress.getByName(host).getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return "127.0.0.1";
        }
    }

    /** Frees both ports and drops all state. */
    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        if (sockets != null) {
            sockets.stop();
            sockets = null;
        }
        store = null;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
        System.out.println("Backend running: HTTP on 127.0.0.1:80, socket.io on 127.0.0.1:8081");
        new CountDownLatch(1).await();
    }

    /** Adds a coupon: discount in whole dollars when amountOff, else in percent. */
    public static void addCoupon(String code, int discount, boolean amountOff) {
        synchronized (store) {
            Store.Coupon c = new Store.Coupon();
            c.code = code.trim().toUpperCase(Locale.US);
            c.discount = discount;
            c.amountOff = amountOff;
            store.coupons.put(c.code, c);
        }
    }

    /**
     * Adds an organization and returns its id. logo is a relative path (e.g. "logos/acme.png", served as an image)
     * or null; providerTypeIds limit the provider types its patients see (none = all).
     */
    public static int addOrganization(String code, String name, boolean billable, String logo, int... providerTypeIds) {
        synchronized (store) {
            Store.Org o = new Store.Org();
            o.id = store.orgs.size() + 1;
            o.code = code;
            o.name = name;
            o.billable = billable;
            o.logo = logo;
            for (int id : providerTypeIds) {
                o.types.add(id);
            }
            store.orgs.put(o.id, o);
            if (logo != null) {
                store.files.put(logo, LOGO_PNG);
            }
            return o.id;
        }
    }

    /** Every mail sent so far, as "MAIL to <address>: <link>". */
    public static List<String> mailLog() {
        synchronized (store) {
            return new ArrayList<>(store.mail);
        }
    }

    /** The link in the last mail sent to this address, or null. */
    public static String lastMailedLink(String email) {
        synchronized (store) {
            String prefix = "MAIL to " + email.trim().toLowerCase(Locale.US) + ": ";
            for (int i = store.mail.size() - 1; i >= 0; i--) {
                if (store.mail.get(i).startsWith(prefix)) {
                    return store.mail.get(i).substring(prefix.length());
                }
            }
            return null;
        }
    }

    /** Drops every socket.io connection, as a network failure would; clients may connect again. */
    public static synchronized void dropSockets() {
        sockets.stop();
        sockets = new Sockets(store);
        store.sockets = sockets;
        sockets.start();
    }

    // ---- Endpoints (path after /api/) ----
    private static void on(String path, Route route) {
        ROUTES.put(path, route);
    }

    private static Map<String, Object> ok() {
        return m("message", "ok");
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    static {
        // Auth
        on("v1/login", r -> {
            Store.User u = store.byEmail.get(lower(r.param("email")));
            failIf(u == null || !Store.checkPassword(u, r.param("password")), 401, "Bad credentials");
            return store.login(u, false);
        });
        on("v1/facebook-login", Backend::facebookLogin);
        on("v1/forgot.password", r -> {
            Store.User u = store.byEmail.get(lower(r.param("email")));
            failIf(u == null, 404, "No account with this email");
            u.resetToken = store.randomToken();
            store.sendMail(u.email, "http://telehealth.example/resetting/reset/" + u.resetToken);
            return ok();
        });
        on("v1/user/reset-password", r -> {
            String token = r.param("confirmation_token");
            for (Store.User u : store.users.values()) {
                if (u.resetToken != null && u.resetToken.equals(token)) {
                    u.resetToken = null;
                    u.confirmed = true; // the link was opened from the mailbox
                    return store.login(u, true);
                }
            }
            throw fail(404, "This link is no longer valid");
        });
        on("v1/change.password", r -> {
            Store.User u = store.user(r.token());
            failIf(r.param("oldPassword") != null ? !Store.checkPassword(u, r.param("oldPassword")) : !store.resetSessions.contains(r.token()), 400, "The old password is not correct");
            failIf(r.param("newPassword") == null || r.param("newPassword").length() < 1, 400, "The new password is empty");
            store.setPassword(u, r.param("newPassword"));
            store.resetSessions.remove(r.token());
            return ok();
        });
        on("v1/user/check-email", r -> store.byEmail.containsKey(lower(r.param("email"))) ? "true" : "false");

        // Registration
        on("v3/users/patient/create", Backend::registerPatient);
        on("v3/user/provider/create", Backend::registerProvider);
        on("v3/validateOrganizationCode", r -> {
            Store.Org o = store.orgByCode(r.param("code"));
            failIf(o == null, 404, "Organization code is not valid");
            return m("organization_id", String.valueOf(o.id), "organization_name", o.name, "billable", o.billable);
        });

        // Provider search, profile, favourites
        on("v3/get.providersList", Backend::searchProviders);
        on("v2/get.providerListFilters", r -> {
            Map<String, Object> specialities = new LinkedHashMap<>();
            for (int i = 0; i < store.data.specialities.size(); i++) {
                specialities.put(String.valueOf(i + 1), store.data.specialities.get(i));
            }
            List<Object> countries = new ArrayList<>();
            store.data.countries.forEach((code, name) -> countries.add(m("id", code, "name", name)));
            return m("specialities", specialities, "providerTypes", store.typesFor(null), "languages", store.data.languages,
                    "certifiedStates", store.data.states, "countries", countries);
        });
        on("v3/get.providerInfo", r -> {
            if (empty(r.param("id"))) {
                return store.providerInfo(store.provider(r.token()), null, true);
            }
            Store.User d = store.providerById(r.param("id"));
            Store.User viewer = empty(r.token()) ? null : store.user(r.token());
            return store.providerInfo(d, viewer, viewer != null && viewer.id == d.id);
        });
        on("v1/get.providerRates", r -> {
            Store.User d = store.providerById(r.param("id"));
            List<Object> rates = new ArrayList<>();
            for (Store.Chat c : store.chats.values()) {
                if (c.providerId == d.id && c.rating != null) {
                    rates.add(0, m("rate", c.rating, "text", c.ratingText == null ? "" : c.ratingText));
                }
            }
            return page(rates, r);
        });
        on("v1/add.providerToFavourite", r -> {
            store.patient(r.token()).favourites.add(store.providerById(r.param("id")).id);
            return ok();
        });
        on("v1/delete.providerFromFavourite", r -> {
            store.patient(r.token()).favourites.remove(store.providerById(r.param("id")).id);
            return ok();
        });
        on("v1/send.me.notifications", r -> {
            store.patient(r.token()).notify.add(store.providerById(r.param("id")).id);
            return ok();
        });
        on("v1/not.send.me.notifications", r -> {
            store.patient(r.token()).notify.remove(store.providerById(r.param("id")).id);
            return ok();
        });

        // Booking and requests
        on("v1/get.providerDayConsultation", r -> {
            Store.User p = store.patient(r.token());
            try {
                return store.daySlots(store.providerById(r.param("id")), LocalDate.parse(r.param("day"), Store.US_DATE), store.zone(p));
            } catch (java.time.format.DateTimeParseException e) {
                throw fail(400, "Day is not valid");
            }
        });
        on("v1/get.providerTimeConsultation", r -> {
            Store.User d = store.providerById(r.param("id"));
            List<Object> week = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                week.add(store.daySlots(d, LocalDate.now(store.zone(d)).plusDays(i), store.zone(d)));
            }
            return week;
        });
        on("v1/book.consultation", r -> {
            Store.User p = store.patient(r.token());
            store.requirePlan(p);
            store.requireRated(p);
            Store.User d = store.providerById(r.param("id"));
            store.requireCredits(p, d);
            Store.Request rq = store.book(p, d, r.param("date"), r.param("time"), r.param("communication"), r.param("reason"));
            return m("id", String.valueOf(rq.id), "status", rq.status);
        });
        on("v1/get.patientRequests", r -> requestList(store.patient(r.token()), r));
        on("v1/get.providerRequests", r -> requestList(store.provider(r.token()), r));
        on("v1/confirm.request", r -> answerRequest(r, 2));
        on("v1/decline.request", r -> answerRequest(r, 1));

        // Calls
        on("v3/callAppointment", r -> {
            Store.User p = store.patient(r.token());
            store.requirePlan(p);
            store.requireRated(p);
            Store.User d = store.providerById(r.param("id"));
            store.requireCredits(p, d);
            return store.callObject(store.callAppointment(p, d, r.param("communication"), r.param("reason")), null);
        });
        on("v2/call", r -> {
            Store.User u = store.confirmed(r.token());
            if (!u.provider) {
                store.requirePlan(u);
            }
            return store.callObject(store.joinChat(u, r.param("id")), store.randomToken());
        });
        on("v1/chargeCall", r -> {
            Store.Chat c = store.chatOf(store.provider(r.token()), r.param("id"));
            store.charge(c);
            return m("charged", true, "price", c.price);
        });
        on("v2/endChat", r -> {
            Store.User u = store.confirmed(r.token());
            Store.Chat c = store.chatOf(u, r.param("id"));
            if (c.state.equals("active")) {
                sockets.endedBy(c, u.id);
            }
            store.end(c);
            return m("callHistoryId", String.valueOf(c.id));
        });
        on("v1/get.sessionInfo", r -> {
            Store.User u = store.confirmed(r.token());
            return store.sessionInfo(store.chatOf(u, r.param("chatId")), u);
        });
        on("v1/rateSession", r -> {
            Store.User p = store.patient(r.token());
            Store.Chat c = store.chatOf(p, r.param("chatId"));
            failIf(c.rated, 400, "This session is already rated");
            float rating;
            try {
                rating = Float.parseFloat(r.param("rating"));
            } catch (Exception e) {
                throw fail(400, "Rating is not valid");
            }
            c.rated = true;
            if (c.started != null) {
                c.rating = Math.max(1, Math.min(5, Math.round(rating)));
                c.ratingText = r.param("ratingText");
            }
            return ok();
        });

        // History and notes
        on("v1/get.patientCallHistory", r -> page(store.history(store.patient(r.token())), r));
        on("v1/get.providerCallHistory", r -> page(store.history(store.provider(r.token())), r));
        on("v1/get.providerCallHistoryFullInfo", r -> {
            Store.User d = store.provider(r.token());
            Store.Chat c = store.chatOf(d, r.param("id"));
            failIf(c.started == null, 404, "No call history");
            return store.historyRow(c, d, true);
        });
        on("v1/save.providerCallHistoryTextNotes", r -> {
            store.chatOf(store.provider(r.token()), r.param("id")).textNotes = r.param("textNotes");
            return ok();
        });
        on("v1/save.providerCallHistoryAudioNotes", r -> {
            Store.Chat c = store.chatOf(store.provider(r.token()), r.param("id"));
            byte[] audio = r.files.get("audio");
            failIf(audio == null || audio.length == 0, 400, "No audio file");
            String name = "call-" + c.id + "-" + store.randomToken().substring(0, 8) + "." + (empty(r.param("format")) ? "mp4" : r.param("format"));
            store.files.put("speech/audio/" + name, audio);
            c.audio = name;
            return m("recordedAudio", name);
        });

        // Profile and health history
        on("v3/get.patientInfo", r -> {
            Store.User p = store.patient(r.token());
            store.requirePlan(p);
            return store.patientInfo(p);
        });
        on("v3/user/profile/edit", r -> {
            Store.User u = store.confirmed(r.token());
            String prefix = u.provider ? "doctor_profile_form_type" : "patient_profile_form_type";
            String type = r.param(prefix + "[providerType]");
            failIf(u.provider && type != null && !store.data.types.containsKey(intOf(type)), 400, "Choose a provider type");
            failIf(u.provider && !(languagesSplit(r, prefix, "languages", true) && languagesSplit(r, prefix, "languages_all", false)), 400, "Languages are not valid");
            store.changeEmail(u, r.param(prefix + "[email]"));
            store.copyForm(u, r.params, prefix);
            return ok();
        });
        on("v1/uploadImage", r -> {
            Store.User u = store.confirmed(r.token());
            byte[] image = r.files.get("image");
            failIf(image == null || image.length == 0, 400, "No image");
            String file = r.fileNames.getOrDefault("image", "");
            String ext = file.contains(".") ? file.substring(file.lastIndexOf('.')).toLowerCase(Locale.US) : ".jpg";
            u.photo = "uploads/avatars/" + u.id + "-" + store.randomToken().substring(0, 8) + ext;
            store.files.put(u.photo, image);
            return m("photoURL", u.photo);
        });
        on("v3/get.userLogo", r -> {
            Store.User u = store.confirmed(r.token());
            Store.Org o = u.org == null ? null : store.orgs.get(u.org);
            failIf(o == null || o.logo == null, 404, "No logo");
            return m("logo", o.logo);
        });
        on("v3/get.healthHistory", r -> {
            Store.User u = store.confirmed(r.token());
            Store.User p = store.users.get(r.intParam("id", 0));
            failIf(p == null || p.provider || (u.provider ? !store.knows(u, p.id) : u.id != p.id), 404, "No health history");
            return store.healthHistory(p);
        });
        on("v1/save.healthHistory", r -> {
            store.patient(r.token()).health = store.questionnaire(r.params);
            return ok();
        });
        on("v1/save.provider.certified.state", r -> {
            Store.User d = store.provider(r.token());
            d.certs.put(++store.certSeq, new String[]{r.param("state"), r.param("certificate") == null ? "" : r.param("certificate")});
            return m("id", store.certSeq);
        });
        on("v1/edit.provider.certified.state", r -> {
            Store.User d = store.provider(r.token());
            failIf(!d.certs.containsKey(r.intParam("id", 0)), 404, "No such certified state");
            d.certs.put(r.intParam("id", 0), new String[]{r.param("state"), r.param("certificate") == null ? "" : r.param("certificate")});
            return ok();
        });
        on("v1/delete.provider.certified.state", r -> {
            failIf(store.provider(r.token()).certs.remove(r.intParam("id", 0)) == null, 404, "No such certified state");
            return ok();
        });

        // Schedule
        on("v1/get.providerSchedule", r -> {
            if (empty(r.param("id"))) {
                Store.User d = store.provider(r.token());
                return store.schedule(d, store.zone(d));
            }
            Store.User d = store.providerById(r.param("id"));
            ZoneId viewer = store.zone(d);
            if (!empty(r.token())) {
                viewer = store.zone(store.user(r.token()));
            } else if (!empty(r.param("timezone"))) {
                try {
                    viewer = ZoneId.of(r.param("timezone"));
                } catch (Exception e) {
                    // unknown zone: the provider's own
                }
            }
            return store.schedule(d, viewer);
        });
        on("v1/save.provider.schedule", r -> {
            Store.User d = store.provider(r.token());
            int[] hours = ints(r.param("schedule"));
            int[] days = ints(r.param("days"));
            if (hours.length == 0) {
                return ok();
            }
            failIf(hours.length != 24 || days.length != 7, 400, "A schedule is 24 hours and 7 days");
            for (int day = 0; day < 7; day++) {
                if (days[day] == 1) {
                    d.schedule[day] = hours.clone();
                }
            }
            return ok();
        });

        // Plans and payments
        on("v3/get.plans", r -> {
            List<Object> plans = new ArrayList<>();
            for (Data.Plan p : store.data.plans.values()) {
                plans.add(m("id", p.id, "title", p.title, "price", String.valueOf(p.priceCents), "priceText", p.priceText,
                        "description", p.description));
            }
            return plans;
        });
        on("v1/check.discount", r -> {
            store.user(r.token());
            Store.Coupon c = store.coupon(r.param("coupon"));
            if (c == null) {
                throw new Store.Http(404, m("error", true, "message", "This coupon is not valid"));
            }
            return m("error", false, "discount", c.discount, "discount_type", c.amountOff ? "amount_off" : "percent_off");
        });
        on("v3/buy.product", r -> {
            Store.User p = store.user(r.token());
            failIf(p.provider, 403, "Only patients may buy");
            return store.buy(p, r.param("product"), r.param("amount"), r.param("coupon"), r.param("stripeToken"));
        });
        on("v1/providerTypes", r -> store.typesFor(null));
        on("v1/providerTypePrices", r -> {
            Map<String, Object> prices = new LinkedHashMap<>();
            store.data.typePrices.forEach((id, price) -> prices.put(String.valueOf(id), String.valueOf(price)));
            return prices;
        });
        on("v3/providerTypes", r -> {
            if (!empty(r.param("organization_id"))) {
                Store.Org o = store.orgs.get(r.intParam("organization_id", 0));
                failIf(o == null, 404, "No such organization");
                return store.typesFor(o);
            }
            Store.User u = store.user(r.token());
            return store.typesFor(u.org == null ? null : store.orgs.get(u.org));
        });

        // Lookups
        on("v1/languages/all", r -> store.data.languages);
        on("v1/get.specialities", r -> store.data.specialities);
        on("v1/get.affiliations", r -> store.data.affiliations);
        on("v1/get.organizations", r -> {
            Map<String, Object> orgs = new LinkedHashMap<>();
            store.orgs.values().forEach(o -> orgs.put(String.valueOf(o.id), o.name));
            return orgs;
        });
        on("v1/get.countries", r -> {
            List<Object> countries = new ArrayList<>();
            store.data.countries.forEach((code, name) -> countries.add(m("id", code, "name", name)));
            return countries;
        });
        on("v1/get.cities", r -> cities(null, r.param("state")));
        on("v1/get.cityByCountry", r -> cities(store.data.countryCode(r.param("country")), null));
        on("v1/get.timezones", r -> {
            List<Object> zones = new ArrayList<>();
            store.data.timezones.forEach((key, name) -> zones.add(m("key", key, "name", name)));
            return zones;
        });
        on("v1/get.lastVersion", r -> m("minVersion", store.data.minVersion, "lastVersion", store.data.lastVersion));
    }

    private static Object facebookLogin(Req r) {
        String email;
        org.json.JSONObject fb;
        try {
            fb = new org.json.JSONObject(r.param("fbData"));
            email = lower(fb.optString("email"));
        } catch (Exception e) {
            throw fail(400, "Facebook data is not valid");
        }
        failIf(email.isEmpty(), 400, "Facebook gave no email");
        Store.User u = store.byEmail.get(email);
        if (u == null) {
            u = store.createUser(false, email, store.randomToken());
            u.confirmed = true; // Facebook vouches for the address
            u.fields.put("firstName", fb.optString("first_name"));
            u.fields.put("lastName", fb.optString("last_name"));
        }
        return store.login(u, false);
    }

    private static final String[] PROVIDER_KEYS = {"salutation", "firstName", "lastName", "email", "mobilePhone",
            "streetLineOne", "streetLineTwo", "state", "zipCode", "country", "languages", "languages_all", "birthDate",
            "education", "licenseNumber", "NPINumber", "experience", "profStatement", "additionalInfo", "providerType",
            "specialities", "boardCertification", "affiliation", "organization", "city", "plainPassword"};

    /** Form errors as the app reads them: {"errors":{"children":{key: [] | {"error":[message]}}}}. */
    private static void check(Map<String, Object> children, String key, boolean bad, String message) {
        if (bad && children.get(key) instanceof List) {
            children.put(key, m("error", Arrays.asList(message)));
        }
    }

    private static void throwErrors(Map<String, Object> children) {
        for (Object v : children.values()) {
            if (v instanceof Map) {
                throw new Store.Http(400, m("errors", m("children", children)));
            }
        }
    }

    private static Map<String, Object> checkAccount(String email, String first, String second) {
        Map<String, Object> children = new LinkedHashMap<>();
        for (String key : PROVIDER_KEYS) {
            children.put(key, new ArrayList<>());
        }
        check(children, "email", email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "This email is not valid");
        check(children, "email", store.byEmail.containsKey(lower(email)), "This email is already used");
        check(children, "plainPassword", empty(first) || !first.equals(second), "The passwords do not match");
        return children;
    }

    private static Object registerPatient(Req r) {
        String pre = "patient_registration_form_type";
        Map<String, Object> children = checkAccount(r.param(pre + "[email]"), r.param(pre + "[plainPassword][first]"),
                r.param(pre + "[plainPassword][second]"));
        check(children, "firstName", empty(r.param(pre + "[firstName]")), "Enter the first name");
        check(children, "lastName", empty(r.param(pre + "[lastName]")), "Enter the last name");
        Data.Plan plan = store.data.plans.get(r.intParam(pre + "[selectedPlan]", 0));
        String code = r.param(pre + "[groupPlanCode]");
        Store.Org org = empty(code) ? null : store.orgByCode(code);
        check(children, "organization", plan == null, "Choose a plan");
        check(children, "organization", !empty(code) && org == null, "Organization code is not valid");
        check(children, "organization", plan != null && plan.id == 3 && org == null, "The organization plan needs an organization code");
        throwErrors(children);
        Store.User u = store.createUser(false, r.param(pre + "[email]"), r.param(pre + "[plainPassword][first]"));
        store.copyForm(u, r.params, pre);
        if (!empty(r.param("provider")) && empty(u.fields.get("provider"))) {
            u.fields.put("provider", r.param("provider"));
        }
        u.plan = plan.id;
        if (org != null) {
            u.org = org.id;
            if (plan.id == 3) {
                store.activate(u, plan);
            }
        }
        store.mailConfirmation(u);
        return store.login(u, false);
    }

    private static Object registerProvider(Req r) {
        String pre = "doctor_registration_form_type";
        Map<String, Object> children = checkAccount(r.param(pre + "[email]"), r.param(pre + "[plainPassword][first]"),
                r.param(pre + "[plainPassword][second]"));
        for (String key : new String[]{"firstName", "lastName", "mobilePhone", "licenseNumber", "country"}) {
            check(children, key, empty(r.param(pre + "[" + key + "]")), "This value should not be blank");
        }
        check(children, "providerType", !store.data.types.containsKey(r.intParam(pre + "[providerType]", 0)), "Choose a provider type");
        String code = r.param(pre + "[groupPlanCode]");
        Store.Org org = empty(code) ? null : store.orgByCode(code);
        check(children, "organization", !empty(code) && org == null, "Organization code is not valid");
        check(children, "languages", !languagesSplit(r, pre, "languages", true), "Choose from the main languages");
        check(children, "languages_all", !languagesSplit(r, pre, "languages_all", false), "Choose from the other languages");
        throwErrors(children);
        Store.User u = store.createUser(true, r.param(pre + "[email]"), r.param(pre + "[plainPassword][first]"));
        store.copyForm(u, r.params, pre);
        u.org = org == null ? null : org.id;
        store.mailConfirmation(u);
        return m("message", "Registered: confirm the email address to log in");
    }

    /** The form's list field holds only main language codes (1, 2, 3, 4, 8), or only the others for languages_all. */
    private static boolean languagesSplit(Req r, String prefix, String field, boolean main) {
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (e.getKey().startsWith(prefix + "[" + field + "][")
                    && (!store.data.languages.containsKey(e.getValue()) || MAIN_LANGUAGES.contains(e.getValue()) != main)) {
                return false;
            }
        }
        return true;
    }

    private static final List<String> MAIN_LANGUAGES = Arrays.asList("1", "2", "3", "4", "8");

    private static String filter(Req r, String key) {
        String v = r.param("doctor_filter[" + key + "]");
        return empty(v) || v.trim().equals("None") ? null : v.trim(); // "None" is the app's "All"
    }

    private static Object searchProviders(Req r) {
        Integer viewerId = empty(r.token()) ? null : store.sessions.get(r.token());
        Store.User viewer = viewerId == null ? null : store.users.get(viewerId);
        String type = filter(r, "providerType");
        String speciality = filter(r, "specialities");
        if (speciality != null) {
            int i = intOf(speciality);
            speciality = i >= 1 && i <= store.data.specialities.size() ? store.data.specialities.get(i - 1) : speciality;
        }
        String language = filter(r, "languages");
        String video = "video".equals(filter(r, "communication")) ? "video" : null;
        String state = filter(r, "certifiedStates");
        String name = filter(r, "username");
        String country = filter(r, "country");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Store.User d : store.users.values()) {
            if (!d.provider || !d.confirmed
                    || (type != null && !type.equals(d.fields.get("providerType")))
                    || (speciality != null && !Arrays.asList(d.fields.getOrDefault("specialities", "").split(",")).contains(speciality))
                    || (language != null && !d.languages.contains(language))
                    || (video != null && !video.equals(d.fields.get("communication")))
                    || (state != null && d.certs.values().stream().noneMatch(c -> state.equals(c[0])))
                    || (name != null && !(d.fields.get("firstName") + " " + d.fields.get("lastName")).toLowerCase(Locale.US)
                            .contains(name.toLowerCase(Locale.US)))
                    || (country != null && !country.equals(d.fields.get("country")))) {
                continue;
            }
            found.add(store.providerSummary(d, viewer != null && !viewer.provider ? viewer : null));
        }
        List<String> order = Arrays.asList("online", "busy", "offline");
        found.sort((a, b) -> order.indexOf(a.get("status")) - order.indexOf(b.get("status")));
        return page(found, r);
    }

    private static Object requestList(Store.User u, Req r) {
        List<Store.Request> mine = new ArrayList<>();
        for (Store.Request rq : store.requests.values()) {
            if ((u.provider ? rq.providerId : rq.patientId) == u.id) {
                mine.add(rq);
            }
        }
        mine.sort((a, b) -> b.at.compareTo(a.at));
        List<Object> rows = new ArrayList<>();
        for (Store.Request rq : mine) {
            rows.add(store.requestRow(rq, u));
        }
        return page(rows, r);
    }

    private static Object answerRequest(Req r, int status) {
        Store.User d = store.provider(r.token());
        Store.Request rq = store.requests.get(r.intParam("requestId", 0));
        failIf(rq == null || rq.providerId != d.id, 404, "No such request");
        failIf(store.status(rq) != 0, 400, "This request is already answered");
        rq.status = status;
        return m("id", String.valueOf(rq.id), "status", status);
    }

    private static Object cities(String country, String state) {
        Map<String, Object> cities = new LinkedHashMap<>();
        for (Data.City c : store.data.cities.values()) {
            if ((country != null && c.country.equals(country)) || (state != null && c.state.equals(state))) {
                cities.put(String.valueOf(c.id), c.name);
            }
        }
        return cities;
    }

    /** page is 1-based; limit 0 (or none) means everything. */
    private static <T> List<T> page(List<T> list, Req r) {
        int limit = r.intParam("limit", 0);
        if (limit <= 0) {
            return list;
        }
        int from = Math.max(0, r.intParam("page", 1) - 1) * limit;
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + limit)));
    }

    private static int[] ints(String json) {
        if (json == null || json.replaceAll("[\\[\\]\\s]", "").isEmpty()) {
            return new int[0];
        }
        return Arrays.stream(json.replaceAll("[\\[\\]\\s\"]", "").split(",")).mapToInt(Store::intOf).toArray();
    }

    // ---- HTTP plumbing ----
    private static void handle(HttpExchange ex) {
        Store store = Backend.store;
        int code = 200;
        Object result;
        String path = ex.getRequestURI().getPath();
        try {
            Req r = parse(ex);
            synchronized (store) {
                result = dispatch(r, store);
            }
        } catch (Store.Http h) {
            code = h.code;
            result = h.body;
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            result = m("message", String.valueOf(e));
        }
        System.out.println("HTTP " + ex.getRequestMethod() + " " + path + " -> " + code);
        try {
            byte[] body;
            String type;
            if (result instanceof Raw) {
                type = ((Raw) result).type;
                body = ((Raw) result).bytes;
            } else if (result instanceof String) {
                type = "text/plain; charset=utf-8";
                body = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                type = "application/json; charset=utf-8";
                body = json(result).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            // No keep-alive: a client's pooled connection would outlive a restart of this server.
            ex.getResponseHeaders().set("Connection", "close");
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static Object dispatch(Req r, Store store) throws Exception {
        if (r.path.startsWith("/api/")) {
            Route route = ROUTES.get(r.path.substring("/api/".length()));
            failIf(route == null, 404, "No such endpoint");
            return route.handle(r);
        }
        if (r.path.startsWith("/confirm/")) {
            String token = r.path.substring("/confirm/".length());
            for (Store.User u : store.users.values()) {
                if (u.confirmToken != null && u.confirmToken.equals(token)) {
                    u.confirmed = true;
                    u.confirmToken = null;
                    return new Raw("text/html; charset=utf-8",
                            "<html><body><h1>Thank you</h1><p>Your email address is confirmed.</p></body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
            throw fail(404, "This confirmation link is not valid");
        }
        String name = r.path.substring(1);
        byte[] file = store.files.get(name);
        failIf(file == null, 404, "Not found");
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") || name.endsWith(".m4a") ? "audio/mp4"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new Raw(type, file);
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        form(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (b.find()) {
                multipart(body, b.group(1), r);
            }
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, headerEnd, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (file.find()) {
                    r.files.put(name.group(1), content);
                    r.fileNames.put(name.group(1), file.group(1));
                } else {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Maps and lists (null values already left out) as JSON text, through org.json. */
    static String json(Object o) {
        return String.valueOf(org.json.JSONObject.wrap(o));
    }

    /** An 8x8 blue PNG, served for organization logos. */
    private static final byte[] LOGO_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGPQytuNFTEMLQkA+WhUwQYpRLwAAAAASUVORK5CYII=");
}
