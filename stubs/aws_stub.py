# A stand-in for AWS, for tests and tries: a small WSGI front used as the app's HTTP proxy, which picks the
# service from the Host header and hands the request on to moto (moto==5.2.5, with flask and flask-cors).
# Requests with no AWS host (e.g. POST http://127.0.0.1:<port>/moto-api/reset) go to moto's own API.
# Start: python3 stubs/aws_stub.py <port>
import io
import logging
import random
import re
import string
import sys
import threading
import time
import types
import uuid
from fnmatch import fnmatchcase
from urllib.parse import parse_qsl, urlencode
from xml.sax.saxutils import escape

from moto.cloudfront.models import cloudfront_backends
from moto.core import DEFAULT_ACCOUNT_ID
from moto.ec2.models import amis, ec2_backends
from moto.ec2.utils import is_filter_matching
from moto.elb.models import FakeListener, elb_backends
from moto.moto_server.werkzeug_app import MotoRequestHandler, create_backend_app
from moto.rds.models import DBInstance, DBSnapshot, Event, RDSBackend, rds_backends
from werkzeug.serving import run_simple

SERVICES = [(r"(^|\.)s3[.-]", "s3"), (r"^ec2\.", "ec2"), (r"^sns\.", "sns"), (r"^rds\.", "rds"),
            (r"^route53\.", "route53"), (r"^monitoring\.", "cloudwatch"),
            (r"^elasticloadbalancing\.", "elb"), (r"^cloudfront\.", "cloudfront")]

apps = {}
lock = threading.Lock()

# The stand-in's image catalogue also holds Amazon's quick-start images as the app's EC2 API (2012) knew them, put
# into moto's own list before its backends are made, so that moto's reset keeps them: id, owner, name, description,
# platform, architecture, root device type and virtualization type.
QUICK_START_IMAGES = [
    ("ami-31814f58", "137112412989", "amzn-ami-pv-2012.03.1.x86_64-ebs", "Amazon Linux AMI x86_64 EBS", None, "x86_64", "ebs", "paravirtual"),
    ("ami-1b814f72", "137112412989", "amzn-ami-pv-2012.03.1.x86_64-s3", "Amazon Linux AMI x86_64 S3", None, "x86_64", "instance-store", "paravirtual"),
    ("ami-3ddb1954", "137112412989", "amzn-ami-pv-2012.03.1.i386-ebs", "Amazon Linux AMI i386 EBS", None, "i386", "ebs", "paravirtual"),
    ("ami-31d41658", "137112412989", "amzn-ami-pv-2012.03.1.i386-s3", "Amazon Linux AMI i386 S3", None, "i386", "instance-store", "paravirtual"),
    ("ami-3d599754", "137112412989", "amzn-ami-hvm-2012.03.1.x86_64-ebs", "Amazon Linux AMI x86_64 HVM EBS", None, "x86_64", "ebs", "hvm"),
    ("ami-ab844dc2", "013907871322", "suse-sles-11-sp2-x86_64", "SUSE Linux Enterprise Server 11 SP2 64-bit", None, "x86_64", "ebs", "paravirtual"),
    ("ami-fbf93092", "309956199498", "redhat-rhel-6.2-i386", "Red Hat Enterprise Linux 6.2 32-bit", None, "i386", "ebs", "paravirtual"),
    ("ami-fdf93094", "309956199498", "redhat-rhel-6.2-x86_64", "Red Hat Enterprise Linux 6.2 64-bit", None, "x86_64", "ebs", "paravirtual"),
    ("ami-13f9307a", "099720109477", "ubuntu-12.04-i386-server", "Ubuntu Server 12.04 LTS 32-bit", None, "i386", "ebs", "paravirtual"),
    ("ami-17f9307e", "099720109477", "ubuntu-12.04-amd64-server", "Ubuntu Server 12.04 LTS 64-bit", None, "x86_64", "ebs", "paravirtual"),
    ("ami-e4a7558d", "801119661308", "Windows_Server-2008-R2_SP1-English-64Bit-Base", "Microsoft Windows Server 2008 R2 Base", "windows", "x86_64", "ebs", "hvm"),
    ("ami-0da96764", "801119661308", "Windows_Server-2008-R2_SP1-English-64Bit-SQL_2008_R2_SP1_Express", "Microsoft Windows Server 2008 R2 with SQL Server Express", "windows", "x86_64", "ebs", "hvm"),
    ("ami-c7d81aae", "801119661308", "Windows_Server-2008-SP2-English-32Bit-Base", "Microsoft Windows Server 2008 Base 32-bit", "windows", "i386", "ebs", "hvm"),
    ("ami-33a96b5a", "801119661308", "Windows_Server-2008-R2_SP1-English-64Bit-SQL_2008_R2_SP1_Standard", "Microsoft Windows Server 2008 R2 with SQL Server Standard", "windows", "x86_64", "ebs", "hvm")]
