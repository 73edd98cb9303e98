#!/usr/bin/env bash
# Starts the monitor in its host: builds when needed, starts the stand-in video server (stubs/)
# on 127.0.0.1, runs the applet with javaws from its JNLP, and stops the stand-in when the
# window closes. Usage: ./run.sh [port] [password]
set -eu
cd "$(dirname "$0")"
port=${1:-8480}
[ -f target/monitor.jar ] && [ -d target/test-classes/stub ] || mvn -q package -DskipTests
java -cp target/test-classes:target/classes stub.VideoServer "$port" target/monitor.jar ${2:-} &
server=$!
trap 'kill $server' EXIT
sleep 1
# the host reads its settings (unsigned applets allowed) from host/icedtea-web
XDG_CONFIG_HOME="$PWD/host" javaws -Xnofork "http://127.0.0.1:$port/monitor.jnlp"
