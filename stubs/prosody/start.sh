#!/usr/bin/env bash
# Starts Debian's prosody with stubs/prosody/prosody.cfg.lua on 127.0.0.1:5222, in the background,
# and prints its PID once it takes connections. Usage: stubs/prosody/start.sh [dir for its files]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$(mktemp -d)}
mkdir -p "$dir/data" "$dir/certs"
sed "s#XMPP_DIR#$dir#g" "$here/prosody.cfg.lua" > "$dir/prosody.cfg.lua"
prosody --config "$dir/prosody.cfg.lua" -F >"$dir/stdout.log" 2>&1 &
pid=$!
for _ in $(seq 1 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then sleep 1; kill -0 "$pid" && echo "$pid" && exit 0; fi
  kill -0 "$pid" 2>/dev/null || break
  sleep 0.2
done
cat "$dir/stdout.log" "$dir/prosody.log" >&2 2>/dev/null || true
exit 1
