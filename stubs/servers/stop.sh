#!/bin/bash
# Stops the local test servers started by start.sh (by the pid files in target/stubs/).
RUN=$(cd "$(dirname "$0")/../.." && pwd)/target/stubs
for f in prosody/prosody.pid sftp/sshd.pid webdav/httpd.pid appservers.pid registration.pid; do
	[ -f "$RUN/$f" ] || continue
	pid=$(cat "$RUN/$f")
	if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		kill -9 "$pid" 2>/dev/null || true
	fi
	rm -f "$RUN/$f"
done
exit 0
