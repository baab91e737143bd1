#!/bin/bash
# Stops the signage-server stand-in that start.sh started (pid in <state>/signage-server.pid).
set -euo pipefail

STATE="${STANDINS_DIR:-target/stand-ins}"
PIDFILE="$STATE/signage-server.pid"

if [ ! -f "$PIDFILE" ]; then
    echo "signage server not running (no $PIDFILE)"
    exit 0
fi
PID="$(cat "$PIDFILE")"
if kill "$PID" 2>/dev/null; then
    for _ in $(seq 1 50); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.1
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null || true
    echo "signage server stopped, pid $PID"
else
    echo "signage server was not running, pid $PID"
fi
rm -f "$PIDFILE"
