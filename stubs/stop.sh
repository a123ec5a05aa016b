#!/usr/bin/env bash
# Stops what stubs/start.sh started.
cd "$(dirname "$0")/.."
for f in runtime/pids/*.pid; do
	[ -e "$f" ] || continue
	kill "$(cat "$f")" 2>/dev/null || true
	rm -f "$f"
done
