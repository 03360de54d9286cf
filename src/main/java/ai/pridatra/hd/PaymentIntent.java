/*
 * Turns one payment-intent JSON object into a read-only set of fields. The constructor reads
 * everything once, from the raw object and its nested source, velarum, payment, risk, display,
 * order, merchant and recipient objects, and substitutes defaults for missing keys. Order,
 * merchant and recipient fall back to the same-named objects inside velarum.payload when the
 * top-level key is missing. The display helpers and rail checks read only these stored fields.
 * toJson returns the original object, so later edits to it do not change the fields.
 */
package ai.pridatra.hd;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PaymentIntent {
    /**
     * Known status values. normalizeStatus maps only "pending_user_approval" and empty text onto
     * STATUS_PENDING, so any other status string is kept as it is, even if it is not in this list.
     */
    static final String STATUS_PENDING = "pending";
    static final String STATUS_SIGNED = "signed";
    static final String STATUS_BROADCASTED = "broadcasted";
    static final String STATUS_CONFIRMED = "confirmed";
    static final String STATUS_REJECTED = "rejected";
    static final String STATUS_FAILED = "failed";
    static final String STATUS_EXPIRED = "expired";

    /**
     * Kept so toJson can return the received object; every other field is a snapshot taken from it
     * at construction.
     */
    final JSONObject raw;
    final String id;
    final String status;
    final long createdAt;
    final long expiresAt;

    final String sourceType;
    final String sourceChannel;
    final String sourceDeviceId;

    final String velarumRequestId;
    final String velarumPayloadHash;

    final String rail;
    final String network;
    final long chainId;
    final String asset;
    final String tokenContract;
    final String assetIssuer;
    final int decimals;
    final String amount;
    final String to;
    final String memo;
    final String rpcUrl;
    final boolean stellarTestnet;
    final String horizonUrl;

    final String estimatedFee;
    final String idempotencyKey;
    final String txHash;
    final String error;

    final String displayTitle;
    final String displaySummary;
    final String displayButton;

    final String merchantName;
    final String merchantWebsite;
    final String merchantCategory;
    final String recipientName;

    final String orderId;
    final String orderType;
    final String orderUrl;
    final String shoppingSiteUrl;
    final String restaurantName;
    final String restaurantCuisine;
    final String restaurantImageUrl;
    final String restaurantUrl;
    final String itemSummary;
    final String orderSubtotalUsd;
    final String orderDeliveryFeeUsd;
    final String orderTotalUsd;
    final String orderEtaMinutes;
    final String agentPrompt;
    final String agentNote;

    final List<OrderItem> orderItems;
    final List<String> warnings;

    private PaymentIntent(JSONObject raw) {
        this.raw = raw;
        JSONObject payment = raw.optJSONObject("payment");
        if (payment == null) payment = new JSONObject();
        JSONObject source = raw.optJSONObject("source");
        if (source == null) source = new JSONObject();
        JSONObject velarum = raw.optJSONObject("velarum");
        if (velarum == null) velarum = new JSONObject();
        JSONObject risk = raw.optJSONObject("risk");
        if (risk == null) risk = new JSONObject();
        JSONObject display = raw.optJSONObject("display");
        if (display == null) display = new JSONObject();
        // firstObject takes the top-level order whenever it is present, even if it is empty.
        // velarum.payload.order is used only when the top-level key is missing or not an object,
        // and only if payload itself exists.
        JSONObject order = firstObject(raw.optJSONObject("order"), velarum.optJSONObject("payload") == null ? null : velarum.optJSONObject("payload").optJSONObject("order"));
        if (order == null) order = new JSONObject();
        JSONObject orderRestaurant = order.optJSONObject("restaurant");
        if (orderRestaurant == null) orderRestaurant = new JSONObject();
        JSONObject orderPricing = order.optJSONObject("pricing");
        if (orderPricing == null) orderPricing = new JSONObject();
        JSONObject merchant = firstObject(raw.optJSONObject("merchant"), velarum.optJSONObject("payload") == null ? null : velarum.optJSONObject("payload").optJSONObject("merchant"));
        if (merchant == null) merchant = new JSONObject();
        JSONObject recipient = firstObject(raw.optJSONObject("recipient"), velarum.optJSONObject("payload") == null ? null : velarum.optJSONObject("payload").optJSONObject("recipient"));
        if (recipient == null) recipient = new JSONObject();
        JSONObject agentContext = order.optJSONObject("agent_context");
        if (agentContext == null) agentContext = new JSONObject();

        // intent_id is preferred, then id, then empty text; an intent with an empty id is skipped
        // by notifyPaymentIntent.
        id = raw.optString("intent_id", raw.optString("id", ""));
        status = normalizeStatus(raw.optString("status", STATUS_PENDING));
        // An ISO instant in created_at wins; if it is missing or Instant.parse rejects it,
        // created_at_ms is used, and failing that the parse time.
        createdAt = parseTime(raw.optString("created_at", ""), raw.optLong("created_at_ms", System.currentTimeMillis()));
        // With neither expiry key present, expiry is parse time plus 5*60*1000 = 300000 ms. Each
        // re-parse of the same JSON therefore pushes that default expiry forward.
        expiresAt = parseTime(raw.optString("expires_at", ""), raw.optLong("expires_at_ms", System.currentTimeMillis() + 5 * 60 * 1000L));

        sourceType = source.optString("type", "openclaw");
        sourceChannel = source.optString("channel", "telegram");
        sourceDeviceId = source.optString("device_id", "");

        velarumRequestId = velarum.optString("request_id", "");
        velarumPayloadHash = velarum.optString("payload_hash", "");

        rail = payment.optString("rail", "");
        network = payment.optString("network", "");
        chainId = payment.optLong("chain_id", 0);
        asset = payment.optString("asset", "");
        tokenContract = payment.optString("token_contract", "");
        // The issuer is the first non-blank key among asset_issuer, issuer and token_issuer.
        // Failing those, tokenContract is used when it begins with "G". firstNonEmpty trims the
        // winner and skips a literal "null".
        assetIssuer = firstNonEmpty(
                payment.optString("asset_issuer", ""),
                payment.optString("issuer", ""),
                payment.optString("token_issuer", ""),
                tokenContract.startsWith("G") ? tokenContract : ""
        );
        // When decimals is absent, USDC (any case) defaults to 6 and every other asset to 7.
        decimals = payment.optInt("decimals", asset.equalsIgnoreCase("USDC") ? 6 : 7);
        amount = payment.optString("amount", "");
        to = payment.optString("to", "");
        memo = payment.optString("memo", "");
        rpcUrl = payment.optString("rpc_url", "");
        // Without an explicit stellar_testnet flag, any network name containing "test" in any case
        // counts as testnet. For example "stellar_testnet" gives true, which then selects the
        // testnet Horizon URL on the next line.
        stellarTestnet = payment.optBoolean("stellar_testnet", network.toLowerCase().contains("test"));
        horizonUrl = stellarHorizonUrl(payment.optString("horizon_url", ""), stellarTestnet);

        // estimated_gas is read only when estimated_fee is absent.
        estimatedFee = risk.optString("estimated_fee", risk.optString("estimated_gas", ""));
        idempotencyKey = raw.optString("idempotency_key", "");
        txHash = raw.optString("tx_hash", "");
        error = raw.optString("error", "");

        displayTitle = display.optString("title", "");
        displaySummary = display.optString("summary", "");
        displayButton = display.optString("button", "");

        merchantName = merchant.optString("name", "");
        merchantWebsite = merchant.optString("website", "");
        merchantCategory = merchant.optString("category", "");
        recipientName = recipient.optString("name", "");

        // The order id comes from "id", falling back to "order_id".
        orderId = order.optString("id", order.optString("order_id", ""));
        orderType = order.optString("type", "");
        orderUrl = normalizePublicUrl(order.optString("url", ""));
        // Candidates are tried in this order: shopping_site_url, website_url, the
        // already-normalized orderUrl, then the raw merchant website. The winner is normalized
        // again, so a local-development merchant URL is rewritten too.
        shoppingSiteUrl = normalizePublicUrl(firstNonEmpty(
                order.optString("shopping_site_url", ""),
                order.optString("website_url", ""),
                orderUrl,
                merchantWebsite
        ));
        restaurantName = orderRestaurant.optString("name", "");
        restaurantCuisine = orderRestaurant.optString("cuisine", "");
        restaurantImageUrl = firstNonEmpty(
                orderRestaurant.optString("image_url", ""),
                orderRestaurant.optString("hero_image_url", "")
        );
        restaurantUrl = normalizePublicUrl(orderRestaurant.optString("url", ""));
        itemSummary = order.optString("item_summary", "");
        orderSubtotalUsd = orderPricing.optString("subtotal_usd", "");
        orderDeliveryFeeUsd = orderPricing.optString("delivery_fee_usd", "");
        orderTotalUsd = orderPricing.optString("total_usd", "");
        // eta_minutes may be a number or a string; String.valueOf turns 25 into "25", and a
        // missing key gives "".
        orderEtaMinutes = String.valueOf(orderRestaurant.opt("eta_minutes") == null ? "" : orderRestaurant.opt("eta_minutes"));
        agentPrompt = agentContext.optString("user_prompt", "");
        agentNote = agentContext.optString("note", "");
        orderItems = readOrderItems(order.optJSONArray("items"));
        warnings = readWarnings(risk.optJSONArray("warnings"));
    }

    static PaymentIntent parse(JSONObject raw) {
        return new PaymentIntent(raw);
    }

    /**
     * Throws if the text is not a JSON object, before any field is read.
     */
    static PaymentIntent parse(String rawJson) throws Exception {
        return parse(new JSONObject(rawJson));
    }

    JSONObject toJson() {
        return raw;
    }

    /**
     * True only once the clock is strictly past expiresAt; at the exact millisecond it is still
     * valid.
     */
    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /**
     * All four must match. rail and network are compared case-sensitively, the asset
     * case-insensitively, and chain_id must equal 8453.
     */
    boolean isBaseUsdc() {
        return rail.equals("evm_erc20")
                && network.equals("base_mainnet")
                && chainId == 8453
                && asset.equalsIgnoreCase("USDC");
    }

    boolean isStellarXlm() {
        return rail.equals("stellar_xlm") && asset.equalsIgnoreCase("XLM");
    }

    /**
     * Matches either the stellar_asset rail or any network name containing "stellar", but never
     * XLM. A stellar_xlm rail carrying a non-XLM asset on a Stellar network therefore lands here.
     */
    boolean isStellarAsset() {
        return (rail.equals("stellar_asset") || network.toLowerCase().contains("stellar")) && !asset.equalsIgnoreCase("XLM");
    }

    /**
     * An explicit display title wins. Otherwise the rail checks run in this order and build a
     * "Send <amount> <asset>" line, with a generic label when none match.
     */
    String title() {
        if (displayTitle.length() > 0) return displayTitle;
        if (isBaseUsdc()) return "Send " + amount + " USDC";
        if (isStellarXlm()) return "Send " + amount + " XLM";
        if (isStellarAsset()) return "Send " + amount + " " + asset;
        return "Payment Request";
    }

    /**
     * The display summary is used first, then the order's item summary, then the requester line
     * from sourceLabel.
     */
    String summary() {
        if (displaySummary.length() > 0) return displaySummary;
        if (itemSummary.length() > 0) return itemSummary;
        return sourceLabel();
    }

    String payButtonLabel() {
        if (displayButton.length() > 0) return displayButton;
        return "Pay";
    }

    /**
     * Any one of order id, restaurant name, item summary or a parsed item is enough to show order
     * details.
     */
    boolean hasOrderDetails() {
        return orderId.length() > 0 || restaurantName.length() > 0 || itemSummary.length() > 0 || !orderItems.isEmpty();
    }

    /**
     * Returns the first item that has an image, otherwise the restaurant image, which may be
     * empty.
     */
    String primaryImageUrl() {
        for (OrderItem item : orderItems) {
            if (item.imageUrl.length() > 0) return item.imageUrl;
        }
        return restaurantImageUrl;
    }

    /**
     * sourceChannel defaults to "telegram" only when the key is absent, so "unknown" appears only
     * for a channel key that is present but empty. An empty device id is replaced by a fixed
     * label.
     */
    String sourceLabel() {
        String channel = sourceChannel.length() == 0 ? "unknown" : sourceChannel;
        String device = sourceDeviceId.length() == 0 ? "OpenClaw" : sourceDeviceId;
        return "Requested by " + device + " via " + channel;
    }

    /**
     * Picks by null only: an empty first object still wins over a populated second one.
     */
    private static JSONObject firstObject(JSONObject first, JSONObject second) {
        if (first != null) return first;
        return second;
    }

    /**
     * Skips null, blank and "null" (any case, after trimming), and returns the winner trimmed. For
     * example, ("  ", " NULL ", " abc ") returns "abc".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && value.trim().length() > 0 && !"null".equalsIgnoreCase(value.trim())) return value.trim();
        }
        return "";
    }

    /**
     * Array entries that are not objects are dropped. name falls back to item_id, then "Item";
     * quantity defaults to 1; each item URL goes through normalizePublicUrl.
     */
    private static List<OrderItem> readOrderItems(JSONArray values) {
        List<OrderItem> out = new ArrayList<>();
        if (values == null) return out;
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null) {
                out.add(new OrderItem(
                        value.optString("name", value.optString("item_id", "Item")),
                        value.optInt("quantity", 1),
                        value.optString("line_total_usd", ""),
                        value.optString("description", ""),
                        value.optString("image_url", ""),
                        normalizePublicUrl(value.optString("url", "")),
                        value.optString("note", "")
                ));
            }
        }
        return out;
    }

    /**
     * Adds one entry per array index, converted to text by optString, so the list length always
     * equals the array length.
     */
    private static List<String> readWarnings(JSONArray values) {
        List<String> out = new ArrayList<>();
        if (values == null) return out;
        for (int i = 0; i < values.length(); i++) {
            out.add(values.optString(i));
        }
        return out;
    }

    /**
     * Any text Instant.parse rejects, as well as empty text, yields the fallback instead of
     * throwing.
     */
    private static long parseTime(String value, long fallback) {
        if (value == null || value.length() == 0) return fallback;
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Only the exact string "pending_user_approval" is aliased; other text passes through
     * unchanged.
     */
    private static String normalizeStatus(String value) {
        if ("pending_user_approval".equals(value)) return STATUS_PENDING;
        return value == null || value.length() == 0 ? STATUS_PENDING : value;
    }

    // Rewrites local development URLs to the public host.
    private static String normalizePublicUrl(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.startsWith("http://localhost:8090")) {
            return "https://orders.example" + value.substring("http://localhost:8090".length());
        }
        if (value.startsWith("http://127.0.0.1:8090")) {
            return "https://orders.example" + value.substring("http://127.0.0.1:8090".length());
        }
        return value;
    }

    /**
     * A non-blank explicit URL wins, trimmed; otherwise the public Stellar Horizon host is chosen
     * by the testnet flag.
     */
    private static String stellarHorizonUrl(String value, boolean testnet) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() > 0) return trimmed;
        return testnet ? "https://horizon-testnet.stellar.org" : "https://horizon.stellar.org";
    }

    /**
     * One line of an order as read by readOrderItems; url is already normalized and quantity
     * defaults to 1.
     */
    static final class OrderItem {
        final String name;
        final int quantity;
        final String lineTotalUsd;
        final String description;
        final String imageUrl;
        final String url;
        final String note;

        OrderItem(String name, int quantity, String lineTotalUsd, String description, String imageUrl, String url, String note) {
            this.name = name;
            this.quantity = quantity;
            this.lineTotalUsd = lineTotalUsd;
            this.description = description;
            this.imageUrl = imageUrl;
            this.url = url;
            this.note = note;
        }
    }
}
