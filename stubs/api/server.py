#!/usr/bin/env python3
"""Stand-in for the campaign API, which can't be reached from here.

Serves HTTPS on localhost with the users and campaigns of data.json: access tokens, the campaigns a
token's user may see, video uploads (stored in a folder) and form submissions (kept in memory).
Usage: server.py PORT CERT.pem KEY.pem VIDEO_DIR
"""
import email.parser
import email.policy
import json
import os
import re
import ssl
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
CAMPAIGNS = {c["id"]: c for c in DATA["campaigns"]}
TOKENS = {}  # token -> user
VIDEOS = {}  # video id -> (campaign id, path)
SUBMISSIONS = []


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        try:
            self.send(200, self.route(method))
        except ApiError as error:
            self.send(error.status, {"error": str(error)})

    def route(self, method):
        url = urlsplit(self.path)
        # A web server that merges slashes takes ".../v1//accesstokens" as ".../v1/accesstokens".
        path = re.sub("/+", "/", url.path)
        query = parse_qs(url.query)
        if method == "POST" and path == "/mobile/v1/accesstokens":
            return self.login(self.json_body())
        if method == "GET" and path == "/mobile/v1/campaigns":
            user = self.user(query)
            return {"data": [CAMPAIGNS[c] for c in user["campaigns"]]}
        match = re.fullmatch(r"/mobile/v1/campaigns/([^/]+)/(videos|submissions)", path)
        if method == "POST" and match:
            campaign = self.campaign(self.user(query), match.group(1))
            if match.group(2) == "videos":
                return self.store_video(campaign)
            return self.submit(campaign, self.json_body())
        raise ApiError(404, "No such endpoint")

    def login(self, body):
        for user in DATA["users"]:
            if user["username"] == body.get("username") and user["password"] == body.get("password"):
                token = uuid.uuid4().hex
                TOKENS[token] = user
                return {"id": token}
        raise ApiError(401, "Invalid username or password")

    def user(self, query):
        user = TOKENS.get(query.get("token_id", [""])[0])
        if user is None:
            raise ApiError(401, "Unknown token")
        return user

    def campaign(self, user, campaign_id):
        if campaign_id not in user["campaigns"]:
            raise ApiError(404, "No such campaign")
        return CAMPAIGNS[campaign_id]

    def store_video(self, campaign):
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + self.body())
        for part in message.iter_parts():
            if part.get_param("name", header="content-disposition") == "data":
                video_id = uuid.uuid4().hex
                path = os.path.join(sys.argv[4], video_id + ".mp4")
                with open(path, "wb") as out:
                    out.write(part.get_payload(decode=True))
                VIDEOS[video_id] = (campaign["id"], path)
                return {"id": video_id}
        raise ApiError(400, "No video in field data")

    def submit(self, campaign, fields):
        if VIDEOS.get(fields.get("video"), (None,))[0] != campaign["id"]:
            raise ApiError(400, "Unknown video")
        for field in campaign["form"]:
            if field["required"] and not fields.get(field["key"]):
                raise ApiError(400, "Missing " + field["key"])
        SUBMISSIONS.append({"campaign": campaign["id"], "fields": fields})
        return {"id": uuid.uuid4().hex}

    def body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", ""):
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return data
        return self.rfile.read(int(self.headers.get("Content-Length", 0)))

    def json_body(self):
        try:
            return json.loads(self.body())
        except ValueError:
            raise ApiError(400, "Body is not JSON")

    def handle_one_request(self):
        try:
            super().handle_one_request()
        except ConnectionError:
            self.close_connection = True

    def send(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    os.makedirs(sys.argv[4], exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[2], sys.argv[3])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
