#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: the android/* protocol of
../shared/design.md over HTTP, its state in memory, loaded from data.json beside this file.
Run: python3 stubs/server.py [port]  (8088 by default)."""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path
from urllib.parse import parse_qs

data = json.loads((Path(__file__).parent / "data.json").read_text(encoding="utf-8"))
sessions = {}  # token -> account


def reply(call, form):
    if call == "login":
        for account in data["accounts"]:
            if (account["user"], account["password"]) == (form.get("user"), form.get("password")):
                token = uuid.uuid4().hex
                sessions[token] = account
                return {"client_id": account["id"], "client_name": account["name"], "token": token}
        return {"error": "اسم المستخدم أو كلمة المرور غير صحيحة"}
    account = sessions.get(form.get("token"))
    if account is None:
        return {"error": "انتهت الجلسة، سجل الدخول مجدداً"}
    if call == "getreportcuts":
        totals = {kind: sum(op["amount"] for op in account["ops"] if data["kinds"].get(op["op_id"]) == kind)
                  for kind in ("priceallops", "pricesim", "dailymustyou")}
        return {**totals, "summust": sum(totals.values()), "sumtoyou": account["deposits"], "balance": account["balance"]}
    if call == "getAds":
        return {"data": data["ads"]}
    if call == "getrad":
        rad, account["rad"] = account["rad"], ""
        return {"rad": rad}
    if call == "logout":
        del sessions[form["token"]]
        return {}
    if call == "operation":
        if not form.get("tel"):
            return {"error": "أدخل رقم الهاتف"}
        amount = int(form.get("anothersum") or 0)
        account["ops"].append({"op_id": form.get("op_id"), "tel": form["tel"], "amount": amount})
        account["balance"] -= amount
        return {}
    return {"error": "unknown call " + call}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        fields = reply(self.path.rsplit("/", 1)[-1], {k: v[0] for k, v in parse_qs(body).items()})
        out = json.dumps({"success": "" if "error" in fields else "تمت العملية بنجاح", "error": "", **fields}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(out)


HTTPServer(("localhost", int(sys.argv[1]) if sys.argv[1:] else 8088), Handler).serve_forever()
