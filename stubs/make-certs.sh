#!/usr/bin/env bash
# Makes, with the JDK's keytool, the CA and the key store of the access control server's stand-in
# under stubs/certs (ignored by git): ca.der is the CA certificate that the app imports, server.p12
# the server's key and certificate, signed by that CA for IP 127.0.0.1. Keeps what is there.
set -e
cd "$(dirname "$0")"
[ -f certs/server.p12 ] && exit 0
mkdir -p certs
cd certs
store="-storetype PKCS12 -storepass changeit"
keytool -genkeypair -keystore ca.p12 $store -alias ca -keyalg RSA -dname CN=StandInCA -ext bc:c -validity 3650
keytool -exportcert -keystore ca.p12 $store -alias ca -file ca.der
keytool -genkeypair -keystore server.p12 $store -alias server -keyalg RSA -dname CN=127.0.0.1 -validity 3650
keytool -certreq -keystore server.p12 $store -alias server |
  keytool -gencert -keystore ca.p12 $store -alias ca -ext san=ip:127.0.0.1 -validity 3650 -rfc > server.pem
keytool -importcert -keystore server.p12 $store -alias ca -file ca.der -noprompt
keytool -importcert -keystore server.p12 $store -alias server -file server.pem
