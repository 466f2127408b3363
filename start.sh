#!/usr/bin/env bash
# Starts the app against the stand-ins: the receiver serving the given folder, the update and
# crash report server, then the app under Robolectric (src/phone/.../Start.java).
# Usage: bash start.sh <folder> [receiver options: --player-off or --no-player]
set -eu
cd "$(dirname "$0")"
folder=${1:?usage: bash start.sh <folder> [--player-off | --no-player]}
shift
mkdir -p target
java stubs/Receiver.java "$folder" "$@" > target/receiver.log 2>&1 &
receiver=$!
java stubs/WebServer.java 2 1 target/crashreports.txt > target/webserver.log 2>&1 &
web=$!
trap 'kill $receiver $web 2>/dev/null' EXIT
sleep 2
mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
echo "== the receiver's log"
cat target/receiver.log
