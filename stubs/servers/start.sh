#!/bin/bash
# Starts the local servers the app's tests talk to, on loopback only (see stubs/servers/hosts):
#   prosody  XMPP chat-server.example  127.0.0.1:5222  (xmpp/prosody.cfg.lua)
#   sshd     SFTP sftpuser/sftppass    127.0.0.1:2222  (sftp/sshd_config)
#   apache2  WebDAV as Nextcloud       127.0.0.1:443   (webdav/httpd.conf), ncuser/ncpass
#   appservers.py (127.0.0.2) and registration.py (127.0.0.3), stand-ins for the app's own
#   servers and the cloud APIs, when those files exist.
# Run as root. Installs missing Debian packages, makes a throwaway CA and server certificate
# for every name in the hosts file, the Java trust store target/stubs/truststore.jks (changeit),
# and keeps everything (configs, data, logs, pid files) under target/stubs/ (WebDAV's in
# /var/tmp/stubs-webdav-*, linked there). Run again to restart.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
RUN=$ROOT/target/stubs
"$HERE/stop.sh"

missing=
command -v prosody >/dev/null || missing="$missing prosody"
[ -x /usr/sbin/sshd ] || missing="$missing openssh-server"
[ -x /usr/sbin/apache2 ] && command -v htpasswd >/dev/null || missing="$missing apache2 apache2-utils"
command -v openssl >/dev/null || missing="$missing openssl"
command -v python3 >/dev/null || missing="$missing python3"
dpkg -s libsodium23 >/dev/null 2>&1 || missing="$missing libsodium23"   # used by appservers.py
if [ -n "$missing" ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
	# a packaged prosody started by the install would hold port 5222
	case "$missing" in *prosody*) (service prosody stop || systemctl stop prosody) >/dev/null 2>&1 || true;; esac
fi

mkdir -p "$RUN"/prosody/data "$RUN"/sftp /run/sshd
# apache's workers run as www-data, which may not enter the checkout: the WebDAV config, data and
# handler live in a folder of their own that www-data can reach, linked as target/stubs/webdav
DAV=/var/tmp/stubs-webdav-$(echo "$ROOT" | md5sum | cut -c1-12)
mkdir -p "$DAV"/files/ncuser "$DAV"/lock
chmod 755 "$DAV"
[ -L "$RUN/webdav" ] || rm -rf "$RUN/webdav"
ln -sfn "$DAV" "$RUN/webdav"
cd "$RUN"

# throwaway CA and one server certificate for all host names
san=$(sed 's/#.*//' "$HERE/hosts" | awk '{for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}')
san="${san}IP:127.0.0.1,IP:127.0.0.2,IP:127.0.0.3"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 30 -subj "/CN=Test stubs CA" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=chat-server.example" 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nextendedKeyUsage=serverAuth\n' "$san" > server.ext
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 30 -extfile server.ext -out server.pem 2>/dev/null
rm -f truststore.jks
keytool -importcert -noprompt -alias stubs-ca -file ca.pem -keystore truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1

render() { sed "s#@RUN@#$RUN#g; s#@DAV@#$DAV#g; s#@SERVERS@#$HERE#g" "$1" > "$2"; }

wait_port() {
	for i in $(seq 100); do
		(exec 3<>"/dev/tcp/$1/$2") 2>/dev/null && return 0
		sleep 0.1
	done
	echo "start.sh: nothing answers on $1:$2 ($3)" >&2
	return 1
}

# XMPP
render "$HERE/xmpp/prosody.cfg.lua" prosody/prosody.cfg.lua
setsid prosody -F --config "$RUN/prosody/prosody.cfg.lua" >prosody/stdout.log 2>&1 < /dev/null &
wait_port 127.0.0.1 5222 prosody

# SFTP
id sftpuser >/dev/null 2>&1 || useradd -m -s /bin/sh sftpuser
echo sftpuser:sftppass | chpasswd
[ -f sftp/ssh_host_ed25519_key ] || ssh-keygen -q -t ed25519 -N '' -f sftp/ssh_host_ed25519_key
[ -f sftp/ssh_host_rsa_key ] || ssh-keygen -q -t rsa -b 3072 -N '' -f sftp/ssh_host_rsa_key
render "$HERE/sftp/sshd_config" sftp/sshd_config
/usr/sbin/sshd -f "$RUN/sftp/sshd_config" -E "$RUN/sftp/sshd.log"
wait_port 127.0.0.1 2222 sshd

# WebDAV (Nextcloud)
htpasswd -bc webdav/htpasswd ncuser ncpass 2>/dev/null
cp "$HERE/webdav/quota.lua" webdav/quota.lua
chmod 644 webdav/htpasswd webdav/quota.lua
chown -R www-data:www-data webdav/files webdav/lock
render "$HERE/webdav/httpd.conf" webdav/httpd.conf
apache2 -f "$RUN/webdav/httpd.conf" -k start
wait_port 127.0.0.1 443 apache2

# Python stand-ins written beside this script
if [ -f "$HERE/appservers.py" ]; then
	setsid python3 "$HERE/appservers.py" --cert "$RUN/server.pem" --key "$RUN/server.key" --data "$RUN/appdata" \
		>appservers.log 2>&1 < /dev/null &
	echo $! > appservers.pid
	wait_port 127.0.0.2 443 appservers.py
fi
if [ -f "$HERE/registration.py" ]; then
	REG_PROSODYCTL="prosodyctl --config $RUN/prosody/prosody.cfg.lua" setsid python3 "$HERE/registration.py" 443 \
		--bind 127.0.0.3 --cert "$RUN/server.pem" --key "$RUN/server.key" --data-dir "$RUN/regdata" \
		>registration.log 2>&1 < /dev/null &
	echo $! > registration.pid
	wait_port 127.0.0.3 443 registration.py
fi
echo "stub servers running; run directory $RUN"
