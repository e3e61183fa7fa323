#!/bin/bash
# Builds, starts the Metrics Server stand-in (UDP 127.0.0.1:9020, naming localhost) and runs
# the web app in Jetty until Ctrl-C: http://127.0.0.1:8080/forms
# (another port: ./start.sh -Djetty.http.port=PORT). The stand-in stops with Jetty.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
java -cp target/classes oracle.forms.stubs.MetricsServerStandIn localhost &
METRICS=$!
trap 'kill $METRICS' EXIT
MAVEN_OPTS="-Djava.library.path=$PWD/target/native" mvn jetty:run "$@"
