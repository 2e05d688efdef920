#!/usr/bin/env python3
"""Stand-in servers for the app's own back ends and for the outside APIs that can't be had here.

This is a small working replacement, used by the tests and by the app's start; it is NOT the real
services. One process serves every host name below (all mapped to 127.0.0.2 by a JVM hosts file)
over HTTPS on 127.0.0.2:443 (optionally plain HTTP with --http-port), dispatching on the Host
header and the path. Each stand-in does the work its callers in the Java code imply, written from
the requests the code sends and the answers it parses; state lives in memory and under --data.

  coin server   (/coinage/*.php on the coin hosts)  wallets, signed coins, transactions, ratings,
                and a Bitcoin ledger of its own (no Bitcoin node is run)
  coinbase      (api.coinbase.com/v2/prices/...)    BTC price from $STANDIN_BTC_USD or
                                                    <data>/btc_usd.txt (default 50000.00)
  Dropbox, Google Drive v2, Google Cloud Storage (the built-in storage), OneDrive (legacy
                api.onedrive.com), Box 2.0 (+ upload.box.com), SugarSync: files under
                <data>/clouds/<provider>/<account>/, answered in the shapes FileTransfer parses
  OAuth         token endpoints of Google, Microsoft, Dropbox, Box: grant for any code /
                refresh token; SugarSync's user name / password sign-in (accounts in
                <data>/sugarsync_users.json, default ssuser / sspass); storage accepts only
                tokens issued here ($STANDIN_TOKEN_TTL s)
  own servers   transfer descriptors, bucket ids / expiry, pings, crash logs (FileTransfer,
                ToastActivity); call rooms (CallActivity, HTTPS on --call-port 8081);
                geocoding (nominatim.openstreetmap.org, <data>/places.json)
  NOS images    (nos.example/images/<name>)         profile, group and note-media files, PUT/GET/DELETE
  /standin/...  test controls, not real APIs: btcdeposit (coin hosts), expire-tokens (any host)

Crypto: libsodium through ctypes (Debian package libsodium23), the same primitives the app uses
through lazysodium: crypto_box_easy (X25519 + XSalsa20-Poly1305) and crypto_sign (Ed25519).

Usage: appservers.py --cert server.pem --key server.key --data DIR [--host 127.0.0.2]
       [--port 443] [--http-port 80] [--call-port 8081]
Environment: STANDIN_BTC_USD, STANDIN_BTC_FEE (BTC, default 0.00001), STANDIN_TOKEN_TTL (s),
STANDIN_REFUND_AFTER (s an unredeemed payment waits before it is paid back), STANDIN_CLOUD_QUOTA.
"""

import argparse
import base64
import ctypes
import ctypes.util
import hashlib
import json
import os
import secrets
import ssl
import struct
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = "."


def now():
	return int(time.time())


# ---------------------------------------------------------------- libsodium ----

class Sodium:
	def __init__(self):
		name = ctypes.util.find_library("sodium") or "libsodium.so.23"
		self.lib = ctypes.CDLL(name)
		if self.lib.sodium_init() < 0:
			raise RuntimeError("sodium_init failed")

	def box_keypair(self):
		pk, sk = ctypes.create_string_buffer(32), ctypes.create_string_buffer(32)
		self.lib.crypto_box_keypair(pk, sk)
		return pk.raw, sk.raw

	def sign_keypair(self):
		pk, sk = ctypes.create_string_buffer(32), ctypes.create_string_buffer(64)
		self.lib.crypto_sign_keypair(pk, sk)
		return pk.raw, sk.raw

	def box(self, msg, nonce, pk, sk):
		out = ctypes.create_string_buffer(len(msg) + 16)
		if self.lib.crypto_box_easy(out, msg, ctypes.c_ulonglong(len(msg)), nonce, pk, sk) != 0:
			raise ValueError("crypto_box_easy failed")
		return out.raw

	def box_open(self, c, nonce, pk, sk):
		if len(c) < 16:
			return None
		out = ctypes.create_string_buffer(len(c) - 16 + 1)
		if self.lib.crypto_box_open_easy(out, c, ctypes.c_ulonglong(len(c)), nonce, pk, sk) != 0:
			return None
		return out.raw[:len(c) - 16]

	def sign_detached(self, msg, sk):
		sig = ctypes.create_string_buffer(64)
		self.lib.crypto_sign_detached(sig, None, msg, ctypes.c_ulonglong(len(msg)), sk)
		return sig.raw

	def verify_detached(self, sig, msg, pk):
		return self.lib.crypto_sign_verify_detached(sig, msg, ctypes.c_ulonglong(len(msg)), pk) == 0


# ------------------------------------------------------------ state on disk ----

class Store:
	"""A JSON document under --data, saved after every change (callers hold .lock)."""

	def __init__(self, name, default):
		self.path = os.path.join(DATA, name)
		self.lock = threading.RLock()
		try:
			with open(self.path) as f:
				self.d = json.load(f)
		except (OSError, ValueError):
			self.d = default

	def save(self):
		tmp = self.path + ".tmp"
		with open(tmp, "w") as f:
			json.dump(self.d, f, indent=1)
		os.replace(tmp, self.path)


# ------------------------------------------------------------------ routing ----

class Req:
	def __init__(self, h, body):
		self.h = h
		self.method = h.command
		self.host = (h.headers.get("Host") or "").split(":")[0].lower()
		u = urllib.parse.urlsplit(h.path)
		if u.netloc:  # raw-socket clients send absolute URIs ("POST https://host/path HTTP/1.1")
			self.host = u.hostname.lower()
		self.path = u.path
		self.rawquery = u.query
		self.q = {k: v[0] for k, v in urllib.parse.parse_qs(u.query, keep_blank_values=True).items()}
		self.headers = h.headers
		self.body = body

	def json(self):
		try:
			return json.loads(self.body.decode("utf-8") or "{}")
		except ValueError:
			return {}

	def form(self):
		return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True).items()}


def reply(status=200, body=b"", ctype="application/octet-stream", headers=None):
	if isinstance(body, str):
		body = body.encode("utf-8")
		if ctype == "application/octet-stream":
			ctype = "text/plain; charset=utf-8"
	return status, dict(headers or {}, **{"Content-Type": ctype}), body


def jreply(obj, status=200, headers=None):
	return reply(status, json.dumps(obj), "application/json; charset=utf-8", headers)


ROUTES = []


def route(hosts, method, prefix):
	"""Register a handler for (any of hosts, method or '*', path prefix); first match wins."""
	def deco(fn):
		ROUTES.append((tuple(hosts.split()) if isinstance(hosts, str) else tuple(hosts), method, prefix, fn))
		return fn
	return deco


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"
	server_version = "appservers-standin/1"

	def log_message(self, fmt, *args):
		sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if hasattr(self, "headers") and self.headers else "-", fmt % args))

	def setup(self):
		super().setup()
		if isinstance(self.request, ssl.SSLSocket):  # handshake here, in the connection's thread
			self.request.settimeout(30)
			self.request.do_handshake()

	def read_body(self):
		if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
			out = b""
			while True:
				size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
				if size == 0:
					while self.rfile.readline().strip():
						pass
					return out
				out += self.rfile.read(size)
				self.rfile.readline()
		n = int(self.headers.get("Content-Length") or 0)
		return self.rfile.read(n) if n > 0 else b""

	def dispatch(self):
		req = Req(self, self.read_body())
		for hosts, method, prefix, fn in ROUTES:
			if (req.host in hosts or "*" in hosts) and method in (req.method, "*") and req.path.startswith(prefix):
				try:
					status, headers, body = fn(req)
				except Exception as e:  # a bug in a stand-in shows as 500 with its message
					import traceback
					traceback.print_exc()
					status, headers, body = reply(500, "stand-in error: %r" % (e,))
				break
		else:
			status, headers, body = reply(404, "no stand-in for %s %s%s" % (req.method, req.host, req.path))
		self.send_response(status)
		# Raw-socket clients in the app read the answer until the connection ends, so every
		# answer closes its connection.
		self.close_connection = True
		self.send_header("Connection", "close")
		for k, v in headers.items():
			self.send_header(k, v)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		if self.command != "HEAD":
			self.wfile.write(body)

	do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = do_PROPFIND = do_MKCOL = do_MOVE = dispatch


# ============================================================ A. coin server ====
#
# Coins (Wallet.java): 112 bytes; value = BE(c[0:8]) ^ BE(c[32:40]), time = BE(c[8:16]) ^ BE(c[40:48]),
# c[48:112] = Ed25519 detached signature over c[0:48] (CashActivity checks it with the key from
# getpubkey.php?userid=1). Requests: ?wallet=<hex pk>, body nonce24 || crypto_box(plain, nonce,
# serverPk, walletSk); answers: nonce24 || crypto_box(plain, nonce, walletPk, serverSk); an answer
# of 40 bytes or less means "refused". Units: 1 BTC = 1e12, 1 satoshi = 10000.
#
# Ledger: every coin the server issued has a state: "new" (issued in an unfinished transaction),
# "live" (spendable), "held" (input of an unfinished transaction), "spent", "void". A transaction
# moves its inputs held -> spent and its outputs new -> live when it finishes, or back / void when
# cancelled. Coins are bearer tokens (cash coins change hands offline), so the holder of a live
# coin may spend it.

COIN_HOSTS = ("wallet-server.example payhub.example payments.example cash-service.example coinage.example "
	"coinage-service.example wallet-service.example rating-server.example ratings.example omegadollar.com")
COINSIZE = 112
SAT = 10000                 # coin units per satoshi
PAY_WINDOW = 30             # seconds a chat payment can be revoked before it is final (Wallet watcher)
REFUND_AFTER = int(os.environ.get("STANDIN_REFUND_AFTER", 7 * 86400))  # unredeemed payment -> money back

NA = None  # sodium, keys and ledger are set up in main()


