# A stand-in for AWS, for tests and tries: a small WSGI front used as the app's HTTP proxy, which picks the
# service from the Host header and hands the request on to moto (moto==5.2.5, with flask and flask-cors).
# Requests with no AWS host (e.g. POST http://127.0.0.1:<port>/moto-api/reset) go to moto's own API.
# Start: python3 stubs/aws_stub.py <port>
import io
import logging
import re
import sys
import threading

from moto.moto_server.werkzeug_app import MotoRequestHandler, create_backend_app
from werkzeug.serving import run_simple

SERVICES = [(r"(^|\.)s3[.-]", "s3"), (r"^ec2\.", "ec2"), (r"^sns\.", "sns"), (r"^rds\.", "rds"),
            (r"^route53\.", "route53"), (r"^monitoring\.", "cloudwatch"),
            (r"^elasticloadbalancing\.", "elb"), (r"^cloudfront\.", "cloudfront")]

apps = {}
lock = threading.Lock()


def service_of(host):
    host = host.split(":")[0].lower()
    if host.endswith(".amazonaws.com"):
        for pattern, service in SERVICES:
            if re.search(pattern, host):
                return service
    return "moto_api"


def read_body(environ):
    length = int(environ.get("CONTENT_LENGTH") or 0)
    return environ["wsgi.input"].read(length) if length else b""


def set_body(environ, body):
    environ["wsgi.input"] = io.BytesIO(body)
    environ["CONTENT_LENGTH"] = str(len(body))


def elb(environ, start_response):
    # The SDK sends Version=2011-11-15; moto's ELB takes the same parameters as 2012-06-01.
    environ["QUERY_STRING"] = environ.get("QUERY_STRING", "").replace("Version=2011-11-15", "Version=2012-06-01")
    if environ.get("CONTENT_TYPE", "").startswith("application/x-www-form-urlencoded"):
        set_body(environ, read_body(environ).replace(b"Version=2011-11-15", b"Version=2012-06-01"))


def route53(environ, start_response):
    # moto serves Route 53 under /2013-04-01/ only; the requests of 2012-02-29 are the same.
    for key in ("PATH_INFO", "RAW_URI", "REQUEST_URI"):
        if key in environ:
            environ[key] = environ[key].replace("/2012-02-29/", "/2013-04-01/", 1)


def s3(environ, start_response):
    # The SDK sends bodies of S3 PUTs (e.g. ?logging) as form content; moto would read them as an empty body.
    if environ.get("CONTENT_TYPE", "").startswith("application/x-www-form-urlencoded"):
        del environ["CONTENT_TYPE"]
    # ListBuckets: the SDK gives each bucket the Owner read before it, and moto puts Owner after Buckets
    # (S3 sends it first), so the answer is moto's with Owner moved to the front.
    if environ["REQUEST_METHOD"] == "GET" and environ.get("PATH_INFO") == "/" and \
            re.match(r"s3[.-]", environ.get("HTTP_HOST", "").lower()):
        with lock:
            if "s3" not in apps:
                apps["s3"] = create_backend_app("s3")
        answer = []
        body = b"".join(apps["s3"](environ, lambda status, headers, exc_info=None: answer.append((status, headers))))
        body = re.sub(rb"(<Buckets>.*</Buckets>)(<Owner>.*</Owner>)", rb"\2\1", body, flags=re.S)
        status, headers = answer[0]
        start_response(status, [(k, v) for k, v in headers if k.lower() != "content-length"] +
                       [("Content-Length", str(len(body)))])
        return [body]


# A service's own handler sees each request first: it may change the environ and return None (moto answers),
# or answer itself like a WSGI app (call start_response, return the body).
PRE_HANDLERS = {"elb": elb, "route53": route53, "s3": s3}


def app(environ, start_response):
    service = service_of(environ.get("HTTP_HOST", ""))
    pre = PRE_HANDLERS.get(service)
    answer = pre(environ, start_response) if pre else None
    if answer is not None:
        return answer
    with lock:
        if service not in apps:
            apps[service] = create_backend_app(service)
    return apps[service](environ, start_response)


if __name__ == "__main__":
    logging.getLogger("werkzeug").setLevel(logging.ERROR)
    run_simple("127.0.0.1", int(sys.argv[1]), app, threaded=True, request_handler=MotoRequestHandler)
