#!/usr/bin/env bash
# Starts the app against the stub server, in Robolectric (its host here): prints what the screen
# shows and saves target/screen-<app>.png. Usage: bash stubs/run.sh phone|tv
set -euo pipefail
cd "$(dirname "$0")/.."
app="${1:-phone}"
mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp="$app" \
    | grep -v '^\[Robolectric\] WARN'
