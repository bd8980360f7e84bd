# A stand-in for AWS, for tests and tries: a small WSGI front used as the app's HTTP proxy, which picks the
# service from the Host header and hands the request on to moto (moto==5.2.5, with flask and flask-cors).
# Requests with no AWS host (e.g. POST http://127.0.0.1:<port>/moto-api/reset) go to moto's own API.
# Start: python3 stubs/aws_stub.py <port>
import io
import logging
import re
import sys
import threading
import types
import uuid
from urllib.parse import parse_qsl

from moto.core import DEFAULT_ACCOUNT_ID
from moto.ec2.models import ec2_backends
from moto.moto_server.werkzeug_app import MotoRequestHandler, create_backend_app
from moto.rds.models import DBInstance, DBSnapshot, Event, rds_backends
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


# RDS: the SDK speaks API 2012-01-15. moto lacks DescribeDBEngineVersions, orderable options of MySQL and Oracle,
# RevokeDBSecurityGroupIngress and EC2 groups in AuthorizeDBSecurityGroupIngress, and lists no parameters of a new
# group; the front answers these on moto's own groups. Snapshots tell their instance's zone and license, instances
# their (empty) pending modifications, and a reboot leaves its event.
RDS_ENGINES = [("mysql", "5.1.57", "mysql5.1", "general-public-license"),
               ("mysql", "5.5.20", "mysql5.5", "general-public-license"),
               ("oracle-se1", "11.2.0.2.v5", "oracle-se1-11.2", "license-included")]
RDS_CLASSES = ["db.m1.small", "db.m1.large"]
RDS_MYSQL_PARAMETERS = [  # name, value, apply type, data type, modifiable, description
    ("autocommit", None, "dynamic", "boolean", True, "Sets the autocommit mode"),
    ("max_connections", "{DBInstanceClassMemory/12582880}", "dynamic", "integer", True,
     "The number of simultaneous client connections allowed."),
    ("innodb_buffer_pool_size", "{DBInstanceClassMemory*3/4}", "static", "integer", True,
     "The size in bytes of the buffer pool, the memory area where InnoDB caches table and index data."),
    ("basedir", "/rdsdbbin/mysql", "static", "string", False, "The MySQL installation base directory.")]
DBSnapshot.availability_zone = property(lambda snapshot: snapshot.database.availability_zone)
DBSnapshot.license_model = property(lambda snapshot: snapshot.database.license_model)
DBInstance.pending_modified_values = {}
Event.EVENT_MAP["DB_INSTANCE_RESTART"] = {"Categories": ["availability"], "Message": "DB instance restarted"}


def el(tag, *inner):
    return "<%s>%s</%s>" % (tag, "".join(inner), tag)


def rds(environ, start_response):
    # The SDK names list members "member"; moto reads the member names of today's API.
    body = read_body(environ).replace(b"DBSecurityGroups.member.", b"DBSecurityGroups.DBSecurityGroupName.")
    body = body.replace(b"Parameters.member.", b"Parameters.Parameter.")
    params = dict(parse_qsl(body.decode()))
    action = params.get("Action")
    host = re.match(r"rds\.([a-z0-9-]+)\.amazonaws", environ.get("HTTP_HOST", ""))
    region = host.group(1) if host else "us-east-1"
    backend = rds_backends[DEFAULT_ACCOUNT_ID][region]
    result = None
    if action == "DescribeDBEngineVersions":
        result = el("DBEngineVersions", *[el("DBEngineVersion", el("DBParameterGroupFamily", family), el("Engine", e),
                                             el("EngineVersion", v), el("DBEngineDescription", e))
                                          for e, v, family, _ in RDS_ENGINES if params.get("Engine", e) == e])
    if action == "DescribeOrderableDBInstanceOptions":
        zones = "".join(el("AvailabilityZone", el("Name", z.name))
                        for z in ec2_backends[DEFAULT_ACCOUNT_ID][region].describe_availability_zones())
        result = el("OrderableDBInstanceOptions", *[
            el("OrderableDBInstanceOption", el("Engine", e), el("EngineVersion", v), el("DBInstanceClass", c),
               el("LicenseModel", lic), el("AvailabilityZones", zones), el("MultiAZCapable", "true"),
               el("ReadReplicaCapable", "true"))
            for e, v, _, lic in RDS_ENGINES for c in RDS_CLASSES
            if all(params.get(k, x) == x for k, x in
                   (("Engine", e), ("EngineVersion", v), ("DBInstanceClass", c), ("LicenseModel", lic)))])
    if result is not None:
        start_response("200 OK", [("Content-Type", "text/xml")])
        return [('<%sResponse xmlns="http://rds.amazonaws.com/doc/2012-01-15/"><%sResult>%s</%sResult>'
                 '<ResponseMetadata><RequestId>%s</RequestId></ResponseMetadata></%sResponse>'
                 % (action, action, result, action, uuid.uuid4(), action)).encode()]
    group = backend.security_groups.get(params.get("DBSecurityGroupName"))
    cidr, ec2_name = params.get("CIDRIP"), params.get("EC2SecurityGroupName")
    told = action == "RevokeDBSecurityGroupIngress" or action == "AuthorizeDBSecurityGroupIngress" and ec2_name
    if told and group and action == "AuthorizeDBSecurityGroupIngress":
        group.authorize_security_group(types.SimpleNamespace(
            name=ec2_name, id=None, owner_id=params.get("EC2SecurityGroupOwnerId", DEFAULT_ACCOUNT_ID)))
    elif told and group:
        group._ip_ranges = [r for r in group._ip_ranges if r != cidr]
        group._ec2_security_groups = [g for g in group._ec2_security_groups if cidr or g.name != ec2_name]
    if told:  # moto then tells the group as it is now (or that there is no such group)
        body = body.replace(b"Action=" + action.encode(), b"Action=DescribeDBSecurityGroups")
    pgroup = backend.db_parameter_groups.get(params.get("DBParameterGroupName", ""))
    if pgroup and (pgroup.family or "").startswith("mysql"):
        for name, value, apply_type, data_type, modifiable, description in RDS_MYSQL_PARAMETERS:
            pgroup.parameters[name] = dict({
                "ParameterName": name, "ParameterValue": value, "Description": description, "ApplyType": apply_type,
                "Source": "system" if value else "engine-default", "DataType": data_type, "IsModifiable": modifiable},
                **pgroup.parameters[name])
    if action == "RebootDBInstance" and params.get("DBInstanceIdentifier") in backend.databases:
        backend.databases[params["DBInstanceIdentifier"]].add_event("DB_INSTANCE_RESTART")
    set_body(environ, body)
    with lock:
        if "rds" not in apps:
            apps["rds"] = create_backend_app("rds")
    got = []
    answer = b"".join(apps["rds"](environ, lambda status, headers, exc_info=None: got.append((status, headers))))
    # The SDK reads times as .SSS: moto's microseconds would be taken for milliseconds.
    answer = re.sub(rb"(T\d\d:\d\d:\d\d\.\d{3})\d+Z", rb"\1Z", answer)
    if told:
        answer = answer.replace(b"DescribeDBSecurityGroups", action.encode())
        answer = answer.replace(b"<DBSecurityGroups>", b"").replace(b"</DBSecurityGroups>", b"")
    start_response(got[0][0], [(k, str(len(answer)) if k.lower() == "content-length" else v) for k, v in got[0][1]])
    return [answer]


# A service's own handler sees each request first: it may change the environ and return None (moto answers),
# or answer itself like a WSGI app (call start_response, return the body).
PRE_HANDLERS = {"elb": elb, "rds": rds, "route53": route53, "s3": s3}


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
