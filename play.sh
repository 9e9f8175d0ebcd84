#!/usr/bin/env bash
# Starts the game: the data-server stand-in, then the game in a window of the phone stand-in.
# With --no-server the game starts alone (as when the data server can't be reached).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if [ "$1" != "--no-server" ]; then
  java -cp "$CP" DataServer Moto.jam &
  trap 'kill $!' EXIT
  port=$(sed -n 's/^PackageURL *= *http:\/\/[^:]*:\([0-9]*\).*/\1/p' Moto.jam)
  for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
fi
java -cp "$CP" com.nttdocomo.ui.IApplication Moto.jam
