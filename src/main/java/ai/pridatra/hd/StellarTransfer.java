/*
 * Sends one-operation Stellar transactions through Horizon's REST API. The send entry points
 * normalize the Horizon URL, read the source account's sequence, parse the destination, encode the
 * transaction as XDR and pass it to submit. submit signs the network-bound hash with the Ed25519
 * seed, posts the base64 envelope and, after a timeout, polls Horizon for that hash. Account,
 * ledger and transaction requests all share one OkHttp client, and every request blocks the
 * calling thread.
 */
package ai.pridatra.hd;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds, signs and submits a single-operation native XLM or credit asset transaction through
 * Horizon. It also checks that a recipient can accept an asset before payment.
 */
final class StellarTransfer {
  /**
   * One XLM in stroops (7 decimals), used whenever the ledger's base reserve cannot be read.
   */
  private static final long FALLBACK_MIN_CREATE_ACCOUNT_STROOPS = 10_000_000L;
  /**
   * The SHA-256 of the passphrase is the network id mixed into the signed hash, so a transaction
   * signed for one network is rejected by the other.
   */
  private static final String PUBLIC_PASSPHRASE = "Public Global Stellar Network ; September 2015";
  private static final String TESTNET_PASSPHRASE = "Test SDF Network ; September 2015";
  private static final OkHttpClient HTTP = new OkHttpClient();
  private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

  private StellarTransfer() {
  }

  /**
   * Same as the full overload, with no progress callback.
   */
  static String sendXlm(
      String horizonUrl, boolean testnet, byte[] sourceSeed, byte[] sourcePublic, String destinationAddress, String amountXlm
  ) throws Exception {
    return sendXlm(horizonUrl, testnet, sourceSeed, sourcePublic, destinationAddress, amountXlm, null);
  }

  static String sendXlm(
      String horizonUrl,
      boolean testnet,
      byte[] sourceSeed,
      byte[] sourcePublic,
      String destinationAddress,
      String amountXlm,
      TransactionProgress progress
  ) throws Exception {
    horizonUrl = normalizeHorizonUrl(horizonUrl, testnet);
    String sourceAddress = StellarStrKey.encodePublicKey(sourcePublic);
    // The next valid sequence is the account's current one plus one. It is fetched before the
    // destination is parsed, so a missing source account is reported even when the destination is
    // malformed.
    long sequence = fetchSequence(horizonUrl, sourceAddress) + 1;
    byte[] destinationPublic = StellarStrKey.decodePublicKey(destinationAddress);
    // Throws ArithmeticException for more than 7 decimals; for example "1.23456789" scales to
    // 12345678.9 stroops, which is not a whole number.
    long amountStroops = xlmToStroops(amountXlm);
    JSONObject destinationAccount = fetchAccount(horizonUrl, destinationAddress);
    // A 404 for the destination means it does not exist yet, so the transfer becomes a Create
    // Account operation that must carry at least the network minimum.
    boolean createAccount = destinationAccount == null;
    if (createAccount) {
      long minimumStroops = fetchMinimumCreateAccountBalanceStroops(horizonUrl);
      if (amountStroops < minimumStroops) {
        throw new IllegalStateException(
            "Recipient Stellar account is not activated on this network. Send at least "
                + stroopsToXlm(minimumStroops)
                + " XLM to create it, or ask the recipient to activate the account first."
        );
      }
    }

    // Null code and issuer select the native asset in writeAsset.
    byte[] tx = transactionXdr(sourcePublic, destinationPublic, sequence, amountStroops, createAccount, null, null);
    return submit(horizonUrl, testnet, sourceSeed, sourcePublic, tx, progress);
  }

  /**
   * Pays a credit asset (code and issuer) to an account that already trusts it. The amount uses
   * 7 decimals, as XLM does.
   */
  static String sendAsset(
      String horizonUrl,
      boolean testnet,
      byte[] sourceSeed,
      byte[] sourcePublic,
      String destinationAddress,
      String assetCode,
      String assetIssuer,
      String amount,
      TransactionProgress progress
  ) throws Exception {
    // The check normalizes the URL itself, so it takes the raw value. It also rejects a
    // destination that does not exist, so asset sends never create accounts.
    requireDestinationCanReceiveAsset(horizonUrl, testnet, destinationAddress, assetCode, assetIssuer);
    horizonUrl = normalizeHorizonUrl(horizonUrl, testnet);
    // The asset amount is scaled by 10^7, the same as XLM.
    long sequence = fetchSequence(horizonUrl, StellarStrKey.encodePublicKey(sourcePublic)) + 1;
    byte[] tx = transactionXdr(
        sourcePublic,
        StellarStrKey.decodePublicKey(destinationAddress),
        sequence,
        xlmToStroops(amount),
        false,
        assetCode.trim(),
        StellarStrKey.decodePublicKey(assetIssuer.trim())
    );
    return submit(horizonUrl, testnet, sourceSeed, sourcePublic, tx, progress);
  }

