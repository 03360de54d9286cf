/*
 * Builds the wallet screen in code and runs it. The setup section shows until a wallet exists;
 * after that, the wallet section shows addresses, cached balances, a send form, history, relay
 * pairing and the payment-request inbox. Each button handler reads the current wallet and form
 * values on the main thread. It then passes the network or storage work to inBackground, which
 * runs it on one background thread and posts back a re-render and a status message. Everything the
 * screen shows comes from BalanceStore, TransactionHistoryStore and PaymentInboxStore through
 * render, so each action ends by redrawing from those stores.
 */
package ai.pridatra.hd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's one screen, built in code: the wallet and its addresses, balances, sends, history,
 * the relay pairing and the inbox of payment requests with their review. Network work runs on a
 * background thread and posts its result back to the main thread.
 */
public final class MainActivity extends Activity {
    /**
     * Intent extra that names a stored payment request to open for review; both onCreate and
     * onNewIntent read it.
     */
    static final String EXTRA_OPEN_PAYMENT_INTENT_ID = "ai.pridatra.hd.OPEN_PAYMENT_INTENT_ID";
    private static final String PREFS = "pridatra_wallet";
    /**
     * Preference key that holds the recovery phrase; onCreate rebuilds the wallet from it on every
     * start.
     */
    private static final String KEY_MNEMONIC = "mnemonic";
    /**
     * Parallel with BALANCE_NAMES: index i picks the cached asset, and BALANCE_NAMES[i] is its
     * label when the cache has no name.
     */
    private static final String[] BALANCE_KEYS = {"eth", "base_eth", "polygon_matic", "base_usdc", "sol", "xlm"};
    private static final String[] BALANCE_NAMES = {"Ethereum ETH", "Base ETH", "Polygon MATIC", "Base USDC", "Solana", "Stellar"};
    // What Send offers, by BalanceStore key. SOL has no transfer code.
    private static final String[] SEND_KEYS = {"eth", "base_eth", "polygon_matic", "base_usdc", "xlm"};
    /**
     * SEND_NETWORKS and SEND_SYMBOLS line up index by index with SEND_KEYS, and the spinner
     * position indexes all three, so all three must keep the same length and order.
     */
    private static final String[] SEND_NETWORKS = {"Ethereum", "Base", "Polygon", "Base", "Stellar"};
    private static final String[] SEND_SYMBOLS = {"ETH", "ETH", "MATIC", "USDC", "XLM"};

