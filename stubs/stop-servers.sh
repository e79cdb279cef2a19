#!/bin/bash
# Stops the servers start-servers.sh started, each by the pid it recorded.
run="$(cd "$(dirname "$0")/.." && pwd)/target/servers"
for f in "$run"/*.pids; do
    [ -f "$f" ] || continue
    pid=$(cat "$f")
    kill "$pid" 2>/dev/null && while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    rm -f "$f"
done
exit 0
