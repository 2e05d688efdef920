#!/usr/bin/env python3
"""Stand-in for the app's phone-number registration server (register.example).

The real server is the app maker's own and can't be had; this is a small working replacement
for tests, speaking the protocol XMPPPhonenumber.java uses (both sides were written together):

  POST /register    number, method=sms|555
                    sms: a 6-digit code is stored and, standing in for the SMS, written to
                         <data-dir>/sms/<number>.txt          -> {"status":"code_sent"}
                    555: -> {"status":"password_required","exists":true|false}
  POST /verify      number, code (sms) or password (555), userid, xmpppassword, oldnumber,
                    additional=0|1
                    -> {"status":"ok","userid","password","jid"} | wrong_code | wrong_password
                    With a valid userid/xmpppassword the number joins that account (a changed
                    main number replaces oldnumber); otherwise the account the number already
                    has is returned, or a new XMPP account is created.
  POST /password    number, password, newpassword (555 numbers)     -> {"status":"ok"}
  POST /unregister  number, userid, xmpppassword, additional=0|1
                    additional=1 detaches the number, additional=0 deletes the account.
  POST /log         number, event, log: appended to <data-dir>/log.txt
  POST /lookup      userid, password (the XMPP login), numbers (comma separated)
                    -> {"status":"ok","users":[{"number","userid","jid"}]} for the numbers
                    registered here (matched with or without country prefix) | wrong_password
Bodies are application/x-www-form-urlencoded, answers JSON; errors are
{"status":"error","message":...} (HTTP 400/404).

XMPP accounts are made on the local prosody with the command in REG_PROSODYCTL (default
"prosodyctl"; e.g. "prosodyctl --config target/stubs/prosody/prosody.cfg.lua"):
  <cmd> register <userid> <domain> <password>   and   <cmd> deluser <userid>@<domain>
REG_PROSODYCTL="" skips the command (dry run). REG_XMPP_DOMAIN: default chat-server.example.

Usage: registration.py PORT [--bind ADDR] [--data-dir DIR] [--cert PEM --key KEY]
(with --cert/--key it serves HTTPS). State is kept in <data-dir>/state.json.
"""

import argparse
import json
import os
import secrets
import shlex
import ssl
import subprocess
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

XMPP_DOMAIN = os.environ.get("REG_XMPP_DOMAIN", "chat-server.example")
PROSODYCTL = os.environ.get("REG_PROSODYCTL", "prosodyctl")
CODE_LIFETIME = 15 * 60

lock = threading.Lock()
data_dir = "."
# numbers: number -> {"userid": ..., "password": <555 password or None>}
# accounts: userid -> {"password": <xmpp password>}
# codes: number -> {"code": ..., "time": ...}
state = {"numbers": {}, "accounts": {}, "codes": {}}


def load_state():
    global state
    path = os.path.join(data_dir, "state.json")
    if os.path.exists(path):
        with open(path) as f:
            state = json.load(f)


def save_state():
    path = os.path.join(data_dir, "state.json")
    with open(path + ".tmp", "w") as f:
        json.dump(state, f, indent=1)
    os.replace(path + ".tmp", path)


def account_command(*args):
    """Runs the prosodyctl command; True when it worked (or on a dry run)."""
    if not PROSODYCTL.strip():
        log_line({"dry_run": list(args)})
        return True
    try:
        result = subprocess.run(shlex.split(PROSODYCTL) + list(args),
                                capture_output=True, text=True, timeout=60)
    except (OSError, subprocess.TimeoutExpired) as e:
        log_line({"command": list(args), "error": str(e)})
        return False
    log_line({"command": list(args)[:2], "rc": result.returncode,
              "out": (result.stdout + result.stderr).strip()[-300:]})
    return result.returncode == 0


def log_line(entry):
    entry = dict(entry, time=time.strftime("%Y-%m-%d %H:%M:%S"))
    with open(os.path.join(data_dir, "log.txt"), "a") as f:
        f.write(json.dumps(entry) + "\n")


def create_account():
    userid = uuid.uuid4().hex  # 32 hex digits, like the app's user ids
    password = secrets.token_urlsafe(18)
    if not account_command("register", userid, XMPP_DOMAIN, password):
        return None
    state["accounts"][userid] = {"password": password}
    return userid


def credentials(userid):
    return {"status": "ok", "userid": userid,
            "password": state["accounts"][userid]["password"],
            "jid": userid + "@" + XMPP_DOMAIN}


def valid_account(userid, xmpppassword):
    account = state["accounts"].get(userid or "")
    return account is not None and xmpppassword and account["password"] == xmpppassword


def do_register(p):
    number, method = p.get("number", ""), p.get("method", "")
    if not number.isdigit() or len(number) < 5:
        return 400, {"status": "error", "message": "invalid number"}
    if method == "555":
        if not number.startswith("555"):
            return 400, {"status": "error", "message": "not a self-generated number"}
        return 200, {"status": "password_required", "exists": number in state["numbers"]}
    if method == "sms":
        code = "%06d" % secrets.randbelow(1000000)
        state["codes"][number] = {"code": code, "time": time.time()}
        os.makedirs(os.path.join(data_dir, "sms"), exist_ok=True)
        with open(os.path.join(data_dir, "sms", number + ".txt"), "w") as f:
            f.write(code + "\n")
        return 200, {"status": "code_sent"}
    return 400, {"status": "error", "message": "unknown method"}