    /**
     * A single thread runs tasks in the order they were submitted, so two quick taps such as Send
     * then Refresh never run at the same time.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, where views can be updated.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null until a wallet is created, restored or loaded from preferences; render chooses which
     * section to show from it.
     */
    HDWallet wallet;
    LinearLayout setupSection;
    LinearLayout walletSection;
    LinearLayout inbox;
    TextView walletMessage;
    TextView addresses;
    TextView balances;
    TextView sendResult;
    TextView history;
    TextView pairingStatus;
    TextView inboxStatus;
    EditText mnemonicInput;
    EditText recipientInput;
    EditText amountInput;
    EditText relayInput;
    EditText botInput;
    EditText labelInput;
    Spinner sendAsset;
    Button createButton;
    Button restoreButton;
    Button replaceButton;
    Button refreshButton;
    Button sendButton;
    Button connectButton;
    Button syncButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = column();
        root.setPadding(32, 16, 32, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        setupSection = column();
        root.addView(setupSection);
        header(setupSection, "Set up your wallet");
        createButton = button(setupSection, "Create new wallet", v -> createWallet());
        mnemonicInput = input(setupSection, "Recovery phrase (12 words)");
        restoreButton = button(setupSection, "Restore wallet", v -> restoreWallet());
        walletMessage = text(setupSection, "");

        walletSection = column();
        root.addView(walletSection);
        header(walletSection, "Wallet");
        addresses = text(walletSection, "");
        // Only shows the setup section again; the current wallet stays in use until a create or
        // restore succeeds.
        replaceButton = button(walletSection, "Replace wallet", v -> setupSection.setVisibility(View.VISIBLE));

        header(walletSection, "Balances");
        balances = text(walletSection, "");
        refreshButton = button(walletSection, "Refresh", v -> refreshBalances());

        header(walletSection, "Send");
        sendAsset = new Spinner(this);
        String[] choices = new String[SEND_KEYS.length];
        // Labels are built from the same index as SEND_KEYS, e.g. index 3 gives "Base USDC", so
        // the selected position maps straight back to a key.
        for (int i = 0; i < choices.length; i++) choices[i] = SEND_NETWORKS[i] + " " + SEND_SYMBOLS[i];
        sendAsset.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, choices));
        walletSection.addView(sendAsset);
        recipientInput = input(walletSection, "Recipient address");
        amountInput = input(walletSection, "Amount");
        sendButton = button(walletSection, "Send", v -> send());
        sendResult = text(walletSection, "");

        header(walletSection, "History");
        history = text(walletSection, "");

        header(walletSection, "Relay");
        relayInput = input(walletSection, "Relay address");
        // Prefilled from the stored settings so a returning user sees the relay and bot they
        // paired with.
        relayInput.setText(PaymentInboxStore.relayUrl(this));
        botInput = input(walletSection, "Telegram bot");
        botInput.setText(PaymentInboxStore.telegramBot(this));
        labelInput = input(walletSection, "Label for this device");
        connectButton = button(walletSection, "Connect", v -> connectRelay());
        pairingStatus = text(walletSection, "");

        header(walletSection, "Payment requests");
        syncButton = button(walletSection, "Sync", v -> syncInbox());
        inboxStatus = text(walletSection, "");
        inbox = column();
        walletSection.addView(inbox);

        String mnemonic = prefs().getString(KEY_MNEMONIC, "");
        // An empty stored phrase means no wallet yet. Phrases are saved only by useWallet, after
        // create or fromMnemonic produced them, so a stored phrase has already passed validation.
        if (mnemonic.length() > 0) wallet = HDWallet.fromMnemonic(mnemonic);
        render();
        // Pairing needs both a relay address and a session id. Only then does launch start the
        // foreground relay service and sync the inbox.
        if (wallet != null && isPaired()) {
            pairingStatus.setText(pairingText(PaymentInboxStore.demoSessionId(this)));
            startRelayService();
            syncInbox();
        }
        // A launch intent that carries EXTRA_OPEN_PAYMENT_INTENT_ID opens that request's review
        // after the screen is built.
        openRequestedIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        setIntent(intent);
        openRequestedIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The executor takes no new work after this; tasks already queued still run.
        background.shutdown();
        super.onDestroy();
    }

    private void createWallet() {
        HDWallet created = HDWallet.create();
        // The new wallet is saved before the phrase dialog appears, so dismissing the dialog does
        // not lose it.
        useWallet(created);
        new AlertDialog.Builder(this)
                .setTitle("Write down your recovery phrase")
                .setMessage(created.mnemonic + "\n\nIt is shown only this once. Anyone with these words controls your funds.")
                .setPositiveButton("I wrote it down", null)
                .show();
    }

    private void restoreWallet() {
        try {
            // fromMnemonic trims, lower-cases and collapses whitespace, so extra spaces or
            // capitals in the input still restore; the field is cleared only on success.
            useWallet(HDWallet.fromMnemonic(mnemonicInput.getText().toString()));
            mnemonicInput.setText("");
        } catch (IllegalArgumentException e) {
            walletMessage.setText(e.getMessage());
        }
    }

    /**
     * A wallet that replaces another clears the other's cached balances.
     */
    private void useWallet(HDWallet next) {
        if (wallet != null) BalanceStore.clear(this);
        prefs().edit().putString(KEY_MNEMONIC, next.mnemonic).apply();
        wallet = next;
        walletMessage.setText("");
        render();
    }

    private void refreshBalances() {
        // The wallet is read here on the main thread, so the task uses the wallet that was current
        // at the tap even if it is replaced meanwhile.
        HDWallet current = wallet;
        inBackground(() -> {
            // Returns null, so no message is set; render then redraws the balances text from the
            // newly saved cache.
            BalanceStore.save(this, BalanceFetcher.fetch(current));
            return null;
        }, balances);
    }

    private void send() {
        int choice = sendAsset.getSelectedItemPosition();
        String to = recipientInput.getText().toString().trim();
        // Inputs are read before the task is queued, so the task sends exactly what was on screen
        // at the tap.
        String amount = amountInput.getText().toString().trim();
        HDWallet current = wallet;
        inBackground(() -> {
            // Example: choice 3 with amount "10" gives the title "Send 10 USDC".
            String title = "Send " + amount + " " + SEND_SYMBOLS[choice];
            String hash;
            try {
                hash = transfer(current, SEND_KEYS[choice], to, amount);
            } catch (Exception e) {
                // A failed send is still recorded, with an empty hash, and then rethrown so
                // inBackground shows its message in sendResult.
                TransactionHistoryStore.record(this, null, title, SEND_SYMBOLS[choice], amount, SEND_NETWORKS[choice], to, PaymentIntent.STATUS_FAILED, "");
                throw e;
            }
            TransactionHistoryStore.record(this, null, title, SEND_SYMBOLS[choice], amount, SEND_NETWORKS[choice], to, PaymentIntent.STATUS_BROADCASTED, hash);
            return "Sent. Transaction hash: " + hash;
        }, sendResult);
    }

    /**
     * Maps a send key to a chain call. The EVM keys use the evm private key with chain ids 1, 8453
     * and 137. Base USDC goes through the token contract with 6 decimals. Any other key falls to
     * the Stellar branch, which with the current SEND_KEYS is only "xlm"; that branch passes false
     * in the place where pay passes intent.stellarTestnet.
     */
    private static String transfer(HDWallet wallet, String key, String to, String amount) throws Exception {
        switch (key) {
            case "eth":
                return EvmTransfer.sendNative(BalanceFetcher.ETHEREUM_RPC_URL, 1, wallet.evm.privateKey, to, amount);
            case "base_eth":
                return EvmTransfer.sendNative(BalanceFetcher.BASE_RPC_URL, 8453, wallet.evm.privateKey, to, amount);
            case "polygon_matic":
                return EvmTransfer.sendNative(BalanceFetcher.POLYGON_RPC_URL, 137, wallet.evm.privateKey, to, amount);
            case "base_usdc":
                return EvmTransfer.sendErc20(BalanceFetcher.BASE_RPC_URL, 8453, wallet.evm.privateKey, BalanceFetcher.BASE_USDC, to, amount, 6);
            default:
                return StellarTransfer.sendXlm(BalanceFetcher.STELLAR_HORIZON_URL, false, wallet.stellar.privateKey, wallet.stellar.publicKey, to, amount);
        }
    }

    private void connectRelay() {
        String relay = relayInput.getText().toString().trim();
        String bot = botInput.getText().toString().trim();
        String label = labelInput.getText().toString().trim();
        // Without a relay address nothing is saved or sent.
        if (relay.length() == 0) {
            pairingStatus.setText("Enter the relay address first.");
            return;
        }
        // The notification permission is requested but not awaited; pairing continues whatever the
        // user answers.
        if (!PaymentNotifications.hasNotificationPermission(this)) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        // Trailing slashes are stripped on save, before the background task starts.
        PaymentInboxStore.setRelayUrl(this, relay);
        HDWallet current = wallet;
        inBackground(() -> {
            // Registers this device first, then creates a session carrying the Stellar and EVM
            // addresses. The service start is posted to the main thread before the pairing text is
            // returned.
            RelayClient.register(this);
            JSONObject session = RelayClient.createDemoSession(this, label, bot, current.stellar.address, current.evm.address);
            main.post(this::startRelayService);
            // A reply without session_id shows as an empty session in the pairing text.
            return pairingText(session.optString("session_id", ""));
        }, pairingStatus);
    }

    private String pairingText(String sessionId) {
        return "Paired. Session " + sessionId + ", Telegram bot " + PaymentInboxStore.telegramBot(this);
    }

    private boolean isPaired() {
        // Both values come from PaymentInboxStore, where an empty string means unset.
        return PaymentInboxStore.relayUrl(this).length() > 0 && PaymentInboxStore.demoSessionId(this).length() > 0;
    }

    private void startRelayService() {
        startForegroundService(new Intent(this, RelayService.class));
    }

    private void syncInbox() {
        inBackground(() -> {
            // Returns null, so inboxStatus keeps its text, and render rebuilds the inbox rows from
            // the store once sync finishes.
            RelayClient.sync(this);
            return null;
        }, inboxStatus);
    }

    private void openRequestedIntent(Intent launch) {
        String intentId = launch == null ? null : launch.getStringExtra(EXTRA_OPEN_PAYMENT_INTENT_ID);
        // Ignored when there is no wallet, since paying from the review needs its keys.
        if (intentId != null && wallet != null) openReview(intentId);
    }

    private void openReview(String intentId) {
        PaymentIntent intent;
        try {
            // A store read that throws is treated the same as an id that is not found.
            intent = PaymentInboxStore.find(this, intentId);
        } catch (Exception e) {
            intent = null;
        }
        if (intent == null) {
            inboxStatus.setText("Payment request " + intentId + " is not in the inbox.");
            return;
        }
        // Final copy so the dialog and link listeners below can capture it.
        PaymentIntent request = intent;
        LinearLayout body = column();
        body.setPadding(48, 16, 48, 16);
        text(body, reviewText(request));
        // The picture loads on its own thread after the dialog is built; if loading fails, the
        // view stays empty.
        if (request.primaryImageUrl().length() > 0) {
            ImageView image = new ImageView(this);
            body.addView(image);
            loadImage(request.primaryImageUrl(), image);
        }
        if (request.shoppingSiteUrl.length() > 0) {
            TextView link = text(body, "Open " + request.shoppingSiteUrl);
            link.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(request.shoppingSiteUrl))));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(request.title()).setView(scroll);
        // Only a pending request gets Pay and Reject; any other status shows a read-only review
        // with Close only.
        if (PaymentIntent.STATUS_PENDING.equals(request.status)) {
            dialog.setPositiveButton(request.payButtonLabel(), (d, which) -> approve(request))
                    .setNegativeButton("Reject", (d, which) -> reject(request));
        }
        dialog.setNeutralButton("Close", null).show();
    }

    private static String reviewText(PaymentIntent intent) {
        StringBuilder out = new StringBuilder(intent.summary());
        line(out, "", intent.sourceLabel());
        // Amount and asset are joined before the blank check, e.g. "5" and "XLM" give "Amount: 5
        // XLM", while two empty strings give " " and the line is dropped.
        line(out, "Amount: ", intent.amount + " " + intent.asset);
        line(out, "Network: ", intent.network);
        line(out, "Recipient: ", intent.to);
        line(out, "Recipient name: ", intent.recipientName);
        line(out, "Estimated fee: ", intent.estimatedFee);
        line(out, "Merchant: ", intent.merchantName);
        for (String warning : intent.warnings) line(out, "Warning: ", warning);
        if (intent.hasOrderDetails()) {
            // Cuisine is added in parentheses only when set, giving e.g. "Name (Italian)".
            line(out, "Order: ", intent.restaurantName + (intent.restaurantCuisine.length() > 0 ? " (" + intent.restaurantCuisine + ")" : ""));
            for (PaymentIntent.OrderItem item : intent.orderItems) {
                // Each item becomes a line like "2 x Soup  $9.00", with its note in parentheses
                // when the note is not empty.
                line(out, "  ", item.quantity + " x " + item.name + "  $" + item.lineTotalUsd + (item.note.length() > 0 ? "  (" + item.note + ")" : ""));
            }
            line(out, "Subtotal: $", intent.orderSubtotalUsd);
            line(out, "Delivery fee: $", intent.orderDeliveryFeeUsd);
            line(out, "Total: $", intent.orderTotalUsd);
            // The " min" suffix is added only when minutes are present, so an empty ETA stays
            // blank and is dropped.
            line(out, "ETA: ", intent.orderEtaMinutes.length() > 0 ? intent.orderEtaMinutes + " min" : "");
            line(out, "Agent prompt: ", intent.agentPrompt);
            line(out, "Agent note: ", intent.agentNote);
        }
        line(out, "Status: ", intent.status);
        line(out, "Transaction hash: ", intent.txHash);
        line(out, "Error: ", intent.error);
        return out.toString();
    }

    private static void line(StringBuilder out, String label, String value) {
        // Skips null or blank values, so fields a request lacks add no line at all.
        if (value != null && value.trim().length() > 0) out.append('\n').append(label).append(value);
    }

    private void loadImage(String url, ImageView image) {
        // Runs on its own thread rather than the single background executor, so a slow download
        // does not delay queued payment work.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data it cannot decode, and that null is set on the
                // view as is.
                main.post(() -> image.setImageBitmap(bitmap));
            } catch (Exception ignored) {
                // The review stays usable without its picture.
            }
        }).start();
    }

    private void approve(PaymentIntent intent) {
        HDWallet current = wallet;
        inBackground(() -> {
            // Expiry is checked just before paying. An expired request is reported to the relay as
            // EXPIRED and nothing is sent.
            if (intent.isExpired()) {
                RelayClient.updateStatus(this, intent, PaymentIntent.STATUS_EXPIRED, null, "Payment request expired");
                return "Payment request expired before approval.";
            }
            // Each progress callback from the transfer reports SIGNED to the relay; the message
            // text is not used.
            TransactionProgress progress = message -> RelayClient.updateStatus(this, intent, PaymentIntent.STATUS_SIGNED, null, null);
            String hash;
            try {
                hash = pay(intent, current, progress);
            } catch (Exception e) {
                // On failure the attempt goes into history, the relay gets FAILED with the error
                // text, and the exception is rethrown so inboxStatus shows it.
                record(intent, PaymentIntent.STATUS_FAILED, "");
                RelayClient.updateStatus(this, intent, PaymentIntent.STATUS_FAILED, null, errorText(e));
                throw e;
            }
            // History is written before the relay update, so if the relay call throws after the
            // broadcast, the hash is still kept locally.
            record(intent, PaymentIntent.STATUS_BROADCASTED, hash);
            RelayClient.updateStatus(this, intent, PaymentIntent.STATUS_BROADCASTED, hash, null);
            return "Paid. Transaction hash: " + hash;
        }, inboxStatus);
    }

    /**
     * Picks the transfer from the first of isBaseUsdc, isStellarXlm and isStellarAsset that holds;
     * anything else throws. Base USDC falls back to the built-in RPC address and token contract
     * when the request leaves them empty.
     */
    private static String pay(PaymentIntent intent, HDWallet wallet, TransactionProgress progress) throws Exception {
        if (intent.isBaseUsdc()) {
            String rpcUrl = intent.rpcUrl.length() > 0 ? intent.rpcUrl : BalanceFetcher.BASE_RPC_URL;
            String token = intent.tokenContract.length() > 0 ? intent.tokenContract : BalanceFetcher.BASE_USDC;
            return EvmTransfer.sendErc20(rpcUrl, intent.chainId, wallet.evm.privateKey, token, intent.to, intent.amount, intent.decimals, progress);
        }
        if (intent.isStellarXlm()) {
            return StellarTransfer.sendXlm(intent.horizonUrl, intent.stellarTestnet, wallet.stellar.privateKey, wallet.stellar.publicKey, intent.to, intent.amount, progress);
        }
        if (intent.isStellarAsset()) {
            return StellarTransfer.sendAsset(intent.horizonUrl, intent.stellarTestnet, wallet.stellar.privateKey, wallet.stellar.publicKey,
                    intent.to, intent.asset, intent.assetIssuer, intent.amount, progress);
        }
        throw new IllegalStateException("This app cannot pay " + intent.asset + " on " + intent.network + ".");
    }

    /**
     * Links the history entry to the request id, unlike manual sends, which pass null.
     */
    private void record(PaymentIntent intent, String status, String hash) throws Exception {
        TransactionHistoryStore.record(this, intent.id, intent.title(), intent.asset, intent.amount, intent.network, intent.to, status, hash);
    }

    private void reject(PaymentIntent intent) {
        inBackground(() -> {
            // Rejecting only updates the status; no history entry is written.
            RelayClient.updateStatus(this, intent, PaymentIntent.STATUS_REJECTED, null, null);
            return "Payment request rejected.";
        }, inboxStatus);
    }

    /**
     * Redraws from stored state and runs after every background task, so the screen reflects the
     * stores and not values held in memory.
     */
    private void render() {
        boolean hasWallet = wallet != null;
        setupSection.setVisibility(hasWallet ? View.GONE : View.VISIBLE);
        walletSection.setVisibility(hasWallet ? View.VISIBLE : View.GONE);
        // Without a wallet only the setup section shows, and no store is read.
        if (!hasWallet) return;
        addresses.setText("EVM: " + wallet.evm.address + "\nSolana: " + wallet.solana.address + "\nStellar: " + wallet.stellar.address);

        JSONObject cached = BalanceStore.cached(this);
        StringBuilder out = new StringBuilder("Updated: " + BalanceStore.updatedAt(cached));
        for (int i = 0; i < BALANCE_KEYS.length; i++) {
            JSONObject asset = BalanceStore.asset(cached, BALANCE_KEYS[i]);
            // Each row uses the cached name, balance and symbol, falling back to BALANCE_NAMES and
            // "--"; an error is shown instead of a status when both exist.
            out.append('\n').append(asset.optString("name", BALANCE_NAMES[i])).append(": ")
                    .append(asset.optString("balance", "--")).append(' ').append(asset.optString("symbol", ""));
            if (asset.has("error")) out.append(" (error: ").append(asset.optString("error")).append(')');
            else if (asset.has("status")) out.append(" (").append(asset.optString("status")).append(')');
        }
        balances.setText(out);

        // Old rows are removed first so repeated renders do not duplicate them.
        inbox.removeAllViews();
        try {
            StringBuilder items = new StringBuilder();
            for (JSONObject item : TransactionHistoryStore.list(this)) {
                items.append(item.optString("title")).append(": ").append(item.optString("amount")).append(' ')
                        .append(item.optString("asset")).append(" on ").append(item.optString("network"))
                        .append("\nTo ").append(item.optString("to")).append("\nStatus: ").append(item.optString("status"))
                        .append("\nHash: ").append(item.optString("tx_hash")).append("\n\n");
            }
            // trim drops the blank lines left after the last entry.
            history.setText(items.length() == 0 ? "No transfers yet." : items.toString().trim());
            for (PaymentIntent intent : PaymentInboxStore.list(this)) {
                TextView row = text(inbox, intent.title() + "\n" + intent.summary() + "\n" + intent.amount + " " + intent.asset + " - " + intent.status);
                row.setPadding(0, 16, 0, 16);
                // Tapping a row looks the request up again by id, so the review shows the version
                // stored at tap time.
                row.setOnClickListener(v -> openReview(intent.id));
            }
        } catch (Exception e) {
            // If reading either store throws, its message goes in the history area and the inbox
            // rows are not rebuilt.
            history.setText(e.getMessage());
        }
    }

    private interface Work {
        /**
         * Returns the message to show, or null to show none.
         */
        String run() throws Exception;
    }

    /**
     * Runs the work off the main thread, then shows its message, or the error it raised, in
     * result, and renders the screen again from the stores.
     */
    private void inBackground(Work work, TextView result) {
        // Tasks run one at a time on the shared executor; the message is decided there and applied
        // on the main thread.
        background.execute(() -> {
            String message;
            try {
                message = work.run();
            } catch (Exception e) {
                // Exceptions from the work become the shown message instead of escaping the
                // executor thread.
                message = errorText(e);
            }
            String shown = message;
            main.post(() -> {
                // render runs first, so for Refresh an error message overwrites the balances text
                // that render just drew.
                render();
                if (shown != null) result.setText(shown);
            });
        });
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    private static String errorText(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private SharedPreferences prefs() {
        // MODE_PRIVATE limits the preferences file to this app.
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private void header(LinearLayout parent, String title) {
        TextView view = text(parent, title);
        view.setTextSize(20);
        view.setPadding(0, 32, 0, 8);
    }

    private EditText input(LinearLayout parent, String hint) {
        EditText view = new EditText(this);
        view.setHint(hint);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener listener) {
        Button view = new Button(this);
        view.setText(label);
        view.setOnClickListener(listener);
        parent.addView(view);
        return view;
    }
}
