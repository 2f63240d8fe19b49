#!/usr/bin/env bash
# Stand-in for the SAAS billing (metering) job, which is not rebuilt here. The platform server's
# POST /api/v1/saas/billing/refresh runs this script (bash -c $IW_HOME/lib/metering/start.sh); it records each run
# as one line (time, run number, IW_HOME) of $METERING_LOG (default $IW_HOME/platform/logs/metering.log) and
# prints that line. Anything on stderr, or a non-zero exit, makes the route answer 500.
set -e
IW_HOME=${IW_HOME:-$(cd "$(dirname "$0")/../.." && pwd)}
log=${METERING_LOG:-$IW_HOME/platform/logs/metering.log}
mkdir -p "$(dirname "$log")"
runs=0
if [ -f "$log" ]; then runs=$(wc -l < "$log"); fi
line="$(date -u +%Y-%m-%dT%H:%M:%SZ) billing refresh run $((runs + 1)) IW_HOME=$IW_HOME"
echo "$line" >> "$log"
echo "$line"
