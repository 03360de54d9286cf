/*
 * Keeps a transfer history in private SharedPreferences as one JSON array string. record reads the
 * array, replaces the entry with the same source_id in place or appends a new one, then writes the
 * whole array back. list reads the array and sorts it newest first. Both are synchronized on the
 * class, so one read-modify-write cycle in this process does not overwrite another.
 */
package ai.pridatra.hd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TransactionHistoryStore {
  private static final String PREFS = "pridatra_transaction_history";
  private static final String KEY_ITEMS = "items";

  private TransactionHistoryStore() {
  }

  static synchronized void record(
      Context context,
      String sourceId,
      String title,
      String symbol,
      String amount,
      String network,
      String counterparty,
      String status,
      String txHash
  ) throws Exception {
    // Without an id, each call gets a fresh time-based id, so it adds an entry and does not
    // replace an existing one.
    if (sourceId == null || sourceId.length() == 0) {
      sourceId = "local:" + System.currentTimeMillis();
    }
    JSONArray current = readArray(context);
    JSONArray next = new JSONArray();
    boolean replaced = false;
    JSONObject item = new JSONObject()
        .put("source_id", sourceId)
        .put("title", title == null ? "Transfer" : title)
        .put("asset", symbol == null ? "" : symbol)
        .put("amount", amount == null ? "" : amount)
        .put("network", network == null ? "" : network)
        .put("to", counterparty == null ? "" : counterparty)
        .put("status", status == null ? "" : status)
        .put("tx_hash", txHash == null ? "" : txHash)
        .put("created_at_ms", System.currentTimeMillis());
    // A replaced entry keeps its array position but gets a new created_at_ms, so list moves it to
    // the top.
    for (int i = 0; i < current.length(); i++) {
      JSONObject old = current.getJSONObject(i);
      if (sourceId.equals(old.optString("source_id", ""))) {
        next.put(item);
        replaced = true;
      } else {
        next.put(old);
      }
    }
    if (!replaced) {
      next.put(item);
    }
    // apply writes to disk asynchronously, but the in-memory preferences change at once, so the
    // next read in this process sees the new array.
    prefs(context).edit().putString(KEY_ITEMS, next.toString()).apply();
  }

  static synchronized List<JSONObject> list(Context context) throws Exception {
    JSONArray current = readArray(context);
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < current.length(); i++) {
      out.add(current.getJSONObject(i));
    }
    // Sorted descending by created_at_ms; entries without that field count as 0 and sort last.
    Collections.sort(out, (a, b) -> Long.compare(
        b.optLong("created_at_ms", 0),
        a.optLong("created_at_ms", 0)
    ));
    return out;
  }

  private static JSONArray readArray(Context context) throws Exception {
    return new JSONArray(prefs(context).getString(KEY_ITEMS, "[]"));
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