class Coinage:
	def __init__(self):
		self.na = Sodium()
		keyfile = os.path.join(DATA, "coinage-keys.json")
		try:
			with open(keyfile) as f:
				k = {n: bytes.fromhex(v) for n, v in json.load(f).items()}
		except (OSError, ValueError):
			bpk, bsk = self.na.box_keypair()
			spk, ssk = self.na.sign_keypair()
			k = dict(box_pk=bpk, box_sk=bsk, sign_pk=spk, sign_sk=ssk)
			with open(keyfile, "w") as f:
				json.dump({n: v.hex() for n, v in k.items()}, f)
		self.k = k
		self.st = Store("coinage.json", {"wallets": {}, "coins": {}, "txs": {}, "deposits": [], "btc_sent": [], "ratings": {}})
		self.d = self.st.d

	# -- coins
	def issue(self, value, owner, tx):
		r = bytearray(secrets.token_bytes(48))
		r[0:8] = (value ^ struct.unpack(">Q", r[32:40])[0]).to_bytes(8, "big")
		r[8:16] = (now() ^ struct.unpack(">Q", r[40:48])[0]).to_bytes(8, "big")
		coin = bytes(r) + self.na.sign_detached(bytes(r), self.k["sign_sk"])
		self.d["coins"][coin[:48].hex()] = {"v": value, "s": "new", "w": owner, "tx": tx}
		return coin

	def coin_value(self, coin):
		return struct.unpack(">Q", coin[0:8])[0] ^ struct.unpack(">Q", coin[32:40])[0]

	def known(self, coin):
		"""The ledger entry of a genuine coin (right length, our signature), else None."""
		if len(coin) < COINSIZE or not self.na.verify_detached(coin[48:112], coin[:48], self.k["sign_pk"]):
			return None
		return self.d["coins"].get(coin[:48].hex())

	def live_inputs(self, coins):
		"""Ids of the coins if every one is genuine, live and listed once; else None."""
		ids = []
		for c in coins:
			e = self.known(c)
			if e is None or e["s"] != "live" or c[:48].hex() in ids:
				return None
			ids.append(c[:48].hex())
		return ids

	@staticmethod
	def split(buf, at):
		return [buf[i:i + COINSIZE] for i in range(at, len(buf) - COINSIZE + 1, COINSIZE)]

	# -- transactions
	def new_tx(self, kind, wallet, ins, **extra):
		txid = secrets.token_bytes(16).hex()
		for cid in ins:
			self.d["coins"][cid].update(s="held", tx=txid)
		self.d["txs"][txid] = dict(kind=kind, w=wallet, state=0, ins=ins, outs=[], target=None, start=now(), finish=0, **extra)
		return txid

	def out(self, txid, value, owner, target=False):
		coin = self.issue(value, owner, txid)
		t = self.d["txs"][txid]
		if target:
			t["target"] = coin[:48].hex()
		else:
			t["outs"].append(coin[:48].hex())
		return coin

	def finish(self, txid):
		t = self.d["txs"][txid]
		if t["state"] != 0:
			return
		for cid in t["ins"]:
			self.d["coins"][cid]["s"] = "spent"
		for cid in t["outs"] + ([t["target"]] if t["target"] else []):
			self.d["coins"][cid]["s"] = "live"
		t.update(state=2, finish=now())
		if t["kind"] == "paybtc":  # the bitcoins leave: to a wallet of this ledger, or out of it
			if any(w.get("btcadr") == t["adr"] for w in self.d["wallets"].values()):
				self.d["deposits"].append({"adr": t["adr"], "sat": t["sat"], "tx": None, "from": txid})
			else:
				self.d["btc_sent"].append({"adr": t["adr"], "sat": t["sat"], "tx": txid, "time": now()})

	def cancel(self, txid):
		t = self.d["txs"][txid]
		if t["state"] != 0:
			return
		for cid in t["ins"]:
			self.d["coins"][cid]["s"] = "live"
		for cid in t["outs"] + ([t["target"]] if t["target"] else []):
			self.d["coins"][cid]["s"] = "void"
		t.update(state=1, finish=now())
		if t["kind"] == "getbtc":
			for dep in self.d["deposits"]:
				if dep["tx"] == txid:
					dep["tx"] = None

	# -- envelope
	def open(self, req):
		"""(wallet hex, plaintext) of a boxed request from a registered wallet, else (None, None)."""
		w = req.q.get("wallet", "").lower()
		if w not in self.d["wallets"] or len(req.body) < 40:
			return None, None
		return w, self.na.box_open(req.body[24:], req.body[:24], bytes.fromhex(w), self.k["box_sk"])

	def seal(self, wallet, plain):
		nonce = secrets.token_bytes(24)
		return reply(200, nonce + self.na.box(plain, nonce, bytes.fromhex(wallet), self.k["box_sk"]))


def coin_op(fn):
	"""Runs fn(coinage, wallet, plain, req) under the ledger lock on an opened envelope and saves;
	a bad envelope or unknown wallet gets 403, a refusal (fn returns None) an empty 200."""
	def h(req):
		c = NA
		with c.st.lock:
			w, plain = c.open(req)
			if plain is None:
				return reply(403, "")
			r = fn(c, w, plain, req)
			c.st.save()
			return r if r is not None else reply(200, b"")
	return h


@route(COIN_HOSTS, "GET", "/coinage/getpubkey.php")
def getpubkey(req):
	# userid=0: the box key the app encrypts to (App.coinagePubkey); 1: the coin signing key
	return reply(200, NA.k["sign_pk"] if req.q.get("userid") == "1" else NA.k["box_pk"])


@route(COIN_HOSTS, "POST", "/coinage/registerwallet.php")
def registerwallet(req):
	if len(req.body) != 32 or not req.q.get("userid"):
		return reply(400, "need userid and a 32-byte key")
	with NA.st.lock:
		NA.d["wallets"].setdefault(req.body.hex(), {})["userid"] = req.q["userid"]
		NA.st.save()
	return reply(200, "1")


@route(COIN_HOSTS, "POST", "/coinage/pay.php")
@coin_op
def pay(c, w, plain, req):
	# amount8 || coins  ->  txid16 || target coin (for the payee, sent in the chat note) || change
	if len(plain) < 8:
		return None
	amount = struct.unpack(">q", plain[:8])[0]
	coins = c.split(plain, 8)
	ins = c.live_inputs(coins)
	if ins is None or amount <= 0:
		return None
	total = sum(c.d["coins"][i]["v"] for i in ins)
	if total < amount:
		return None
	txid = c.new_tx("pay", w, ins, amount=amount, redeemed=None)
	target = c.out(txid, amount, None, target=True)
	change = c.out(txid, total - amount, w) if total > amount else b""
	return c.seal(w, bytes.fromhex(txid) + target + change)


def settle_pay(c, t, txid):
	"""A chat payment becomes final once its revocation window is over."""
	if t["kind"] == "pay" and t["state"] == 0 and now() >= t["start"] + PAY_WINDOW:
		c.finish(txid)


@route(COIN_HOSTS, "POST", "/coinage/transstate.php")
def transstate(req):
	# 16 raw id bytes -> one ASCII digit: 0 pending, 1 cancelled, 2 done (unknown ids: cancelled)
	with NA.st.lock:
		t = NA.d["txs"].get(req.body[:16].hex())
		if t is None:
			return reply(200, "1")
		settle_pay(NA, t, req.body[:16].hex())
		NA.st.save()
		return reply(200, str(t["state"]))


@route(COIN_HOSTS, "POST", "/coinage/transtrust.php")
@coin_op
def transtrust(c, w, plain, req):
	# txid16 || next coins -> serverTime8 || state1. Asked after the payer's 30-s watch: the
	# payment is final then unless it was revoked.
	txid = plain[:16].hex()
	t = c.d["txs"].get(txid)
	if t is None:
		return c.seal(w, struct.pack(">qB", now(), 1))
	if t["w"] != w:
		return None
	if t["kind"] == "pay" and t["state"] == 0:
		c.finish(txid)
	return c.seal(w, struct.pack(">qB", t["finish"] or now(), t["state"]))


@route(COIN_HOSTS, "POST", "/coinage/transrevok.php")
@coin_op
def transrevok(c, w, plain, req):
	# txid16 || next coins -> time8 || 1 if revoked. An unfinished payment is cancelled; a
	# finished one whose coin the payee has not cashed yet comes back as "money back".
	txid = plain[:16].hex()
	t = c.d["txs"].get(txid)
	if t is None or t["w"] != w or t["kind"] != "pay":
		return c.seal(w, struct.pack(">qB", now(), 0))
	if t["state"] == 0:
		c.cancel(txid)
		return c.seal(w, struct.pack(">qB", now(), 1))
	if t["state"] == 2 and not t["redeemed"] and not t.get("refund"):
		c.d["coins"][t["target"]]["s"] = "void"
		t["refund"] = "due"
		return c.seal(w, struct.pack(">qB", now(), 1))
	return c.seal(w, struct.pack(">qB", now(), 0))


@route(COIN_HOSTS, "POST", "/coinage/transact0.php")
@coin_op
def transact0(c, w, plain, req):
	# txid16 || next coins -> finishTime8 || state (types 4 paybtc, 5 getcash, 7 vericash). The
	# next coins must be this transaction's outputs or coins the wallet already holds.
	txid = plain[:16].hex()
	t = c.d["txs"].get(txid)
	if t is None or t["w"] != w or t["state"] == 1 or t["kind"] not in ("paybtc", "getcash", "vericash"):
		return None
	for coin in c.split(plain, 16):
		e = c.known(coin)
		if e is None or not (coin[:48].hex() in t["outs"] or e["s"] == "live"):
			c.cancel(txid)
			return None
	c.finish(txid)
	return c.seal(w, struct.pack(">qB", t["finish"], 2))


@route(COIN_HOSTS, "POST", "/coinage/transact.php")
@coin_op
def transact(c, w, plain, req):
	# txid16 || target coin || current coins -> finishTime8 || state. Takes the target coin into
	# the wallet: a BTC receipt (3), money back (8), a cash deposit (6), or a chat payment's coin
	# cashed by its payee (1).
	txid = plain[:16].hex()
	t = c.d["txs"].get(txid)
	target = plain[16:16 + COINSIZE]
	if t is None or t["state"] == 1 or t["target"] != target[:48].hex() or c.known(target) is None:
		return None
	if t["kind"] == "pay":
		settle_pay(c, t, txid)
		if t["state"] == 0:
			c.finish(txid)
		if t["redeemed"] not in (None, w) or c.d["coins"][t["target"]]["s"] != "live":
			return None
		t["redeemed"] = w
	elif t["w"] != w:
		return None
	else:
		c.finish(txid)
	c.d["coins"][t["target"]]["w"] = w
	return c.seal(w, struct.pack(">qB", t["finish"], 2))


