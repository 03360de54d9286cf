/*
 * Builds, signs and broadcasts EVM transfers of either the native coin or an ERC-20 token, over a
 * JSON-RPC endpoint given per call. Both paths follow the same order: derive the sender from the
 * private key, read the pending nonce and the legacy gas price, build a raw transaction, sign it
 * with the chain id, report progress, then broadcast it and return the transaction hash. The token
 * path also checks both addresses, encodes the transfer call data by hand and estimates gas with a
 * fallback.
 */
package ai.pridatra.hd;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthEstimateGas;
import org.web3j.protocol.core.methods.response.EthGasPrice;
import org.web3j.protocol.core.methods.response.EthGetTransactionCount;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.http.HttpService;
import org.web3j.utils.Convert;
import org.web3j.utils.Numeric;

final class EvmTransfer {
    private static final BigInteger ERC20_FALLBACK_GAS = BigInteger.valueOf(100_000);
    private static final String ERC20_TRANSFER_SELECTOR = "a9059cbb";

    private EvmTransfer() {}

    static String sendNative(String rpcUrl, long chainId, byte[] privateKey, String toAddress, String amountNative) throws Exception {
        return sendNative(rpcUrl, chainId, privateKey, toAddress, amountNative, null);
    }

    static String sendNative(String rpcUrl, long chainId, byte[] privateKey, String toAddress, String amountNative, TransactionProgress progress) throws Exception {
        Web3j web3j = Web3j.build(new HttpService(rpcUrl));
        Credentials credentials = Credentials.create(Hex.bytesToHex(privateKey));

        // Counting against the pending block includes the sender's own queued transactions, so a
        // second send made before the first is mined gets the next nonce.
        EthGetTransactionCount nonceResp = web3j.ethGetTransactionCount(
                credentials.getAddress(), DefaultBlockParameterName.PENDING).send();
        if (nonceResp.hasError()) throw new IllegalStateException(nonceResp.getError().getMessage());

        EthGasPrice gasResp = web3j.ethGasPrice().send();
        if (gasResp.hasError()) throw new IllegalStateException(gasResp.getError().getMessage());

        BigInteger nonce = nonceResp.getTransactionCount();
        BigInteger gasPrice = gasResp.getGasPrice();
        // Uses a fixed 21000 gas, the cost of a plain value transfer, and makes no estimate.
        BigInteger gasLimit = BigInteger.valueOf(21_000);
        // The amount is in decimal ether units, so "0.5" gives 500000000000000000 wei.
        // toBigIntegerExact throws if the amount has more than 18 fraction digits.
        BigInteger value = Convert.toWei(new BigDecimal(amountNative), Convert.Unit.ETHER).toBigIntegerExact();

        RawTransaction tx = RawTransaction.createEtherTransaction(nonce, gasPrice, gasLimit, toAddress, value);
        // Signing with the chain id binds the transaction to that network. The progress callback
        // fires after signing and before broadcast.
        byte[] signed = TransactionEncoder.signMessage(tx, chainId, credentials);
        String raw = Numeric.toHexString(signed);
        if (progress != null) progress.onGenerated("Signed EVM transaction");

        EthSendTransaction sent = web3j.ethSendRawTransaction(raw).send();
        if (sent.hasError()) throw new IllegalStateException(sent.getError().getMessage());
        return sent.getTransactionHash();
    }

    static String sendErc20(String rpcUrl, long chainId, byte[] privateKey, String tokenContract, String toAddress, String amount, int decimals) throws Exception {
        return sendErc20(rpcUrl, chainId, privateKey, tokenContract, toAddress, amount, decimals, null);
    }

