-- Configuration of Debian's prosody, the XMPP server of the public rooms (conference.mediahost.example).
-- stubs/prosody/start.sh fills in XMPP_DIR (its pid file, data and log) and starts it on 127.0.0.1:5222.
pidfile = "XMPP_DIR/prosody.pid"
run_as_root = true   -- CI runs as root; without it mod_posix refuses to run
data_path = "XMPP_DIR/data"
log = { { levels = { min = "info" }, to = "file", filename = "XMPP_DIR/prosody.log" } }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
modules_enabled = { "disco", "ping", "saslauth" }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }
c2s_require_encryption = false
certificates = "XMPP_DIR/certs"

VirtualHost "mediahost.example"
    authentication = "anonymous"

Component "conference.mediahost.example" "muc"
    muc_room_locking = false
