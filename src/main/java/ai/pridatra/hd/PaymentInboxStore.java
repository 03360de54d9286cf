/*
 * Keeps payment requests as one JSON array string in private SharedPreferences, along with the
 * relay settings and this device's generated id and token. Every write reads the whole array,
 * rebuilds it and stores it back. upsert, list and updateStatus are synchronized on the class, so
 * concurrent read-modify-write cycles cannot drop entries. updateStatus goes through find and then
 * upsert, and list parses each stored object with PaymentIntent.parse.
 */
package ai.pridatra.hd;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The relay inbox (one JSON array of raw intents) and this device's relay settings, kept in
 * private SharedPreferences.
 */
final class PaymentInboxStore {
  private static final String PREFS = "pridatra_payment_inbox";
  private static final String KEY_ITEMS = "items";
  private static final String KEY_RELAY_URL = "relay_url";
  private static final String KEY_DEVICE_ID = "device_id";
  private static final String KEY_DEVICE_TOKEN = "device_token";
  private static final String KEY_DEMO_SESSION_ID = "demo_session_id";
  private static final String KEY_TELEGRAM_BOT = "telegram_bot";

  private PaymentInboxStore() {
  }

  /**
   * The address the user entered, without trailing slashes; empty until one is set.
   */
  static String relayUrl(Context context) {
    return prefs(context).getString(KEY_RELAY_URL, "");
  }

  static void setRelayUrl(Context context, String relayUrl) {
    // Trailing slashes are removed, so "host/api//" is stored as "host/api"; null stores an empty
    // string, which isPaired reads as unset.
    String clean = relayUrl == null ? "" : relayUrl.trim().replaceAll("/+$", "");
    prefs(context).edit().putString(KEY_RELAY_URL, clean).apply();
  }

  /**
   * Synchronized, so two first calls cannot each generate and store a different id through
   * createOnce.
   */
  static synchronized String deviceId(Context context) {
    return createOnce(context, KEY_DEVICE_ID, () -> "android-" + UUID.randomUUID());
  }

  static synchronized String deviceToken(Context context) {
    return createOnce(context, KEY_DEVICE_TOKEN, () -> {
      byte[] token = new byte[32];
      new SecureRandom().nextBytes(token);
      return Hex.bytesToHex(token);
    });
  }

  static String demoSessionId(Context context) {
    return prefs(context).getString(KEY_DEMO_SESSION_ID, "");
  }

  static void setDemoSessionId(Context context, String sessionId) {
    prefs(context).edit().putString(KEY_DEMO_SESSION_ID, sessionId).apply();
  }

  static String telegramBot(Context context) {
    return prefs(context).getString(KEY_TELEGRAM_BOT, "");
  }

  static void setTelegramBot(Context context, String telegramBot) {
    prefs(context).edit().putString(KEY_TELEGRAM_BOT, telegramBot).apply();
  }

  /**
   * Replaces the stored intent with the same id, or adds it.
   */
  static synchronized void upsert(Context context, PaymentIntent intent) throws Exception {
    JSONArray current = readArray(context);
    JSONArray next = new JSONArray();
    boolean replaced = false;
    // Every stored entry is parsed to compare ids. A matching entry is replaced in place, which
    // keeps the array order; if several entries share the id, each one is replaced.
    for (int i = 0; i < current.length(); i++) {
      JSONObject old = current.getJSONObject(i);
      if (intent.id.equals(PaymentIntent.parse(old).id)) {
        next.put(intent.toJson());
        replaced = true;
      } else {
        next.put(old);
      }
    }
    if (!replaced) {
      next.put(intent.toJson());
    }
    // apply writes to disk asynchronously, but later reads in this process see the new value at
    // once.
    prefs(context).edit().putString(KEY_ITEMS, next.toString()).apply();
  }

  static synchronized List<PaymentIntent> list(Context context) throws Exception {
    JSONArray current = readArray(context);
    List<PaymentIntent> out = new ArrayList<>();
    for (int i = 0; i < current.length(); i++) {
      out.add(PaymentIntent.parse(current.getJSONObject(i)));
    }
    // Newest first.
    Collections.sort(out, (a, b) -> Long.compare(b.createdAt, a.createdAt));
    return out;
  }

  /**
   * Returns null when no stored intent has that id.
   */
  static PaymentIntent find(Context context, String intentId) throws Exception {
    // Searches the sorted list, so if ids repeat, the newest matching entry is returned.
    for (PaymentIntent intent : list(context)) {
      if (intent.id.equals(intentId)) return intent;
    }
    return null;
  }

  /**
   * A null status, hash or error leaves that field as it was.
   */
  static synchronized void updateStatus(Context context, String intentId, String status, String txHash, String error) throws Exception {
    PaymentIntent intent = find(context, intentId);
    // An id that is not in the inbox is ignored without error.
    if (intent == null) return;
    JSONObject raw = intent.toJson();
    if (status != null) raw.put("status", status);
    if (txHash != null) raw.put("tx_hash", txHash);
    if (error != null) raw.put("error", error);
    // The edited JSON is parsed back and stored through upsert, which replaces the entry with that
    // id.
    upsert(context, PaymentIntent.parse(raw));
  }

  private static String createOnce(Context context, String key, Supplier<String> fresh) {
    String value = prefs(context).getString(key, "");
    // An empty stored value counts as unset, so a new value is generated and saved.
    if (value.length() > 0) return value;
    value = fresh.get();
    prefs(context).edit().putString(key, value).apply();
    return value;
  }

  private static JSONArray readArray(Context context) throws Exception {
    // A missing key reads as an empty array.
    return new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
