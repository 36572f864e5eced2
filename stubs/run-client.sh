#!/usr/bin/env bash
# Starts the stand-in client with the mod: builds the modules, starts the file-host stand-in in the
# background (stopped at exit), copies the game folder to target/example-game (a fresh copy each run)
# and runs the stand-in launcher on it, reading console commands from stdin. Usage: stubs/run-client.sh [GAMEDIR] < stubs/example/commands.txt
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
source_game=$(cd "${1:-$root/stubs/example/game}" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
    for jdk in /usr/lib/jvm/temurin-25-jdk-*; do
        export JAVA_HOME="$jdk"
    done
fi
cd "$root"
mvn -B -q package dependency:build-classpath -DskipTests -Dmdep.outputFile=target/classpath.txt -pl 002_pakko -am >&2
game="$root/target/example-game"
rm -rf "$game"
mkdir -p "$root/target"
cp -r "$source_game" "$game"
filehost=(-Djdk.net.hosts.file=stubs/filehost/hosts
    -Djavax.net.ssl.trustStore=stubs/filehost/filehost.p12 -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=changeit
    -Djavax.net.ssl.keyStore=stubs/filehost/filehost.p12 -Djavax.net.ssl.keyStoreType=PKCS12 -Djavax.net.ssl.keyStorePassword=changeit)
classpath="002_pakko/target/pakko-1.0.0.jar:$(cat 002_pakko/target/classpath.txt)"
"$JAVA_HOME/bin/java" "${filehost[@]}" -cp "$classpath" filehost.FileHostServer >&2 &
host_pid=$!
trap 'kill $host_pid 2>/dev/null' EXIT
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.1
done
"$JAVA_HOME/bin/java" "${filehost[@]}" -cp "$classpath" net.fabricmc.loader.impl.launch.StandInLauncher --gameDir "$game" --quickPlaySingleplayer World
echo "== saves/World/pakko.json"
cat "$game/saves/World/pakko.json"
