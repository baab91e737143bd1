#!/bin/bash
# Builds and tests the app (bash run.sh test [maven options]), or starts it in its host, Robolectric, for a number
# of seconds (bash run.sh start [seconds] [taps]), with the signage server stand-in up on this machine
# and the rooted-device stand-in (stubs/bin/su) first on PATH.
set -e
cd "$(dirname "$0")"
mkdir -p /data/local/tmp
bash stubs/server/start.sh
trap 'bash stubs/server/stop.sh' EXIT
case "${1:-test}" in
    test) shift; mvn -B test "$@" ;;
    start) mvn -B -q test -Dtest=AppStart -Dstart.seconds="${2:-60}" -Dstart.taps="${3:-}" -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: bash run.sh test [maven options] | start [seconds] [taps]"; exit 2 ;;
esac