def do_verify(p):
    number = p.get("number", "")
    entry = state["numbers"].get(number)
    if number.startswith("555") and "password" in p:
        password = p["password"]
        if entry is not None and entry.get("password") != password:
            return 200, {"status": "wrong_password"}
        if len(password) < 6:
            return 400, {"status": "error", "message": "password too short"}
        number_password = password
    else:
        sent = state["codes"].get(number)
        if sent is None or time.time() - sent["time"] > CODE_LIFETIME:
            return 200, {"status": "wrong_code"}
        if p.get("code", "") != sent["code"]:
            return 200, {"status": "wrong_code"}
        del state["codes"][number]
        number_password = None

    userid = p.get("userid", "")
    if valid_account(userid, p.get("xmpppassword", "")):
        # the number joins the account the app already has; a changed number replaces the old one
        old = p.get("oldnumber", "")
        if old and old != number and state["numbers"].get(old, {}).get("userid") == userid:
            del state["numbers"][old]
    elif entry is not None and entry["userid"] in state["accounts"]:
        userid = entry["userid"]  # known number on a new device
    else:
        userid = create_account()
        if userid is None:
            return 500, {"status": "error", "message": "account could not be created"}
    state["numbers"][number] = {"userid": userid, "password": number_password}
    return 200, credentials(userid)


def do_password(p):
    number = p.get("number", "")
    entry = state["numbers"].get(number)
    if entry is None or not number.startswith("555"):
        return 404, {"status": "error", "message": "unknown number"}
    if entry.get("password") != p.get("password", ""):
        return 200, {"status": "wrong_password"}
    if len(p.get("newpassword", "")) < 6:
        return 400, {"status": "error", "message": "password too short"}
    entry["password"] = p["newpassword"]
    return 200, {"status": "ok"}


def do_unregister(p):
    number, userid = p.get("number", ""), p.get("userid", "")
    if not valid_account(userid, p.get("xmpppassword", "")):
        return 200, {"status": "wrong_password"}
    entry = state["numbers"].get(number)
    if entry is not None and entry["userid"] != userid:
        return 404, {"status": "error", "message": "number not on this account"}
    if p.get("additional", "0") == "1":
        state["numbers"].pop(number, None)
        return 200, {"status": "ok"}
    if not account_command("deluser", userid + "@" + XMPP_DOMAIN):
        return 500, {"status": "error", "message": "account could not be deleted"}
    del state["accounts"][userid]
    for n in [n for n, e in state["numbers"].items() if e["userid"] == userid]:
        del state["numbers"][n]
    return 200, {"status": "ok"}


def digits(number):
    n = number.strip()
    return ("00" if n.startswith("+") else "") + "".join(c for c in n if c.isdigit())


def same_number(a, b):
    """Same number with or without country prefix (the app's PhonenumbersMatch)."""
    a, b = digits(a).lstrip("0"), digits(b).lstrip("0")
    if not a or not b:
        return False
    shorter, longer = sorted((a, b), key=len)
    return a == b or (len(shorter) >= 6 and longer.endswith(shorter))


def do_lookup(p):
    if not valid_account(p.get("userid", ""), p.get("password", "")):
        return 200, {"status": "wrong_password"}
    users = []
    for asked in [n for n in p.get("numbers", "").split(",") if n.strip()]:
        for number, entry in state["numbers"].items():
            if same_number(asked, number) and entry["userid"] in state["accounts"]:
                users.append({"number": asked, "userid": entry["userid"],
                              "jid": entry["userid"] + "@" + XMPP_DOMAIN})
                break
    return 200, {"status": "ok", "users": users}


def do_log(p):
    log_line({"number": p.get("number", ""), "event": p.get("event", ""), "log": p.get("log", "")})
    return 200, {"status": "ok"}


ROUTES = {"/register": do_register, "/verify": do_verify, "/password": do_password,
          "/unregister": do_unregister, "/log": do_log, "/lookup": do_lookup}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            return self.answer(404, {"status": "error", "message": "not found"})
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        params = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with lock:
            code, answer = route(params)
            save_state()
        self.answer(code, answer)

    def answer(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("registration: " + fmt % args + "\n")


def main():
    global data_dir
    parser = argparse.ArgumentParser(description="registration server stand-in")
    parser.add_argument("port", type=int)
    parser.add_argument("--bind", default="127.0.0.3")
    parser.add_argument("--data-dir", default="registration-data")
    parser.add_argument("--cert")
    parser.add_argument("--key")
    args = parser.parse_args()

    data_dir = args.data_dir
    os.makedirs(data_dir, exist_ok=True)
    load_state()

    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    if args.cert:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
