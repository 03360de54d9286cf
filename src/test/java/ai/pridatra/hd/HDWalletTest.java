/*
 * Checks HDWallet.fromMnemonic against fixed EVM, Solana and Stellar addresses for two phrases,
 * and that it throws IllegalArgumentException for a phrase it must refuse.
 */
package ai.pridatra.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class HDWalletTest {
    @Test
    public void derivesTheKnownAddressesOfBothMnemonics() {
        // Passes only if all three derivations reproduce the exact expected strings, including the
        // mixed-case form of the EVM address.
        HDWallet abandon = HDWallet.fromMnemonic("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about");
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", abandon.evm.address);
        assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", abandon.solana.address);
        assertEquals("GB3JDWCQJCWMJ3IILWIGDTQJJC5567PGVEVXSCVPEQOTDN64VJBDQBYX", abandon.stellar.address);

        HDWallet illness = HDWallet.fromMnemonic("illness spike retreat truth genius clock brain pass fit cave bargain toe");
        assertEquals("0x6b30c7d7657A83141186Cd8c155CDB90C8750371", illness.evm.address);
        assertEquals("EfMyugvKBr7JPsxFTUE7Z67sBNJj9NWCRbyt9p7fojBN", illness.solana.address);
        assertEquals("GDRXE2BQUC3AZNPVFSCEZ76NJ3WWL25FYFK6RGZGIEKWE4SOOHSUJUJ6", illness.stellar.address);
    }

    @Test
    public void refusesAWrongWordOrChecksum() {
        // "zzzz" is not a wordlist word, so the phrase is refused before any checksum matters.
        assertThrows(IllegalArgumentException.class, () -> HDWallet.fromMnemonic("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon zzzz"));
        // Every word here is valid, but replacing "about" with a twelfth "abandon" breaks the
        // phrase checksum.
        assertThrows(IllegalArgumentException.class, () -> HDWallet.fromMnemonic("abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon"));
    }
}
