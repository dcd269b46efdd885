#!/usr/bin/env bash
# The program's start: builds the app, then runs it in its host (Robolectric) from the manifest's
# launcher. Commands on standard input drive it (see src/test/java/com/oblato/zozo/host/StartSession.java).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Dzozo.host.storage=target/appdata -Dzozo.server.port="${ZOZO_PORT:-8080}" -Dzozo.server.host="${ZOZO_HOST:-127.0.0.1}" -Dzozo.server.bind="${ZOZO_HOST:-127.0.0.1}" -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:target/aar-test-classes:$(cat target/classpath.txt)" \
  com.oblato.zozo.host.Start "$@"
