/*
 * End-to-end Robolectric tests that run the app against the relay, EVM and Horizon endpoints
 * reached through Stubs. Before each test a new wallet is restored and paired with the relay. Each
 * test then posts payment requests as the agent and pulls them in with sync. It opens the review
 * dialog through an intent carrying EXTRA_OPEN_PAYMENT_INTENT_ID and checks the dialog text, the
 * status kept by the relay and on-chain balances. The approve and open helpers fix the order post,
 * sync, wait for the inbox row, open the review. The three builders produce the request JSON for
 * the ERC-20, native XLM and Stellar asset rails.
 */
package ai.pridatra.hd;

import static ai.pridatra.hd.Stubs.waitForText;
import static ai.pridatra.hd.Stubs.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.math.BigInteger;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * Rebuilt for every test by pairAWallet; the helpers below read activity and controller.
     */
    private HDWallet wallet;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Pairing must finish before any test posts a request, because postIntent needs the session id
     * the app stored. The notification permission is granted only after pairing, so the permission
     * request made while pairing is still the last one recorded, and later notifications can still
     * be posted.
     */
    @Before
    public void pairAWallet() throws Exception {
        wallet = HDWallet.create();
        controller = Stubs.openWith(wallet);
        activity = controller.get();
        activity.botInput.setText("@pridatra_bot");
        activity.labelInput.setText("test phone");
        activity.relayInput.setText(Stubs.RELAY + "/");
        activity.connectButton.performClick();
        // Blocks while draining the main looper, for at most about 15 seconds, until the relay's
        // reply has shown a session.
        waitForText(activity.pairingStatus, "Paired. Session ds_");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void pairingRegistersTheDeviceStartsTheServiceAndReportsErrors() throws Exception {
        assertTrue(activity.pairingStatus.getText().toString().endsWith("Telegram bot @pridatra_bot"));
        // Pairing alone must start RelayService.
        assertEquals(RelayService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(Stubs.RELAY, PaymentInboxStore.relayUrl(activity));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A fresh activity with a stored pairing starts the service again on launch, without
        // pairing again.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RelayService.class.getName(), shadowOf(reopened).getNextStartedService().getComponent().getClassName());

        // An empty relay address is refused without a network call, so the status is checked
        // straight away.
        activity.relayInput.setText("");
        activity.connectButton.performClick();
        assertEquals("Enter the relay address first.", activity.pairingStatus.getText().toString());
        // The Horizon URL answers HTTP but is not a relay, so pairing against it fails. The app
        // shows the HTTP 404 in the status.
        activity.relayInput.setText(BalanceFetcher.STELLAR_HORIZON_URL);
        activity.connectButton.performClick();
        waitForText(activity.pairingStatus, "HTTP 404");
    }

    @Test
    public void aRequestReachesTheDeviceAsANotificationAndAnInboxRowThatOpensItsReview() throws Exception {
        // Starting the service opens its relay connection. The request posted next should then
        // arrive through it without any sync.
        RelayService service = Robolectric.buildService(RelayService.class).create().startCommand(0, 1).get();
        PaymentIntent posted = Stubs.postIntent(PaymentInboxStore.demoSessionId(activity), xlmRequest(HDWallet.create().stellar.address, "3"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Two notifications are expected: the service's foreground one and the payment request.
        waitUntil(() -> shadowOf(notifications).size() == 2);
        assertEquals(PaymentNotifications.RELAY_FOREGROUND_ID, shadowOf(service).getLastForegroundNotificationId());
        // The payment notification is picked by title because the manager's order of the two is
        // not relied on.
        Notification notification = shadowOf(notifications).getAllNotifications().stream()
                .filter(shown -> "New payment request".equals(shown.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();

        // The notification does not fill the inbox list; a sync is still needed before the row
        // appears.
        activity.syncButton.performClick();
        waitUntil(() -> activity.inbox.getChildCount() == 1);
        assertTrue(Stubs.texts(activity.inbox).startsWith("Send 3 XLM\nRequested by @pridatra_bot via telegram\n3 XLM - pending"));

        // Feeding the notification's own content intent back to the activity must open the same
        // request's review dialog.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(opened);
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send 3 XLM", shadowOf(review).getTitle().toString());
        assertEquals(posted.id, opened.getStringExtra(MainActivity.EXTRA_OPEN_PAYMENT_INTENT_ID));
        // Called directly to close the relay connection that startCommand opened.
        service.onDestroy();
    }

    @Test
    public void theReviewShowsTheOrderAndItsLink() throws Exception {
        // Adds the optional display, merchant, risk and order sections on top of a plain USDC
        // request; each one must show up in the review below.
        JSONObject request = usdcRequest(HDWallet.create().evm.address, "24.5")
                .put("display", new JSONObject().put("button", "Pay 24.50 USDC"))
                .put("merchant", new JSONObject().put("name", "Noodle Bar").put("website", "https://noodles.example"))
                .put("risk", new JSONObject().put("estimated_fee", "0.0001 ETH").put("warnings", new JSONArray().put("First payment to this merchant")))
                .put("order", new JSONObject().put("id", "ord-7")
                        .put("restaurant", new JSONObject().put("name", "Noodle Bar").put("cuisine", "Thai").put("eta_minutes", 30))
                        .put("items", new JSONArray().put(new JSONObject().put("name", "Pad Thai").put("quantity", 2).put("line_total_usd", "19.00").put("note", "mild")))
                        .put("pricing", new JSONObject().put("subtotal_usd", "19.00").put("delivery_fee_usd", "5.50").put("total_usd", "24.50"))
                        .put("agent_context", new JSONObject().put("user_prompt", "order my usual").put("note", "same as last week")));
        PaymentIntent posted = Stubs.postIntent(PaymentInboxStore.demoSessionId(activity), request);
        // Synced directly rather than through syncButton, and the review is opened right after
        // without waiting.
        RelayClient.sync(activity);
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_PAYMENT_INTENT_ID, posted.id));

        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        String shown = Stubs.texts(shadowOf(review).getView());
        // Each fragment is checked on its own, and a failure prints the whole dialog text, so
        // missing or reworded lines are easy to spot.
        for (String part : new String[] {"Amount: 24.5 USDC", "Network: base_mainnet", "Recipient: " + posted.to, "Estimated fee: 0.0001 ETH",
                "Merchant: Noodle Bar", "Warning: First payment to this merchant", "Order: Noodle Bar (Thai)", "2 x Pad Thai  $19.00  (mild)",
                "Delivery fee: $5.50", "Total: $24.50", "ETA: 30 min", "Agent prompt: order my usual", "Agent note: same as last week"}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
        assertEquals("Pay 24.50 USDC", review.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The merchant website link must be the last text in the dialog.
        assertTrue(shown.endsWith("Open https://noodles.example\n"));
    }

    @Test
    public void approvingPaysOnTheChainAndLeavesStatusAndHashOnTheRelay() throws Exception {
        String recipient = HDWallet.create().evm.address;
        // Funds 10^18 wei (1 ETH) for fees and 30,000,000 token units, which is 30 USDC at six
        // decimals.
        Stubs.rpc(BalanceFetcher.BASE_RPC_URL, "stub_fund", wallet.evm.address, "1000000000000000000", null);
        Stubs.rpc(BalanceFetcher.BASE_RPC_URL, "stub_fund", wallet.evm.address, "30000000", BalanceFetcher.BASE_USDC);
        PaymentIntent usdc = approve(usdcRequest(recipient, "24.5"), "Paid. Transaction hash: 0x");
        // 24.5 USDC at six decimals is 24,500,000 units received by the recipient.
        assertEquals(BigInteger.valueOf(24500000), Stubs.tokenBalance(BalanceFetcher.BASE_RPC_URL, BalanceFetcher.BASE_USDC, recipient));
        assertEquals(PaymentIntent.STATUS_BROADCASTED, usdc.status);
        // The shown status, the relay's txHash and the newest history entry must all carry the
        // same hash, and the entry's source_id is the intent id.
        assertEquals(activity.inboxStatus.getText().toString(), "Paid. Transaction hash: " + usdc.txHash);
        assertEquals(usdc.txHash, TransactionHistoryStore.list(activity).get(0).getString("tx_hash"));
        assertEquals(usdc.id, TransactionHistoryStore.list(activity).get(0).getString("source_id"));

        String stellarRecipient = HDWallet.create().stellar.address;
        // Funds 50 XLM before the native Stellar request of 3 XLM.
        Stubs.fundXlm(Stubs.HORIZON_TESTNET, wallet.stellar.address, "50");
        PaymentIntent xlm = approve(xlmRequest(stellarRecipient, "3"), "Paid.");
        // Horizon reports balances with seven decimals, so 3 XLM reads "3.0000000".
        assertEquals("3.0000000", Stubs.stellarBalance(Stubs.HORIZON_TESTNET, stellarRecipient, "native"));
        assertEquals(PaymentIntent.STATUS_BROADCASTED, xlm.status);

        // Only 30 - 24.5 = 5.5 USDC is left, so 100 USDC fails. The transfer error is shown, and
        // the relay records the request as failed.
        PaymentIntent unfunded = approve(usdcRequest(recipient, "100"), "transfer amount exceeds balance");
        assertEquals(PaymentIntent.STATUS_FAILED, unfunded.status);
    }

    @Test
    public void rejectingAndExpiryLeaveTheirStatusAndMoveNoFunds() throws Exception {
        String recipient = HDWallet.create().stellar.address;
        Stubs.fundXlm(Stubs.HORIZON_TESTNET, wallet.stellar.address, "50");
        // expires_at is one second in the past, so approving reports the expiry and sends nothing;
        // the 50 XLM balance is unchanged.
        PaymentIntent expired = approve(xlmRequest(recipient, "2").put("expires_at", Instant.now().minusSeconds(1).toString()), "expired");
        assertEquals(PaymentIntent.STATUS_EXPIRED, expired.status);
        assertEquals("50.0000000", Stubs.stellarBalance(Stubs.HORIZON_TESTNET, wallet.stellar.address, "native"));

        PaymentIntent posted = Stubs.postIntent(PaymentInboxStore.demoSessionId(activity), xlmRequest(recipient, "2"));
        // The negative button rejects. The relay must then report STATUS_REJECTED, and no XLM
        // leaves the wallet.
        open(posted).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForText(activity.inboxStatus, "Payment request rejected.");
        assertEquals(PaymentIntent.STATUS_REJECTED, RelayClient.fetchIntent(activity, posted.id).status);
        assertEquals("50.0000000", Stubs.stellarBalance(Stubs.HORIZON_TESTNET, wallet.stellar.address, "native"));
    }

    @Test
    public void approvingAStellarAssetRequestPaysTheAssetOnlyToATrustingRecipient() throws Exception {
        String issuer = HDWallet.create().stellar.address;
        String recipient = HDWallet.create().stellar.address;
        String untrusting = HDWallet.create().stellar.address;
        // Every account gets 20 XLM, including the issuer and the account without a matching
        // trustline.
        for (String account : new String[] {issuer, wallet.stellar.address, recipient, untrusting}) Stubs.fundXlm(Stubs.HORIZON_TESTNET, account, "20");
        // The loop covers asset codes of four and of eight characters, with the same amounts for
        // each.
        for (String code : new String[] {"USDC", "PRIDATRA"}) {
            // The wallet holds 100 of the asset and the recipient trusts it with 0. Paying 12.5
            // leaves 12.5 and 87.5.
            Stubs.trustline(Stubs.HORIZON_TESTNET, wallet.stellar.address, code, issuer, "100");
            Stubs.trustline(Stubs.HORIZON_TESTNET, recipient, code, issuer, "0");
            PaymentIntent paid = approve(assetRequest(recipient, code, issuer, "12.5"), "Paid.");
            assertEquals(PaymentIntent.STATUS_BROADCASTED, paid.status);
            assertEquals("12.5000000", Stubs.stellarBalance(Stubs.HORIZON_TESTNET, recipient, code));
            assertEquals("87.5000000", Stubs.stellarBalance(Stubs.HORIZON_TESTNET, wallet.stellar.address, code));
        }

        // This account trusts lowercase "usdc", while the request names "USDC", so the payment is
        // refused. The relay keeps the exact error text checked below.
        Stubs.trustline(Stubs.HORIZON_TESTNET, untrusting, "usdc", issuer, "0");
        PaymentIntent refused = approve(assetRequest(untrusting, "USDC", issuer, "1"), "does not have a trustline");
        assertEquals(PaymentIntent.STATUS_FAILED, refused.status);
        assertEquals("Recipient Stellar account does not have a trustline for USDC:" + issuer
                + ". Ask the recipient to add the trustline before sending.", refused.error);
    }

    /**
     * Posts the request as the agent, approves it in the app and returns it as the relay then has it.
     */
    private PaymentIntent approve(JSONObject request, String expected) throws Exception {
        // The waited-for text comes from the app, but the returned intent is fetched again from
        // the relay, so status, txHash and error are the relay's.
        PaymentIntent posted = Stubs.postIntent(PaymentInboxStore.demoSessionId(activity), request);
        // Cleared so waitForText cannot match text left over from an earlier approval in the same
        // test.
        activity.inboxStatus.setText("");
        open(posted).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForText(activity.inboxStatus, expected);
        return RelayClient.fetchIntent(activity, posted.id);
    }

    /**
     * Syncs, waits until the request is stored locally, then opens it the way a notification tap
     * would. It returns the review dialog that this produces.
     */
    private AlertDialog open(PaymentIntent posted) throws Exception {
        activity.syncButton.performClick();
        waitUntil(() -> PaymentInboxStore.find(activity, posted.id) != null);
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_PAYMENT_INTENT_ID, posted.id));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The builders omit session_id; Stubs.postIntent adds it when posting.
     */
    static JSONObject usdcRequest(String to, String amount) throws Exception {
        return new JSONObject().put("payment", new JSONObject().put("rail", "evm_erc20").put("network", "base_mainnet").put("chain_id", 8453)
                .put("asset", "USDC").put("amount", amount).put("to", to).put("rpc_url", BalanceFetcher.BASE_RPC_URL));
    }

    static JSONObject assetRequest(String to, String code, String issuer, String amount) throws Exception {
        return new JSONObject().put("payment", new JSONObject().put("rail", "stellar_asset").put("network", "stellar_testnet").put("asset", code)
                .put("asset_issuer", issuer).put("amount", amount).put("to", to).put("horizon_url", Stubs.HORIZON_TESTNET));
    }

    static JSONObject xlmRequest(String to, String amount) throws Exception {
        return new JSONObject().put("payment", new JSONObject().put("rail", "stellar_xlm").put("network", "stellar_testnet")
                .put("asset", "XLM").put("amount", amount).put("to", to).put("horizon_url", Stubs.HORIZON_TESTNET));
    }
}
