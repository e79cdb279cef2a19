-- XMPP server for runs and tests (Debian's prosody): start-servers.sh writes this file into the
-- run folder with @RUN@ replaced. The school's host offers STARTTLS with the certificate that
-- start-servers.sh makes, and PLAIN is then sent inside TLS. The plain host offers no TLS, as a
-- server the app must not send a password to.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/prosody-data"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "im.school-service.example"
    ssl = { key = "@RUN@/certs/im.key"; certificate = "@RUN@/certs/im.crt" }

VirtualHost "plain.school-service.example"
    modules_disabled = { "s2s", "tls" }

Component "conference.im.school-service.example" "muc"
    muc_room_locking = false
