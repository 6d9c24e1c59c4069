#!/usr/bin/env bash
# The start: builds, starts the server stand-ins on this machine, then launches MainActivity under
# Robolectric (through BikeRaceApplication), prints what the screen shows and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
servers=$(ls stubs/servers/*.sh 2>/dev/null || true)
if [ -z "$servers" ]; then echo "server stand-ins: none yet"; fi
for s in $servers; do bash "$s" & done
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
if [ ! -f target/classes/com/dorrevo/bikerace/activities/MainActivity.class ]; then
  echo "MainActivity is not in the build yet; what stands in its way (mvn compile -Pall):"
  mvn -B -q compile -Pall 2>&1 | grep -A2 'activities/MainActivity.java' | grep -E 'symbol:|error:' | sort | uniq -c | sort -rn || true
  exit 1
fi
mvn -B -q exec:exec@show "$@"
