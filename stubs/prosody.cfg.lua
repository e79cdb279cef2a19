-- XMPP server for runs and tests (Debian's prosody): start-servers.sh writes this file into the
-- run folder with @RUN@ replaced. No TLS is offered and PLAIN is allowed, so Smack logs in plain.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/prosody-data"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "im.school-service.example"

Component "conference.im.school-service.example" "muc"
    muc_room_locking = false
