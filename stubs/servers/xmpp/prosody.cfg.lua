-- Prosody config: a real XMPP server standing in for the app's chat server in tests.
-- start.sh copies it to target/stubs/prosody/ with @RUN@ replaced by the run directory.
-- c2s only on 127.0.0.1:5222, no s2s, no in-band registration; STARTTLS offered with the
-- test CA's cert (the app requires it); plain auth also allowed without TLS for the tests' peers.
-- Accounts: prosodyctl --config target/stubs/prosody/prosody.cfg.lua register <user> chat-server.example <pw>
run_as_root = true
certificates = "@RUN@"
pidfile = "@RUN@/prosody/prosody.pid"
data_path = "@RUN@/prosody/data"
log = { info = "@RUN@/prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = {}
modules_enabled = { "roster", "saslauth", "tls", "disco", "carbons", "private", "vcard_legacy",
	"offline", "version", "uptime", "time", "ping", "blocklist", "posix" }
modules_disabled = { "s2s", "s2s_auth_certs" }
allow_registration = false
authentication = "internal_plain"
storage = "internal"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
ssl = { certificate = "@RUN@/server.pem", key = "@RUN@/server.key" }

VirtualHost "chat-server.example"
