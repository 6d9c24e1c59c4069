#!/usr/bin/env bash
# The start: builds, starts the server stand-ins on this machine (stubs/servers) and the chat broker
# (mosquitto), then launches MainActivity under Robolectric (through BikeRaceApplication), prints
# what the screen shows and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
trap 'pkill -f servers.StandIns 2>/dev/null || true' EXIT
if [ -f target/classes/servers/StandIns.class ]; then
  mvn -B -q exec:exec@servers &
  sleep 5
else
  echo "server stand-ins: none in the build yet"
fi
if command -v mosquitto >/dev/null && ! (echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -p 1883 >/dev/null 2>&1 &
fi
if [ ! -f target/classes/com/dorrevo/bikerace/activities/MainActivity.class ]; then
  echo "MainActivity is not in the build yet; what stands in its way (mvn compile -Pall):"
  mvn -B -q compile -Pall 2>&1 | grep -A2 'activities/MainActivity.java' | grep -E 'symbol:' | sed -E 's/^(\[ERROR\])? *symbol: *//' | sort -u | sort | uniq -c | sort -rn || true
  exit 1
fi
mvn -B -q exec:exec@show "$@"
