# Gives the apk that aapt made the resource ids of the app's own R.java. Debian's aapt (v1) always
# numbers the attr type 1, even when the app has no attrs, and refuses a public.xml that pins
# another type there, so its ids differ from R.java's. This renumbers the types in resources.arsc
# and in the references of the compiled XML, checks every id against R.java, and rewrites the apk.
# Usage: pin_ids.py APK AAPT_R_JAVA APP_R_JAVA
import re, struct, sys, zipfile

apk, made, wanted = sys.argv[1:]

def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+) ', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*0x(\w+);', line)
        if m: out[kind + '/' + m.group(1)] = int(m.group(2), 16)
    return out

made, wanted = ids(made), ids(wanted)
types = {made[k] >> 16 & 0xff: wanted[k] >> 16 & 0xff for k in wanted if k in made}
free = iter(sorted(set(range(1, 256)) - set(types.values())))
remap = lambda t: types.get(t) or types.setdefault(t, next(free))
if any(k not in made or made[k] & 0xff00ffff | remap(made[k] >> 16 & 0xff) << 16 != v for k, v in wanted.items()):
    sys.exit('pin_ids: aapt ids do not match R.java beyond their type: %s' % made)

def refs(data):  # Res_value of type reference or attribute that points into the app's package
    return re.sub(rb'\x08\x00\x00[\x01\x02]..(.)\x7f', lambda m: m.group(0)[:6] + bytes([remap(m.group(1)[0])]) + b'\x7f', data, flags=re.S)

def table(data):
    data = bytearray(refs(data))
    pkg = struct.unpack_from('<I', data, 16)[0] + 12  # the package chunk follows the global string pool
    header, size = struct.unpack_from('<HI', data, pkg + 2)
    pool = pkg + struct.unpack_from('<I', data, pkg + 268)[0]
    count = struct.unpack_from('<I', data, pool + 8)[0]
    offsets = struct.unpack_from('<%dI' % count, data, pool + 28)
    order = sorted(range(count), key=lambda i: remap(i + 1))
    struct.pack_into('<%dI' % count, data, pool + 28, *[offsets[i] for i in order])
    at = pkg + header
    while at < pkg + size:
        kind, _, length = struct.unpack_from('<HHI', data, at)
        if kind in (0x201, 0x202): data[at + 8] = remap(data[at + 8])
        at += length
    return bytes(data)

with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries:
        if info.filename == 'resources.arsc': data = table(data)
        elif info.filename.endswith('.xml'): data = refs(data)
        z.writestr(info, data)
