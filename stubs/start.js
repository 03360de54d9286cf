// Starts every stand-in on loopback and prints the address of each, then "stubs ready".
const { Networks } = require('@stellar/stellar-base');
const { serve, rpc } = require('./http');
const relay = require('./relay');
const evmNode = require('./evm');
const solanaNode = require('./solana');
const horizon = require('./horizon');

const PORTS = { relay: 18787, ethereum: 18545, base: 18546, polygon: 18547, solana: 18899, horizon: 18000, horizonTestnet: 18001 };

(async () => {
  await relay(PORTS.relay);
  await rpc(PORTS.ethereum, evmNode(1));
  await rpc(PORTS.base, evmNode(8453));
  await rpc(PORTS.polygon, evmNode(137));
  await rpc(PORTS.solana, solanaNode());
  await serve(PORTS.horizon, horizon(Networks.PUBLIC));
  await serve(PORTS.horizonTestnet, horizon(Networks.TESTNET));
  for (const [name, port] of Object.entries(PORTS)) console.log(name + ' http://127.0.0.1:' + port);
  console.log('stubs ready');
})();
