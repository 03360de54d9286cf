// Stands in for Stellar Horizon on one network, under that network's passphrase: accounts with
// their sequence, XLM and trustlines; the latest ledger's base reserve; and submitted envelopes,
// which @stellar/stellar-base decodes and whose signature is verified against the source account
// before CREATE_ACCOUNT or PAYMENT is applied. GET /friendbot?addr=G..&amount=N creates or funds an
// account with N XLM (10000 by default); POST /stub/trustline {account, code, issuer, balance}
// adds a trustline holding that balance of the asset.
const { TransactionBuilder, Keypair, StrKey } = require('@stellar/stellar-base');

const ONE = 10000000n;
const BASE_RESERVE = 5000000n;

const toStroops = (amount) => {
  const [whole, fraction = ''] = String(amount).split('.');
  return BigInt(whole) * ONE + BigInt((fraction + '0000000').slice(0, 7));
};
const toAmount = (stroops) => (stroops / ONE) + '.' + String(stroops % ONE).padStart(7, '0');

module.exports = function horizon(passphrase) {
  const accounts = new Map();
  const transactions = new Map();
  let ledger = 2;
  const minimum = (account) => (2n + BigInt(account.lines.size)) * BASE_RESERVE;
  const newAccount = (native) => ({ sequence: BigInt(ledger) << 32n, native, lines: new Map() });
  const missing = [404, { type: 'https://stellar.org/horizon-errors/not_found', title: 'Resource Missing', status: 404 }];

  function accountJson(id, account) {
    const balances = [...account.lines].map(([asset, balance]) => {
      const [code, issuer] = asset.split(':');
      const type = code.length <= 4 ? 'credit_alphanum4' : 'credit_alphanum12';
      return { balance: toAmount(balance), asset_type: type, asset_code: code, asset_issuer: issuer };
    });
    balances.push({ balance: toAmount(account.native), asset_type: 'native' });
    return { id, account_id: id, sequence: String(account.sequence), subentry_count: account.lines.size, balances };
  }

  // Returns the operation's result code, applying it only when it succeeds.
  function apply(op, sourceId, source) {
    const amount = toStroops(op.amount || op.startingBalance);
    const destination = accounts.get(op.destination);
    if (op.type === 'createAccount') {
      if (destination) return 'op_already_exists';
      if (amount < 2n * BASE_RESERVE) return 'op_low_reserve';
      if (source.native - amount < minimum(source)) return 'op_underfunded';
      source.native -= amount;
      accounts.set(op.destination, newAccount(amount));
      return 'op_success';
    }
    if (op.type !== 'payment') return 'op_not_supported';
    if (!destination) return 'op_no_destination';
    if (op.asset.isNative()) {
      if (source.native - amount < minimum(source)) return 'op_underfunded';
      source.native -= amount;
      destination.native += amount;
      return 'op_success';
    }
    const asset = op.asset.getCode() + ':' + op.asset.getIssuer();
    const issuing = sourceId === op.asset.getIssuer();
    if (!issuing && !source.lines.has(asset)) return 'op_src_no_trust';
    if (!issuing && source.lines.get(asset) < amount) return 'op_underfunded';
    if (op.destination !== op.asset.getIssuer() && !destination.lines.has(asset)) return 'op_no_trust';
    if (!issuing) source.lines.set(asset, source.lines.get(asset) - amount);
    if (destination.lines.has(asset)) destination.lines.set(asset, destination.lines.get(asset) + amount);
    return 'op_success';
  }

  function submit(envelope) {
    const failed = (transaction, operations) => [400, {
      type: 'https://stellar.org/horizon-errors/transaction_failed',
      title: 'Transaction Failed',
      status: 400,
      detail: 'The transaction failed when submitted to the Stellar network.',
      extras: { envelope_xdr: envelope, result_codes: operations ? { transaction, operations } : { transaction } },
    }];
    let tx;
    try {
      tx = TransactionBuilder.fromXDR(envelope, passphrase);
    } catch (e) {
      return failed('tx_malformed');
    }
    const source = accounts.get(tx.source);
    if (!source) return failed('tx_no_source_account');
    const hash = tx.hash();
    const signer = Keypair.fromPublicKey(tx.source);
    if (!tx.signatures.some((s) => signer.verify(hash, s.signature()))) return failed('tx_bad_auth');
    if (BigInt(tx.sequence) !== source.sequence + 1n) return failed('tx_bad_seq');
    if (tx.operations.length !== 1) return failed('tx_failed', ['op_not_supported']);
    const fee = BigInt(tx.fee);
    if (source.native - fee < minimum(source)) return failed('tx_insufficient_balance');
    // A transaction that reaches the ledger uses its sequence and pays its fee, even when it fails.
    source.sequence += 1n;
    source.native -= fee;
    ledger++;
    const code = apply(tx.operations[0], tx.source, source);
    const id = hash.toString('hex');
    const record = { id, hash: id, ledger, successful: code === 'op_success', envelope_xdr: envelope, fee_charged: String(fee) };
    transactions.set(id, record);
    return record.successful ? [200, record] : failed('tx_failed', [code]);
  }

  return (method, url, body) => {
    const path = url.pathname.replace(/\/+$/, '');
    const [, resource, id] = path.split('/');
    if (method === 'GET' && resource === 'accounts' && accounts.has(id)) return [200, accountJson(id, accounts.get(id))];
    if (method === 'GET' && resource === 'ledgers') {
      return [200, { _embedded: { records: [{ sequence: ledger, base_fee_in_stroops: 100, base_reserve_in_stroops: Number(BASE_RESERVE) }] } }];
    }
    if (method === 'POST' && path === '/transactions') return submit(body.tx);
    if (method === 'GET' && resource === 'transactions' && transactions.has(id)) return [200, transactions.get(id)];
    if (path === '/friendbot') {
      const address = url.searchParams.get('addr');
      if (!StrKey.isValidEd25519PublicKey(address || '')) return [400, { title: 'Bad Request', detail: 'invalid addr' }];
      const amount = toStroops(url.searchParams.get('amount') || '10000');
      if (!accounts.has(address)) accounts.set(address, newAccount(0n));
      accounts.get(address).native += amount;
      return [200, accountJson(address, accounts.get(address))];
    }
    if (method === 'POST' && path === '/stub/trustline' && accounts.has(body.account)) {
      const account = accounts.get(body.account);
      account.lines.set(body.code + ':' + body.issuer, toStroops(body.balance || '0'));
      return [200, accountJson(body.account, account)];
    }
    return missing;
  };
};
