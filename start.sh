#!/usr/bin/env bash
# Starts the app under Robolectric and plays SCRIPT (see README "Start"); prints what the app does.
set -eu
[ $# -eq 1 ] || { echo "usage: ./start.sh SCRIPT" >&2; exit 2; }
script=$(realpath "$1")
cd "$(dirname "$0")"
mkdir -p target
out=target/start-output.txt
rm -f "$out"
mvn -B -q test -Dtest=StartCommand -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.script="$script" -Dstart.out="$PWD/$out" > target/start-maven.log 2>&1 || status=$?
cat "$out" 2>/dev/null || true
if [ "${status:-0}" -ne 0 ]; then
  grep -E "ERROR|Exception|at com\.briverix" target/start-maven.log | head -40 >&2
  exit "${status}"
fi
