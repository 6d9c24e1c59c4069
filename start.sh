#!/usr/bin/env bash
# The start: builds, starts the server stand-ins on this machine (stubs/servers) and the chat broker
# (mosquitto), then launches MainActivity under Robolectric (through BikeRaceApplication), prints
# what the screen shows and saves target/screen.png. On exit it stops what it started, by id.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
pids=()
trap 'for pid in "${pids[@]}"; do pkill -P "$pid" 2>/dev/null || true; kill "$pid" 2>/dev/null || true; done' EXIT
mvn -B -q exec:exec@servers "$@" &
pids+=($!)
sleep 5
if command -v mosquitto >/dev/null && ! (echo > /dev/tcp/127.0.0.1/1883) 2>/dev/null; then
  mosquitto -p 1883 >/dev/null 2>&1 &
  pids+=($!)
fi
mvn -B -q exec:exec@show "$@"
