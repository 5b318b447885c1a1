package com.bralazo.Auction;

import backend.BackendServer;
import backend.Store;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The auction and bidding tests' players: another player acting on the backend, and what the backend holds. */
public final class Players {
    private Players() {
    }

    /** Another player (signed in on another phone) posts to the backend; returns its answer's data. */
    public static JSONObject post(BackendServer server, String phone, String path, String body) throws Exception {
        Store.User u = server.store.userByPhone(phone);
        u.json.put("token", "other-phone-" + u.id());
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-AUTH-USER", u.id());
        c.setRequestProperty("X-AUTH-TOKEN", u.token());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    /** The balance the backend holds for the user. */
    public static long balance(BackendServer server, String phone) {
        return server.store.userByPhone(phone).json.optLong("balance");
    }
}
