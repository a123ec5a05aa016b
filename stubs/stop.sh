#!/usr/bin/env bash
# Stops what stubs/start.sh started, and waits until each has ended.
cd "$(dirname "$0")/.."
for f in runtime/pids/*.pid; do
	[ -e "$f" ] || continue
	pid=$(cat "$f")
	kill "$pid" 2>/dev/null || true
	for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
	rm -f "$f"
done