@route(COIN_HOSTS, "POST", "/coinage/getcash.php")
@coin_op
def getcash(c, w, plain, req):
	# count1 || value8 || coins -> txkey16 || count cash coins || change
	if len(plain) < 9:
		return None
	count, value = plain[0], struct.unpack(">q", plain[1:9])[0]
	ins = c.live_inputs(c.split(plain, 9))
	if ins is None or not 1 <= count <= 5 or value <= 0:
		return None
	total = sum(c.d["coins"][i]["v"] for i in ins)
	if total < count * value:
		return None
	txid = c.new_tx("getcash", w, ins)
	cash = b"".join(c.out(txid, value, None) for _ in range(count))
	change = c.out(txid, total - count * value, w) if total > count * value else b""
	return c.seal(w, bytes.fromhex(txid) + cash + change)


@route(COIN_HOSTS, "POST", "/coinage/vericash.php")
def vericash(req):
	# 1 || cash coin (first 112 bytes) || coins -> hash16 || fresh coin of the same value, or the
	# plain text "Cheater6" for a coin that is not genuine or was already spent
	@coin_op
	def op(c, w, plain, req):
		coin = plain[1:1 + COINSIZE]
		e = c.known(coin)
		if plain[:1] != b"\x01" or e is None or e["s"] != "live":
			return reply(200, "Cheater6")
		txid = c.new_tx("vericash", w, [coin[:48].hex()])
		return c.seal(w, bytes.fromhex(txid) + c.out(txid, e["v"], None))
	return op(req)


@route(COIN_HOSTS, "POST", "/coinage/depocash.php")
@coin_op
def depocash(c, w, plain, req):
	# n1 || n cash coins || coins -> hash16 || one coin worth them all (finished by transact.php)
	if not plain:
		return None
	n = plain[0]
	ins = c.live_inputs(c.split(plain[:1 + n * COINSIZE], 1))
	if ins is None or n == 0 or len(ins) != n:
		return None
	txid = c.new_tx("depocash", w, ins)
	return c.seal(w, bytes.fromhex(txid) + c.out(txid, sum(c.d["coins"][i]["v"] for i in ins), w, target=True))


BECH32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"


def bech32_address(program, hrp="bc"):
	"""A segwit v0 address (BIP 173) for a 20-byte program."""
	def polymod(values):
		chk = 1
		for v in values:
			b = chk >> 25
			chk = (chk & 0x1ffffff) << 5 ^ v
			for i in range(5):
				chk ^= (0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)[i] if (b >> i) & 1 else 0
		return chk
	acc, bits, data = 0, 0, [0]
	for byte in program:
		acc, bits = acc << 8 | byte, bits + 8
		while bits >= 5:
			bits -= 5
			data.append(acc >> bits & 31)
	if bits:
		data.append(acc << (5 - bits) & 31)
	exp = [ord(x) >> 5 for x in hrp] + [0] + [ord(x) & 31 for x in hrp]
	pm = polymod(exp + data + [0] * 6) ^ 1
	return hrp + "1" + "".join(BECH32[d] for d in data + [pm >> 5 * (5 - i) & 31 for i in range(6)])


@route(COIN_HOSTS, "GET", "/coinage/getbtcadr.php")
def getbtcadr_get(req):
	# the wallet's deposit address (one per wallet, kept); BTC paid to it shows up in getbtc.php
	w = req.q.get("wallet", "").lower()
	with NA.st.lock:
		if w not in NA.d["wallets"]:
			return reply(403, "")
		e = NA.d["wallets"][w]
		if "btcadr" not in e:
			e["btcadr"] = bech32_address(hashlib.sha256(bytes.fromhex(w) + NA.k["box_pk"]).digest()[:20])
			NA.st.save()
		return NA.seal(w, e["btcadr"].encode())


def btc_fee():
	return float(os.environ.get("STANDIN_BTC_FEE", "0.00001000"))


@route(COIN_HOSTS, "POST", "/coinage/getbtcfee.php")
def getbtcfee(req):
	# plain "address:amount" -> the expected fee in BTC as text (shown verbatim if not a number)
	adr, _, amount = req.body.decode("utf-8", "replace").rpartition(":")
	try:
		if float(amount) <= 0:
			raise ValueError
	except ValueError:
		return reply(200, "invalid amount")
	if not 14 <= len(adr) <= 90 or not adr.isalnum():
		return reply(200, "invalid address")
	return reply(200, "%.8f" % btc_fee())


@route(COIN_HOSTS, "POST", "/coinage/paybtc.php")
@coin_op
def paybtc(c, w, plain, req):
	# satoshi8 || len1 || address || coins -> txid16 || 32-byte hash || change (finished by transact0)
	if len(plain) < 9:
		return None
	sat, n = struct.unpack(">qB", plain[:9])
	adr = plain[9:9 + n].decode("utf-8", "replace")
	ins = c.live_inputs(c.split(plain, 9 + n))
	if ins is None or sat <= 0 or not adr:
		return None
	cost = sat * SAT + round(btc_fee() * 1e12)
	total = sum(c.d["coins"][i]["v"] for i in ins)
	if total < cost:
		return None
	txid = c.new_tx("paybtc", w, ins, adr=adr, sat=sat)
	change = c.out(txid, total - cost, w) if total > cost else b""
	return c.seal(w, bytes.fromhex(txid) + hashlib.sha256(adr.encode() + bytes.fromhex(txid)).digest() + change)


def incoming(c, w, kind):
	"""The oldest unclaimed BTC deposit (getbtc) or refund (transback) of a wallet as a new coin."""
	for txid, t in c.d["txs"].items():  # an offer not yet taken is offered again
		if t["kind"] == kind and t["w"] == w and t["state"] == 0:
			return txid, bytes.fromhex(t["coin"])
	if kind == "getbtc":
		adr = c.d["wallets"][w].get("btcadr")
		for dep in c.d["deposits"]:
			if adr and dep["adr"] == adr and dep["tx"] is None:
				txid = c.new_tx("getbtc", w, [], sat=dep["sat"])
				dep["tx"] = txid
				return txid, c.out(txid, dep["sat"] * SAT, w, target=True)
	else:
		for ptx, t in c.d["txs"].items():
			if t["kind"] == "pay" and t["w"] == w and t["state"] == 2 and not t["redeemed"] and (
					t.get("refund") == "due" or not t.get("refund") and now() >= t["finish"] + REFUND_AFTER):
				c.d["coins"][t["target"]]["s"] = "void"
				t["refund"] = "done"
				txid = c.new_tx("transback", w, [], paytx=ptx)
				return txid, c.out(txid, t["amount"], w, target=True)
	return None, None


def incoming_op(kind):
	@coin_op
	def op(c, w, plain, req):
		txid, coin = incoming(c, w, kind)
		if txid is None:
			return None
		c.d["txs"][txid]["coin"] = coin.hex()
		return c.seal(w, bytes.fromhex(txid) + coin)
	return op


route(COIN_HOSTS, "POST", "/coinage/getbtc.php")(incoming_op("getbtc"))
route(COIN_HOSTS, "POST", "/coinage/transback.php")(incoming_op("transback"))


@route(COIN_HOSTS, "*", "/coinage/rateuser.php")
def rateuser(req):
	# GET -> "count;sum" of a user's ratings; POST body "<stars 1..5>" adds one and answers the same
	uid = req.q.get("userid", "")
	with NA.st.lock:
		r = NA.d["ratings"].setdefault(uid, [0, 0])
		if req.method == "POST":
			try:
				stars = int(req.body.decode().strip())
			except ValueError:
				return reply(400, "stars?")
			if not 1 <= stars <= 5:
				return reply(400, "stars?")
			r[0] += 1
			r[1] += stars
			NA.st.save()
		return reply(200, "%d;%d" % tuple(r))


@route(COIN_HOSTS, "POST", "/standin/btcdeposit")
def btcdeposit(req):
	# test control (not a real API): "address=..&satoshi=.." makes bitcoins arrive at an address
	f = req.form()
	with NA.st.lock:
		NA.d["deposits"].append({"adr": f.get("address", ""), "sat": int(f.get("satoshi", "0")), "tx": None})
		NA.st.save()
	return reply(200, "ok")


# ======================================================== B. Bitcoin price ====

@route("api.coinbase.com", "GET", "/v2/prices/")
def coinbase_spot(req):
	price = os.environ.get("STANDIN_BTC_USD")
	if not price:
		try:
			with open(os.path.join(DATA, "btc_usd.txt")) as f:
				price = f.read().strip()
		except OSError:
			price = "50000.00"
	return jreply({"data": {"amount": price, "base": "BTC", "currency": req.q.get("currency", "USD")}})


# ================================================ D. OAuth token services ====
#
# The sign-in services are not rebuilt: a token endpoint grants tokens for any code, refresh token
# or credentials presented (auth.java's requests), and the storage stand-ins accept only access
# tokens issued here and still valid, so an unknown or expired token gets 401 and the app's
# refresh path runs. The account is "default" unless the code / refresh token came from the
# authorize stand-in with ?login_hint=<name>; the app's own Google Cloud Storage refresh token
# (blank in the code) signs in the account "app".

TOKEN_TTL = int(os.environ.get("STANDIN_TOKEN_TTL", 3600))
OAUTH = Store.__new__(Store)  # set up in main()


def grant(provider, user, with_refresh=True):
	with OAUTH.lock:
		at = "at.%s.%s" % (provider, secrets.token_urlsafe(24))
		OAUTH.d["access"][at] = {"p": provider, "u": user, "exp": now() + TOKEN_TTL}
		rt = None
		if with_refresh:
			rt = "%s.%s" % (user, secrets.token_urlsafe(24))
			OAUTH.d["refresh"][rt] = {"p": provider, "u": user}
		OAUTH.save()
	return at, rt


def token_user(req, provider):
	"""The account of a valid access token of provider in the request (Bearer header, SugarSync
	authorization URL header, or ?access_token=), else None."""
	a = req.headers.get("Authorization") or ""
	tok = a[7:].strip() if a.lower().startswith("bearer ") else a.rsplit("/", 1)[-1] if a.startswith("https://") else req.q.get("access_token", "")
	e = OAUTH.d["access"].get(tok)
	if e is None or e["p"] != provider or e["exp"] < now():
		return None
	return e["u"]