  /**
   * Signs the transaction XDR, reports progress, submits it and returns its hash.
   */
  private static String submit(
      String horizonUrl, boolean testnet, byte[] sourceSeed, byte[] sourcePublic, byte[] tx, TransactionProgress progress
  ) throws Exception {
    // Signature base is the network id, then ENVELOPE_TYPE_TX (2), then the transaction XDR. Its
    // SHA-256 is both the signed payload and the transaction hash that Horizon reports.
    byte[] networkHash = sha256((testnet ? TESTNET_PASSPHRASE : PUBLIC_PASSPHRASE).getBytes(StandardCharsets.UTF_8));
    ByteArrayOutputStream signatureBase = new ByteArrayOutputStream();
    signatureBase.write(networkHash);
    writeInt(signatureBase, 2);
    signatureBase.write(tx);
    byte[] txHashBytes = sha256(signatureBase.toByteArray());
    String txHash = Hex.bytesToHex(txHashBytes);
    // sign takes the 32-byte Ed25519 seed, not a StrKey string.
    byte[] signature = sign(sourceSeed, txHashBytes);
    byte[] envelope = envelopeXdr(tx, sourcePublic, signature);
    String envelope64 = Base64.encodeToString(envelope, Base64.NO_WRAP);
    // Progress is reported after signing and before any request is sent, so an exception thrown by
    // the callback stops the submission.
    if (progress != null) {
      progress.onGenerated("Signed Stellar transaction");
    }

    // Horizon takes the envelope as a form field, so base64 '+', '/' and '=' must be
    // percent-encoded.
    String body = "tx=" + URLEncoder.encode(envelope64, "UTF-8");
    Request request = new Request.Builder()
        .url(horizonUrl + "/transactions")
        .post(RequestBody.create(body, FORM))
        .build();
    try (Response response = HTTP.newCall(request).execute()) {
      String text = response.body() == null ? "" : response.body().string();
      if (!response.isSuccessful()) {
        throw new IllegalStateException(stellarErrorMessage(response.code(), text));
      }
      JSONObject json = new JSONObject(text);
      // Horizon's hash is preferred; the locally computed hash is used if that field is absent.
      return json.optString("hash", txHash);
    } catch (InterruptedIOException e) {
      if (waitForTransaction(horizonUrl, txHash)) {
        return txHash;
      }
      throw new IllegalStateException("Stellar submission timed out. Transaction hash may be pending: " + txHash, e);
    }
  }

  /**
   * Throws unless the destination exists and, for any code other than XLM, holds a balance for
   * code:issuer. Decoding validates both address formats and throws IllegalArgumentException on a
   * bad string.
   */
  static void requireDestinationCanReceiveAsset(
      String horizonUrl,
      boolean testnet,
      String destinationAddress,
      String assetCode,
      String assetIssuer
  ) throws Exception {
    horizonUrl = normalizeHorizonUrl(horizonUrl, testnet);
    StellarStrKey.decodePublicKey(destinationAddress);
    JSONObject destinationAccount = fetchAccount(horizonUrl, destinationAddress);
    if (destinationAccount == null) {
      throw new IllegalStateException(
          "Recipient Stellar account is not activated on this network. "
              + "Non-XLM Stellar assets require an existing account before payment."
      );
    }
    if ("XLM".equalsIgnoreCase(assetCode)) {
      return;
    }
    if (assetIssuer == null || assetIssuer.trim().length() == 0) {
      throw new IllegalStateException("Stellar " + assetCode + " issuer is required before checking recipient trustline.");
    }
    StellarStrKey.decodePublicKey(assetIssuer);
    if (!hasTrustline(destinationAccount, assetCode, assetIssuer)) {
      throw new IllegalStateException(
          "Recipient Stellar account does not have a trustline for "
              + assetCode
              + ":"
              + assetIssuer
              + ". Ask the recipient to add the trustline before sending."
      );
    }
  }

  private static long fetchSequence(String horizonUrl, String accountId) throws Exception {
    JSONObject account = fetchAccount(horizonUrl, accountId);
    if (account == null) {
      throw new IllegalStateException(
          "Source Stellar account is not activated on this network. Fund it with XLM before sending."
      );
    }
    // getString and parseLong throw if sequence is missing or is not an integer.
    return Long.parseLong(account.getString("sequence"));
  }

