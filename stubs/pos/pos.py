#!/usr/bin/env python3
# Stand-in for the POS server that the kitchen display pairs with, receives its orders from and
# reports completions and item availability to. The real POS cannot be had, so this program speaks
# the same wire protocol from the other side, on loopback only, and prints every message it gets:
# - UDP 8978: pairing (DeviceAuthenticationRequest / SMARTRECON) answered with a DeviceConfiguration
# - UDP 8989: ADDMEKITCHEN announces, answered with ADDEDBY over TCP, then the orders of the file
# - TCP --port (8987): the display's requests (GETDATALIST of zones, completions, item availability)
# Standard library only. Start: python3 stubs/pos/pos.py --code 1234 --orders stubs/pos/orders.json --zones stubs/pos/zones.json
import argparse
import base64
import datetime
import json
import socket
import threading
import time

HOST = "127.0.0.1"
PAIRING_PORT = 8978
ANNOUNCE_PORT = 8989
DEVICE_PORT = 8988
EOM = "[EOM]"
ORDER_TYPE = "XDPeople.Entities.MobileKitchenOrder"
ZONE_TYPE = "XDPeople.Entities.MobileBoardZone"
COMPLETED = 1

args = None
send_lock = threading.Lock()


def log(text):
    print(datetime.datetime.now().strftime("%H:%M:%S"), text, flush=True)


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def unb64(text):
    # The display encodes with android Base64.DEFAULT, which breaks lines; b64decode skips them
    return base64.b64decode(text).decode("utf-8")


def parse(message):
    """Splits a wire message into (identifier or None, {key: value}), like NetworkMessageUtils."""
    message = message.rstrip("\0")
    if message.endswith(EOM):
        message = message[:-len(EOM)]
    pieces = [p for p in message.split(";") if p]
    identifier = None
    if pieces and "=" not in pieces[0]:
        identifier = pieces.pop(0)
    params = {}
    for piece in pieces:
        key, sep, value = piece.partition("=")
        if sep and key:
            params[key] = value
    return identifier, params


def configuration():
    return {"license": args.license, "token": args.token, "terminal": args.terminal,
            "serverIp": HOST, "serverPort": args.port, "credentialId": "%s-%d" % (args.license, args.terminal)}


def own_identifier():
    return {"ip": HOST, "port": args.port, "terminalId": args.pos_terminal, "licenseIdentification": args.license}


