#!/usr/bin/env bash
# The start: builds, starts the server stand-ins on this machine (stubs/servers) and the chat broker
# (mosquitto), then launches MainActivity under Robolectric (through BikeRaceApplication), prints
# what the screen shows and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
trap 'pkill -f servers.StandIns 2>/dev/null || true' EXIT
mvn -B -q exec:exec@servers &
sleep 5
if command -v mosquitto >/dev/null && ! (echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -p 1883 >/dev/null 2>&1 &
fi
mvn -B -q exec:exec@show "$@"
