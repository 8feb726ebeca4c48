#!/bin/sh
# Starts TelroTia with the arguments as given, from the caller's folder.
# Build the jar first: mvn package
exec java -jar "$(dirname "$0")/target/telrotia.jar" "$@"
