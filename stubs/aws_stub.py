# A stand-in for AWS, for tests and tries: a small WSGI front used as the app's HTTP proxy, which picks the
# service from the Host header and hands the request on to moto (moto==5.2.5, with flask and flask-cors).
# Requests with no AWS host (e.g. POST http://127.0.0.1:<port>/moto-api/reset) go to moto's own API.
# Start: python3 stubs/aws_stub.py <port>
import io
import logging
import re
import sys
import threading
from urllib.parse import parse_qsl, urlencode
from xml.sax.saxutils import escape

from moto.core import DEFAULT_ACCOUNT_ID
from moto.ec2.models import ec2_backends
from moto.ec2.utils import is_filter_matching
from moto.elb.models import FakeListener, elb_backends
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


def region_of(environ):
    host = environ.get("HTTP_HOST", "").split(":")[0].split(".")
    return host[1] if len(host) > 3 else "us-east-1"


def read_body(environ):
    length = int(environ.get("CONTENT_LENGTH") or 0)
    return environ["wsgi.input"].read(length) if length else b""


def set_body(environ, body):
    environ["wsgi.input"] = io.BytesIO(body)
    environ["CONTENT_LENGTH"] = str(len(body))


def ec2_answer(start_response, status, xml):
    start_response(status, [("Content-Type", "text/xml")])
    return [xml.encode()]


def snapshot_filters(pairs, backend):
    # moto's DescribeSnapshots ignores Owner.N, lacks the owner-alias filter (an alias stands here for the owners
    # of moto's images that carry it) and keeps only the last of filters of one name, where EC2 takes them all:
    # the front picks the snapshots with moto's own matching and asks moto for those by id (none: a filter
    # with no value).
    owners = [v for k, v in pairs if k.startswith("Owner.")]
    filters = [(v, [w for j, w in pairs if j.startswith(k[:-4] + "Value.")])
               for k, v in pairs if re.match(r"Filter\.\d+\.Name$", k)]
    if not owners and not filters:
        return pairs
    aliases = {a.owner_id: a.owner_alias for a in backend.amis.values()}
    ids = [s.id for s in backend.snapshots.values() if (not owners or s.owner_id in owners) and all(
        aliases.get(s.owner_id) in values if name == "owner-alias" else is_filter_matching(s, name, values)
        for name, values in filters)]
    rest = [(k, v) for k, v in pairs if not k.startswith(("Owner.", "Filter."))]
    if not ids:
        return rest + [("Filter.1.Name", "snapshot-id")]
    return rest + [("SnapshotId.%d" % (i + 1), sid) for i, sid in enumerate(ids)]


def snapshot_permissions(pairs):
    # The SDK sends CreateVolumePermission.Add|Remove.N.UserId|Group; moto reads OperationType, UserId.N and
    # UserGroup.N (the other form EC2 takes).
    out = [(k, v) for k, v in pairs if not k.startswith("CreateVolumePermission.")]
    for op in ("Add", "Remove"):
        users = [v for k, v in pairs if re.match(r"CreateVolumePermission\.%s\.\d+\.UserId$" % op, k)]
        groups = [v for k, v in pairs if re.match(r"CreateVolumePermission\.%s\.\d+\.Group$" % op, k)]
        if users or groups:
            return (out + [("OperationType", op.lower())] + [("UserId.%d" % (i + 1), u) for i, u in enumerate(users)]
                    + [("UserGroup.%d" % (i + 1), g) for i, g in enumerate(groups)])
    return pairs


def ec2(environ, start_response):
    body = read_body(environ)
    set_body(environ, body)
    params = dict(parse_qsl(environ.get("QUERY_STRING", "")) + parse_qsl(body.decode()))
    action = params.get("Action", "")
    backend = ec2_backends[DEFAULT_ACCOUNT_ID][region_of(environ)]
    pairs = parse_qsl(body.decode())
    if action == "DescribeSnapshots":
        set_body(environ, urlencode(snapshot_filters(pairs, backend)).encode())
    elif action == "ModifySnapshotAttribute":
        set_body(environ, urlencode(snapshot_permissions(pairs)).encode())
    elif action == "DetachVolume" and "InstanceId" not in params and params.get("VolumeId") in backend.volumes:
        # EC2 detaches a volume named alone from its instance; moto needs the instance too.
        attachment = backend.volumes[params["VolumeId"]].attachment
        set_body(environ, urlencode(pairs + [("InstanceId", attachment.instance.id)] if attachment else pairs).encode())
    # moto lacks placement groups: they are answered here in the EC2 XML of 2012-03-01, kept on
    # moto's EC2 backend of the region, so that moto's reset empties them too.
    if action not in ("CreatePlacementGroup", "DescribePlacementGroups", "DeletePlacementGroup"):
        return None
    groups = vars(backend).setdefault("stub_placement_groups", {})
    names = [v for k, v in sorted(params.items()) if k.startswith("GroupName")]
    unknown = [n for n in names if n not in groups]
    if action == "CreatePlacementGroup" and names[0] in groups:
        error = ("InvalidPlacementGroup.Duplicate", "The placement group '%s' already exists." % names[0])
    elif action != "CreatePlacementGroup" and unknown:
        error = ("InvalidPlacementGroup.Unknown", "The placement group '%s' is unknown." % unknown[0])
    else:
        error = None
    if error:
        return ec2_answer(start_response, "400 Bad Request",
                          "<Response><Errors><Error><Code>%s</Code><Message>%s</Message></Error></Errors>"
                          "<RequestID>stub</RequestID></Response>" % (error[0], escape(error[1])))
    if action == "CreatePlacementGroup":
        groups[names[0]] = params.get("Strategy", "cluster")
    elif action == "DeletePlacementGroup":
        del groups[names[0]]
    else:
        items = "".join("<item><groupName>%s</groupName><strategy>%s</strategy><state>available</state></item>"
                        % (escape(n), escape(groups[n])) for n in (names or groups))
        return ec2_answer(start_response, "200 OK",
                          '<DescribePlacementGroupsResponse xmlns="http://ec2.amazonaws.com/doc/2012-03-01/">'
                          "<requestId>stub</requestId><placementGroupSet>%s</placementGroupSet>"
                          "</DescribePlacementGroupsResponse>" % items)
    return ec2_answer(start_response, "200 OK",
                      '<%sResponse xmlns="http://ec2.amazonaws.com/doc/2012-03-01/"><requestId>stub</requestId>'
                      "<return>true</return></%sResponse>" % (action, action))


