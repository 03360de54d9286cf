// Stands in for a Solana JSON-RPC node: lamport balances of base58 addresses, credited by
// requestAirdrop [address, lamports].
const { encodeBase58, randomBytes } = require('ethers');

const ADDRESS = /^[1-9A-HJ-NP-Za-km-z]{32,44}$/;

module.exports = function solanaNode() {
  const lamports = new Map();
  let slot = 1;
  const check = (address) => {
    if (!ADDRESS.test(address || '')) throw new Error('Invalid param: ' + address);
    return address;
  };
  return {
    getBalance: ([address]) => ({ context: { slot }, value: lamports.get(check(address)) || 0 }),
    requestAirdrop: ([address, amount]) => {
      lamports.set(check(address), (lamports.get(address) || 0) + Number(amount));
      slot++;
      return encodeBase58(randomBytes(64));
    },
  };
};
