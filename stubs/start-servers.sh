#!/bin/bash
# Starts the servers the app talks to, all on 127.0.0.1: the school backend stand-in
# (backend/SchoolBackend.java, port 80), prosody (XMPP, 5222) and mosquitto (MQTT, 1883), with
# every account of backend/data.json registered in both. Writes the hosts file that maps the
# app's host names to 127.0.0.1 (give it to the JVM as -Djdk.net.hosts.file) and a trust store
# with the XMPP host's own certificate (-Djavax.net.ssl.trustStore), and records the servers'
# pids; stop-servers.sh stops them. Run folder: target/servers.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
run="$(cd "$stubs/.." && pwd)/target/servers"
"$stubs/stop-servers.sh" >/dev/null 2>&1 || true
rm -rf "$run"
mkdir -p "$run/prosody-data" "$run/certs"
echo "127.0.0.1 localhost $HOSTNAME www.teacher-portal.example www.school-service.example www.feedback-site.example im.school-service.example plain.school-service.example mqtt.school-service.example" > "$run/hosts"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=im.school-service.example" \
    -addext "subjectAltName=DNS:im.school-service.example" -keyout "$run/certs/im.key" -out "$run/certs/im.crt" 2>/dev/null
keytool -importcert -noprompt -alias im -file "$run/certs/im.crt" -keystore "$run/truststore.p12" -storetype PKCS12 \
    -storepass changeit > /dev/null 2>&1
sed "s#@RUN@#$run#g" "$stubs/prosody.cfg.lua" > "$run/prosody.cfg.lua"
sed "s#@RUN@#$run#g" "$stubs/mosquitto.conf" > "$run/mosquitto.conf"
touch "$run/mosquitto.passwd"
java "$stubs/backend/SchoolBackend.java" --accounts "$stubs/backend/data.json" > "$run/accounts"
while read -r user password; do
    mosquitto_passwd -b "$run/mosquitto.passwd" "$user" "$password"
    for vhost in im.school-service.example plain.school-service.example; do
        prosodyctl --config "$run/prosody.cfg.lua" register "$user" $vhost "$password"
    done
done < "$run/accounts"
prosody --config "$run/prosody.cfg.lua" -F > "$run/prosody.out" 2>&1 &
echo $! > "$run/prosody.pids"
mosquitto -c "$run/mosquitto.conf" > "$run/mosquitto.log" 2>&1 &
echo $! > "$run/mosquitto.pids"
java "$stubs/backend/SchoolBackend.java" "$stubs/backend/data.json" > "$run/backend.log" 2>&1 &
echo $! > "$run/backend.pids"
for port in 5222 1883 80; do
    for i in $(seq 100); do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
        sleep 0.2
    done
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null || { echo "server on port $port did not start, see $run" >&2; exit 1; }
done
echo "servers up; hosts file: $run/hosts"
