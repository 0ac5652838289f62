#!/bin/sh
# Makes a throwaway self-signed cert for the loopback TLS MQTT listener (stubs/mosquitto.conf), plus a JVM
# truststore holding it: run the JVM with -Djavax.net.ssl.trustStore=/tmp/quaterel-stubs/truststore.p12
# -Djavax.net.ssl.trustStorePassword=changeit so TlsOpener trusts it. Nothing here is committed.
set -e
D=/tmp/quaterel-stubs
mkdir -p "$D"
[ -s "$D/server.crt" ] && [ -s "$D/server.key" ] && [ -s "$D/truststore.p12" ] && exit 0
rm -f "$D/server.crt" "$D/server.key" "$D/truststore.p12"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=localhost" \
  -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" -keyout "$D/server.key" -out "$D/server.crt" 2>/dev/null
chmod 644 "$D/server.key"   # mosquitto may drop to user 'mosquitto' before reading it; throwaway loopback key
keytool -importcert -noprompt -alias quaterel-stub -file "$D/server.crt" \
  -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "cert: $D/server.crt  truststore: $D/truststore.p12 (password changeit)"
