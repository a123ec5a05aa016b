#!/usr/bin/env bash
# Starts the services that Main and the tests need, in the background, and returns when their ports answer:
# the IPFS stand-in (stubs/ipfs), the Fabric 1.0 network stand-in (stubs/fabric) and a real Kafka broker.
# Every start is a fresh network: the key-value store file and the serialized network file are cleared.
# Their process ids go to runtime/pids; stubs/stop.sh ends them.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p runtime/logs runtime/pids

wait_port() {
	for _ in $(seq 1 180); do
		(echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
		sleep 1
	done
	echo "port $1 did not answer" >&2
	return 1
}

# --- IPFS stand-in ---

# --- Fabric stand-in ---

# --- Kafka ---