def code_user(code):
	user = code.split(".", 1)[0]
	return user if "." in code and user.isalnum() else "default"


@route("accounts.google.com login.microsoftonline.com www.dropbox.com account.box.com", "GET", "/")
def oauth_authorize(req):
	# the sign-in page, skipped: straight back to the redirect address with a code
	if not req.q.get("redirect_uri"):
		return reply(400, "redirect_uri?")
	code = "%s.%s" % (req.q.get("login_hint") or "default", secrets.token_urlsafe(12))
	q = {"code": code}
	if "state" in req.q:
		q["state"] = req.q["state"]
	sep = "&" if "?" in req.q["redirect_uri"] else "?"
	return reply(302, "", headers={"Location": req.q["redirect_uri"] + sep + urllib.parse.urlencode(q)})


TOKEN_HOSTS = {"oauth2.googleapis.com": "google", "accounts.google.com": "google", "www.googleapis.com": "google",
	"login.microsoftonline.com": "onedrive", "api.dropboxapi.com": "dropbox", "api.box.com": "box"}


def oauth_token(req):
	provider = TOKEN_HOSTS[req.host]
	f = req.form()
	gt = f.get("grant_type", "")
	if gt == "authorization_code" and f.get("code"):
		user, new_refresh = code_user(f["code"]), True
	elif gt == "refresh_token":
		rt = f.get("refresh_token", "")
		if provider == "google" and not rt:
			user = "app"
		elif not rt:
			return jreply({"error": "invalid_request", "error_description": "refresh_token missing"}, 400)
		else:
			e = OAUTH.d["refresh"].get(rt)
			user = e["u"] if e else code_user(rt)
		new_refresh = provider == "box"  # Box hands out a new refresh token each time
	else:
		return jreply({"error": "unsupported_grant_type"}, 400)
	at, rt = grant(provider, user, new_refresh)
	ans = {"access_token": at, "token_type": "bearer" if provider != "google" else "Bearer", "expires_in": TOKEN_TTL}
	if rt:
		ans["refresh_token"] = rt
	if provider == "dropbox":
		ans.update(account_id="dbid:" + user, uid=user)
	if provider == "onedrive":
		ans["scope"] = f.get("scope", "Files.ReadWrite offline_access")
	return jreply(ans)


route("oauth2.googleapis.com", "POST", "/token")(oauth_token)
route("accounts.google.com www.googleapis.com", "POST", "/o/oauth2/token")(oauth_token)
route("login.microsoftonline.com", "POST", "/")(oauth_token)
route("api.dropboxapi.com", "POST", "/oauth2/token")(oauth_token)
route("api.box.com", "POST", "/oauth2/token")(oauth_token)


@route("*", "POST", "/standin/expire-tokens")
def expire_tokens(req):
	# test control (not a real API): every access token issued so far expires now
	with OAUTH.lock:
		for e in OAUTH.d["access"].values():
			e["exp"] = 0
		OAUTH.save()
	return reply(200, "ok")


# ------------------------------------------------------ cloud file storage ----

QUOTA = int(os.environ.get("STANDIN_CLOUD_QUOTA", 15 * 1024 ** 3))


def cloud_root(provider, user):
	d = os.path.join(DATA, "clouds", provider, user)
	os.makedirs(d, exist_ok=True)
	return d


def cloud_path(root, path):
	"""root joined with a slash path; None if the path leaves root."""
	parts = [p for p in path.split("/") if p not in ("", ".")]
	if ".." in parts:
		return None
	return os.path.join(root, *parts)


def tree_size(d):
	return sum(os.path.getsize(os.path.join(a, f)) for a, _, fs in os.walk(d) for f in fs)


def rmtree(p):
	import shutil
	if os.path.isdir(p):
		shutil.rmtree(p)
	else:
		os.remove(p)


# ---------------------------------------------------------------- Dropbox ----
# FileTransfer.Dropbox_*: upload / download with a Dropbox-API-Arg header, delete_v2, move
# (legacy), users/get_space_usage (raw socket: needs '"used": ' and '"allocated": ').

def dropbox_meta(root, full, path):
	if os.path.isdir(full):
		return {".tag": "folder", "name": os.path.basename(full), "path_lower": path.lower(), "path_display": path, "id": "id:" + hashlib.md5(path.lower().encode()).hexdigest()}
	st = os.stat(full)
	return {".tag": "file", "name": os.path.basename(full), "path_lower": path.lower(), "path_display": path,
		"id": "id:" + hashlib.md5(path.lower().encode()).hexdigest(), "size": st.st_size,
		"server_modified": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(st.st_mtime)),
		"client_modified": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(st.st_mtime)),
		"rev": "%x" % int(st.st_mtime * 1000), "content_hash": hashlib.sha256(open(full, "rb").read()).hexdigest()}


def dropbox_err(tag, summary):
	return jreply({"error_summary": summary + "/..", "error": {".tag": tag}}, 409)


def dropbox(fn):
	def h(req):
		user = token_user(req, "dropbox")
		if user is None:
			return jreply({"error_summary": "invalid_access_token/..", "error": {".tag": "invalid_access_token"}}, 401)
		try:
			arg = json.loads(req.headers.get("Dropbox-API-Arg") or "null") or req.json()
		except ValueError:
			return reply(400, "Error in call: could not decode input as JSON")
		return fn(req, cloud_root("dropbox", user), arg)
	return h


@route("content.dropboxapi.com", "POST", "/2/files/upload")
@dropbox
def dropbox_upload(req, root, arg):
	full = cloud_path(root, arg.get("path", ""))
	if full is None or full == root:
		return dropbox_err("path", "path/malformed_path")
	if os.path.exists(full) and (os.path.isdir(full) or arg.get("mode", "add") == "add"):
		return dropbox_err("path", "path/conflict/file")
	if tree_size(root) + len(req.body) > QUOTA:
		return dropbox_err("path", "path/insufficient_space")
	os.makedirs(os.path.dirname(full), exist_ok=True)
	with open(full, "wb") as f:
		f.write(req.body)
	return jreply(dropbox_meta(root, full, arg["path"]))


@route("content.dropboxapi.com", "*", "/2/files/download")
@dropbox
def dropbox_download(req, root, arg):
	full = cloud_path(root, arg.get("path", ""))
	if full is None or not os.path.isfile(full):
		return dropbox_err("path", "path/not_found")
	with open(full, "rb") as f:
		data = f.read()
	return reply(200, data, headers={"Dropbox-API-Result": json.dumps(dropbox_meta(root, full, arg["path"]))})


@route("api.dropboxapi.com", "POST", "/2/files/delete")
@dropbox
def dropbox_delete(req, root, arg):
	full = cloud_path(root, arg.get("path", ""))
	if full is None or full == root or not os.path.exists(full):
		return dropbox_err("path_lookup", "path_lookup/not_found")
	meta = dropbox_meta(root, full, arg["path"])
	rmtree(full)
	return jreply({"metadata": meta} if req.path.endswith("_v2") else meta)


@route("api.dropboxapi.com", "POST", "/2/files/move")
@dropbox
def dropbox_move(req, root, arg):
	src, dst = cloud_path(root, arg.get("from_path", "")), cloud_path(root, arg.get("to_path", ""))
	if src is None or not os.path.exists(src):
		return dropbox_err("from_lookup", "from_lookup/not_found")
	if dst is None or os.path.exists(dst):
		return dropbox_err("to", "to/conflict/file")
	os.makedirs(os.path.dirname(dst), exist_ok=True)
	os.rename(src, dst)
	meta = dropbox_meta(root, dst, arg["to_path"])
	return jreply({"metadata": meta} if req.path.endswith("_v2") else meta)


@route("api.dropboxapi.com", "POST", "/2/users/get_space_usage")
@dropbox
def dropbox_space(req, root, arg):
	return jreply({"used": tree_size(root), "allocation": {".tag": "individual", "allocated": QUOTA}})


# ================================================ C. the app's own servers ====
# FileTransfer's transfer descriptors, the built-in storage's bucket ids and expiry, usage pings,
# ToastActivity's error logs; CallActivity's call rooms; CalendarEventActivity's geocoding.
# (The Basic-auth passwords are blank in the code, so the stand-ins don't check them.)

APP = Store.__new__(Store)  # set up in main(): {"transfers": {}, "buckets": {}, "users": {}}
TRANSFER_HOSTS = "www.backend-host.example api.transfer-backend.example www.app-server.example"


def append_log(name, line):
	with open(os.path.join(DATA, name), "a") as f:
		f.write(time.strftime("%Y-%m-%dT%H:%M:%S ") + line.replace("\n", "\\n") + "\n")


@route(TRANSFER_HOSTS, "*", "/filehub_filetransfer/getfiletransferencstr2.php")
@route(TRANSFER_HOSTS, "*", "/get2clouds_filetransfer/getfiletransferencstr2.php")
def transfer_info(req):
	# put_send: body = 32-char prefix || descriptor ("+=xml=" + Base64, enclen chars) || mail text;
	# get: the descriptor, or one byte when it was already fetched and deleted (one-time download);
	# delete: "0" once the receiver has it (the descriptor goes when every receiver deleted it)
	did, typ = req.q.get("downloadid", ""), req.q.get("type", "")
	if not did:
		return reply(400, "downloadid?")
	with APP.lock:
		tr = APP.d["transfers"]
		if typ == "put_send" and req.method == "POST":
			try:
				n = int(req.q.get("enclen", ""))
			except ValueError:
				return reply(400, "enclen?")
			body = req.body.decode("utf-8", "replace")
			desc = body[32:32 + n]
			if len(desc) != n or not desc.startswith("+=xml="):
				return reply(400, "descriptor?")
			receivers = [r for r in req.q.get("receiverIds", "").split(",") if r]
			tr[did] = {"desc": desc, "mail": body[32 + n:], "sender": req.q.get("sender", ""), "receiver": req.q.get("receiver", ""),
				"receivers": receivers, "fetched_by": [], "deleted": False, "time": now()}
			APP.save()
			return reply(200, "0")
		t = tr.get(did)
		if typ == "get":
			if t is None:
				return reply(404, "unknown download id")
			return reply(200, "1" if t["deleted"] else t["desc"])
		if typ == "delete":
			if t is None or t["deleted"]:
				return reply(200, "1")
			who = req.q.get("receiver", "")
			if who and who not in t["fetched_by"]:
				t["fetched_by"].append(who)
			if not t["receivers"] or set(t["receivers"]) <= set(t["fetched_by"]):
				t.update(deleted=True, desc="")
			APP.save()
			return reply(200, "0")
	return reply(400, "type?")


