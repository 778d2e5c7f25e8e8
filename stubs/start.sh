#!/usr/bin/env bash
# Starts the stubs server, then runs the app under Robolectric from its launcher activity (stubs/host/AppHost).
# Usage: bash stubs/start.sh [deep-link-uri]     screens are printed, and saved as PNGs in $BUILD_DIR/screens
# Settings: BUILD_DIR (default target). The server listens on 8765, the port the bundled config names.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=8765
BUILD_DIR=${BUILD_DIR:-target}
mvn -q -DskipTests -Dbuild.dir="$BUILD_DIR" test-compile
java -cp "$BUILD_DIR/test-classes" stubs.server.StubServer "$PORT" < /dev/null &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
mvn -q -Dbuild.dir="$BUILD_DIR" surefire:test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false \
    -Dapp.link="${1:-}" -Dapp.out="$BUILD_DIR/screens"