amis.AMIS += [dict(ami_id=i, state="available", public=True, owner_id=owner, image_location="amazon/" + name,
                   root_device_type=root, root_device_name="/dev/sda1", description=description, image_type="machine",
                   platform=platform, architecture=arch, name=name, virtualization_type=virt, hypervisor="xen")
              for i, owner, name, description, platform, arch, root, virt in QUICK_START_IMAGES]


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


def backend_app(service):
    with lock:
        if service not in apps:
            apps[service] = create_backend_app(service)
    return apps[service]


def moto_answer(service, environ):
    # moto's answer to the request, to be adapted: status, headers and body.
    got = []
    body = b"".join(backend_app(service)(environ, lambda status, headers, exc_info=None: got.append((status, headers))))
    return got[0][0], got[0][1], body


def reply(start_response, status, headers, body):
    start_response(status, [(k, v) for k, v in headers if k.lower() != "content-length"] +
                   [("Content-Length", str(len(body)))])
    return [body]


def read_body(environ):
    length = int(environ.get("CONTENT_LENGTH") or 0)
    return environ["wsgi.input"].read(length) if length else b""


def set_body(environ, body):
    environ["wsgi.input"] = io.BytesIO(body)
    environ["CONTENT_LENGTH"] = str(len(body))


def ec2_answer(start_response, status, xml):
    return reply(start_response, status, [("Content-Type", "text/xml")], xml.encode())


def ec2_error(start_response, code, message):
    return ec2_answer(start_response, "400 Bad Request",
                      "<Response><Errors><Error><Code>%s</Code><Message>%s</Message></Error></Errors>"
                      "<RequestID>stub</RequestID></Response>" % (code, escape(message)))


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
    # UserGroup.N (the other form EC2 takes). moto takes a group once only: each is passed on once.
    out = [(k, v) for k, v in pairs if not k.startswith("CreateVolumePermission.")]
    for op in ("Add", "Remove"):
        users = [v for k, v in pairs if re.match(r"CreateVolumePermission\.%s\.\d+\.UserId$" % op, k)]
        groups = list(dict.fromkeys(v for k, v in pairs if re.match(r"CreateVolumePermission\.%s\.\d+\.Group$" % op, k)))
        if users or groups:
            return (out + [("OperationType", op.lower())] + [("UserId.%d" % (i + 1), u) for i, u in enumerate(users)]
                    + [("UserGroup.%d" % (i + 1), g) for i, g in enumerate(groups)])
    return pairs


def image_locations(pairs, backend):
    # moto lacks DescribeImages' manifest-location filter (the image location, with * and ? wildcards): it
    # becomes an image-id filter naming the images whose location matches.
    for key, value in list(pairs):
        if re.fullmatch(r"Filter\.\d+\.Name", key) and value == "manifest-location":
            n = key[:-len("Name")]
            patterns = [v for k, v in pairs if k.startswith(n + "Value.")]
            ids = [a.id for a in list(backend.amis.values())
                   if any(fnmatchcase(a.image_location or "", p) for p in patterns)] or ["none"]
            pairs = [(k, "image-id" if k == key else v) for k, v in pairs if not k.startswith(n + "Value.")]
            pairs += [(n + "Value.%d" % (i + 1), v) for i, v in enumerate(ids)]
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
    elif action == "DescribeImages":
        set_body(environ, urlencode(image_locations(pairs, backend)).encode())
    elif action == "ModifySnapshotAttribute":
        set_body(environ, urlencode(snapshot_permissions(pairs)).encode())
    elif action == "DetachVolume" and "InstanceId" not in params and params.get("VolumeId") in backend.volumes:
        # EC2 detaches a volume named alone from its instance; moto needs the instance too.
        attachment = backend.volumes[params["VolumeId"]].attachment
        set_body(environ, urlencode(pairs + [("InstanceId", attachment.instance.id)] if attachment else pairs).encode())
    elif action == "CreateTags" and any(re.match(r"Tag\.\d+\.Key$", k) and v.startswith("aws:") for k, v in pairs):
        # EC2 refuses tag keys that begin with "aws:" (its own); moto takes them.
        return ec2_error(start_response, "InvalidParameterValue", "Tag keys starting with 'aws:' are reserved for internal use")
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
        return ec2_error(start_response, *error)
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
    # The SDK sends its GETs and DELETEs as empty form content, which moto answers with 404.
    if environ.get("CONTENT_TYPE", "").startswith("application/x-www-form-urlencoded"):
        del environ["CONTENT_TYPE"]
    if environ["REQUEST_METHOD"] == "GET" and environ.get("PATH_INFO", "").endswith("/rrset"):
        # moto lists the SOA record that it makes with each zone as "{'Value': '...'}": answer its inner value.
        status, headers, body = moto_answer("route53", environ)
        body = re.sub(rb"<Value>\{'Value': '([^'<]*)'\}</Value>", rb"<Value>\1</Value>", body)
        return reply(start_response, status, headers, body)


