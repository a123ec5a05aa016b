#!/usr/bin/env bash
# Starts the services that Main and the tests need, in the background, and returns when their ports answer:
# the IPFS stand-in (stubs/ipfs), the Fabric 1.0 network stand-in (stubs/fabric) and a real Kafka broker.
# Every start is a fresh network: the key-value store file and the serialized network file are cleared.
# Their process ids go to runtime/pids; stubs/stop.sh ends them.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/stop.sh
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
java stubs/ipfs/IpfsStandIn.java 5001 > runtime/logs/ipfs.log 2>&1 &
echo $! > runtime/pids/ipfs.pid
wait_port 5001

# --- Fabric stand-in ---
# orderer, peers, event hubs and fabric-ca per org on the locations of config/network-config.properties (stubs/fabric)
mvn -q -B -f stubs/pom.xml compile dependency:build-classpath -Dmdep.outputFile="$PWD/runtime/fabric.cp"
rm -f runtime/keyValueStore.properties runtime/network.ser
java -cp "stubs/target/classes:$(cat runtime/fabric.cp)" fabric.FabricNetwork > runtime/logs/fabric.log 2>&1 &
echo $! > runtime/pids/fabric.pid
for port in $(grep -o 'localhost:[0-9]*' config/network-config.properties | cut -d: -f2 | sort -u); do
	wait_port "$port"
done

# --- Kafka ---
# kafka_2.13 from Maven Central (stubs/kafka/pom.xml); storage formatted fresh, one KRaft node on 9092 (controller 9093)
mvn -q -B -f stubs/kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/runtime/kafka.cp"
rm -rf runtime/kafka-data
java -cp "$(cat runtime/kafka.cp)" -Dlog4j2.level=WARN kafka.tools.StorageTool format --standalone \
	-t q1Sh-9_ISia_zwGINzRvyQ -c stubs/kafka/server.properties > runtime/logs/kafka.log 2>&1
java -Xmx512m -cp "$(cat runtime/kafka.cp)" -Dlog4j2.level=INFO kafka.Kafka stubs/kafka/server.properties \
	>> runtime/logs/kafka.log 2>&1 &
echo $! > runtime/pids/kafka.pid
wait_port 9092
