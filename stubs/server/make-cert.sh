#!/bin/sh
# Makes the stand-in server's self-signed certificate, run by the module's Maven build (exec-maven-plugin) with the
# build directory as argument; nothing is done when both files are there already:
#   <target>/classes/stub-keystore.p12  key and certificate, packed into the jar, loaded by StandInServer
#   <target>/stub-truststore.p12        the certificate alone, for the app's JVM (-Djavax.net.ssl.trustStore)
#   <target>/stub-cert.pem              the certificate alone, for curl --cacert
# Both stores are PKCS12 with the password "changeit".
set -e
TARGET="$1"
KEYSTORE="$TARGET/classes/stub-keystore.p12"
TRUSTSTORE="$TARGET/stub-truststore.p12"
PEM="$TARGET/stub-cert.pem"
PASS=changeit
if [ -f "$KEYSTORE" ] && [ -f "$TRUSTSTORE" ] && [ -f "$PEM" ]; then
    exit 0
fi
mkdir -p "$TARGET/classes"
rm -f "$KEYSTORE" "$TRUSTSTORE" "$PEM"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=rvs.example, OU=Stand-in server, O=Local tests" \
    -ext "SAN=dns:rvs.example,dns:linklog.example,dns:telemetry.example,dns:log-server.example,dns:api.service.example,dns:api.growthpush.com,dns:goo.gl,dns:localhost,ip:127.0.0.1" \
    -keystore "$KEYSTORE" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS"
keytool -exportcert -rfc -alias stub -keystore "$KEYSTORE" -storetype PKCS12 -storepass "$PASS" -file "$PEM"
keytool -importcert -noprompt -alias stub -file "$PEM" -keystore "$TRUSTSTORE" -storetype PKCS12 -storepass "$PASS"
