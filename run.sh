#!/usr/bin/env bash
# Builds the game if needed, starts the billing stand-in (stubs/) and opens the game in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
jar=target/extreme-racing.jar
if [ ! -f "$jar" ] || [ -n "$(find src stubs pom.xml -newer "$jar" -print -quit)" ]; then
  mvn -B -q package -DskipTests
fi
[ -f target/phone.cp ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/phone.cp
java stubs/BillingServer.java &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
java -cp "$(cat target/phone.cp):$jar" org.microemu.app.Main ExtremeRacing
