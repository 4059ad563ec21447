// Stand-in for the engage ad server (the maker's server can't be had): it answers the SDK's
// protocol on 127.0.0.1 from the data its caller gives it, and keeps the bodies posted to it.
package com.valdedex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valdedex.engage.publisher.R1Defines;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngageServer {
    /** The mediation rules; null answers an error. */
    public volatile JSONObject rules = new JSONObject();
    /** The answer of each list url, such as R1Defines.LIST_OFFERWALL. */
    public final Map<String, JSONObject> lists = new ConcurrentHashMap<>();
    public final Set<String> completedSids = ConcurrentHashMap.newKeySet();
    /** Every body posted, by url, in order. */
    public final Map<String, List<JSONObject>> posted = new ConcurrentHashMap<>();

    private HttpServer server;

    /** Starts on a free port and points R1Defines' servers at it. */
    public EngageServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        R1Defines.R1_ENGAGE_SERVER = "http://127.0.0.1:" + server.getAddress().getPort();
        R1Defines.R1_ENGAGE_STATIC_SERVER = R1Defines.R1_ENGAGE_SERVER + "/sdk/";
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public List<JSONObject> posted(String url) {
        return posted.computeIfAbsent(url, k -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            posted(url).add(body);
            if (url.equals(R1Defines.MEDIATION_RULES)) {
                answer = rules;
            } else if (lists.containsKey(url)) {
                answer = lists.get(url);
            } else if (url.equals(R1Defines.CHECK_COMPLETIONS_URL)) {
                JSONArray sids = body.getJSONArray("sids");
                JSONArray completed = new JSONArray();
                for (int i = 0; i < sids.length(); i++) {
                    if (completedSids.contains(sids.getString(i))) {
                        completed.put(sids.getString(i));
                    }
                }
                answer.put("completed", completed);
            }
        } catch (Exception e) {
            answer = null;
        }
        byte[] bytes = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
