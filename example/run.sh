#!/usr/bin/env bash
# Builds the library and runs example/PkiExample.java: bash example/run.sh [signatureAlgorithm] [workFolder]
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=$(bash .ci/jdk.sh)
export JAVA_HOME
mvn -B -q -ntp -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec "$JAVA_HOME/bin/java" -Djava.util.logging.config.file=example/logging.properties \
  -cp "target/classes:$(cat target/classpath.txt)" example/PkiExample.java "$@"
