#!/usr/bin/env bash
# Starts the program (com.weldenor.trading.lot.app.MainKt) on the app home folder given as first argument; further
# arguments go to the program. Builds it first. The program's settings (Java preferences) are kept in that folder's
# `prefs`, where the first start writes SENTRY_ENABLED=false: diagnostics off (README, "Start").
set -euo pipefail
APP_HOME=$(realpath -m "${1:?usage: ./start.sh APP_HOME [options]}")
shift
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -n 1)}
export JAVA_HOME
mvn -q -B -pl lot -am package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt
PREFS="$APP_HOME/prefs/.java/.userPrefs/com/tns/lot"
if [ ! -f "$PREFS/prefs.xml" ]; then
  mkdir -p "$PREFS"
  cat > "$PREFS/prefs.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">
<map MAP_XML_VERSION="1.0">
  <entry key="SENTRY_ENABLED" value="false"/>
</map>
XML
fi
exec "$JAVA_HOME/bin/java" -Djava.util.prefs.userRoot="$APP_HOME/prefs" \
  -cp "lot/target/classes:$(cat lot/target/classpath.txt)" com.weldenor.trading.lot.app.MainKt --app-home "$APP_HOME" "$@"