@route("transfer.example", "GET", "/xmpp/get_bucketid.php")
def get_bucketid(req):
	# the user's storage bucket id (first line); createnew=1 makes a new one. With bucketname (a
	# transfer upload) the transfer bucket bu_<name>_t is created too.
	uid = req.q.get("userid", "")
	if not uid or not req.q.get("phonenumber"):
		return reply(400, "")
	with APP.lock:
		u = APP.d["users"].setdefault(uid, {})
		if req.q.get("createnew") == "1" or "bucketid" not in u:
			u["bucketid"] = secrets.token_hex(8)
		u.update(deviceid=req.q.get("deviceid", ""), phonenumber=req.q["phonenumber"])
		names = ["bu_%s_c" % u["bucketid"], "bu_%s_p" % u["bucketid"]]
		if req.q.get("bucketname"):
			names.append("bu_%s_t" % req.q["bucketname"])
		for b in names:
			APP.d["buckets"].setdefault(b, {"owner": uid, "expires": 0})
		APP.save()
		return reply(200, u["bucketid"] + "\n")


@route("www.app-server.example", "GET", "/xmpp/update_bucket.php")
def update_bucket(req):
	# marks a bucket to expire bucketage days from now (the storage stand-in then drops it)
	with APP.lock:
		b = APP.d["buckets"].get(req.q.get("bucketname", ""))
		if b is None:
			return reply(200, "1")
		try:
			b["expires"] = now() + int(float(req.q.get("bucketage", "1")) * 86400)
		except ValueError:
			return reply(400, "bucketage?")
		APP.save()
	return reply(200, "0")


def bucket_alive(name):
	b = APP.d["buckets"].get(name)
	if b and b["expires"] and b["expires"] <= now():
		import shutil
		shutil.rmtree(os.path.join(DATA, "clouds", "gcs", name), ignore_errors=True)
		del APP.d["buckets"][name]
		APP.save()
		return False
	return b is not None


@route("api.transfer-backend.example", "GET", "/get2clouds_logs/receive_pings.php")
def receive_pings(req):
	append_log("pings.log", req.rawquery)
	return reply(200, "0")


@route("www.logserver.example", "*", "/get2clouds_logs/receive_logs.php")
def receive_logs(req):
	append_log("crash-reports.log", req.body.decode("utf-8", "replace"))
	return reply(200, "0")


# -------- call rooms (CallActivity.AppRTCClient): POST /join/<room>, /message/<room>/<client>,
# /leave/<room>/<client>. Two clients per room; messages sent before the other side joined are
# handed to it in its join answer.

ROOMS = {}
ROOMS_LOCK = threading.Lock()
CALL_HOSTS = "signal.example video-server.example calls.example chat.example"


@route(CALL_HOSTS, "POST", "/join/")
def room_join(req):
	room = req.path[len("/join/"):].strip("/")
	if not room:
		return jreply({"result": "ERROR"})
	with ROOMS_LOCK:
		r = ROOMS.setdefault(room, {"clients": [], "messages": {}})
		if len(r["clients"]) >= 2:
			return jreply({"result": "FULL"})
		cid = secrets.token_hex(4)
		r["clients"].append(cid)
		msgs = [m for c, ms in r["messages"].items() if c != cid for m in ms]
		r["messages"] = {c: ms for c, ms in r["messages"].items() if c == cid}
		return jreply({"result": "SUCCESS", "params": {"room_id": room, "client_id": cid,
			"is_initiator": "true" if len(r["clients"]) == 1 else "false", "messages": msgs}})


@route(CALL_HOSTS, "POST", "/message/")
def room_message(req):
	room, _, cid = req.path[len("/message/"):].strip("/").partition("/")
	with ROOMS_LOCK:
		r = ROOMS.get(room)
		if r is None or cid not in r["clients"]:
			return jreply({"result": "INVALID_CLIENT"})
		if len(r["clients"]) < 2:
			r["messages"].setdefault(cid, []).append(req.body.decode("utf-8", "replace"))
		return jreply({"result": "SUCCESS"})


@route(CALL_HOSTS, "POST", "/leave/")
def room_leave(req):
	room, _, cid = req.path[len("/leave/"):].strip("/").partition("/")
	with ROOMS_LOCK:
		r = ROOMS.get(room)
		if r and cid in r["clients"]:
			r["clients"].remove(cid)
			r["messages"].pop(cid, None)
			if not r["clients"]:
				del ROOMS[room]
	return reply(200, "")


# -------- geocoding (nominatim.openstreetmap.org/search?q=..&format=json): places from
# <data>/places.json ([{"display_name", "lat", "lon"}], a few cities if missing); every word of
# the query must occur in the name. The answer is compact JSON in Nominatim's field order (the
# app splits it on ',"' / '":"', so display_name is followed by another field).

PLACES = [
	{"display_name": "Berlin, Deutschland", "lat": "52.5170365", "lon": "13.3888599"},
	{"display_name": "Wien, Österreich", "lat": "48.2083537", "lon": "16.3725042"},
	{"display_name": "Paris, Île-de-France, France", "lat": "48.8588897", "lon": "2.3200410"},
	{"display_name": "London, Greater London, England, United Kingdom", "lat": "51.5074456", "lon": "-0.1277653"},
	{"display_name": "New York, United States", "lat": "40.7127281", "lon": "-74.0060152"},
]


@route("nominatim.openstreetmap.org", "GET", "/search")
def nominatim(req):
	try:
		with open(os.path.join(DATA, "places.json")) as f:
			places = json.load(f)
	except (OSError, ValueError):
		places = PLACES
	words = req.q.get("q", "").lower().replace(",", " ").split()
	hits = [dict(place_id=i + 1, licence="stand-in data", osm_type="node", type="city", importance=0.5, **{
		"lat": p["lat"], "lon": p["lon"], "display_name": p["display_name"],
		"boundingbox": [p["lat"], p["lat"], p["lon"], p["lon"]]})
		for i, p in enumerate(places) if words and all(w in p["display_name"].lower() for w in words)]
	return reply(200, json.dumps(hits, separators=(",", ":"), ensure_ascii=False), "application/json; charset=utf-8")


# ------------------------------------------ Google Cloud Storage JSON API ----
# The built-in storage (FileTransfer.GoogleStorage_*): buckets bu_<id>_c / _p / bu_<hash>_t exist
# once get_bucketid.php named them (and go when update_bucket.php's expiry passed); objects are
# files under <data>/clouds/gcs/<bucket>/. Metadata is scraped as text: '"size": "n"',
# "mediaLink", "selfLink".

GOOGLE_401 = {"error": {"errors": [{"domain": "global", "reason": "authError", "message": "Invalid Credentials",
	"locationType": "header", "location": "Authorization"}], "code": 401, "message": "Invalid Credentials"}}


def google_error(code, message, reason="notFound"):
	return jreply({"error": {"errors": [{"domain": "global", "reason": reason, "message": message}], "code": code, "message": message}}, code)


def gcs_object(bucket, name):
	full = os.path.join(DATA, "clouds", "gcs", bucket, urllib.parse.quote(name, safe=""))
	st = os.stat(full)
	enc = urllib.parse.quote(name, safe="")
	gen = str(int(st.st_mtime * 1e6))
	return {"kind": "storage#object", "id": "%s/%s/%s" % (bucket, name, gen), "name": name, "bucket": bucket, "generation": gen,
		"selfLink": "https://www.googleapis.com/storage/v1/b/%s/o/%s" % (bucket, enc),
		"mediaLink": "https://www.googleapis.com/download/storage/v1/b/%s/o/%s?generation=%s&alt=media" % (bucket, enc, gen),
		"contentType": "application/octet-stream", "size": str(st.st_size),
		"md5Hash": base64.b64encode(hashlib.md5(open(full, "rb").read()).digest()).decode(),
		"updated": time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime(st.st_mtime))}


@route("www.googleapis.com", "*", "/upload/storage/v1/b/")
@route("www.googleapis.com", "*", "/download/storage/v1/b/")
@route("www.googleapis.com", "*", "/storage/v1/b/")
def gcs(req):
	if token_user(req, "google") is None:
		return jreply(GOOGLE_401, 401)
	# /[upload|download/]storage/v1/b/<bucket>[/o[/<name>[/rewriteTo/b/<bucket>/o/<name>]]]
	parts = [urllib.parse.unquote(p) for p in req.path.split("/storage/v1/b/", 1)[1].split("/")]
	bucket = parts[0]
	with APP.lock:
		if not bucket_alive(bucket):
			return google_error(404, "The specified bucket does not exist.")
	bdir = os.path.join(DATA, "clouds", "gcs", bucket)
	os.makedirs(bdir, exist_ok=True)
	path_of = lambda b, n: os.path.join(DATA, "clouds", "gcs", b, urllib.parse.quote(n, safe=""))
	if len(parts) == 1:
		if req.method == "DELETE":
			if os.listdir(bdir):
				return google_error(409, "The bucket you tried to delete is not empty.", "conflict")
			os.rmdir(bdir)
			with APP.lock:
				APP.d["buckets"].pop(bucket, None)
				APP.save()
			return reply(204, "")
		return jreply({"kind": "storage#bucket", "id": bucket, "name": bucket, "selfLink": "https://www.googleapis.com/storage/v1/b/" + bucket})
	if len(parts) == 2:  # .../o
		if req.method == "POST" and req.path.startswith("/upload/"):
			name = req.q.get("name", "")
			if not name:
				return google_error(400, "Required parameter: name", "required")
			if tree_size(os.path.join(DATA, "clouds", "gcs")) + len(req.body) > QUOTA:
				return google_error(403, "Quota exceeded", "quotaExceeded")
			with open(path_of(bucket, name), "wb") as f:
				f.write(req.body)
			return jreply(gcs_object(bucket, name))
		prefix = req.q.get("prefix", "")
		names = sorted(urllib.parse.unquote(n) for n in os.listdir(bdir))
		return jreply({"kind": "storage#objects", "items": [gcs_object(bucket, n) for n in names if n.startswith(prefix)]})
	name = parts[2]
	full = path_of(bucket, name)
	if not os.path.isfile(full):
		return google_error(404, "No such object: %s/%s" % (bucket, name))
	if len(parts) == 8 and parts[3] == "rewriteTo" and req.method == "POST":
		dst = path_of(parts[5], parts[7] if len(parts) > 7 else parts[6])
		with APP.lock:
			if not bucket_alive(parts[5]):
				return google_error(404, "The specified bucket does not exist.")
		os.makedirs(os.path.dirname(dst), exist_ok=True)
		with open(full, "rb") as f, open(dst, "wb") as g:
			g.write(f.read())
		res = gcs_object(parts[5], urllib.parse.unquote(os.path.basename(dst)))
		return jreply({"kind": "storage#rewriteResponse", "totalBytesRewritten": res["size"], "objectSize": res["size"], "done": True, "resource": res})
	if req.method == "DELETE":
		os.remove(full)
		return reply(204, "")
	if req.method == "GET":
		if req.q.get("alt") == "media" or req.path.startswith("/download/"):
			with open(full, "rb") as f:
				return reply(200, f.read())
		return jreply(gcs_object(bucket, name))
	return google_error(405, "method not allowed", "invalid")


