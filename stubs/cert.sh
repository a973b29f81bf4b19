#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (ks.p12) and a trust store holding it (trust.p12)
# in the folder given (default target/stubs), once. Every host in stubs/hosts is a SAN.
set -euo pipefail
out=${1:-target/stubs}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
[ -f "$out/trust.p12" ] && exit 0
san=$(awk '{for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' "$here/hosts")
rm -f "$out/ks.p12" "$out/stub.cer"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
  -ext "SAN=${san}dns:*.music.126.net,ip:127.0.0.1" -storetype PKCS12 -keystore "$out/ks.p12" \
  -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$out/ks.p12" -storepass changeit -file "$out/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" -storetype PKCS12 -keystore "$out/trust.p12.tmp" \
  -storepass changeit >/dev/null 2>&1
mv "$out/trust.p12.tmp" "$out/trust.p12"