  /**
   * Returns null only for 404, meaning the account is not on this network's ledger; any other
   * failure throws with a mapped message.
   */
  private static JSONObject fetchAccount(String horizonUrl, String accountId) throws Exception {
    Request request = new Request.Builder()
        .url(horizonUrl + "/accounts/" + accountId)
        .get()
        .build();
    try (Response response = HTTP.newCall(request).execute()) {
      // The body is read before the status check so the error text can go into the message;
      // try-with-resources closes the response.
      String text = response.body() == null ? "" : response.body().string();
      if (response.code() == 404) {
        return null;
      }
      if (!response.isSuccessful()) {
        throw new IllegalStateException(stellarErrorMessage(response.code(), text));
      }
      return new JSONObject(text);
    }
  }

  /**
   * Polls at most 8 times, 1.5 s apart, about 12 s in all. A 404 means the transaction is not
   * known yet, and other failing statuses also just retry. A found transaction returns its
   * successful flag, so a failed one ends polling with false.
   */
  private static boolean waitForTransaction(String horizonUrl, String txHash) throws Exception {
    for (int i = 0; i < 8; i++) {
      Thread.sleep(1500);
      Request request = new Request.Builder()
          .url(horizonUrl + "/transactions/" + txHash)
          .get()
          .build();
      try (Response response = HTTP.newCall(request).execute()) {
        String text = response.body() == null ? "" : response.body().string();
        if (response.code() == 404) {
          continue;
        }
        if (response.isSuccessful()) {
          return new JSONObject(text).optBoolean("successful", false);
        }
      }
    }
    return false;
  }

  private static byte[] transactionXdr(
      byte[] source,
      byte[] destination,
      long sequence,
      long amountStroops,
      boolean createAccount,
      String assetCode,
      byte[] assetIssuer
  ) throws Exception {
    // Fields are written in Transaction XDR order: source, fee, sequence, preconditions, memo,
    // operations, extension. Any change of order changes the bytes and the hash.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeAccountId(out, source);
    // Total fee in stroops.
    writeInt(out, 100);
    writeLong(out, sequence);

    // Preconditions: PRECOND_NONE.
    writeInt(out, 0);
    // Memo: MEMO_NONE.
    writeInt(out, 0);
    // One operation.
    writeInt(out, 1);

    // Operation.sourceAccount: none because the transaction sourceAccount is used.
    writeBool(out, false);
    if (createAccount) {
      // OperationType: CREATE_ACCOUNT.
      writeInt(out, 0);
      writeAccountId(out, destination);
      // Create Account takes a plain AccountID destination followed by the starting balance.
      writeLong(out, amountStroops);
    } else {
      // OperationType: PAYMENT.
      writeInt(out, 1);
      // Payment takes a MuxedAccount destination, then the asset, then the amount.
      writeMuxedAccount(out, destination);
      writeAsset(out, assetCode, assetIssuer);
      writeLong(out, amountStroops);
    }

    // Transaction extension union v=0.
    writeInt(out, 0);
    return out.toByteArray();
  }

  /**
   * A new account needs two base reserves from the latest ledger; for example a base reserve of
   * 5,000,000 stroops gives 10,000,000 (1 XLM). Any HTTP, parse or missing-field problem returns
   * the 1 XLM fallback instead of throwing.
   */
  private static long fetchMinimumCreateAccountBalanceStroops(String horizonUrl) {
    Request request = new Request.Builder()
        .url(horizonUrl + "/ledgers?order=desc&limit=1")
        .get()
        .build();
    try (Response response = HTTP.newCall(request).execute()) {
      String text = response.body() == null ? "" : response.body().string();
      if (!response.isSuccessful()) {
        return FALLBACK_MIN_CREATE_ACCOUNT_STROOPS;
      }
      JSONObject root = new JSONObject(text);
      JSONObject embedded = root.optJSONObject("_embedded");
      JSONArray records = embedded == null ? null : embedded.optJSONArray("records");
      if (records == null || records.length() == 0) {
        return FALLBACK_MIN_CREATE_ACCOUNT_STROOPS;
      }
      long baseReserveStroops = records.getJSONObject(0).optLong("base_reserve_in_stroops", 0);
      return baseReserveStroops > 0
          ? 2L * baseReserveStroops
          : FALLBACK_MIN_CREATE_ACCOUNT_STROOPS;
    } catch (Exception e) {
      return FALLBACK_MIN_CREATE_ACCOUNT_STROOPS;
    }
  }

