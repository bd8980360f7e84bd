#!/usr/bin/env python3
"""Stand-in for an OpenStack cloud, for main() of AWSAndroidDemo: a Keystone v2.0 identity service
and a Nova v2 compute service on 127.0.0.1, state in memory.

  python3 keystone_nova_stub.py PORT [--tenant NAME ... | --no-tenants] [--user USER] [--password PASSWORD]

Identity URL: http://127.0.0.1:PORT/v2.0/
  POST /v2.0/tokens   {"auth": {"passwordCredentials": {"username", "password"}} or {"token": {"id"}},
                       optional "tenantId" or "tenantName"} -> {"access": {"token", "serviceCatalog", "user"}};
                       a token for a tenant gets the compute endpoint in its catalog.
  GET  /v2.0/tenants  (X-Auth-Token) -> {"tenants": [...]}
Compute URL: http://127.0.0.1:PORT/v2/<tenant_id> (X-Auth-Token of a token for that tenant)
  POST /v2/<tenant_id>/servers  {"server": {"name", ...}} -> 202 {"server": {"id", "name", "links"}}
  GET  /v2/<tenant_id>/servers  -> {"servers": [{"id", "name", "links"}]}
A tenant's id is its name.
"""
import argparse
import json
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.Lock()
TOKENS = {}   # token id -> tenant id or None
SERVERS = {}  # tenant id -> list of servers


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.send_json(status, {"error": {"code": status, "message": message}})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            return None

    def token_tenant(self):
        """(True, tenant id or None) for a known X-Auth-Token, else (False, None)."""
        token = self.headers.get("X-Auth-Token")
        with LOCK:
            if token in TOKENS:
                return True, TOKENS[token]
        return False, None

    def parts(self):
        return [p for p in self.path.split("?")[0].split("/") if p]

    def do_POST(self):
        parts = self.parts()
        body = self.read_json()
        if parts == ["v2.0", "tokens"]:
            self.authenticate(body)
        elif len(parts) == 3 and parts[0] == "v2" and parts[2] == "servers":
            self.create_server(parts[1], body)
        else:
            self.error(404, "Not found")

    def do_GET(self):
        parts = self.parts()
        if parts == ["v2.0", "tenants"]:
            if not self.token_tenant()[0]:
                return self.error(401, "The request you have made requires authentication.")
            self.send_json(200, {"tenants": [tenant_json(t) for t in ARGS.tenant], "tenants_links": []})
        elif len(parts) == 3 and parts[0] == "v2" and parts[2] == "servers":
            if self.check_tenant(parts[1]):
                with LOCK:
                    servers = list(SERVERS[parts[1]])
                self.send_json(200, {"servers": servers})
        else:
            self.error(404, "Not found")

    def authenticate(self, body):
        auth = body.get("auth") if isinstance(body, dict) else None
        if not isinstance(auth, dict):
            return self.error(400, "Expecting auth")
        creds = auth.get("passwordCredentials")
        token = auth.get("token")
        if isinstance(creds, dict):
            if creds.get("username") != ARGS.user or creds.get("password") != ARGS.password:
                return self.error(401, "Invalid user / password")
        elif isinstance(token, dict):
            with LOCK:
                if token.get("id") not in TOKENS:
                    return self.error(401, "Invalid token")
        else:
            return self.error(400, "Expecting passwordCredentials or token")
        tenant = auth.get("tenantId") or auth.get("tenantName")
        if tenant is not None and tenant not in ARGS.tenant:
            return self.error(401, "Invalid tenant")
        new_token = uuid.uuid4().hex
        with LOCK:
            TOKENS[new_token] = tenant
        token_json = {"id": new_token, "expires": "2099-01-01T00:00:00Z"}
        catalog = []
        if tenant is not None:
            token_json["tenant"] = tenant_json(tenant)
            url = "http://127.0.0.1:%d/v2/%s" % (self.server.server_address[1], tenant)
            catalog.append({"type": "compute", "name": "nova", "endpoints_links": [], "endpoints": [
                {"region": "RegionOne", "tenantId": tenant,
                 "publicURL": url, "internalURL": url, "adminURL": url}]})
        self.send_json(200, {"access": {"token": token_json, "serviceCatalog": catalog,
                                        "user": {"id": ARGS.user, "name": ARGS.user, "roles": []}}})

    def check_tenant(self, tenant):
        """Whether the X-Auth-Token is for this (known) tenant; answers the error if not."""
        known, token_tenant = self.token_tenant()
        if not known:
            self.error(401, "The request you have made requires authentication.")
        elif tenant not in ARGS.tenant:
            self.error(404, "Tenant not found")
        elif token_tenant != tenant:
            self.error(403, "The token is not for this tenant")
        else:
            return True
        return False

    def create_server(self, tenant, body):
        if not self.check_tenant(tenant):
            return
        server = body.get("server") if isinstance(body, dict) else None
        if not isinstance(server, dict) or not server.get("name"):
            return self.error(400, "Expecting server with a name")
        created = {"id": str(uuid.uuid4()), "name": server["name"], "links": []}
        with LOCK:
            SERVERS[tenant].append(created)
        self.send_json(202, {"server": created})


def tenant_json(tenant):
    return {"id": tenant, "name": tenant, "description": None, "enabled": True}


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Keystone v2.0 and Nova stand-in")
    parser.add_argument("port", type=int)
    parser.add_argument("--tenant", action="append", help="a tenant (repeatable; default: demo)")
    parser.add_argument("--no-tenants", action="store_true", help="start with no tenants")
    parser.add_argument("--user", default="example-user")
    parser.add_argument("--password", default="YOUR_PASSWORD")
    ARGS = parser.parse_args()
    if not ARGS.tenant:
        ARGS.tenant = [] if ARGS.no_tenants else ["demo"]
    for t in ARGS.tenant:
        SERVERS[t] = []
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
