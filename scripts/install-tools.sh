#!/bin/sh
# Installs the Debian tools the Maven build needs: aapt 1 (Debian "aapt" 10.0.0+r36, built for
# amd64 and arm64 among others), framework-res.apk (API 29), unzip, and the MQTT broker mosquitto
# that the Meshtastic bridge test starts on 127.0.0.1.  Idempotent.
# Called by CI before `mvn test`, and by scripts/android-res.sh when a tool is missing.
set -e
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 \
   && [ -f /usr/share/android-framework-res/framework-res.apk ] && [ -x /usr/sbin/mosquitto ]; then
  exit 0
fi
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO="sudo"
$SUDO apt-get update -qq
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq --no-install-recommends \
  aapt android-framework-res unzip mosquitto
