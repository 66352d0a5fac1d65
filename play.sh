#!/bin/sh
# Starts the game in the MicroEmulator window.
# Usage: ./play.sh [large|small] [game|demo]   (device 176x220 or 128x160; JAD without or with the demo)
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt):." org.microemu.app.Main \
    --device "emulator/${1:-large}.xml" --propertiesjad "emulator/${2:-game}.jad" Main
