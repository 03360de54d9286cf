/*
 * Robolectric tests of MainActivity's wallet screen: creating a wallet and showing its phrase,
 * restoring and replacing a wallet, refreshing balances on every chain, and sending coins and
 * tokens. Each test funds fresh addresses through Stubs first and then drives the UI. The private
 * send helper fills the send form, clicks send and waits for the expected result text.
 */
package ai.pridatra.hd;

import static ai.pridatra.hd.Stubs.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WalletScreenTest {
    private static final String USDC = BalanceFetcher.BASE_USDC;

    @Test
    public void createsAWalletShowsItsPhraseOnceAndLoadsItAgain() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh install shows the setup section.
        assertEquals(View.VISIBLE, first.setupSection.getVisibility());
        first.createButton.performClick();

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        String mnemonic = first.wallet.mnemonic;
        // Creating shows the twelve-word phrase at the start of the dialog message, and the
        // addresses view lists the new Stellar address.
        assertEquals(12, mnemonic.split(" ").length);
        assertTrue(shadowOf(shown).getMessage().toString().startsWith(mnemonic));
        assertTrue(first.addresses.getText().toString().contains(first.wallet.stellar.address));

        // A second activity in the same test finds the stored wallet, hides setup and shows
        // identical address text.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, later.setupSection.getVisibility());
        assertEquals(first.addresses.getText().toString(), later.addresses.getText().toString());
        // The latest dialog is still the first one, so reopening did not show the phrase a second
        // time.
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restoreRefusesAWrongPhraseAndReplacingTheWalletClearsBalances() {
        MainActivity activity = Stubs.openWith(HDWallet.create()).get();
        BalanceStore.save(activity, BalanceStore.cached(activity));
        activity.replaceButton.performClick();
        // This phrase fails its checksum, so restore reports the invalid phrase.
        activity.mnemonicInput.setText("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon");
        activity.restoreButton.performClick();
        assertTrue(activity.walletMessage.getText().toString().startsWith("Invalid recovery phrase"));

        activity.mnemonicInput.setText("illness spike retreat truth genius clock brain pass fit cave bargain toe");
        activity.restoreButton.performClick();
        assertTrue(activity.addresses.getText().toString().contains("0x6b30c7d7657A83141186Cd8c155CDB90C8750371"));
        assertEquals(View.GONE, activity.setupSection.getVisibility());
        assertEquals(0, activity.getSharedPreferences("pridatra_balance_store", 0).getAll().size());
    }

    @Test
    public void refreshShowsTheBalanceOfEveryAsset() throws Exception {
        HDWallet wallet = HDWallet.create();
        // 1234567891234567891 wei is shown as 1.23456789 ETH, while 2e18 and 3e18 wei show as 2
        // and 3 with no fraction.
        Stubs.rpc(BalanceFetcher.ETHEREUM_RPC_URL, "stub_fund", wallet.evm.address, "1234567891234567891", null);
        Stubs.rpc(BalanceFetcher.BASE_RPC_URL, "stub_fund", wallet.evm.address, "2000000000000000000", null);
        Stubs.rpc(BalanceFetcher.POLYGON_RPC_URL, "stub_fund", wallet.evm.address, "3000000000000000000", null);
        // 2,500,000 token units show as 2.5 USDC, that is six decimals.
        Stubs.rpc(BalanceFetcher.BASE_RPC_URL, "stub_fund", wallet.evm.address, "2500000", USDC);
        // 1,500,000,000 lamports are expected to show as 1.5 SOL.
        Stubs.rpc(BalanceFetcher.SOLANA_RPC_URL, "requestAirdrop", wallet.solana.address, 1500000000L);
        Stubs.fundXlm(BalanceFetcher.STELLAR_HORIZON_URL, wallet.stellar.address, "42.5");
        MainActivity activity = Stubs.openWith(wallet).get();

        activity.refreshButton.performClick();
        // Only the Solana line is waited on; the other lines must already be there when it
        // appears.
        waitForText(activity.balances, "Solana: 1.5 SOL (ok)");
        String shown = activity.balances.getText().toString();
        assertTrue(shown, shown.contains("Ethereum ETH: 1.23456789 ETH (ok)"));
        assertTrue(shown, shown.contains("Base ETH: 2 ETH (ok)"));
        assertTrue(shown, shown.contains("Polygon MATIC: 3 MATIC (ok)"));
        assertTrue(shown, shown.contains("Base USDC: 2.5 USDC (ok)"));
        assertTrue(shown, shown.contains("Stellar: 42.5 XLM (ok)"));
        // The cache keeps the Base USDC balance under the key "base_usdc" as the same 2.5 string.
        assertEquals("2.5", BalanceStore.asset(BalanceStore.cached(activity), "base_usdc").getString("balance"));
    }

    @Test
    public void sendsCoinsAndTokensAndShowsTheErrorsTheTransfersRaise() throws Exception {
        HDWallet wallet = HDWallet.create();
        String recipient = HDWallet.create().evm.address;
        Stubs.rpc(BalanceFetcher.POLYGON_RPC_URL, "stub_fund", wallet.evm.address, "1000000000000000000", null);
        Stubs.rpc(BalanceFetcher.BASE_RPC_URL, "stub_fund", wallet.evm.address, "1000000000000000000", null);
        Stubs.rpc(BalanceFetcher.BASE_RPC_URL, "stub_fund", wallet.evm.address, "5000000", USDC);
        Stubs.fundXlm(BalanceFetcher.STELLAR_HORIZON_URL, wallet.stellar.address, "100");
        MainActivity activity = Stubs.openWith(wallet).get();

        // Spinner position 2 sends on Polygon, 3 sends Base USDC and 4 sends XLM. Position 0 is an
        // asset this wallet was never funded for.
        send(activity, 2, recipient, "0.25", "Sent. Transaction hash: 0x");
        // 0.25 of 10^18 wei is 250000000000000000.
        assertEquals(new BigInteger("250000000000000000"), Stubs.evmBalance(BalanceFetcher.POLYGON_RPC_URL, recipient));
        send(activity, 3, recipient, "1.5", "Sent. Transaction hash: 0x");
        // 1.5 USDC at six decimals is 1,500,000 units.
        assertEquals(BigInteger.valueOf(1500000), Stubs.tokenBalance(BalanceFetcher.BASE_RPC_URL, USDC, recipient));

        // Seven decimal places cannot be scaled exactly to USDC's six. The message shown is
        // BigDecimal's "Rounding necessary" text.
        send(activity, 3, recipient, "0.0000001", "Rounding necessary");
        send(activity, 3, "0x1234", "1", "Invalid EVM recipient address");
        send(activity, 0, recipient, "1", "insufficient funds");
        // The recipient is a new, unfunded Stellar account, and 0.5 XLM is below the 1 XLM the app
        // demands to create it.
        send(activity, 4, HDWallet.create().stellar.address, "0.5", "Send at least 1 XLM to create it");
    }

    @Test
    public void historyListsEachSendNewestFirst() throws Exception {
        HDWallet wallet = HDWallet.create();
        String recipient = HDWallet.create().stellar.address;
        Stubs.fundXlm(BalanceFetcher.STELLAR_HORIZON_URL, wallet.stellar.address, "100");
        MainActivity activity = Stubs.openWith(wallet).get();

        send(activity, 4, recipient, "2", "Sent.");
        // The hash is cut out of the result text so it can be found later in the history text.
        String hash = activity.sendResult.getText().toString().replace("Sent. Transaction hash: ", "");
        send(activity, 4, recipient, "0.5", "Sent.");
        // The two sends total 2 + 0.5 = 2.5 XLM.
        assertEquals("2.5000000", Stubs.stellarBalance(BalanceFetcher.STELLAR_HORIZON_URL, recipient, "native"));

        String shown = activity.history.getText().toString();
        // The later 0.5 XLM send must appear before the earlier 2 XLM entry, which carries its
        // recipient, status and hash.
        assertTrue(shown, shown.indexOf("Send 0.5 XLM: 0.5 XLM on Stellar") < shown.indexOf("Send 2 XLM: 2 XLM on Stellar\nTo " + recipient
                + "\nStatus: broadcasted\nHash: " + hash));
        JSONObject newest = TransactionHistoryStore.list(activity).get(0);
        // Sends made from this screen get "local:"-prefixed source ids, while relay payments use
        // the intent id.
        assertTrue(newest.getString("source_id").startsWith("local:"));
    }

    private static void send(MainActivity activity, int choice, String to, String amount, String expected) throws Exception {
        // Cleared so waitForText matches only this attempt's outcome, not the previous send's.
        activity.sendResult.setText("");
        activity.sendAsset.setSelection(choice);
        activity.recipientInput.setText(to);
        activity.amountInput.setText(amount);
        activity.sendButton.performClick();
        waitForText(activity.sendResult, expected);
    }
}
