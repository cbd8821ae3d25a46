#!/usr/bin/env bash
# Starts the stand-in Minecraft server with GartaRel, beside the marketplace and mclo.gs stand-in
# (both in stubs/, for development only). Console lines go to the server; `stop` ends both.
# Usage: stubs/start.sh [server-folder]   (default: run; the web stand-in's port: STANDIN_PORT, 8765)
set -euo pipefail
cd "$(dirname "$0")/.."
root=${1:-run}
port=${STANDIN_PORT:-8765}
web="http://127.0.0.1:$port"

mvn -B -q package -DskipTests
mkdir -p "$root/plugins/GartaRel"
cp plugin/target/GartaRel.jar "$root/plugins/"
# A new server folder gets the bundled config.yml, pointed at the stand-ins.
config="$root/plugins/GartaRel/config.yml"
if [ ! -f "$config" ]; then
  sed -e "s#allow-private-hosts: false#allow-private-hosts: true#" \
      -e "s#https://api.mclo.gs/1/log#$web/mclogs/1/log#" \
      -e "s#https://api.modrinth.com/v2#$web/modrinth/v2#" \
      -e "s#https://hangar.papermc.io/api/v1#$web/hangar/api/v1#" \
      -e "s#https://api.curseforge.com/v1#$web/curseforge/v1#" \
      src/main/resources/config.yml > "$config"
fi

classpath="stubs/target/gartarel-stubs-1.0.0.jar:stubs/target/lib/*"
java -cp "$classpath" com.gartarel.standin.web.WebStandIn "$port" &
web_pid=$!
trap 'kill "$web_pid" 2>/dev/null || true' EXIT
java -cp "$classpath" com.gartarel.standin.StandInServer "$root"
