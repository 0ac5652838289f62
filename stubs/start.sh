#!/bin/bash
# Starts the loopback stand-ins for QuateRel tests/runs: mosquitto (MQTT 18830 plain, 18883 TLS) and
# StubServer (HTTP, default 18080). Logs and pids in /tmp/quaterel-stubs.  Stop: stubs/start.sh stop
cd "$(dirname "$0")/.." || exit 1
D=/tmp/quaterel-stubs; HTTP=${HTTP_PORT:-18080}
mkdir -p "$D"
if [ "$1" = stop ]; then
  for n in stub mosquitto; do [ -s "$D/$n.pid" ] && kill "$(cat "$D/$n.pid")" 2>/dev/null && echo "stopped $n"; rm -f "$D/$n.pid"; done
  exit 0
fi
curl -sf "http://127.0.0.1:$HTTP/health" >/dev/null && { echo "already running (stubs/start.sh stop first)"; exit 1; }
sh stubs/make-cert.sh || exit 1
mosquitto -c stubs/mosquitto.conf >"$D/mosquitto.log" 2>&1 & echo $! >"$D/mosquitto.pid"
java stubs/StubServer.java "$HTTP" >"$D/stub.log" 2>&1 & echo $! >"$D/stub.pid"
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for i in $(seq 1 120); do
  up 18830 && up 18883 && curl -sf "http://127.0.0.1:$HTTP/health" >/dev/null && {
    echo "MQTT plain 127.0.0.1:18830  MQTT TLS 127.0.0.1:18883  HTTP http://127.0.0.1:$HTTP"; exit 0; }
  sleep 0.5
done
echo "stubs did not come up; see $D/mosquitto.log and $D/stub.log" >&2; "$0" stop; exit 1