# moto gives a listener its protocol as instance protocol; the elb handler keeps the one asked for on it.
FakeListener.instance_protocol = property(lambda listener: vars(listener).get("stub_instance_protocol", listener.protocol))


def elb(environ, start_response):
    # The SDK sends Version=2011-11-15; moto's ELB takes the same parameters as 2012-06-01.
    environ["QUERY_STRING"] = environ.get("QUERY_STRING", "").replace("Version=2011-11-15", "Version=2012-06-01")
    if environ.get("CONTENT_TYPE", "").startswith("application/x-www-form-urlencoded"):
        set_body(environ, read_body(environ).replace(b"Version=2011-11-15", b"Version=2012-06-01"))
    body = read_body(environ)
    set_body(environ, body)
    params = dict(parse_qsl(environ.get("QUERY_STRING", "")) + parse_qsl(body.decode()))
    backend = elb_backends[DEFAULT_ACCOUNT_ID][region_of(environ)]
    if params.get("Action") == "DeleteLoadBalancerListeners" and params.get("LoadBalancerName") in backend.load_balancers:
        # moto keeps each listener once for every other port named: the front deletes them itself.
        ports = [v for k, v in params.items() if k.startswith("LoadBalancerPorts.member.")]
        lb = backend.load_balancers[params["LoadBalancerName"]]
        lb.listeners = [listener for listener in lb.listeners if str(listener.load_balancer_port) not in ports]
        start_response("200 OK", [("Content-Type", "text/xml")])
        return [b'<DeleteLoadBalancerListenersResponse xmlns="http://elasticloadbalancing.amazonaws.com/doc/2011-11-15/">'
                b"<DeleteLoadBalancerListenersResult/><ResponseMetadata><RequestId>stub</RequestId></ResponseMetadata>"
                b"</DeleteLoadBalancerListenersResponse>"]
    asked = vars(backend).setdefault("stub_instance_protocols", {})
    lb = backend.load_balancers.get(params.get("LoadBalancerName"))
    for k, v in params.items():
        port = params.get(k[:-8] + "LoadBalancerPort")
        if re.match(r"Listeners\.member\.\d+\.Protocol$", k) and not (
                lb and any(str(listener.load_balancer_port) == port for listener in lb.listeners)):
            asked[params.get("LoadBalancerName"), port] = params.get(k[:-8] + "InstanceProtocol", v)
    # Before any answer: the instance protocols asked for go on the listeners, and a balancer that moto left
    # without a health check gets ELB's default one (TCP on the first listener's instance port, every 30 s,
    # timeout 5 s, 2 to fail, 10 to pass).
    for lb in backend.load_balancers.values():
        for listener in lb.listeners:
            listener.stub_instance_protocol = asked.get((lb.name, str(listener.load_balancer_port)), listener.protocol).upper()
        if lb.health_check is None and lb.listeners:
            backend.configure_health_check(lb.name, 5, 10, 2, 30, "TCP:%s" % lb.listeners[0].instance_port)


def route53(environ, start_response):
    # moto serves Route 53 under /2013-04-01/ only; the requests of 2012-02-29 are the same.
    for key in ("PATH_INFO", "RAW_URI", "REQUEST_URI"):
        if key in environ:
            environ[key] = environ[key].replace("/2012-02-29/", "/2013-04-01/", 1)


def s3(environ, start_response):
    # The SDK sends bodies of S3 PUTs (e.g. ?logging) as form content; moto would read them as an empty body.
    if environ.get("CONTENT_TYPE", "").startswith("application/x-www-form-urlencoded"):
        del environ["CONTENT_TYPE"]


# A service's own handler sees each request first: it may change the environ and return None (moto answers),
# or answer itself like a WSGI app (call start_response, return the body).
PRE_HANDLERS = {"ec2": ec2, "elb": elb, "route53": route53, "s3": s3}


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
