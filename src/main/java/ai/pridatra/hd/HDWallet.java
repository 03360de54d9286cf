package ai.pridatra.hd;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.Keys;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.utils.Numeric;

/**
 * One BIP-39 mnemonic and the three accounts derived from it: EVM (BIP-44 m/44'/60'/0'/0/0),
 * Solana (SLIP-0010 Ed25519 m/44'/501'/0'/0') and Stellar (SEP-0005 m/44'/148'/0').
 */
final class HDWallet {
    private static final int HARDENED = 0x80000000;
    private static final char[] BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();

    final String mnemonic;
    final Account evm;
    final Account solana;
    final Account stellar;

    /**
     * An address and its key bytes: the 32-byte private key (secp256k1 for EVM, the Ed25519 seed
     * for Solana and Stellar) and the public key (empty for EVM).
     */
    static final class Account {
        final String address;
        final byte[] privateKey;
        final byte[] publicKey;

        Account(String address, byte[] privateKey, byte[] publicKey) {
            this.address = address;
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }
    }

    private HDWallet(String mnemonic) {
        this.mnemonic = mnemonic;
        byte[] seed = MnemonicUtils.generateSeed(mnemonic, "");

        Bip32ECKeyPair master = Bip32ECKeyPair.generateKeyPair(seed);
        Bip32ECKeyPair evmKey = Bip32ECKeyPair.deriveKeyPair(master, new int[] {44 | HARDENED, 60 | HARDENED, HARDENED, 0, 0});
        evm = new Account(Keys.toChecksumAddress(Keys.getAddress(evmKey)), Numeric.toBytesPadded(evmKey.getPrivateKey(), 32), new byte[0]);

        byte[] solanaSeed = slip10Ed25519(seed, 44, 501, 0, 0);
        byte[] solanaPublic = ed25519Public(solanaSeed);
        solana = new Account(base58(solanaPublic), solanaSeed, solanaPublic);

        byte[] stellarSeed = slip10Ed25519(seed, 44, 148, 0);
        byte[] stellarPublic = ed25519Public(stellarSeed);
        stellar = new Account(StellarStrKey.encodePublicKey(stellarPublic), stellarSeed, stellarPublic);
    }

    /**
     * A new wallet from 128 bits of fresh entropy, which gives 12 words.
     */
    static HDWallet create() {
        byte[] entropy = new byte[16];
        new SecureRandom().nextBytes(entropy);
        return new HDWallet(MnemonicUtils.generateMnemonic(entropy));
    }

    /**
     * Throws IllegalArgumentException for a word outside the BIP-39 list or a wrong checksum.
     */
    static HDWallet fromMnemonic(String mnemonic) {
        String clean = mnemonic == null ? "" : mnemonic.trim().toLowerCase().replaceAll("\\s+", " ");
        boolean valid;
        try {
            valid = MnemonicUtils.validateMnemonic(clean);
        } catch (RuntimeException e) {
            valid = false;
        }
        if (!valid) throw new IllegalArgumentException("Invalid recovery phrase: check each word and their order");
        return new HDWallet(clean);
    }

    /**
     * SLIP-0010 for Ed25519 knows only hardened children, so every index is hardened.
     */
    private static byte[] slip10Ed25519(byte[] seed, int... path) {
        byte[] node = hmacSha512("ed25519 seed".getBytes(), seed);
        for (int index : path) {
            byte[] data = new byte[37];
            System.arraycopy(node, 0, data, 1, 32);
            int hardened = index | HARDENED;
            data[33] = (byte) (hardened >>> 24);
            data[34] = (byte) (hardened >>> 16);
            data[35] = (byte) (hardened >>> 8);
            data[36] = (byte) hardened;
            node = hmacSha512(Arrays.copyOfRange(node, 32, 64), data);
        }
        return Arrays.copyOfRange(node, 0, 32);
    }

    private static byte[] hmacSha512(byte[] key, byte[] data) {
        HMac mac = new HMac(new SHA512Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[64];
        mac.doFinal(out, 0);
        return out;
    }

    private static byte[] ed25519Public(byte[] seed) {
        return new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
    }

    private static String base58(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        BigInteger value = new BigInteger(1, bytes);
        BigInteger base = BigInteger.valueOf(58);
        while (value.signum() > 0) {
            BigInteger[] divided = value.divideAndRemainder(base);
            out.append(BASE58[divided[1].intValue()]);
            value = divided[0];
        }
        // Each leading zero byte is written as a leading '1'.
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) out.append('1');
        return out.reverse().toString();
    }
}