def s3(environ, start_response):
    # The SDK sends bodies of S3 PUTs (e.g. ?logging) as form content; moto would read them as an empty body.
    if environ.get("CONTENT_TYPE", "").startswith("application/x-www-form-urlencoded"):
        del environ["CONTENT_TYPE"]
    # ListBuckets: the SDK gives each bucket the Owner read before it, and moto puts Owner after Buckets
    # (S3 sends it first), so the answer is moto's with Owner moved to the front.
    if environ["REQUEST_METHOD"] == "GET" and environ.get("PATH_INFO") == "/" and \
            re.match(r"s3[.-]", environ.get("HTTP_HOST", "").lower()):
        status, headers, body = moto_answer("s3", environ)
        body = re.sub(rb"(<Buckets>.*</Buckets>)(<Owner>.*</Owner>)", rb"\2\1", body, flags=re.S)
        return reply(start_response, status, headers, body)


# RDS: the SDK speaks API 2012-01-15. moto lacks DescribeDBEngineVersions, orderable options of MySQL and Oracle,
# RevokeDBSecurityGroupIngress and EC2 groups in AuthorizeDBSecurityGroupIngress, and lists no parameters of a new
# group; the front answers these on moto's own groups. Snapshots tell their instance's zone and license, instances
# their (empty) pending modifications, and a reboot leaves its event. Each region holds the DB security group
# "default" that RDS gives every account, made with moto's backend, so that a reset makes it again.
RDS_ENGINES = [("mysql", "5.1.57", "mysql5.1", "general-public-license"),
               ("mysql", "5.5.20", "mysql5.5", "general-public-license"),
               ("oracle-ee", "11.2.0.2.v5", "oracle-ee-11.2", "bring-your-own-license")]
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


def rds_backend_init(backend, region_name, account_id, init=RDSBackend.__init__):
    init(backend, region_name, account_id)
    backend.create_db_security_group("default", "default", [])


RDSBackend.__init__ = rds_backend_init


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
    status, headers, answer = moto_answer("rds", environ)
    # The SDK reads times as .SSS: moto's microseconds would be taken for milliseconds.
    answer = re.sub(rb"(T\d\d:\d\d:\d\d\.\d{3})\d+Z", rb"\1Z", answer)
    if told:
        answer = answer.replace(b"DescribeDBSecurityGroups", action.encode())
        answer = answer.replace(b"<DBSecurityGroups>", b"").replace(b"</DBSecurityGroups>", b"")
    return reply(start_response, status, headers, answer)


CF_NS = "http://cloudfront.amazonaws.com/doc/2012-03-15/"
CF_SUMMARY = {"distribution": ("S3Origin", "CustomOrigin", "CNAME", "Comment", "Enabled", "TrustedSigners"),
              "streaming-distribution": ("S3Origin", "CNAME", "Comment", "Enabled", "TrustedSigners")}


def cf_answer(start_response, status, body, etag=None, location=None):
    body = ('<?xml version="1.0" encoding="UTF-8"?>' + body if body else "").encode()
    headers = [("Content-Type", "text/xml")] + ([("ETag", etag)] if etag else [])
    return reply(start_response, status, headers + ([("Location", location)] if location else []), body)


def cf_error(start_response, status, code, message):
    return cf_answer(start_response, status, '<ErrorResponse xmlns="%s"><Error><Type>Sender</Type><Code>%s</Code>'
                     '<Message>%s</Message></Error><RequestId>stub</RequestId></ErrorResponse>'
                     % (CF_NS, code, escape(message)))


def cf_fields(d):
    return "".join("<%s>%s</%s>" % (k, escape(d[k]), k) for k in ("Id", "Status", "LastModifiedTime", "DomainName"))


def cf_new_id():
    return "E" + "".join(random.choice(string.ascii_uppercase + string.digits) for _ in range(13))


