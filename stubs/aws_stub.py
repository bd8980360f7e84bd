# A stand-in for AWS, for tests and tries: a small WSGI front used as the app's HTTP proxy, which picks the
# service from the Host header and hands the request on to moto (moto==5.2.5, with flask and flask-cors).
# Requests with no AWS host (e.g. POST http://127.0.0.1:<port>/moto-api/reset) go to moto's own API.
# Start: python3 stubs/aws_stub.py <port>
import io
import logging
import re
import sys
import threading
from fnmatch import fnmatchcase
from urllib.parse import parse_qsl, urlencode

from moto.core import DEFAULT_ACCOUNT_ID
from moto.ec2.models import ec2_backends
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


def ec2_answer(start_response, xml, status="200 OK"):
    body = xml.encode()
    start_response(status, [("Content-Type", "text/xml"), ("Content-Length", str(len(body)))])
    return [body]


def ec2(environ, start_response):
    params = parse_qsl(read_body(environ).decode(), keep_blank_values=True)
    args = dict(params)
    action = args.get("Action")
    host = environ.get("HTTP_HOST", "").split(":")[0].split(".")
    backend = ec2_backends[DEFAULT_ACCOUNT_ID][host[1] if len(host) > 3 else "us-east-1"]
    # Not in moto: placement groups, kept here on moto's backend (so moto's reset empties them).
    groups = backend.__dict__.setdefault("stub_placement_groups", {})
    reply = '<%sResponse xmlns="http://ec2.amazonaws.com/doc/2012-07-20/"><requestId>stub</requestId>%s</%sResponse>'
    if action == "CreatePlacementGroup" and args["GroupName"] in groups:
        return ec2_answer(start_response, "<Response><Errors><Error><Code>InvalidPlacementGroup.Duplicate</Code>"
                          "<Message>The placement group '%s' already exists.</Message></Error></Errors>"
                          "<RequestID>stub</RequestID></Response>" % args["GroupName"], "400 Bad Request")
    if action in ("CreatePlacementGroup", "DeletePlacementGroup"):
        if action == "CreatePlacementGroup":
            groups[args["GroupName"]] = args.get("Strategy", "cluster")
        else:
            groups.pop(args["GroupName"], None)
        return ec2_answer(start_response, reply % (action, "<return>true</return>", action))
    if action == "DescribePlacementGroups":
        items = "".join("<item><groupName>%s</groupName><strategy>%s</strategy><state>available</state></item>"
                        % g for g in groups.items())
        return ec2_answer(start_response, reply % (action, "<placementGroupSet>%s</placementGroupSet>" % items, action))
    # moto lacks DescribeImages' manifest-location filter (the image location, with * and ? wildcards): it
    # becomes an image-id filter naming the images whose location matches.
    if action == "DescribeImages":
        for key, value in list(params):
            if re.fullmatch(r"Filter\.\d+\.Name", key) and value == "manifest-location":
                n = key[:-len("Name")]
                patterns = [v for k, v in params if k.startswith(n + "Value.")]
                ids = [a.id for a in list(backend.amis.values())
                       if any(fnmatchcase(a.image_location or "", p) for p in patterns)] or ["none"]
                params = [(k, "image-id" if k == key else v) for k, v in params if not k.startswith(n + "Value.")]
                params += [(n + "Value.%d" % (i + 1), v) for i, v in enumerate(ids)]
    # moto ignores DescribeSnapshots' owners (Owner.N): they become an owner-id filter.
    owners = [DEFAULT_ACCOUNT_ID if v == "self" else v for k, v in params if k.startswith("Owner.")]
    if action == "DescribeSnapshots" and owners:
        n = 1 + max([int(k.split(".")[1]) for k, v in params if k.startswith("Filter.")] or [0])
        params = [(k, v) for k, v in params if not k.startswith("Owner.")] + [("Filter.%d.Name" % n, "owner-id")]
        params += [("Filter.%d.Value.%d" % (n, i + 1), v) for i, v in enumerate(owners)]
    set_body(environ, urlencode(params).encode())  # the body read above, as it came or as adapted


def cloudwatch(environ, start_response):
    # moto writes timestamps with microseconds; SDK 1.3.9 would read those six digits as milliseconds.
    with lock:
        if "cloudwatch" not in apps:
            apps["cloudwatch"] = create_backend_app("cloudwatch")
    answer = {}
    body = b"".join(apps["cloudwatch"](environ, lambda status, headers, exc=None: answer.update(s=status, h=headers)))
    body = re.sub(rb"(T\d\d:\d\d:\d\d\.\d{3})\d+", rb"\1", body)
    start_response(answer["s"], [(k, v) for k, v in answer["h"] if k.lower() != "content-length"]
                   + [("Content-Length", str(len(body)))])
    return [body]


# A service's own handler sees each request first: it may change the environ and return None (moto answers),
# or answer itself like a WSGI app (call start_response, return the body).
PRE_HANDLERS = {"elb": elb, "route53": route53, "s3": s3, "ec2": ec2, "cloudwatch": cloudwatch}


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
