#!/bin/bash
# Starts the signage-server stand-in (SignageServer.java) for tests and runs on this machine.
# Once per state folder (STANDINS_DIR, default target/stand-ins) it makes with keytool a
# self-signed certificate for the server's host names, a truststore holding it (password
# changeit) and a JVM hosts file pointing the names at 127.0.0.1. Then it compiles the server,
# starts it in the background (pid in signage-server.pid) and waits until its port answers.
# Environment: STANDINS_DIR, SIGNAGE_PORT (443), SIGNAGE_DATA (a copy of data/ here, in the state folder), SIGNAGE_RECORDS
# (<state>/records). The app's JVM then needs the options written to signage-server.jvm-options.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
STATE="${STANDINS_DIR:-target/stand-ins}"
mkdir -p "$STATE"
STATE="$(cd "$STATE" && pwd)"
PORT="${SIGNAGE_PORT:-443}"
DATA="${SIGNAGE_DATA:-$STATE/data}"
# by default it serves a fresh copy of data/, which tests and runs may change
if [ -z "${SIGNAGE_DATA:-}" ] && ! { [ -f "$STATE/signage-server.pid" ] && kill -0 "$(cat "$STATE/signage-server.pid")" 2>/dev/null; }; then
    rm -rf "$DATA" && cp -r "$HERE/data" "$DATA"
fi
RECORDS="${SIGNAGE_RECORDS:-$STATE/records}"
NAMES="signage.example signage-service.example player-updates.example player-cloud.example content-host.example"
KEYSTORE="$STATE/signage-server.p12"
CERT="$STATE/signage-server.pem"
TRUSTSTORE="$STATE/truststore.p12"
HOSTS="$STATE/hosts"
PIDFILE="$STATE/signage-server.pid"
LOG="$STATE/signage-server.log"
CLASSES="$STATE/signage-server-classes"

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
    echo "signage server already running, pid $(cat "$PIDFILE")"
    exit 0
fi

if [ ! -f "$KEYSTORE" ]; then
    SAN=""
    for name in $NAMES; do SAN="$SAN${SAN:+,}dns:$name"; done
    rm -f "$CERT" "$TRUSTSTORE"
    keytool -genkeypair -alias signage-server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=signage-service.example, O=Signage server stand-in" -ext "SAN=$SAN" \
        -storetype PKCS12 -keystore "$KEYSTORE" -storepass changeit -keypass changeit
fi
if [ ! -f "$CERT" ]; then
    keytool -exportcert -rfc -alias signage-server -keystore "$KEYSTORE" -storepass changeit -file "$CERT"
fi
if [ ! -f "$TRUSTSTORE" ]; then
    keytool -importcert -noprompt -alias signage-server -file "$CERT" \
        -storetype PKCS12 -keystore "$TRUSTSTORE" -storepass changeit
fi
if [ ! -f "$HOSTS" ]; then
    {
        for name in $NAMES; do echo "127.0.0.1 $name"; done
        # Names outside this file do not resolve in a JVM using it, so the local ones are kept.
        echo "127.0.0.1 localhost"
        echo "127.0.0.1 $(hostname)"
    } > "$HOSTS"
fi
echo "-Djdk.net.hosts.file=$HOSTS -Djavax.net.ssl.trustStore=$TRUSTSTORE -Djavax.net.ssl.trustStorePassword=changeit" \
    > "$STATE/signage-server.jvm-options"

if [ ! -f "$CLASSES/SignageServer.class" ] || [ "$HERE/SignageServer.java" -nt "$CLASSES/SignageServer.class" ]; then
    mkdir -p "$CLASSES"
    javac -encoding UTF-8 -d "$CLASSES" "$HERE/SignageServer.java"
fi

mkdir -p "$RECORDS"
nohup java -cp "$CLASSES" SignageServer --port="$PORT" --data="$DATA" --records="$RECORDS" \
    --keystore="$KEYSTORE" --password=changeit >> "$LOG" 2>&1 < /dev/null &
echo $! > "$PIDFILE"

for _ in $(seq 1 100); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "signage server on https://127.0.0.1:$PORT, pid $(cat "$PIDFILE"), records in $RECORDS"
        echo "JVM options: $(cat "$STATE/signage-server.jvm-options")"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
        break
    fi
    sleep 0.2
done
echo "signage server did not start; see $LOG" >&2
tail -n 20 "$LOG" >&2 || true
kill "$(cat "$PIDFILE")" 2>/dev/null || true
rm -f "$PIDFILE"
exit 1