  private static boolean hasTrustline(JSONObject account, String assetCode, String assetIssuer) {
    JSONArray balances = account.optJSONArray("balances");
    if (balances == null) {
      return false;
    }
    for (int i = 0; i < balances.length(); i++) {
      JSONObject balance = balances.optJSONObject(i);
      if (balance == null) {
        continue;
      }
      // Asset codes are case-sensitive; the issuer compares case-insensitively, as StrKey decodes it.
      // Native balances carry no asset_code and never match.
      if (assetCode.equals(balance.optString("asset_code", ""))
          && assetIssuer.equalsIgnoreCase(balance.optString("asset_issuer", ""))) {
        return true;
      }
    }
    return false;
  }

  private static String normalizeHorizonUrl(String horizonUrl, boolean testnet) {
    // Trailing slashes are removed so appended paths such as /accounts/ get no double slash. A
    // null or blank value falls back to the public Horizon server for the chosen network.
    String clean = horizonUrl == null ? "" : horizonUrl.trim().replaceAll("/+$", "");
    if (clean.length() > 0) {
      return clean;
    }
    return testnet ? "https://horizon-testnet.stellar.org" : "https://horizon.stellar.org";
  }

  /**
   * Reads extras.result_codes from Horizon's error JSON, taking the transaction code and only the
   * first operation code. Known codes map to fixed text; other codes give "Stellar transaction
   * failed (op) [tx]: detail". A body that is not JSON, or that has no codes, gives the HTTP
   * status plus the shortened body.
   */
  private static String stellarErrorMessage(int code, String text) {
    try {
      JSONObject json = new JSONObject(text);
      JSONObject resultCodes = json
          .optJSONObject("extras") == null ? null : json.optJSONObject("extras").optJSONObject("result_codes");
      String txCode = resultCodes == null ? "" : resultCodes.optString("transaction", "");
      JSONArray operationCodes = resultCodes == null ? null : resultCodes.optJSONArray("operations");
      String opCode = operationCodes == null || operationCodes.length() == 0
          ? ""
          : operationCodes.optString(0, "");
      String friendly = friendlyResultCode(opCode, txCode);
      if (friendly.length() > 0) {
        return friendly;
      }
      String detail = json.optString("detail", json.optString("title", ""));
      if (opCode.length() > 0 || txCode.length() > 0) {
        StringBuilder out = new StringBuilder("Stellar transaction failed");
        if (opCode.length() > 0) {
          out.append(" (").append(opCode).append(")");
        }
        if (txCode.length() > 0) {
          out.append(" [").append(txCode).append("]");
        }
        if (detail.length() > 0) {
          out.append(": ").append(shorten(detail));
        }
        return out.toString();
      }
    } catch (Exception ignored) {
    }
    return "Stellar Horizon HTTP " + code + ": " + shorten(text);
  }

  /**
   * Operation codes are checked before transaction codes, so an operation code wins when both
   * match; an unknown pair returns an empty string.
   */
  private static String friendlyResultCode(String opCode, String txCode) {
    if ("op_no_destination".equals(opCode)) {
      return "Recipient Stellar account is not activated on this network. Send XLM with Create Account first, or ask the recipient to activate the address.";
    }
    if ("op_no_trust".equals(opCode)) {
      return "Recipient Stellar account does not have the required trustline for this asset.";
    }
    if ("op_underfunded".equals(opCode)) {
      return "Source Stellar account does not have enough spendable balance after fees and minimum reserve.";
    }
    if ("op_low_reserve".equals(opCode)) {
      return "Amount is below the current Stellar minimum reserve required to create a new account.";
    }
    if ("op_already_exists".equals(opCode)) {
      return "Recipient Stellar account already exists. Retry as a normal payment.";
    }
    if ("op_no_issuer".equals(opCode)) {
      return "The Stellar asset issuer account does not exist.";
    }
    if ("tx_bad_seq".equals(txCode)) {
      return "Stellar sequence number changed before submission. Refresh and retry.";
    }
    if ("tx_insufficient_fee".equals(txCode)) {
      return "Stellar fee is too low for the current network conditions.";
    }
    if ("tx_bad_auth".equals(txCode)) {
      return "Stellar signature was rejected by the network.";
    }
    return "";
  }

  private static String shorten(String value) {
    if (value == null) {
      return "";
    }
    String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
    // Flattens line breaks and caps the text at 600 characters plus "...", so a long body fits in
    // one message.
    return clean.length() <= 600 ? clean : clean.substring(0, 600) + "...";
  }