    static String sendErc20(String rpcUrl, long chainId, byte[] privateKey, String tokenContract, String toAddress, String amount, int decimals, TransactionProgress progress) throws Exception {
        Web3j web3j = Web3j.build(new HttpService(rpcUrl));
        Credentials credentials = Credentials.create(Hex.bytesToHex(privateKey));
        String from = credentials.getAddress();
        String contract = normalizeAddress(tokenContract, "token contract");
        String to = normalizeAddress(toAddress, "recipient");

        EthGetTransactionCount nonceResp = web3j.ethGetTransactionCount(
                from, DefaultBlockParameterName.PENDING).send();
        if (nonceResp.hasError()) throw new IllegalStateException(nonceResp.getError().getMessage());

        EthGasPrice gasResp = web3j.ethGasPrice().send();
        if (gasResp.hasError()) throw new IllegalStateException(gasResp.getError().getMessage());

        String data = erc20TransferData(to, tokenUnits(amount, decimals));
        BigInteger nonce = nonceResp.getTransactionCount();
        BigInteger gasPrice = gasResp.getGasPrice();
        BigInteger gasLimit = estimateErc20Gas(web3j, from, contract, data);
        // Value is zero because the tokens move through the contract's transfer call, so the
        // transaction is addressed to the token contract, not to the recipient.
        RawTransaction tx = RawTransaction.createTransaction(
                nonce, gasPrice, gasLimit, contract, BigInteger.ZERO, data);
        byte[] signed = TransactionEncoder.signMessage(tx, chainId, credentials);
        String raw = Numeric.toHexString(signed);
        if (progress != null) progress.onGenerated("Signed ERC-20 transaction");

        EthSendTransaction sent = web3j.ethSendRawTransaction(raw).send();
        if (sent.hasError()) throw new IllegalStateException(sent.getError().getMessage());
        return sent.getTransactionHash();
    }

    /**
     * With the margin and integer division, an estimate of 50000 becomes 60000. An RPC error, a
     * missing or zero estimate, or any exception falls back to 100000.
     */
    private static BigInteger estimateErc20Gas(Web3j web3j, String from, String contract, String data) {
        try {
            Transaction tx =
                    Transaction.createFunctionCallTransaction(
                            from, null, null, null, contract, BigInteger.ZERO, data);
            EthEstimateGas estimate = web3j.ethEstimateGas(tx).send();
            if (!estimate.hasError() && estimate.getAmountUsed() != null && estimate.getAmountUsed().signum() > 0) {
                // Add a 20% margin on top of the estimate.
                return estimate.getAmountUsed()
                        .multiply(BigInteger.valueOf(120))
                        .divide(BigInteger.valueOf(100));
            }
        } catch (Exception ignored) {
        }
        return ERC20_FALLBACK_GAS;
    }

    /**
     * Call data is the transfer selector, then the lowercased recipient padded to 64 hex
     * characters, then the amount in hex padded to 64. For example, 1.5 of a 6-decimal token
     * encodes 1500000 as 16e360, giving 138 characters in all.
     */
    private static String erc20TransferData(String toAddress, BigInteger amountUnits) {
        String cleanTo = toAddress.substring(2).toLowerCase();
        return "0x" + ERC20_TRANSFER_SELECTOR
                + leftPad(cleanTo, 64)
                + leftPad(amountUnits.toString(16), 64);
    }

    /**
     * Converts a decimal amount to base units, so "1.5" with 6 decimals gives 1500000. More
     * fraction digits than decimals makes toBigIntegerExact throw ArithmeticException, and zero or
     * negative amounts are rejected.
     */
    private static BigInteger tokenUnits(String amount, int decimals) {
        if (decimals < 0 || decimals > 255) throw new IllegalArgumentException("Token decimals must be between 0 and 255");
        BigDecimal value = new BigDecimal(amount.trim()).movePointRight(decimals);
        BigInteger units = value.toBigIntegerExact();
        if (units.signum() <= 0) throw new IllegalArgumentException("Token amount must be greater than zero");
        return units;
    }

    /**
     * Accepts the address with or without 0x and with surrounding spaces, requires exactly 40 hex
     * digits, and returns it with 0x and its letter case kept. Null or empty input fails the
     * length check.
     */
    private static String normalizeAddress(String address, String label) {
        String clean = address == null ? "" : address.trim();
        if (!clean.startsWith("0x")) clean = "0x" + clean;
        String hex = clean.substring(2);
        if (hex.length() != 40 || !hex.matches("[0-9a-fA-F]+")) {
            throw new IllegalArgumentException("Invalid EVM " + label + " address");
        }
        return "0x" + hex;
    }

    private static String leftPad(String value, int width) {
        // Values wider than one 32-byte word cannot be encoded, so an amount at or above 2^256 is
        // refused.
        if (value.length() > width) throw new IllegalArgumentException("Encoded value is too large");
        StringBuilder out = new StringBuilder(width);
        for (int i = value.length(); i < width; i++) out.append('0');
        out.append(value);
        return out.toString();
    }
}
