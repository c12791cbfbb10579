#!/usr/bin/env python3
"""Stand-in for the chapter audio server: serves the files of a folder over HTTP on this machine.

Usage: audio_server.py FOLDER PORT [USER PASSWORD]  (with a user, requests need that basic auth)
"""
import base64, functools, http.server, sys

folder, port = sys.argv[1], int(sys.argv[2])
expected = "Basic " + base64.b64encode(":".join(sys.argv[3:5]).encode()).decode() if len(sys.argv) > 4 else None


class Handler(http.server.SimpleHTTPRequestHandler):
	def do_GET(self):
		if expected and self.headers.get("Authorization") != expected:
			self.send_response(401)
			self.send_header("WWW-Authenticate", "Basic")
			self.end_headers()
		else:
			super().do_GET()


http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=folder)).serve_forever()
