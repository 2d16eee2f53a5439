#!/usr/bin/env bash
# Stand-in for the app's servers: makes the stand-in's self-signed TLS key pair, whose certificate
# names every host in ./hosts, and a trust store holding that certificate (PKCS12, password
# changeit), in the folder given as $1 (the build runs it with target/standin):
#   server.p12      the server's key store (-Dstandin.keystore)
#   server.crt      the certificate (PEM), e.g. for curl --cacert
#   truststore.p12  the trust store for the JVM (-Djavax.net.ssl.trustStore)
# Does nothing when they exist and are newer than ./hosts.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:?usage: certs.sh OUTPUT_DIR}"
mkdir -p "$out"
if [[ -s "$out/truststore.p12" && "$out/truststore.p12" -nt "$here/hosts" && -s "$out/server.p12" ]]; then
  exit 0
fi
san="$(grep -v '^\s*#' "$here/hosts" | tr -s ' \t' '\n' | grep -v '^[0-9.]*$' | sort -u | sed 's/^/dns:/' | paste -sd, -)"
rm -f "$out/server.p12" "$out/server.crt" "$out/truststore.p12"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
  -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$out/server.p12" \
  -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -rfc -alias standin -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias standin -file "$out/server.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit 2>/dev/null
echo "stand-in certificate for: ${san//dns:/}"