  private static byte[] envelopeXdr(byte[] tx, byte[] sourcePublic, byte[] signature) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ENVELOPE_TYPE_TX, then the transaction, then one decorated signature whose hint is the last
    // 4 bytes of the public key, then the 64-byte signature as variable-length opaque data.
    writeInt(out, 2);
    out.write(tx);
    writeInt(out, 1);
    out.write(Arrays.copyOfRange(sourcePublic, 28, 32));
    writeOpaque(out, signature);
    return out.toByteArray();
  }

  private static void writeAccountId(ByteArrayOutputStream out, byte[] publicKey32) throws Exception {
    // The PUBLIC_KEY_TYPE_ED25519 discriminant (0) goes before the raw 32-byte key.
    writeInt(out, 0);
    out.write(publicKey32);
  }

  private static void writeMuxedAccount(ByteArrayOutputStream out, byte[] publicKey32) throws Exception {
    // KEY_TYPE_ED25519.
    writeInt(out, 0);
    out.write(publicKey32);
  }

  /**
   * NATIVE when there is no code. Otherwise ALPHANUM4 for codes of 1 to 4 characters or ALPHANUM12
   * for 5 to 12, the code zero-padded to 4 or 12 bytes, then the issuer's account id.
   */
  private static void writeAsset(ByteArrayOutputStream out, String code, byte[] issuer) throws Exception {
    if (code == null) {
      // Asset: NATIVE.
      writeInt(out, 0);
      return;
    }
    byte[] bytes = code.getBytes(StandardCharsets.US_ASCII);
    if (bytes.length < 1 || bytes.length > 12) {
      throw new IllegalArgumentException("Stellar asset code must have 1 to 12 characters");
    }
    // For example "USDC" is 4 bytes: type 1 with no padding; "ABCDE" is 5 bytes: type 2, padded
    // with 7 zero bytes to 12.
    writeInt(out, bytes.length <= 4 ? 1 : 2);
    out.write(Arrays.copyOf(bytes, bytes.length <= 4 ? 4 : 12));
    writeAccountId(out, issuer);
  }

  private static void writeBool(ByteArrayOutputStream out, boolean value) {
    writeInt(out, value ? 1 : 0);
  }

  /**
   * XDR integers are 4 bytes, big-endian; the unsigned shift keeps the bytes of negative values
   * intact.
   */
  private static void writeInt(ByteArrayOutputStream out, int value) {
    out.write((value >>> 24) & 0xff);
    out.write((value >>> 16) & 0xff);
    out.write((value >>> 8) & 0xff);
    out.write(value & 0xff);
  }

  /**
   * Eight bytes, big-endian, used for sequence numbers and amounts.
   */
  private static void writeLong(ByteArrayOutputStream out, long value) {
    for (int i = 7; i >= 0; i--) {
      out.write((int) ((value >>> (i * 8)) & 0xffL));
    }
  }

  private static void writeOpaque(ByteArrayOutputStream out, byte[] bytes) throws Exception {
    writeInt(out, bytes.length);
    out.write(bytes);
    // XDR pads opaque data to a multiple of 4 bytes: 64 bytes needs no padding, 5 bytes needs 3.
    int pad = (4 - (bytes.length % 4)) % 4;
    for (int i = 0; i < pad; i++) {
      out.write(0);
    }
  }

  private static byte[] sign(byte[] privateSeed, byte[] payload) {
    Ed25519Signer signer = new Ed25519Signer();
    // privateSeed is read as a 32-byte Ed25519 private key starting at offset 0.
    signer.init(true, new Ed25519PrivateKeyParameters(privateSeed, 0));
    signer.update(payload, 0, payload.length);
    return signer.generateSignature();
  }

  private static byte[] sha256(byte[] data) {
    SHA256Digest digest = new SHA256Digest();
    digest.update(data, 0, data.length);
    byte[] out = new byte[32];
    digest.doFinal(out, 0);
    return out;
  }

  private static long xlmToStroops(String xlm) {
    // toBigIntegerExact throws if the scaled value has a fraction, and longValueExact throws if it
    // does not fit a long; "2.5" becomes 25000000.
    return new BigDecimal(xlm)
        .multiply(new BigDecimal("10000000"))
        .toBigIntegerExact()
        .longValueExact();
  }

  private static String stroopsToXlm(long stroops) {
    // Division by 10^7 is exact, so no rounding is needed; 10000000 gives "1" and 25000000 gives
    // "2.5".
    return BigDecimal.valueOf(stroops)
        .divide(new BigDecimal("10000000"))
        .stripTrailingZeros()
        .toPlainString();
  }
}
