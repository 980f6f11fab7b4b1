package com.lorvelin.android.myoncalldoc;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;

/** Test accounts made through the replacement's own endpoints, as another user of the service would. */
final class Accounts {

    static final String PASSWORD = "secret-1";

    /** POSTs form fields (key, value, key, value...) to http://telemed-api.example/api/<path>; returns the body. */
    static String post(String path, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://telemed-api.example/api/" + path).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String get(String url) {
        try {
            return read(new URL(url).openStream());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    static String token(String email) {
        try {
            return new JSONObject(post("v1/login", "email", email, "password", PASSWORD)).getString("token");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the confirmation link the replacement mailed to this address. */
    static void confirm(String email) {
        get(Backend.lastMailedLink(email));
    }

    /** A patient on the individual plan (1), e-mail confirmed, the plan paid by a card token made in test code. */
    static String patient(String email) {
        String f = "patient_registration_form_type";
        post("v3/users/patient/create", f + "[email]", email, f + "[firstName]", "Pat", f + "[lastName]", "Smith",
                f + "[plainPassword][first]", PASSWORD, f + "[plainPassword][second]", PASSWORD, f + "[selectedPlan]", "1");
        confirm(email);
        String token = token(email);
        post("v3/buy.product", "token", token, "product", "plan", "amount", "1500", "stripeToken", "tok_test");
        return token;
    }

    /** A provider of the given type (1-4 in stubs/backend-data.txt), e-mail confirmed; returns its token. */
    static String provider(String email, int type) {
        String f = "doctor_registration_form_type";
        post("v3/user/provider/create", f + "[email]", email, f + "[salutation]", "dr", f + "[firstName]", "Ann",
                f + "[lastName]", "Doe", f + "[mobilePhone]", "5551234567", f + "[licenseNumber]", "L-1",
                f + "[country]", "US", f + "[providerType]", String.valueOf(type),
                f + "[plainPassword][first]", PASSWORD, f + "[plainPassword][second]", PASSWORD);
        confirm(email);
        return token(email);
    }
}
