/*
 * Shared test helpers: an activity launcher that restores a given wallet, a polling wait that
 * drains Robolectric's main looper, and a flattener for the text of a view tree. The rest are
 * blocking OkHttp calls to the relay, a JSON-RPC endpoint and Horizon-style endpoints. Every
 * network helper goes through send, which turns any unsuccessful reply into an
 * IllegalStateException holding the status code and body, so a failed funding or posting call ends
 * the test at once.
 */
package ai.pridatra.hd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Reaches the stand-ins that test.sh starts, opens the app with a wallet, and waits for the app's
 * background work while running the main looper.
 */
final class Stubs {
    /**
     * Base URLs come from the system properties stubs.relay and stubs.horizonTestnet, read once at
     * class load.
     */
    static final String RELAY = System.getProperty("stubs.relay");
    static final String HORIZON_TESTNET = System.getProperty("stubs.horizonTestnet");
    /**
     * One client is shared by every request made from this class.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private Stubs() {
    }

    static ActivityController<MainActivity> openWith(HDWallet wallet) {
        // setup() runs the activity through create, start and resume before the phrase is typed
        // and the restore button is clicked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().mnemonicInput.setText(wallet.mnemonic);
        controller.get().restoreButton.performClick();
        return controller;
    }

    static void waitUntil(Callable<Boolean> done) throws Exception {
        // The loop makes up to 300 tries with 50 ms sleeps, about 15 seconds plus idle time.
        // Idling first runs any work posted to the main thread before the check, and the sleep
        // gives background threads time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for the app");
    }

    static void waitForText(TextView view, String part) throws Exception {
        waitUntil(() -> view.getText().toString().contains(part));
    }

    /**
     * Every text below a view, one per line.
     */
    static String texts(View view) {
        // A TextView, Buttons included, contributes its own text plus a newline. Other non-group
        // views contribute nothing, and groups are walked in child order.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static Object rpc(String url, String method, Object... params) throws Exception {
        // The varargs become the JSON-RPC params array in the order given.
        JSONObject call = new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", new JSONArray(params));
        JSONObject reply = new JSONObject(send(url, call));
        // A JSON-RPC error member becomes an exception rather than a null result.
        if (reply.has("error")) throw new IllegalStateException(reply.get("error").toString());
        return reply.get("result");
    }

    static BigInteger evmBalance(String url, String address) throws Exception {
        // The result is a 0x-prefixed hex quantity; the prefix is cut and the rest parsed in base
        // 16, so "0x1f" gives 31.
        return new BigInteger(((String) rpc(url, "eth_getBalance", address, "latest")).substring(2), 16);
    }

    static BigInteger tokenBalance(String url, String token, String holder) throws Exception {
        // The 24 zero digits pad the holder's 40 hex digits, taken after its "0x", to a 64-digit
        // argument behind the fixed prefix. The holder must start with "0x".
        String data = "0x70a08231000000000000000000000000" + holder.substring(2);
        return new BigInteger(((String) rpc(url, "eth_call", new JSONObject().put("to", token).put("data", data), "latest")).substring(2), 16);
    }

    static JSONObject fundXlm(String horizon, String address, String amount) throws Exception {
        // A GET, because the body is null, with the address and amount in the query.
        return new JSONObject(send(horizon + "/friendbot?addr=" + address + "&amount=" + amount, null));
    }

    static void trustline(String horizon, String account, String code, String issuer, String balance) throws Exception {
        send(horizon + "/stub/trustline", new JSONObject().put("account", account).put("code", code).put("issuer", issuer).put("balance", balance));
    }

    /**
     * The balance of a Horizon account's entry with that asset code, or of XLM for "native".
     */
    static String stellarBalance(String horizon, String account, String code) throws Exception {
        JSONArray balances = new JSONObject(send(horizon + "/accounts/" + account, null)).getJSONArray("balances");
        for (int i = 0; i < balances.length(); i++) {
            JSONObject entry = balances.getJSONObject(i);
            // Entries without asset_code fall back to asset_type, so the XLM entry matches
            // "native". Null is returned when no entry matches the code.
            if (code.equals(entry.optString("asset_code", entry.getString("asset_type")))) return entry.getString("balance");
        }
        return null;
    }

    /**
     * Posts a payment request as the agent does, for the session that the app paired.
     */
    static PaymentIntent postIntent(String sessionId, JSONObject request) throws Exception {
        // Mutates the caller's JSON by adding session_id. The relay's reply wraps the stored
        // request under "intent".
        request.put("session_id", sessionId);
        return PaymentIntent.parse(new JSONObject(send(RELAY + "/v1/agent/payment-intents", request)).getJSONObject("intent"));
    }

    private static String send(String url, JSONObject body) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        // A null body means GET; otherwise the JSON is POSTed.
        if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response response = HTTP.newCall(request.build()).execute()) {
            // The body is read before the status check, so error messages include what the server
            // said. try-with-resources closes the response on both paths.
            String text = response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code() + ": " + text);
            return text;
        }
    }
}
