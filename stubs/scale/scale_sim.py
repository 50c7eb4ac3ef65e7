#!/usr/bin/env python3
"""Stand-in for the weighing scale (a device): a simulated scale on a pseudo-terminal.

It speaks the serial protocol com.example.scaler.AclasScaler reads (described at the top of that
class): a weight frame ten times a second, stable or not, overload above 15 kg, tare answered with
ACK (NAK while unstable, overloaded, or, in single-tare mode, while a tare is on and the pan is
loaded) and then shown in the frames, and PLU prices read and written, in programming mode only,
from a price table it keeps.

Usage: python3 scale_sim.py [LINK]
The first output line is the pty path (LINK, if given, is made a symlink to it). Lines on stdin:
"w KG" puts a load of KG on the pan; "q" or the end of input hangs up.
"""
import fcntl, os, pty, select, signal, struct, sys, termios, time, tty

SOH, STX, ETX, ACK, NAK = 1, 2, 3, 6, 0x15
CAPACITY = 15.0
prices = {1: 1280, 2: 590, 3: 2450}  # PLU index -> unit price in fen

master, slave = pty.openpty()
tty.setraw(slave)
os.set_blocking(master, False)
path = os.ttyname(slave)
if len(sys.argv) > 1:
    if os.path.lexists(sys.argv[1]):
        os.remove(sys.argv[1])
    os.symlink(path, sys.argv[1])
print(path, flush=True)

gross = shown = tare = 0.0
settling = 0
programming = False


def bcc(data):
    x = 0
    for b in data:
        x ^= b
    return x


def send(data):
    # Nobody reading: the line drops what piles up instead of blocking the scale.
    if struct.unpack('i', fcntl.ioctl(slave, termios.FIONREAD, b'\0\0\0\0'))[0] > 1024:
        termios.tcflush(slave, termios.TCIFLUSH)
    try:
        os.write(master, bytes(data))
    except BlockingIOError:
        pass


def weight_frame():
    global shown, settling
    if settling:
        settling -= 1
        shown += (gross - shown) / 2 if settling else gross - shown
    net = round(shown - tare, 3) or 0.0  # a settled zero is sent as 0.000, never -0.000
    status = 0x40 | (0 if settling else 1) | (2 if shown > CAPACITY else 0) | (4 if tare else 0) | (8 if net == 0 else 0)
    body = bytes([status]) + ('%7.3f' % net).encode() + ('%6.3f' % tare).encode()
    send(bytes([SOH]) + body + bytes([bcc(body), ETX]))


def command(frame):
    global tare, programming
    if frame[0] == SOH:
        c = chr(frame[1])
        if c in 'TM':
            refused = settling or shown > CAPACITY or (c == 'T' and tare and gross > 0)
            if not refused:
                tare = gross
            return [NAK if refused else ACK]
        if c in 'PE':
            programming = c == 'P'
            return [ACK]
        return [NAK]
    index = int.from_bytes(frame[3:6], 'big')
    if not programming or frame[2] != 0xF9:
        return [NAK]
    if frame[1] == ord('U') and index in prices:
        answer = frame[:6] + prices[index].to_bytes(4, 'big')
        return answer + bytes([bcc(answer[1:])])
    if frame[1] == ord('w'):
        prices[index] = int.from_bytes(frame[6:10], 'big')
        return [ACK]
    return [NAK]


def hang_up(*_):
    if len(sys.argv) > 1:
        os.remove(sys.argv[1])
    sys.exit(0)


signal.signal(signal.SIGTERM, hang_up)
rx = b''
stdin = b''
next_frame = time.monotonic()
while True:
    ready = select.select([master, 0], [], [], max(0.0, next_frame - time.monotonic()))[0]
    if 0 in ready:
        chunk = os.read(0, 256)
        stdin += chunk
        lines = stdin.split(b'\n')
        stdin = lines.pop()
        if not chunk or b'q' in [line.strip() for line in lines]:
            hang_up()
        for line in lines:
            word = line.split()
            if len(word) == 2 and word[0] == b'w':
                gross, settling = float(word[1]), 3
    if master in ready:
        rx += os.read(master, 512)
        while rx:
            size = 3 if rx[0] == SOH else 11 if rx[0] == STX else 1
            if len(rx) < size:
                break
            frame, rx = rx[:size], rx[size:]
            if size == 3 and frame[2] == ETX or size == 11 and bcc(frame[1:10]) == frame[10]:
                send(command(frame))
    if time.monotonic() >= next_frame:
        weight_frame()
        next_frame += 0.1