def cloudfront(environ, start_response):
    # moto has neither CloudFront 2012-03-15 nor streaming distributions: download and streaming distributions
    # are answered here in that API's XML, kept on moto's CloudFront backend (so moto's reset empties them),
    # each with its configuration as posted, an ETag that updates and deletes must match, and a status that
    # is InProgress after a create or update and Deployed when next read.
    m = re.match(r"/+2012-03-15/(distribution|streaming-distribution)(?:/([A-Z0-9]+)(/config)?)?$",
                 environ.get("PATH_INFO", ""))
    method = environ["REQUEST_METHOD"]
    operation = m and method + (" id" if m.group(2) else "") + (" config" if m.group(3) else "")
    if operation not in ("GET", "POST", "GET id", "GET id config", "PUT id config", "DELETE id"):
        return None
    kind, id_, config = m.groups()
    name = "Distribution" if kind == "distribution" else "StreamingDistribution"
    body = read_body(environ).decode()
    with lock:
        dists = vars(cloudfront_backends[DEFAULT_ACCOUNT_ID]["global"]).setdefault("stub_2012", {}).setdefault(kind, {})
        d = dists.get(id_)
        if id_ and d is None:
            return cf_error(start_response, "404 Not Found", "NoSuch" + name, "The specified distribution does not exist.")
        if method == "GET":
            for each in dists.values():
                each["Status"] = "Deployed"
            if config:
                return cf_answer(start_response, "200 OK", d["Config"], d["ETag"])
            if d is None:
                summaries = "".join("<%sSummary>%s%s</%sSummary>" % (name, cf_fields(e), "".join(
                    part.group(0) for part in re.finditer(r"<(%s)>.*?</\1>" % "|".join(CF_SUMMARY[kind]), e["Config"], re.S)),
                    name) for e in dists.values())
                return cf_answer(start_response, "200 OK", '<%sList xmlns="%s"><Marker></Marker><MaxItems>100</MaxItems>'
                                 '<IsTruncated>false</IsTruncated>%s</%sList>' % (name, CF_NS, summaries, name))
        elif id_ and environ.get("HTTP_IF_MATCH") != d["ETag"]:
            return cf_error(start_response, "412 Precondition Failed", "PreconditionFailed",
                            "The If-Match version is missing or not valid for the resource.")
        elif method == "DELETE":
            if "<Enabled>true</Enabled>" in d["Config"]:
                return cf_error(start_response, "409 Conflict", name + "NotDisabled", "The distribution is not disabled.")
            del dists[id_]
            return cf_answer(start_response, "204 No Content", "")
        else:
            if d is None:
                id_ = cf_new_id()
                d = dists[id_] = {"Id": id_, "DomainName": "%s%s.cloudfront.net" % (kind[0], id_[1:].lower())}
            d.update(Config=re.sub(r"^<\?xml[^>]*\?>", "", body.strip()), Status="InProgress", ETag=cf_new_id(),
                     LastModifiedTime=time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime()))
        whole = '<%s xmlns="%s">%s%s</%s>' % (name, CF_NS, cf_fields(d), d["Config"], name)
        if method == "POST":
            return cf_answer(start_response, "201 Created", whole, d["ETag"],
                             "https://cloudfront.amazonaws.com/2012-03-15/%s/%s" % (kind, id_))
        return cf_answer(start_response, "200 OK", whole, d["ETag"])


def cloudwatch(environ, start_response):
    # moto writes timestamps with microseconds; SDK 1.3.9 would read those six digits as milliseconds.
    status, headers, body = moto_answer("cloudwatch", environ)
    return reply(start_response, status, headers, re.sub(rb"(T\d\d:\d\d:\d\d\.\d{3})\d+", rb"\1", body))


# A service's own handler sees each request first: it may change the environ and return None (moto answers),
# or answer itself like a WSGI app (call start_response, return the body).
PRE_HANDLERS = {"cloudfront": cloudfront, "cloudwatch": cloudwatch, "ec2": ec2, "elb": elb, "rds": rds,
                "route53": route53, "s3": s3}


def app(environ, start_response):
    service = service_of(environ.get("HTTP_HOST", ""))
    pre = PRE_HANDLERS.get(service)
    answer = pre(environ, start_response) if pre else None
    if answer is not None:
        return answer
    return backend_app(service)(environ, start_response)


if __name__ == "__main__":
    logging.getLogger("werkzeug").setLevel(logging.ERROR)
    run_simple("127.0.0.1", int(sys.argv[1]), app, threaded=True, request_handler=MotoRequestHandler)