def load(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def describe_order(order):
    status = "completed" if order.get("status") == COMPLETED else "pending"
    config = {0: "Individual", 1: "AllProductsInOneSlip"}.get(order.get("printingConfig"), order.get("printingConfig"))
    text = "order %s (%s) table %s '%s', employee %s %s, zone %s, printing %s" % (
        order.get("orderId"), status, order.get("tableNumber"), order.get("tableDescription"),
        order.get("userId"), order.get("userName"), order.get("zoneId"), config)
    for line in order.get("content") or []:
        text += "\n      line %s%s: %s x %s (%s) type %s printer %s guid %s" % (
            line.get("id"), " of %s" % line.get("parentId") if line.get("parentId") else "",
            line.get("quantity"), line.get("itemDescription"), line.get("itemKeyId"),
            line.get("itemType"), line.get("printer"), line.get("guid"))
    return text


# region pairing (UDP 8978)

def pairing_server(sock):
    while True:
        data, address = sock.recvfrom(65536)
        text = data.decode("utf-8", "replace").rstrip("\0")
        if text.endswith(EOM):
            text = text[:-len(EOM)]
        answer = "ERROR602"
        try:
            if text.startswith("SMARTRECON"):
                token = json.loads(text[len("SMARTRECON"):]).get("token")
                log("UDP %d SMARTRECON from %s: token %s" % (PAIRING_PORT, address, token))
                if token == args.token:
                    answer = json.dumps(configuration())
            else:
                request = json.loads(text)
                log("UDP %d pairing from %s: applicationId %s, code %s, deviceId %s, alias %s" % (
                    PAIRING_PORT, address, request.get("applicationId"), request.get("authorizationCode"),
                    request.get("deviceId"), request.get("alias")))
                if request.get("authorizationCode") == args.code:
                    answer = json.dumps(configuration())
        except ValueError:
            log("UDP %d unreadable from %s: %r" % (PAIRING_PORT, address, text))
        log("  answer: %s" % answer)
        sock.sendto((answer + EOM).encode("utf-8"), address)

# endregion

# region announce and orders

def read_answer(sock):
    received = ""
    while not (received.endswith(EOM) or received == "MESSAGEOK"):
        data = sock.recv(32768)
        if not data:
            break
        received += data.decode("utf-8", "replace")
    return received


def order_message(order):
    return "OPERATION=Create;PROTOCOLVERSION=1;OBJECT=%s;OBJECTTYPE=%s;%s" % (b64(json.dumps(order)), ORDER_TYPE, EOM)


def add_kitchen(params, source):
    """Handles ADDMEKITCHEN: answers ADDEDBY to the device, then sends it the orders it lacks."""
    try:
        identifier = json.loads(unb64(params.get("SERVERIDENTIFIER", "")))
    except ValueError:
        log("  no readable SERVERIDENTIFIER")
        return
    try:
        last_received = int(params.get("LASTRECEIVED", "0"))
    except ValueError:
        last_received = 0
    log("  device %s:%s terminal %s licence %s, last received order %d (from %s)" % (
        identifier.get("ip"), identifier.get("port"), identifier.get("terminalId"),
        identifier.get("licenseIdentification"), last_received, source))
    if identifier.get("licenseIdentification") != args.license:
        log("  other licence, ignored")
        return
    ip = identifier.get("ip") or ""
    if not ip.startswith("127."):
        log("  device ip %r is not on loopback, ignored" % ip)
        return
    orders = [o for o in load(args.orders) if o.get("orderId", 0) > last_received]
    # Completions go last, so the lines they complete are already on the display
    orders.sort(key=lambda o: o.get("status") == COMPLETED)
    with send_lock:
        try:
            with socket.create_connection((ip, identifier.get("port")), timeout=10) as sock:
                sock.sendall(("ADDEDBY;SERVERIDENTIFIER=%s;%s" % (b64(json.dumps(own_identifier())), EOM)).encode("utf-8"))
                log("  sent ADDEDBY to %s:%s, answer %r" % (ip, identifier.get("port"), read_answer(sock)))
                for order in orders:
                    sock.sendall(order_message(order).encode("utf-8"))
                    answer = read_answer(sock)
                    log("  sent " + describe_order(order) + "\n    answer %r" % answer)
                    if answer != "MESSAGEOK":
                        break
        except OSError as e:
            log("  could not reach the device at %s:%s: %s" % (ip, identifier.get("port"), e))


def announce_server(sock):
    while True:
        data, address = sock.recvfrom(65536)
        text = data.decode("utf-8", "replace").rstrip("\0")
        identifier, params = parse(text)
        log("UDP %d from %s: %s" % (ANNOUNCE_PORT, address, identifier))
        if identifier == "ADDMEKITCHEN":
            threading.Thread(target=add_kitchen, args=(params, "UDP"), daemon=True).start()
        else:
            log("  %r" % text)

# endregion

# region requests (TCP --port)

def data_list(params):
    if params.get("TOKEN") != args.token:
        log("  wrong token %r" % params.get("TOKEN"))
        return "GETDATALISTFAILURE;ERRORID=600;ERRORDESCRIPTION=%s;%s" % (b64("Invalid token"), EOM)
    object_type = params.get("OBJECTTYPE", "")
    rows = load(args.zones) if object_type == ZONE_TYPE else []
    part = int(params.get("PART", "0") or 0)
    limit = int(params.get("LIMIT", "5000") or 5000)
    page = rows[part * limit:(part + 1) * limit]
    log("  %s part %d: %d of %d" % (object_type, part, len(page), len(rows)))
    for row in page:
        log("    %s" % row)
    return "POSTDATALIST;PROTOCOLVERSION=1;OBJECTTYPE=%s;OBJECT=%s;TOTALSIZE=%d;SIZE=%d;PART=%d;%s" % (
        object_type, b64(json.dumps(page)), len(rows), len(page), part, EOM)


def handle(message):
    identifier, params = parse(message)
    log("TCP %d: %s" % (args.port, identifier or params.get("OPERATION", "?")))
    if identifier == "GETDATALIST":
        return data_list(params)
    if identifier is None and "OBJECT" in params:
        content = unb64(params["OBJECT"])
        if params.get("OBJECTTYPE") == ORDER_TYPE:
            content = describe_order(json.loads(content))
        log("  %s %s: %s" % (params.get("OPERATION"), params.get("OBJECTTYPE"), content))
    elif identifier == "POSTMOBILEITEM":
        item = json.loads(unb64(params.get("MOBILEITEM", "")))
        until = item.get("unavailableUntil") or 0
        log("  item %s %s%s" % (item.get("keyId"), "available" if item.get("available") else "unavailable",
                                " until %s" % datetime.datetime.fromtimestamp(until / 1000).strftime("%Y-%m-%d %H:%M") if until else ""))
        try:
            log("  from %s" % unb64(params.get("SERVERIDENTIFIER", "")))
        except ValueError:
            pass
    elif identifier == "ADDMEKITCHEN":
        threading.Thread(target=add_kitchen, args=(params, "TCP"), daemon=True).start()
    else:
        log("  %r" % message)
    return "MESSAGEOK"


def connection(sock, address):
    with sock:
        sock.settimeout(60)
        received = ""
        try:
            while True:
                data = sock.recv(32768)
                if not data:
                    break
                received += data.decode("utf-8", "replace")
                while EOM in received:
                    message, received = received.split(EOM, 1)
                    try:
                        answer = handle(message + EOM)
                    except (ValueError, KeyError) as e:
                        log("  could not read it: %s" % e)
                        answer = "MESSAGEOK"
                    sock.sendall(answer.encode("utf-8"))
        except OSError as e:
            log("TCP %s: %s" % (address, e))


def request_server(server):
    while True:
        sock, address = server.accept()
        threading.Thread(target=connection, args=(sock, address), daemon=True).start()

# endregion


def send_add_me():
    message = "ADDME;SERVERIDENTIFIER=%s;%s" % (b64(json.dumps(own_identifier())), EOM)
    with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as sock:
        sock.settimeout(3)
        sock.sendto(message.encode("utf-8"), (HOST, DEVICE_PORT))
        log("sent ADDME to %s:%d" % (HOST, DEVICE_PORT))
        try:
            log("  answer %r" % sock.recv(1024).decode("utf-8", "replace"))
        except OSError as e:
            log("  no answer: %s" % e)


def main():
    global args
    parser = argparse.ArgumentParser(description="Stand-in for the POS server of the kitchen display (loopback only).")
    parser.add_argument("--code", required=True, help="pairing code the display must give")
    parser.add_argument("--orders", default="stubs/pos/orders.json", help="JSON array of MobileKitchenOrder")
    parser.add_argument("--zones", default="stubs/pos/zones.json", help="JSON array of MobileBoardZone")
    parser.add_argument("--license", default="POS-LICENSE-1", help="licence given to and expected from the display")
    parser.add_argument("--token", default="pos-token-1", help="token given to the display")
    parser.add_argument("--terminal", type=int, default=2, help="terminal number given to the display")
    parser.add_argument("--pos-terminal", type=int, default=1, help="this POS's own terminal id (must differ)")
    parser.add_argument("--port", type=int, default=8987, help="TCP port for the display's requests")
    parser.add_argument("--addme", action="store_true", help="send one ADDME to 127.0.0.1:8988 at start")
    args = parser.parse_args()
    if args.pos_terminal == args.terminal:
        parser.error("--pos-terminal must differ from --terminal")
    log("orders file: %d orders, zones file: %d zones" % (len(load(args.orders)), len(load(args.zones))))

    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((HOST, args.port))
    server.listen(5)
    for target, port in ((pairing_server, PAIRING_PORT), (announce_server, ANNOUNCE_PORT)):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind((HOST, port))
        threading.Thread(target=target, args=(sock,), daemon=True).start()
    threading.Thread(target=request_server, args=(server,), daemon=True).start()
    log("POS stand-in on %s: pairing UDP %d, announce UDP %d, requests TCP %d; licence %s, token %s, terminal %d" % (
        HOST, PAIRING_PORT, ANNOUNCE_PORT, args.port, args.license, args.token, args.terminal))
    if args.addme:
        time.sleep(0.5)
        send_add_me()
    try:
        while True:
            time.sleep(1)
    except KeyboardInterrupt:
        log("stopped")


if __name__ == "__main__":
    main()
