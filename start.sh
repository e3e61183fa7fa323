#!/bin/bash
# Builds, starts the Metrics Server stand-in (UDP 127.0.0.1:9020, naming localhost) and runs
# the web app in Jetty until Ctrl-C: http://127.0.0.1:8080/forms, https://127.0.0.1:8443/forms
# (other ports: ./start.sh -Djetty.http.port=PORT -Djetty.https.port=PORT). The stand-in stops
# with Jetty. The HTTPS keystore, target/tls.p12 (password changeit), is made on the first start.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
[ -f target/tls.p12 ] || keytool -genkeypair -alias jetty -keyalg RSA -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore target/tls.p12 -storepass changeit -storetype PKCS12
java -cp target/classes oracle.forms.stubs.MetricsServerStandIn localhost &
METRICS=$!
trap 'kill $METRICS' EXIT
MAVEN_OPTS="-Djava.library.path=$PWD/target/native" mvn jetty:run "$@"