# ------------------------------------------------------- Google Drive v2 ----
# FileTransfer.GoogleDrive_*: list children ('<id>' in parents; the app folder under 'appdata'),
# create folders (POST files), multipart upload (POST upload/files, PUT upload/files/<id>, also a
# metadata-only PUT to rename), metadata with downloadUrl and '"fileSize": "n"', delete, about.
# The JSON is scraped as text: "id" comes before "title" in every item. Per account: an index
# <data>/clouds/gdrive/<user>/index.json and one content file per id.

GDRIVE_LOCK = threading.Lock()


def gd_load(user):
	root = cloud_root("gdrive", user)
	try:
		with open(os.path.join(root, "index.json")) as f:
			return root, json.load(f)
	except (OSError, ValueError):
		return root, {}


def gd_save(root, idx):
	with open(os.path.join(root, "index.json"), "w") as f:
		json.dump(idx, f)


def gd_resource(root, fid, e):
	r = {"kind": "drive#file", "id": fid, "title": e["title"], "mimeType": e["mimeType"],
		"parents": [{"kind": "drive#parentReference", "id": p} for p in e["parents"]],
		"createdDate": e["created"], "modifiedDate": e["modified"]}
	if e["mimeType"] != "application/vnd.google-apps.folder":
		r["fileSize"] = str(os.path.getsize(os.path.join(root, fid)))
		r["downloadUrl"] = "https://www.googleapis.com/drive/v2/files/%s?alt=media" % fid
	return r


def gd_multipart(req):
	"""(metadata dict, media bytes or None) of a multipart/related body; lenient about the end."""
	ct = req.headers.get("Content-Type", "")
	b = ct.split("boundary=", 1)[-1].strip().strip('"').encode()
	meta, media = {}, None
	for part in req.body.split(b"--" + b)[1:]:
		if part.startswith(b"--") or b"\r\n\r\n" not in part:
			continue
		head, body = part.split(b"\r\n\r\n", 1)
		body = body[:-2] if body.endswith(b"\r\n") else body
		if b"application/json" in head.lower():
			try:
				meta = json.loads(body.decode("utf-8"))
			except ValueError:
				pass
		else:
			media = body
	return meta, media


def gd_new(idx, meta, folder_default=False):
	fid = secrets.token_urlsafe(21)
	stamp = time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime())
	idx[fid] = {"title": meta.get("title", "Untitled"), "mimeType": meta.get("mimeType") or ("application/vnd.google-apps.folder" if folder_default else "application/octet-stream"),
		"parents": [p.get("id") for p in meta.get("parents", [])] or ["root"], "created": stamp, "modified": stamp}
	return fid


def gd_delete(root, idx, fid):
	for child in [c for c, e in idx.items() if fid in e["parents"]]:
		gd_delete(root, idx, child)
	if os.path.exists(os.path.join(root, fid)):
		os.remove(os.path.join(root, fid))
	idx.pop(fid, None)


@route("www.googleapis.com", "*", "/upload/drive/v2/files")
@route("www.googleapis.com", "*", "/drive/v2/")
def gdrive(req):
	user = token_user(req, "google")
	if user is None:
		return jreply(GOOGLE_401, 401)
	upload = req.path.startswith("/upload/")
	rest = req.path.split("/drive/v2/", 1)[1].strip("/")
	with GDRIVE_LOCK:
		root, idx = gd_load(user)
		if rest == "about":
			used = str(sum(os.path.getsize(os.path.join(root, f)) for f in idx))
			return jreply({"kind": "drive#about", "quotaBytesTotal": str(QUOTA), "quotaBytesUsed": used,
				"quotaBytesUsedAggregate": used, "name": user, "rootFolderId": "root"})
		if rest == "files":
			if req.method == "GET":
				q = req.q.get("q", "")
				items = [gd_resource(root, f, e) for f, e in idx.items()]
				if " in parents" in q:
					parent = q.split(" in parents")[0].strip().strip("'")
					items = [i for i in items if parent in [p["id"] for p in i["parents"]]]
				return jreply({"kind": "drive#fileList", "items": items[:int(req.q.get("maxResults", "1000"))]})
			if req.method == "POST":
				meta, media = gd_multipart(req) if upload else (req.json(), None)
				if media is not None and sum(os.path.getsize(os.path.join(root, f)) for f in idx if os.path.isfile(os.path.join(root, f))) + len(media) > QUOTA:
					return google_error(403, "The user's Drive storage quota has been exceeded.", "quotaExceeded")
				fid = gd_new(idx, meta, folder_default=not upload)
				if upload:
					with open(os.path.join(root, fid), "wb") as f:
						f.write(media or b"")
				gd_save(root, idx)
				return jreply(gd_resource(root, fid, idx[fid]))
		fid = rest[len("files/"):] if rest.startswith("files/") else ""
		e = idx.get(fid)
		if e is None:
			return google_error(404, "File not found: " + fid)
		if req.method == "GET":
			if req.q.get("alt") == "media":
				with open(os.path.join(root, fid), "rb") as f:
					return reply(200, f.read())
			return jreply(gd_resource(root, fid, e))
		if req.method == "DELETE":
			gd_delete(root, idx, fid)
			gd_save(root, idx)
			return reply(204, "")
		if req.method in ("PUT", "PATCH"):
			meta, media = gd_multipart(req) if upload else (req.json(), None)
			if meta.get("title"):
				e["title"] = meta["title"]
			if meta.get("parents"):
				e["parents"] = [p.get("id") for p in meta["parents"]]
			if media is not None:
				with open(os.path.join(root, fid), "wb") as f:
					f.write(media)
			e["modified"] = time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime())
			gd_save(root, idx)
			return jreply(gd_resource(root, fid, e))
	return google_error(405, "method not allowed", "invalid")


# ------------------------------------------------------ OneDrive (legacy) ----
# FileTransfer.OneDrive_*: api.onedrive.com/v1.0/drive/root:/<path>[:/content], the token always
# in ?access_token=. PUT content (parents made as needed), GET content, GET item ('"size":n,'
# scraped up to the comma, so the JSON is compact), DELETE (file or folder), PATCH (raw socket:
# "name" and / or "parentReference": {"path": "/drive/root:/<folder>"}), GET drive (quota
# '"total":' and '"remaining":', each followed by a comma). Files under <data>/clouds/onedrive/<user>/.

def od_reply(obj, status=200):
	return reply(status, json.dumps(obj, separators=(",", ":")), "application/json")


def od_error(status, code, message):
	return od_reply({"error": {"code": code, "message": message}}, status)


def od_item(root, full):
	st = os.stat(full)
	rel = os.path.relpath(full, root).replace(os.sep, "/")
	parent = os.path.dirname(rel)
	item = {"id": hashlib.md5(rel.encode()).hexdigest()[:16].upper() + "!1", "name": os.path.basename(full),
		"size": tree_size(full) if os.path.isdir(full) else st.st_size,
		"lastModifiedDateTime": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(st.st_mtime)),
		"parentReference": {"driveId": "standin", "path": "/drive/root:" + ("/" + parent if parent else "")}}
	if os.path.isdir(full):
		item["folder"] = {"childCount": len(os.listdir(full))}
	else:
		item["file"] = {"mimeType": "application/octet-stream"}
	return item


@route("api.onedrive.com", "*", "/v1.0/drive")
def onedrive(req):
	user = token_user(req, "onedrive")
	if user is None:
		return od_error(401, "unauthenticated", "Authentication failed")
	root = cloud_root("onedrive", user)
	rest = urllib.parse.unquote(req.path[len("/v1.0/drive"):])
	if rest in ("", "/") and req.method == "GET":
		used = tree_size(root)
		return od_reply({"id": "standin", "driveType": "personal", "owner": {"user": {"id": user, "displayName": user}},
			"quota": {"total": QUOTA, "used": used, "remaining": QUOTA - used, "deleted": 0, "state": "normal"}})
	if not rest.startswith("/root:"):
		return od_error(400, "invalidRequest", "Invalid request")
	path, content = rest[len("/root:"):], False
	if path.endswith(":/content"):
		path, content = path[:-len(":/content")], True
	full = cloud_path(root, path.rstrip(":"))
	if full is None:
		return od_error(400, "invalidRequest", "Invalid path")
	if content and req.method == "PUT":
		if os.path.isdir(full):
			return od_error(409, "nameAlreadyExists", "A folder has this name")
		if tree_size(root) + len(req.body) > QUOTA:
			return od_error(507, "quotaLimitReached", "Insufficient Storage")
		new = not os.path.exists(full)
		os.makedirs(os.path.dirname(full), exist_ok=True)
		with open(full, "wb") as f:
			f.write(req.body)
		return od_reply(od_item(root, full), 201 if new else 200)
	if full == root or not os.path.exists(full):
		return od_error(404, "itemNotFound", "Item does not exist")
	if content and req.method == "GET":
		if os.path.isdir(full):
			return od_error(400, "notSupported", "Folders have no content")
		with open(full, "rb") as f:
			return reply(200, f.read())
	if content:
		return od_error(405, "notSupported", "method not allowed")
	if req.method == "GET":
		return od_reply(od_item(root, full))
	if req.method == "DELETE":
		rmtree(full)
		return reply(204, "")
	if req.method == "PATCH":
		body = req.json()
		parent = os.path.dirname(full)
		if "parentReference" in body:
			p = (body["parentReference"] or {}).get("path", "")
			if not p.startswith("/drive/root:"):
				return od_error(400, "invalidRequest", "Invalid parentReference")
			parent = cloud_path(root, p[len("/drive/root:"):])
			if parent is None or not os.path.isdir(parent):
				return od_error(404, "itemNotFound", "The parent item does not exist")
		name = body.get("name") or os.path.basename(full)
		if "/" in name:
			return od_error(400, "invalidRequest", "Invalid name")
		dst = os.path.join(parent, name)
		if dst != full and os.path.exists(dst):
			return od_error(409, "nameAlreadyExists", "The name is already in use")
		os.rename(full, dst)
		return od_reply(od_item(root, dst))
	return od_error(405, "notSupported", "method not allowed")


