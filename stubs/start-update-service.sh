#!/usr/bin/env bash
# Stand-ins: builds the stand-in game client jar, then starts the stand-in update service in the foreground.
# Usage: bash stubs/start-update-service.sh [port, 0 for a free one] [data file]
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$stubs/target/classes"
javac -d "$stubs/target/classes" "$stubs/GameClient.java"
jar --create --file "$stubs/target/game-client.jar" --main-class GameClient -C "$stubs/target/classes" .
exec java "$stubs/UpdateService.java" "${1:-8080}" "${2:-$stubs/update-service.json}" "$stubs/target/game-client.jar"
