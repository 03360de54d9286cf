/*
 * Reads the wallet's current balances on several chains and returns them as one timestamped JSON
 * snapshot. fetch runs six lookups one after another, each wrapped by safe so a failing call
 * becomes an error entry for that asset rather than stopping the rest. EVM balances use web3j
 * JSON-RPC, Solana uses a raw JSON-RPC POST through post, and Stellar uses a Horizon account GET;
 * the last two share one OkHttp client. Successful lookups are shaped by asset, with amounts
 * rendered as decimal strings by formatUnits or trimDecimal.
 */
package ai.pridatra.hd;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthGetBalance;
import org.web3j.protocol.http.HttpService;

final class BalanceFetcher {
    /**
     * Each endpoint can be overridden by a system property of the same name, which is read once
     * when the class is initialised.
     */
    static final String ETHEREUM_RPC_URL = System.getProperty("ai.pridatra.hd.ETHEREUM_RPC_URL", "https://ethereum-rpc.publicnode.com");
    static final String BASE_RPC_URL = System.getProperty("ai.pridatra.hd.BASE_RPC_URL", "https://mainnet.base.org");
    static final String POLYGON_RPC_URL = System.getProperty("ai.pridatra.hd.POLYGON_RPC_URL", "https://polygon-bor-rpc.publicnode.com");
    static final String BASE_USDC = "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913";
    static final String SOLANA_RPC_URL = System.getProperty("ai.pridatra.hd.SOLANA_RPC_URL", "https://api.mainnet-beta.solana.com");
    static final String STELLAR_HORIZON_URL = System.getProperty("ai.pridatra.hd.STELLAR_HORIZON_URL", "https://horizon.stellar.org");
    private static final String ERC20_BALANCE_OF = "70a08231";
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private BalanceFetcher() {}

    /**
     * Returns {updated_at, assets}, with assets keyed eth, base_eth, polygon_matic, base_usdc, sol
     * and xlm, which is the shape BalanceStore reads back. Every call blocks on network I/O in
     * turn, so one slow endpoint delays the whole snapshot.
     */
    static JSONObject fetch(HDWallet wallet) throws Exception {
        JSONObject assets = new JSONObject();
        assets.put("eth", safe(() -> nativeEvm(wallet, ETHEREUM_RPC_URL, "Ethereum", "ETH")));
        assets.put("base_eth", safe(() -> baseEth(wallet)));
        assets.put("polygon_matic", safe(() -> nativeEvm(wallet, POLYGON_RPC_URL, "Polygon", "MATIC")));
        assets.put("base_usdc", safe(() -> baseUsdc(wallet)));
        assets.put("sol", safe(() -> sol(wallet)));
        assets.put("xlm", safe(() -> xlm(wallet)));
        return new JSONObject()
                .put("updated_at", Instant.now().toString())
                .put("assets", assets);
    }

    private static JSONObject baseEth(HDWallet wallet) throws Exception {
        return nativeEvm(wallet, BASE_RPC_URL, "Base", "ETH");
    }

    /**
     * Reads the latest native balance of the wallet's EVM address and scales it by 18 decimals. An
     * RPC error is rethrown so that safe records its message.
     */
    private static JSONObject nativeEvm(HDWallet wallet, String rpcUrl, String network, String symbol) throws Exception {
        Web3j web3j = Web3j.build(new HttpService(rpcUrl));
        EthGetBalance response = web3j.ethGetBalance(wallet.evm.address, DefaultBlockParameterName.LATEST).send();
        if (response.hasError()) throw new IllegalStateException(response.getError().getMessage());
        return asset(network + " " + symbol, network, symbol, wallet.evm.address, formatUnits(response.getBalance(), 18), "ok");
    }

    private static JSONObject baseUsdc(HDWallet wallet) throws Exception {
        Web3j web3j = Web3j.build(new HttpService(BASE_RPC_URL));
        // The owner address loses its 0x, is lowercased and is left-padded with zeros to 64 hex
        // characters, which is one 32-byte argument word.
        String data = "0x" + ERC20_BALANCE_OF + leftPad(wallet.evm.address.substring(2).toLowerCase(), 64);
        Transaction tx =
                Transaction.createEthCallTransaction(
                        wallet.evm.address, BASE_USDC, data);
        EthCall response = web3j.ethCall(tx, DefaultBlockParameterName.LATEST).send();
        if (response.hasError()) throw new IllegalStateException(response.getError().getMessage());
        String hex = response.getValue();
        // An empty result reads as zero. Otherwise the word is parsed as hex and scaled by 6
        // decimals, so 0x2625a0 (2500000) becomes "2.5".
        BigInteger value = new BigInteger(stripHex(hex.length() == 0 ? "0x0" : hex), 16);
        return asset("Base USDC", "Base", "USDC", wallet.evm.address, formatUnits(value, 6), "ok");
    }