# -------------------------------------------- Box 2.0 and SugarSync: item trees ----
# Both name files and folders by id: per account an index <data>/clouds/<provider>/<user>/index.json
# ({id: {"type": "file"|"folder", "name", "parent"}}) and one content file per file id.

TREE_LOCK = threading.Lock()


def tree_load(provider, user, root_id):
	root = cloud_root(provider, user)
	try:
		with open(os.path.join(root, "index.json")) as f:
			idx = json.load(f)
	except (OSError, ValueError):
		idx = {}
	idx.setdefault(root_id, {"type": "folder", "name": "All Files", "parent": None})
	return root, idx


def tree_save(root, idx):
	with open(os.path.join(root, "index.json"), "w") as f:
		json.dump(idx, f)


def tree_new(idx, kind, name, parent):
	iid = str(secrets.randbelow(10 ** 11) + 10 ** 11)
	idx[iid] = {"type": kind, "name": name, "parent": parent}
	return iid


def tree_children(idx, iid):
	return sorted((c for c, e in idx.items() if e["parent"] == iid), key=lambda c: idx[c]["name"])


def tree_delete(root, idx, iid):
	for c in tree_children(idx, iid):
		tree_delete(root, idx, c)
	if os.path.isfile(os.path.join(root, iid)):
		os.remove(os.path.join(root, iid))
	idx.pop(iid, None)


def tree_used(root, idx):
	return sum(os.path.getsize(os.path.join(root, i)) for i, e in idx.items() if e["type"] == "file" and os.path.isfile(os.path.join(root, i)))


def tree_write(root, iid, data):
	with open(os.path.join(root, iid), "wb") as f:
		f.write(data)


# ---------------------------------------------------------------- Box 2.0 ----
# FileTransfer.Box_*: folders/0 and folders/<id> (the app folder found by scraping '"type":"folder"',
# then "id" and "name" up to the next '}', so items are compact JSON, id before name, and the folder's
# own entry closes a '}' (path_collection) before its item_collection), POST folders (409 names the
# existing folder's id first), folders/<id>/items, multipart upload to upload.box.com (form field
# folder_id, then the file part), files/<id>/content, DELETE files/<id> or folders/<id>?recursive=true,
# PUT files/<id> {"name"} (rename), users/me ('"space_amount":' and '"space_used":' with commas).

def box_reply(obj, status=200):
	return reply(status, json.dumps(obj, separators=(",", ":")), "application/json")


def box_error(status, code, message, conflict=None):
	e = {"type": "error", "status": status, "code": code}
	if conflict:
		e["context_info"] = {"conflicts": [conflict]}
	e.update(message=message, request_id=secrets.token_hex(6))
	return box_reply(e, status)


def box_mini(idx, iid):
	return {"type": idx[iid]["type"], "id": iid, "sequence_id": "0", "etag": "0", "name": idx[iid]["name"]}


def box_path(idx, iid):
	chain = []
	while idx[iid]["parent"] is not None:
		iid = idx[iid]["parent"]
		chain.insert(0, box_mini(idx, iid))
	return {"total_count": len(chain), "entries": chain}


def box_full(root, idx, iid):
	e = box_mini(idx, iid)
	if idx[iid]["type"] == "file":
		e["size"] = os.path.getsize(os.path.join(root, iid))
	e["path_collection"] = box_path(idx, iid)
	if idx[iid]["parent"] is not None:
		e["parent"] = box_mini(idx, idx[iid]["parent"])
	if idx[iid]["type"] == "folder":
		kids = tree_children(idx, iid)
		e["item_collection"] = {"total_count": len(kids), "entries": [box_mini(idx, c) for c in kids], "offset": 0, "limit": 100}
	return e


def box_clash(idx, parent, name, own=None):
	for c in tree_children(idx, parent):
		if idx[c]["name"] == name and c != own:
			return c
	return None


def box_multipart(req):
	"""(form fields, file name, file bytes) of a multipart/form-data body."""
	b = (req.headers.get("Content-Type", "").split("boundary=", 1)[-1].strip().strip('"')).encode()
	fields, fname, data = {}, None, None
	for part in req.body.split(b"--" + b)[1:]:
		if part.startswith(b"--") or b"\r\n\r\n" not in part:
			continue
		head, body = part.split(b"\r\n\r\n", 1)
		body = body[:-2] if body.endswith(b"\r\n") else body
		head = head.decode("utf-8", "replace")
		if 'filename="' in head:
			fname, data = head.split('filename="', 1)[1].split('"', 1)[0], body
		elif 'name="' in head:
			fields[head.split('name="', 1)[1].split('"', 1)[0]] = body.decode("utf-8", "replace").strip()
	return fields, fname, data


@route("api.box.com", "*", "/2.0/")
@route("upload.box.com", "POST", "/api/2.0/files/")
def box(req):
	user = token_user(req, "box")
	if user is None:
		return reply(401, "", headers={"WWW-Authenticate": 'Bearer realm="Service", error="invalid_token"'})
	parts = req.path.split("/2.0/", 1)[1].strip("/").split("/")
	with TREE_LOCK:
		root, idx = tree_load("box", user, "0")
		kind, iid = parts[0], parts[1] if len(parts) > 1 else ""
		if req.host == "upload.box.com":  # files/content (new file) or files/<id>/content (new version)
			fields, fname, data = box_multipart(req)
			if data is None:
				return box_error(400, "bad_request", "No file part")
			if iid != "content":
				if idx.get(iid, {}).get("type") != "file":
					return box_error(404, "not_found", "Not Found")
			else:
				parent = fields.get("folder_id") or json.loads(fields.get("attributes", "{}") or "{}").get("parent", {}).get("id", "")
				if idx.get(parent, {}).get("type") != "folder" or not fname:
					return box_error(404, "not_found", "Not Found")
				old = box_clash(idx, parent, fname)
				if old:
					return box_error(409, "item_name_in_use", "Item with the same name already exists", box_mini(idx, old))
			if tree_used(root, idx) + len(data) > QUOTA:
				return box_error(403, "storage_limit_exceeded", "Account storage limit reached")
			if iid == "content":
				iid = tree_new(idx, "file", fname, parent)
			tree_write(root, iid, data)
			tree_save(root, idx)
			return box_reply({"total_count": 1, "entries": [box_full(root, idx, iid)]}, 201)
		if kind == "users" and iid == "me":
			return box_reply({"type": "user", "id": hashlib.md5(user.encode()).hexdigest()[:10], "name": user, "login": user + "@box.example",
				"space_amount": QUOTA, "space_used": tree_used(root, idx), "max_upload_size": QUOTA, "status": "active"})
		if kind == "folders" and iid == "" and req.method == "POST":
			body = req.json()
			name, parent = body.get("name", ""), (body.get("parent") or {}).get("id", "")
			if not name:
				return box_error(400, "bad_request", "name missing")
			if idx.get(parent, {}).get("type") != "folder":
				return box_error(404, "not_found", "Not Found")
			old = box_clash(idx, parent, name)
			if old:
				return box_error(409, "item_name_in_use", "Item with the same name already exists", box_mini(idx, old))
			iid = tree_new(idx, "folder", name, parent)
			tree_save(root, idx)
			return box_reply(box_full(root, idx, iid), 201)
		want = kind[:-1] if kind in ("files", "folders") else None
		if want is None or idx.get(iid, {}).get("type") != want:
			return box_error(404, "not_found", "Not Found")
		sub = parts[2] if len(parts) > 2 else ""
		if req.method == "GET" and sub == "":
			return box_reply(box_full(root, idx, iid))
		if req.method == "GET" and want == "folder" and sub == "items":
			kids = tree_children(idx, iid)
			off, lim = int(req.q.get("offset", "0")), int(req.q.get("limit", "100"))
			return box_reply({"total_count": len(kids), "entries": [box_mini(idx, c) for c in kids[off:off + lim]], "offset": off, "limit": lim})
		if req.method == "GET" and want == "file" and sub == "content":
			with open(os.path.join(root, iid), "rb") as f:
				return reply(200, f.read())
		if req.method == "DELETE" and sub == "" and iid != "0":
			if want == "folder" and tree_children(idx, iid) and req.q.get("recursive") != "true":
				return box_error(400, "folder_not_empty", "Cannot delete - folder not empty")
			tree_delete(root, idx, iid)
			tree_save(root, idx)
			return reply(204, "")
		if req.method == "PUT" and sub == "" and iid != "0":
			body = req.json()
			name = body.get("name") or idx[iid]["name"]
			parent = (body.get("parent") or {}).get("id") or idx[iid]["parent"]
			if idx.get(parent, {}).get("type") != "folder":
				return box_error(404, "not_found", "Not Found")
			old = box_clash(idx, parent, name, iid)
			if old:
				return box_error(409, "item_name_in_use", "Item with the same name already exists", box_mini(idx, old))
			idx[iid].update(name=name, parent=parent)
			tree_save(root, idx)
			return box_reply(box_full(root, idx, iid))
	return box_error(405, "method_not_allowed", "Method Not Allowed")


