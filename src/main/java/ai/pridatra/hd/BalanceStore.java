/*
 * Keeps the latest balance snapshot from BalanceFetcher as one JSON string in private shared
 * preferences, and hands back parts of it that callers can use without null checks.
 */
package ai.pridatra.hd;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class BalanceStore {
    private static final String PREFS = "pridatra_balance_store";
    private static final String KEY_BALANCES = "balances_json";

    private BalanceStore() {}

    /**
     * Missing or unparsable data yields an empty object, so a first launch or a corrupt entry does
     * not throw.
     */
    static JSONObject cached(Context context) {
        try {
            String raw = prefs(context).getString(KEY_BALANCES, "{}");
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static void save(Context context, JSONObject balances) {
        prefs(context).edit()
                .putString(KEY_BALANCES, balances.toString())
                .apply();
    }

    /**
     * Removes every key in this preferences file, not only the snapshot.
     */
    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    static String updatedAt(JSONObject balances) {
        return balances.optString("updated_at", "Not refreshed");
    }

    /**
     * Returns an empty object when assets or the key is absent, so callers can use opt getters
     * directly.
     */
    static JSONObject asset(JSONObject balances, String key) {
        JSONObject assets = balances.optJSONObject("assets");
        if (assets == null) return new JSONObject();
        JSONObject asset = assets.optJSONObject(key);
        return asset == null ? new JSONObject() : asset;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