    private static JSONObject sol(HDWallet wallet) throws Exception {
        JSONObject body = new JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", 1)
                .put("method", "getBalance")
                .put("params", new JSONArray().put(wallet.solana.address));
        JSONObject response = post(SOLANA_RPC_URL, body);
        if (response.has("error")) throw new IllegalStateException(response.getJSONObject("error").toString());
        // result.value is in lamports, and 9 decimals turn 2500000000 into "2.5".
        BigInteger lamports = BigInteger.valueOf(response.getJSONObject("result").getLong("value"));
        return asset("Solana", "Solana", "SOL", wallet.solana.address, formatUnits(lamports, 9), "ok");
    }

    private static JSONObject xlm(HDWallet wallet) throws Exception {
        Request request = new Request.Builder()
                .url(STELLAR_HORIZON_URL + "/accounts/" + wallet.stellar.address)
                .get()
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            // The body is read before the status check so that a failure message can include it.
            String text = response.body() == null ? "" : response.body().string();
            // Horizon answers 404 for an account that is not yet on the ledger. That case is
            // reported as zero with status inactive rather than as an error.
            if (response.code() == 404) {
                return asset("Stellar", "Stellar", "XLM", wallet.stellar.address, "0", "inactive");
            }
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code() + ": " + text);
            JSONArray balances = new JSONObject(text).getJSONArray("balances");
            for (int i = 0; i < balances.length(); i++) {
                JSONObject item = balances.getJSONObject(i);
                // Only the native entry counts, and other asset balances are skipped. Horizon's
                // value is already decimal, so it is only trimmed, not rescaled.
                if ("native".equals(item.optString("asset_type", ""))) {
                    return asset("Stellar", "Stellar", "XLM", wallet.stellar.address, trimDecimal(item.getString("balance")), "ok");
                }
            }
            return asset("Stellar", "Stellar", "XLM", wallet.stellar.address, "0", "ok");
        }
    }

    /**
     * Turns any exception into {balance "--", status "error", error}, using the exception's simple
     * class name when its message is null, so every key in fetch gets an entry. The inner catch is
     * there because JSONObject.put declares a checked exception.
     */
    private static JSONObject safe(FetchCall call) {
        try {
            return call.run();
        } catch (Exception e) {
            JSONObject out = new JSONObject();
            try {
                out.put("balance", "--");
                out.put("status", "error");
                out.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } catch (Exception ignored) {}
            return out;
        }
    }

    private interface FetchCall {
        JSONObject run() throws Exception;
    }

    private static JSONObject asset(String name, String network, String symbol, String address, String balance, String status) throws Exception {
        return new JSONObject()
                .put("name", name)
                .put("network", network)
                .put("symbol", symbol)
                .put("address", address)
                .put("balance", balance)
                .put("status", status);
    }

    /**
     * Any non-2xx status throws with the code and the body text. Errors inside a 2xx JSON reply
     * are left to the caller, as sol does with its error field.
     */
    private static JSONObject post(String url, JSONObject body) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            String text = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException("HTTP " + response.code() + ": " + text);
            return new JSONObject(text);
        }
    }

    /**
     * Moves the point left, keeps at most 8 fraction digits by rounding down, then trims. For
     * example, 1234567890123456789 with 18 decimals becomes "1.23456789", and zero's "0.00000000"
     * trims to "0".
     */
    private static String formatUnits(BigInteger units, int decimals) {
        BigDecimal value = new BigDecimal(units).movePointLeft(decimals);
        return trimDecimal(value.setScale(Math.min(decimals, 8), RoundingMode.DOWN).toPlainString());
    }

    private static String trimDecimal(String value) {
        // Strings without a point are left alone so that "100" keeps its zeros. With a point,
        // "2.500" becomes "2.5" and "3.000" becomes "3".
        if (!value.contains(".")) return value;
        return value.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String leftPad(String value, int width) {
        StringBuilder out = new StringBuilder(width);
        // A value already at or beyond width gets no padding.
        for (int i = value.length(); i < width; i++) out.append('0');
        out.append(value);
        return out.toString();
    }

    private static String stripHex(String value) {
        // Null, blank or a bare 0x becomes "0", so the BigInteger parse never receives an empty
        // string.
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("0x")) clean = clean.substring(2);
        return clean.length() == 0 ? "0" : clean;
    }
}
