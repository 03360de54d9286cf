// Stands in for an EVM JSON-RPC node of one chain (Ethereum 1, Base 8453, Polygon 137): coin
// balances, nonces and ERC-20 token balances, and signed raw transactions that ethers decodes
// and whose sender it recovers. stub_fund [address, amount, token?] credits the coin, or the
// token at that contract address, in base units.
const { Transaction, Interface, getAddress } = require('ethers');

const ERC20 = new Interface([
  'function balanceOf(address holder) view returns (uint256)',
  'function transfer(address to, uint256 amount) returns (bool)',
]);
const GAS_PRICE = 1000000000n;

module.exports = function evmNode(chainId) {
  const coin = new Map();
  const nonces = new Map();
  const tokens = new Map();
  const key = (address) => getAddress(address).toLowerCase();
  const hex = (n) => '0x' + BigInt(n).toString(16);
  const balance = (address) => coin.get(key(address)) || 0n;
  const ledger = (contract) => {
    if (!tokens.has(key(contract))) tokens.set(key(contract), new Map());
    return tokens.get(key(contract));
  };

  // Checks an ERC-20 transfer(to, amount) call from `from` and returns the move it makes.
  function tokenTransfer(contract, from, data) {
    if (!tokens.has(key(contract))) throw new Error('execution reverted: no token at ' + contract);
    const [to, amount] = ERC20.decodeFunctionData('transfer', data);
    const held = ledger(contract).get(key(from)) || 0n;
    if (held < amount) throw new Error('execution reverted: ERC20: transfer amount exceeds balance');
    return () => {
      ledger(contract).set(key(from), held - amount);
      ledger(contract).set(key(to), (ledger(contract).get(key(to)) || 0n) + amount);
    };
  }

  return {
    eth_chainId: () => hex(chainId),
    eth_getBalance: ([address]) => hex(balance(address)),
    eth_getTransactionCount: ([address]) => hex(nonces.get(key(address)) || 0),
    eth_gasPrice: () => hex(GAS_PRICE),
    eth_call: ([call]) => {
      if (!tokens.has(key(call.to))) return '0x';
      const [holder] = ERC20.decodeFunctionData('balanceOf', call.data || call.input);
      return ERC20.encodeFunctionResult('balanceOf', [ledger(call.to).get(key(holder)) || 0n]);
    },
    eth_estimateGas: ([call]) => {
      const data = call.data || call.input || '0x';
      if (data === '0x') return hex(21000);
      tokenTransfer(call.to, call.from, data);
      return hex(52000);
    },
    eth_sendRawTransaction: ([raw]) => {
      const tx = Transaction.from(raw);
      if (tx.chainId !== BigInt(chainId)) throw new Error('invalid chain id ' + tx.chainId + ', this chain is ' + chainId);
      const from = key(tx.from);
      const nonce = nonces.get(from) || 0;
      if (tx.nonce !== nonce) throw new Error((tx.nonce < nonce ? 'nonce too low' : 'nonce too high') + ': expected ' + nonce);
      const cost = tx.value + tx.gasLimit * (tx.gasPrice ?? tx.maxFeePerGas);
      if (balance(from) < cost) throw new Error('insufficient funds for gas * price + value');
      const moveToken = tx.data === '0x' ? () => {} : tokenTransfer(tx.to, from, tx.data);
      coin.set(from, balance(from) - cost);
      coin.set(key(tx.to), balance(tx.to) + tx.value);
      nonces.set(from, nonce + 1);
      moveToken();
      return tx.hash;
    },
    stub_fund: ([address, amount, token]) => {
      const units = BigInt(amount);
      if (token) ledger(token).set(key(address), (ledger(token).get(key(address)) || 0n) + units);
      else coin.set(key(address), balance(address) + units);
      return true;
    },
  };
};
