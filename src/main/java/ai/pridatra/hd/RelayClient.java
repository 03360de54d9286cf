/*
 * Talks to the relay server, whose base URL, device id and token are read from PaymentInboxStore
 * on every call. connect opens a WebSocket: a payment_intent message triggers a GET of the full
 * intent, an upsert into the store and then listener.onIntent, while other messages go raw to
 * onMessage. The static methods make blocking OkHttp calls, so they must run off Android's main
 * thread. Each request carries the device id and token, as query parameters for GET and the
 * socket, or as JSON fields for POST.
 */
package ai.pridatra.hd;

import android.content.Context;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayClient {
    /**
     * One shared client, so the socket and all requests reuse its connection pool.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    interface Listener {
        void onConnected();
        void onIntent(PaymentIntent intent);
        void onMessage(String raw);
        void onFailure(String error);
    }

    /**
     * Holds the socket from the latest connect; close acts only on this one.
     */
    private WebSocket socket;

    void connect(Context context, Listener listener) {
        String relay = PaymentInboxStore.relayUrl(context);
        String deviceId = PaymentInboxStore.deviceId(context);
        String token = PaymentInboxStore.deviceToken(context);
        String wsBase = relay.startsWith("https://") ? "wss://" + relay.substring("https://".length()) : "ws://" + relay.replaceFirst("^http://", "");
        Request request = new Request.Builder()
                .url(wsBase + "/v1/ws/app?device_id=" + deviceId + "&token=" + token)
                .build();
        socket = HTTP.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // OkHttp calls these listener methods on its own background thread, not the
                // Android main thread.
                listener.onConnected();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // fetchIntent blocks this socket thread while it fetches. A bad JSON message, an
                // HTTP error or a parse error all go to onFailure with the exception message,
                // which may be null.
                try {
                    JSONObject message = new JSONObject(text);
                    String type = message.optString("type", "");
                    if ("payment_intent".equals(type)) {
                        String intentId = message.optString("intent_id", "");
                        PaymentIntent intent = fetchIntent(context, intentId);
                        PaymentInboxStore.upsert(context, intent);
                        listener.onIntent(intent);
                    } else {
                        listener.onMessage(text);
                    }
                } catch (Exception e) {
                    listener.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // After onFailure OkHttp considers the socket finished; nothing here reconnects.
                listener.onFailure(t.getMessage());
            }
        });
    }

    void close() {
        // Code 1000 is the WebSocket normal-closure status.
        if (socket != null) socket.close(1000, "closed");
    }

    static void register(Context context) throws Exception {
        JSONObject payload = new JSONObject()
                .put("device_id", PaymentInboxStore.deviceId(context))
                .put("token", PaymentInboxStore.deviceToken(context));
        post(context, "/v1/devices/app", payload);
    }

    static JSONObject createDemoSession(
            Context context,
            String label,
            String telegramBot,
            String stellarAddress,
            String evmAddress
    ) throws Exception {
        JSONObject payload = new JSONObject()
                .put("device_id", PaymentInboxStore.deviceId(context))
                .put("token", PaymentInboxStore.deviceToken(context))
                .put("label", label)
                .put("telegram_bot", telegramBot)
                .put("stellar_address", stellarAddress)
                .put("evm_address", evmAddress);
        // A response without a "session" object throws here, before either stored value is
        // changed. A session without session_id stores empty text.
        JSONObject response = post(context, "/v1/demo/sessions", payload);
        JSONObject session = response.getJSONObject("session");
        PaymentInboxStore.setDemoSessionId(context, session.optString("session_id", ""));
        PaymentInboxStore.setTelegramBot(context, telegramBot);
        return session;
    }

    /**
     * Each returned item is upserted, then the whole local store is returned, which can include
     * intents the relay did not send. A failure partway through leaves the earlier items stored.
     */
    static List<PaymentIntent> sync(Context context) throws Exception {
        String query = "?device_id=" + PaymentInboxStore.deviceId(context) + "&token=" + PaymentInboxStore.deviceToken(context);
        JSONObject response = get(context, "/v1/payment-intents" + query);
        JSONArray items = response.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            PaymentInboxStore.upsert(context, PaymentIntent.parse(items.getJSONObject(i)));
        }
        return PaymentInboxStore.list(context);
    }

    static PaymentIntent fetchIntent(Context context, String intentId) throws Exception {
        String query = "?device_id=" + PaymentInboxStore.deviceId(context) + "&token=" + PaymentInboxStore.deviceToken(context);
        JSONObject response = get(context, "/v1/payment-intents/" + intentId + query);
        return PaymentIntent.parse(response.getJSONObject("intent"));
    }

    /**
     * A null txHash or error is left out of the payload. The local store is updated only after the
     * POST succeeds, so an HTTP error leaves the local status unchanged.
     */
    static void updateStatus(Context context, PaymentIntent intent, String status, String txHash, String error) throws Exception {
        JSONObject payload = new JSONObject()
                .put("device_id", PaymentInboxStore.deviceId(context))
                .put("token", PaymentInboxStore.deviceToken(context))
                .put("status", status);
        if (txHash != null) payload.put("tx_hash", txHash);
        if (error != null) payload.put("error", error);
        post(context, "/v1/payment-intents/" + intent.id + "/status", payload);
        PaymentInboxStore.updateStatus(context, intent.id, status, txHash, error);
    }

    /**
     * Any non-2xx response throws with its code and body. A successful empty body makes new
     * JSONObject("") throw, unlike post.
     */
    private static JSONObject get(Context context, String path) throws Exception {
        Request request = new Request.Builder()
                .url(PaymentInboxStore.relayUrl(context) + path)
                .get()
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code() + ": " + body);
            return new JSONObject(body);
        }
    }

    private static JSONObject post(Context context, String path, JSONObject payload) throws Exception {
        Request request = new Request.Builder()
                .url(PaymentInboxStore.relayUrl(context) + path)
                .post(RequestBody.create(payload.toString(), JSON))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code() + ": " + body);
            // An empty success body, which some endpoints may return, becomes an empty object, so
            // callers that ignore the result still succeed.
            return body.length() == 0 ? new JSONObject() : new JSONObject(body);
        }
    }
}
