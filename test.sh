#!/usr/bin/env bash
# Builds the app and runs every test. Installs Debian's aapt and android-framework-res when they
# are missing, then runs Maven; arguments go to Maven (for example -Dtest=AppStartTest).
set -euo pipefail
cd "$(dirname "$0")"
sudo=$([ "$(id -u)" = 0 ] || echo sudo)
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq aapt android-framework-res
fi
mvn -B test "$@"
