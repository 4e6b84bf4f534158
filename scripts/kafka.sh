#!/usr/bin/env bash
# Starts a one-node Kafka broker (KRaft, kafka_2.13 3.9.1) on localhost:9092 in the background, unless one answers
# there already. Settings: KAFKA_DIR (data and logs, default /tmp/ems-kafka). Stop it with: kill $(cat $KAFKA_DIR/pid)
set -euo pipefail
cd "$(dirname "$0")"
KAFKA_DIR=${KAFKA_DIR:-/tmp/ems-kafka}
up() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
if up; then echo "Kafka already on localhost:9092"; exit 0; fi
mkdir -p "$KAFKA_DIR"
mvn -B -q -f kafka/pom.xml dependency:build-classpath -Dmdep.outputFile="$KAFKA_DIR/classpath" >/dev/null
CP=$(cat "$KAFKA_DIR/classpath")
cat > "$KAFKA_DIR/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:19093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:19093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$KAFKA_DIR/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
printf 'log4j.rootLogger=WARN, file\nlog4j.appender.file=org.apache.log4j.FileAppender\nlog4j.appender.file.File=%s/server.log\nlog4j.appender.file.layout=org.apache.log4j.PatternLayout\nlog4j.appender.file.layout.ConversionPattern=[%%d] %%p %%m (%%c)%%n\n' "$KAFKA_DIR" > "$KAFKA_DIR/log4j.properties"
if [ ! -f "$KAFKA_DIR/data/meta.properties" ]; then
  java -cp "$CP" kafka.tools.StorageTool format -t "$(java -cp "$CP" kafka.tools.StorageTool random-uuid)" \
    -c "$KAFKA_DIR/server.properties" >/dev/null 2>&1
fi
nohup java -Xmx512m -Dlog4j.configuration="file:$KAFKA_DIR/log4j.properties" -cp "$CP" kafka.Kafka \
  "$KAFKA_DIR/server.properties" > "$KAFKA_DIR/console.log" 2>&1 &
echo $! > "$KAFKA_DIR/pid"
for _ in $(seq 1 60); do up && { echo "Kafka on localhost:9092"; exit 0; }; sleep 1; done
echo "Kafka did not start; see $KAFKA_DIR" >&2; exit 1
