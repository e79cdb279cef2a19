#!/bin/bash
# Starts the app as its users do: the servers from stubs/, LoginActivity under Robolectric, a login
# as PHONE with PASSWORD (default: the first guardian of stubs/backend/data.json); prints the texts
# of MainActivity's tabs and saves each as target/start-tab-N.png; then stops the servers.
#   bash tools/start.sh [PHONE PASSWORD]
cd "$(dirname "$0")/.."
bash stubs/start-servers.sh || exit 1
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ${1:+-Dstart.phone=$1} ${2:+-Dstart.password=$2}
status=$?
bash stubs/stop-servers.sh
exit $status
