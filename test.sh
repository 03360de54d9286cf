#!/usr/bin/env bash
# Builds the app and runs every test. Installs Debian's aapt and android-framework-res when they
# are missing, installs the stand-ins' npm packages and starts them on loopback, then runs Maven
# with the app's endpoints pointed at them; arguments go to Maven (for example -Dtest=AppStartTest).
set -euo pipefail
cd "$(dirname "$0")"
sudo=$([ "$(id -u)" = 0 ] || echo sudo)
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq aapt android-framework-res
fi
npm ci --prefix stubs --no-audit --no-fund --silent
log=$(mktemp)
node stubs/start.js > "$log" 2>&1 &
stubs=$!
trap 'kill $stubs 2>/dev/null || true; rm -f "$log"' EXIT
for _ in $(seq 100); do
  grep -q "stubs ready" "$log" && break
  kill -0 $stubs 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done
mvn -B test \
  -Dai.pridatra.hd.ETHEREUM_RPC_URL=http://127.0.0.1:18545 \
  -Dai.pridatra.hd.BASE_RPC_URL=http://127.0.0.1:18546 \
  -Dai.pridatra.hd.POLYGON_RPC_URL=http://127.0.0.1:18547 \
  -Dai.pridatra.hd.SOLANA_RPC_URL=http://127.0.0.1:18899 \
  -Dai.pridatra.hd.STELLAR_HORIZON_URL=http://127.0.0.1:18000 \
  -Dstubs.relay=http://127.0.0.1:18787 \
  -Dstubs.horizonTestnet=http://127.0.0.1:18001 \
  "$@"
