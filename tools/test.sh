#!/bin/bash
# Builds the app and runs all tests with the servers from stubs/ up, then stops the servers.
cd "$(dirname "$0")/.."
bash stubs/start-servers.sh || exit 1
mvn -B test "$@"
status=$?
bash stubs/stop-servers.sh
exit $status