# --------------------------------------------------------------- SugarSync ----
# auth.Sugarsync_*: POST app-authorization (<appAuthorization> with user name and password: 201,
# Location = refresh token) and POST authorization (<tokenAuthRequest> with the refresh token: 201,
# Location = .../authorization/<access token>, body <authorization><user>.../user/<id></user>).
# Accounts: <data>/sugarsync_users.json ({"name": "password"}), default ssuser / sspass.
# FileTransfer.Sugarsync_*: every request carries 'Authorization: https://api.sugarsync.com/
# authorization/<token>'; a refused token gets 401 with "Auth token expired" or "invalid token".
# GET user and user/<id> (<quota><limit>, <usage>, <webArchive>), folder/<id>/contents[?type=],
# scraped as '<displayName>name</displayName><ref>url</ref>' (ref right after the name), POST
# folder/<id> (<folder> or <file> XML: 201, Location of the new item; malformed XML gets 400),
# PUT / GET file/<id>/data, DELETE file/<id> or folder/<id>, PUT file/<id> (<file><displayName>).

SS = "https://api.sugarsync.com"


def ss_accounts():
	try:
		with open(os.path.join(DATA, "sugarsync_users.json")) as f:
			return json.load(f)
	except (OSError, ValueError):
		return {"ssuser": "sspass"}


def ss_xml(req, tag):
	"""The request body's XML root if it is <tag>, else None."""
	import xml.etree.ElementTree as ET
	try:
		doc = ET.fromstring(req.body)
	except ET.ParseError:
		return None
	return doc if doc.tag == tag else None


def ss_reply(status, xml="", headers=None):
	body = '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>' + xml if xml else ""
	return reply(status, body, "application/xml; charset=UTF-8", headers)


def ss_esc(s):
	return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")


def ss_uid(user):
	return "u" + hashlib.md5(user.encode()).hexdigest()[:12]


@route("api.sugarsync.com", "POST", "/app-authorization")
def sugarsync_app_auth(req):
	doc = ss_xml(req, "appAuthorization")
	if doc is None:
		return ss_reply(400)
	user, pw = doc.findtext("username", ""), doc.findtext("password", "")
	if not user or ss_accounts().get(user) != pw:
		return ss_reply(401, "<error><message>Authentication failed: wrong username or password</message></error>")
	with OAUTH.lock:
		rt = secrets.token_urlsafe(24)
		OAUTH.d["refresh"][rt] = {"p": "sugarsync", "u": user}
		OAUTH.save()
	return ss_reply(201, "", {"Location": SS + "/app-authorization/" + rt})


@route("api.sugarsync.com", "POST", "/authorization")
def sugarsync_token(req):
	doc = ss_xml(req, "tokenAuthRequest")
	if doc is None:
		return ss_reply(400)
	e = OAUTH.d["refresh"].get(doc.findtext("refreshToken", "").rsplit("/", 1)[-1])
	if e is None or e["p"] != "sugarsync":
		return ss_reply(401, "<error><message>invalid token</message></error>")
	at, _ = grant("sugarsync", e["u"], False)
	exp = time.strftime("%Y-%m-%dT%H:%M:%S.000-00:00", time.gmtime(now() + TOKEN_TTL))
	return ss_reply(201, "<authorization><expiration>%s</expiration><user>%s/user/%s</user></authorization>" % (exp, SS, ss_uid(e["u"])),
		{"Location": SS + "/authorization/" + at})


def ss_item(idx, iid):
	e = idx[iid]
	if e["type"] == "folder":
		return '<collection type="folder"><displayName>%s</displayName><ref>%s/folder/%s</ref><contents>%s/folder/%s/contents</contents></collection>' % (
			ss_esc(e["name"]), SS, iid, SS, iid)
	return "<file><displayName>%s</displayName><ref>%s/file/%s</ref><size>%d</size><mediaType>%s</mediaType><presentOnServer>%s</presentOnServer><fileData>%s/file/%s/data</fileData></file>" % (
		ss_esc(e["name"]), SS, iid, e.get("size", 0), ss_esc(e.get("mediaType", "")), "true" if e.get("size") is not None else "false", SS, iid)


@route("api.sugarsync.com", "*", "/")
def sugarsync(req):
	a = req.headers.get("Authorization") or ""
	e = OAUTH.d["access"].get(a.rsplit("/", 1)[-1]) if a.startswith(SS + "/authorization/") else None
	if e is None or e["p"] != "sugarsync":
		return ss_reply(401, "<error><message>invalid token</message></error>")
	if e["exp"] < now():
		return ss_reply(401, "<error><message>Auth token expired</message></error>")
	user = e["u"]
	parts = req.path.strip("/").split("/")
	with TREE_LOCK:
		root, idx = tree_load("sugarsync", user, "wa" + ss_uid(user))
		archive = "wa" + ss_uid(user)
		idx[archive]["name"] = "Web Archive"
		if parts[0] == "user" and req.method == "GET" and parts[1:] in ([], [ss_uid(user)]):
			return ss_reply(200, "<user><username>%s</username><nickname>%s</nickname><quota><limit>%d</limit><usage>%d</usage></quota>"
				"<webArchive>%s/folder/%s</webArchive></user>" % (ss_esc(user), ss_esc(user), QUOTA, tree_used(root, idx), SS, archive))
		kind, iid = parts[0], parts[1] if len(parts) > 1 else ""
		if kind not in ("folder", "file") or idx.get(iid, {}).get("type") != kind:
			return ss_reply(404, "<error><message>Not found</message></error>")
		sub = parts[2] if len(parts) > 2 else ""
		if kind == "folder" and sub == "contents" and req.method == "GET":
			only = req.q.get("type", "")
			kids = [c for c in tree_children(idx, iid) if only in ("", idx[c]["type"])]
			return ss_reply(200, '<collectionContents start="0" hasMore="false" end="%d">%s</collectionContents>' % (len(kids), "".join(ss_item(idx, c) for c in kids)))
		if kind == "folder" and sub == "" and req.method == "POST":
			doc = ss_xml(req, "folder")
			doc = doc if doc is not None else ss_xml(req, "file")
			if doc is None or not doc.findtext("displayName"):
				return ss_reply(400, "<error><message>Bad Request</message></error>")
			new = tree_new(idx, doc.tag, doc.findtext("displayName"), iid)
			if doc.tag == "file":
				idx[new]["mediaType"] = doc.findtext("mediaType", "")
			tree_save(root, idx)
			return ss_reply(201, "", {"Location": "%s/%s/%s" % (SS, doc.tag, new)})
		if kind == "file" and sub == "data" and req.method == "PUT":
			if tree_used(root, idx) + len(req.body) > QUOTA:
				return ss_reply(413, "<error><message>Insufficient quota</message></error>")
			tree_write(root, iid, req.body)
			idx[iid]["size"] = len(req.body)
			tree_save(root, idx)
			return ss_reply(204)
		if kind == "file" and sub == "data" and req.method == "GET":
			if idx[iid].get("size") is None:
				return ss_reply(404, "<error><message>No data</message></error>")
			with open(os.path.join(root, iid), "rb") as f:
				return reply(200, f.read(), idx[iid].get("mediaType") or "application/octet-stream")
		if sub == "" and req.method == "DELETE" and iid != archive:
			tree_delete(root, idx, iid)
			tree_save(root, idx)
			return ss_reply(204)
		if kind == "file" and sub == "" and req.method == "PUT":
			doc = ss_xml(req, "file")
			if doc is None:
				return ss_reply(400, "<error><message>Bad Request</message></error>")
			if doc.findtext("displayName"):
				idx[iid]["name"] = doc.findtext("displayName")
			tree_save(root, idx)
			return ss_reply(204)
		if kind == "file" and sub == "" and req.method == "GET":
			return ss_reply(200, ss_item(idx, iid))
	return ss_reply(405)


# ================================================================ NOS images ====
# The profile / group / note-media store XMPPTransfer uses: https://nos.example/images/<name>,
# PUT stores, GET fetches, DELETE removes; every request carries Basic auth with the XMPP login.
# Files live under <data>/nos/.

@route("nos.example", "*", "/images/")
def nos_images(req):
	auth = req.headers.get("Authorization") or ""
	try:
		user, _, pw = base64.b64decode(auth[6:]).decode("utf-8").partition(":") if auth.startswith("Basic ") else ("", "", "")
	except ValueError:
		user, pw = "", ""
	if not user or not pw:
		return reply(401, "login required")
	name = urllib.parse.unquote(req.path[len("/images/"):])
	if not name or "/" in name or name.startswith("."):
		return reply(400, "bad name")
	folder = os.path.join(DATA, "nos")
	os.makedirs(folder, exist_ok=True)
	path = os.path.join(folder, name)
	if req.method == "PUT":
		with open(path, "wb") as f:
			f.write(req.body)
		return reply(201, "")
	if req.method == "GET":
		if not os.path.isfile(path):
			return reply(404, "no such image")
		with open(path, "rb") as f:
			return reply(200, f.read())
	if req.method == "DELETE":
		if os.path.isfile(path):
			os.remove(path)
		return reply(204, "")
	return reply(405, "method not allowed")


# ================================================================== main ====

def main():
	global DATA, NA
	ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
	ap.add_argument("--cert", required=True)
	ap.add_argument("--key", required=True)
	ap.add_argument("--data", required=True)
	ap.add_argument("--host", default="127.0.0.2")
	ap.add_argument("--port", type=int, default=443)
	ap.add_argument("--http-port", type=int, default=0)
	ap.add_argument("--call-port", type=int, default=8081, help="HTTPS port of the call rooms (0: none)")
	a = ap.parse_args()
	DATA = a.data
	os.makedirs(DATA, exist_ok=True)
	NA = Coinage()
	OAUTH.__init__("oauth.json", {"access": {}, "refresh": {}})
	APP.__init__("appserver.json", {"transfers": {}, "buckets": {}, "users": {}})
	servers = []
	if a.http_port:
		servers.append(ThreadingHTTPServer((a.host, a.http_port), Handler))
	ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	ctx.load_cert_chain(a.cert, a.key)
	for port in [a.port] + ([a.call_port] if a.call_port else []):
		s = ThreadingHTTPServer((a.host, port), Handler)
		s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
		servers.append(s)
	for srv in servers:
		srv.daemon_threads = True
		threading.Thread(target=srv.serve_forever, daemon=True).start()
	print("appservers: listening on %s, ports %s, data in %s" % (a.host, ", ".join(
		"%d (%s)" % (srv.server_address[1], "https" if isinstance(srv.socket, ssl.SSLSocket) else "http") for srv in servers), DATA), flush=True)
	try:
		threading.Event().wait()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
