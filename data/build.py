#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources in this folder.

    python3 data/build.py            (from the project root, or from anywhere)

writes src/main/resources/0 .. 18 and src/main/resources/EN. Python 3 standard library only.

Pack file (read by GameBase): big-endian, u16 count, then count x (u8 kind, i32 len, len bytes).
kind 0 = raw bytes; kind 1 = typed array: u8 tag ('b','s','i' 1-D, 'B','S','I' 2-D), i32 n
(-1 = null), then n values (1-D) or n rows of (i32 m (-1 = null), m values) (2-D).
Text pack "/EN": one raw entry = u16 count, count x writeUTF string; string id = index.

Sources: tables.json (the typed tables of pack /17 and the load scripts), screens.txt (the
layout blocks of pack /11), sheets.json (placeholder sprite sheets), levels.json (map sections),
texts.json (text placeholders). Repetitive content is generated here.
"""
import json
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


# ---------------------------------------------------------------- pack writing

def raw(data):
    return (0, bytes(data))


def typed(tag, value):
    """A kind-1 entry: tag in b s i (1-D) or B S I (2-D); value a list, or None."""
    fmt = {'b': 'b', 's': 'h', 'i': 'i'}[tag.lower()]
    out = bytearray()
    out += struct.pack('>B', ord(tag))

    def vec(v):
        if v is None:
            return struct.pack('>i', -1)
        return struct.pack('>i', len(v)) + b''.join(struct.pack('>' + fmt, x) for x in v)

    if tag.islower():
        out += vec(value)
    elif value is None:
        out += struct.pack('>i', -1)
    else:
        out += struct.pack('>i', len(value))
        for row in value:
            out += vec(row)
    return (1, bytes(out))


def write_pack(name, entries):
    out = bytearray(struct.pack('>H', len(entries)))
    for kind, data in entries:
        out += struct.pack('>Bi', kind, len(data)) + data
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(out)


def id_list(spec):
    """The ids of a list like "3-5,9": 3, 4, 5, 9."""
    ids = []
    for part in spec.split(','):
        a, _, b = part.partition('-')
        ids += range(int(a), int(b or a) + 1)
    return ids


def rec_bytes(r):
    """One record [u8 n][n x s16]."""
    return struct.pack('>B', len(r)) + b''.join(struct.pack('>h', v) for v in r)


def utf(s):
    b = s.encode('utf-8')  # placeholders are ASCII, so this is Java's modified UTF-8 too
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- texts

def build_texts():
    t = load('texts.json')
    tokens = {}
    for ids, suffix in t['tokens'].items():
        for i in id_list(ids):
            tokens[i] = suffix
    out = bytearray(struct.pack('>H', t['count']))
    for i in range(t['count']):
        out += utf('T%d' % i + (' ' + tokens[i] if i in tokens else ''))
    write_pack('EN', [raw(out)])


# ---------------------------------------------------------------- sprite sheets

def sheet(spec):
    """A blank sheet in ArrayPool's format (see the comment at the top of ArrayPool.java)."""
    modules = spec.get('modules', [[16, 16]])
    if isinstance(modules, int):
        modules = [[16, 16]] * modules
    frames = spec.get('frames', 16)
    if isinstance(frames, int):
        frames = [modules[0]] * frames
    anims = spec.get('anims', 16)
    palettes = spec.get('palettes', [[-1]])
    if isinstance(palettes, int):
        palettes = [[-1]] * palettes
    out = bytearray(struct.pack('>H', len(modules)))
    for w, h in modules:
        out += struct.pack('>hh', w, h)
    out += struct.pack('>H', len(frames))
    for w, h in frames:
        # bounding rect centred on the draw point (or at its top left corner with
        # "corner"), one part (module 0) at the rect's corner
        x, y = (0, 0) if spec.get('corner') else (-(w // 2), -(h // 2))
        out += struct.pack('>hhhhB', x, y, w, h, 1)
        out += struct.pack('>Hhh', 0, x, y)
    out += struct.pack('>H', anims)
    for a in range(anims):
        # one step: frame a (wrapped), 100 ms, reference point 0, 0
        out += struct.pack('>BHHhh', 1, a % len(frames), 100, 0, 0)
    out += struct.pack('>B', len(palettes))
    for p in palettes:
        out += struct.pack('>B', len(p)) + b''.join(struct.pack('>i', c) for c in p)
    font = spec.get('font', [0, 0, 0])
    out += struct.pack('>BBb', *font)
    return bytes(out)


def build_sheets():
    s = load('sheets.json')
    default = s['default']
    packs = {}
    for pack, desc in s['packs'].items():
        entries = []
        for i in range(desc['count']):
            spec = dict(default)
            spec.update(desc.get('default', {}))
            spec.update(desc.get(str(i), {}))
            entries.append(raw(sheet(spec)))
        packs[pack] = entries
    return packs


# ---------------------------------------------------------------- /17 tables

def gen_tables(t):
    m = t['missions']
    starts = m['modeStart']
    rows = 29
    gen = {}
    bits, grid, doors, codes = [], [], [], []
    for c, mp in enumerate(m['chapterMaps']):
        codes.append([m['titleBase'] + 7 * c + k for k in range(len(starts))])
        for r in range(rows):
            mode = max(k for k in range(len(starts)) if starts[k] <= r)
            row = list(m['row'])
            row[0] = m['textBase'] + 7 * c + mode
            row[1] = m['target'][mode]
            row[7] = mp
            grid.append(row)
            bits.append(mp)  # start section 0 << 16 | map id
            doors.append([mp, mp] * m['sections'])
    gen['missionMapInfo'] = bits
    gen['missionData'] = grid
    gen['missionRunLists'] = doors
    gen['missionTitleIds'] = codes
    a = t['upgradeTable']
    gen['upgradeTable'] = [a['requirement']] * 6 + [a['price']] * 6 + [a['limit']] * 6
    gen['buttonGroups'] = [t['buttonGroups']] * 4
    gen['slotSpriteIds'] = list(range(54))
    gen['slotLoadBits'] = [1, 8] * 54
    gen['scripts'] = t['scripts']
    entries = []
    for i in range(len(t['entries'])):
        tag, value = t['entries'][str(i)]
        if isinstance(value, str):
            value = gen[value[4:]]
        entries.append(typed(tag, value))
    write_pack('17', entries)


# ---------------------------------------------------------------- layout blocks (/11)

KINDS = {'B': 1, 'N': 1, 'T': 2, 'X': 5, 'A': 6, 'I': 3, 'C': 3}
FONT = 5            # GameScreen.sprites[55 + 5] = sprites[60], the main font
TOP_CENTRE = 17     # Graphics.HCENTER | Graphics.TOP
LEFT = 4


def record(kind, ident, x, y, w, h, content, **extra):
    """A layout record (fields as in the comment at the top of Sprite.java)."""
    r = [0] * 32
    r[0], r[1], r[2], r[3] = KINDS[kind], ident, x, y
    r[15] = -1
    if kind in 'BN':
        r[4], r[5], r[6], r[7], r[8] = FONT, content, 1, w, h
        r[24] = -1
    elif kind == 'T':
        r[4], r[5], r[6] = FONT, content, TOP_CENTRE
    elif kind == 'X':
        r[4], r[5], r[6], r[7], r[8] = FONT, content, LEFT, w, h
    elif kind == 'A':
        r[6], r[7], r[8] = w, h, 16
    elif kind == 'I':
        r[4], r[5], r[24] = -1, content, -1
    elif kind == 'C':
        r[4], r[5] = -1, content
    for k, v in extra.items():
        r[int(k[1:])] = v
    while len(r) > 1 and r[-1] == 0:
        r.pop()
    return r


class Labels:
    """Hands out the text ids of button labels from the pool in levels.json."""
    def __init__(self, pool):
        self.ids = id_list(pool)
        self.next = 0

    def take(self):
        self.next += 1
        return self.ids[self.next - 1]


def parse_item(item):
    kind, rest = item[0], item[1:]
    pos = content = None
    if '@' in rest:
        rest, pos = rest.split('@')
        pos = [int(v) for v in pos.split(',')]
    if '=' in rest:
        rest, content = rest.split('=')
        content = int(content)
    return kind, id_list(rest), content, pos


def screen(count, items, labels):
    """The records of one screen; a record's layout id is its index."""
    named = {}
    for item in items:
        kind, idx, content, pos = parse_item(item)
        for i in idx:
            named[i] = (kind, content, pos)
    row, y = {}, 4
    for i in sorted(named):
        if named[i][2] is None:
            row[i] = y
            y += 22
    recs, y = [], 4
    for i in range(count):
        if i not in named:
            recs.append(record('T', i, 120, y, 0, 0, -1))
            continue
        kind, content, pos = named[i]
        if pos is None:
            y = row[i]
            pos = [120 if kind in 'TC' else 20, y]
        w, h = (pos[2], pos[3]) if len(pos) > 2 else (200, 20)
        if content is None:
            content = labels.take() if kind == 'B' else (0 if kind in 'IC' else -1)
        recs.append(record(kind, i, pos[0], pos[1], w, h, content))
    return recs


def level_map(m, labels):
    """The level map of state 36 (screens.txt names its id): chapter tabs 20-22, on each page
    of each chapter one route node per mission mode and the page's goal, the energy clock 189
    and next page 190. Records not named are texts with no content and no layout id."""
    recs = [record('T', -1, 120, 4, 0, 0, -1) for i in range(m['count'])]
    for i, x in zip((20, 21, 22), (10, 85, 160)):
        recs[i] = record('B', i, x, 30, 70, 24, 28)
    recs[18] = record('T', 18, 120, 60, 0, 0, -1)
    recs[19] = record('T', 19, 120, 60, 0, 0, -1)
    recs[189] = record('T', 189, 60, 296, 0, 0, -1)
    recs[190] = record('B', 190, 150, 290, 80, 24, labels.take())
    for c, pages in enumerate(m['pages']):
        for p, (first, last) in enumerate(pages):
            for k, mode in enumerate(m['modes']):
                i = first + k
                ident = m['first'][c] if p == 0 and k == 0 else m['nodeIds'] + i
                recs[i] = record('N', ident, 20, 64 + 24 * k, 200, 22, m['titles'] + 7 * c + mode,
                                 p12=mode, p25=-1, p26=-1)
            recs[first + len(m['modes'])] = record('T', m['goals'][c][p], 120, 240, 0, 0, -1)
    return recs


def build_screens():
    lv = load('levels.json')
    labels = Labels(lv['labelPool'])
    blocks = [b''] * 74
    with open(os.path.join(HERE, 'screens.txt'), encoding='utf-8') as f:
        for line in f:
            line = line.split('#', 1)[0] if line.startswith('#') else line
            parts = line.split()
            if not parts:
                continue
            sid = int(parts[0])
            if parts[1] == 'map':
                recs = level_map(lv['levelMap'], labels)
            else:
                recs = screen(int(parts[1]), parts[2:], labels)
            blocks[sid] = b''.join(rec_bytes(r) for r in recs)
    return [raw(b) for b in blocks]


# ---------------------------------------------------------------- map sections (/9, /10)

def records(rows):
    """u16 count, then count records [u8 n][n x s16] (the format of Menu.java)."""
    return struct.pack('>H', len(rows)) + b''.join(rec_bytes(r) for r in rows)


def section(spec, lv):
    """The five entries of one map id: frame, palette, mask (tiles), extra (objects), bits."""
    w, rows = spec.get('width', lv['width']), lv['rows']
    ground = spec.get('ground', lv['ground'])
    tiles = bytearray(w * (rows - ground)) + bytes([lv['solid']]) * (w * ground)
    objs = []
    height = 16 * rows
    for kind, x, lane in spec.get('objects', lv['objects']):
        # An object entry (see Menu.java): kind, x, y (the middle of one of the three lanes the
        # section's height is split into), slot -1 (no sprite sheet). Groups (65) and single
        # pickups (71) name their member kind, count, x and y step in [12]..[15] (Menu,
        # Controller and TextureCache read them there).
        rec = [0] * lv['entryLength']
        rec[0], rec[2], rec[3], rec[4] = kind, x, lane * height // 3 + height // 6, -1
        if kind in (65, 71):
            count = lv['groupSize'] if kind == 65 else 1
            rec[12:16] = [lv['memberKind'], count, lv['groupStep'], 0]
        objs.append(rec)
    bits = struct.pack('>hhhBBbi', w, rows, spec.get('next', -1), spec.get('kind', 0),
                       spec.get('type', 0), spec.get('flag', -1), spec.get('flags', 1))
    return [raw(b''), raw(b''), raw(bytes(tiles)), raw(records(objs)), raw(bits)]


def build_maps():
    lv = load('levels.json')
    p9, p10 = [raw(b'')] * 480, [raw(b'')] * 380
    for mid, spec in lv['maps'].items():
        mid = int(mid)
        pack, base = (p9, 5 * mid) if mid < 96 else (p10, 5 * (mid - 96))
        pack[base:base + 5] = section(spec, lv)
    return {'9': p9, '10': p10}


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    build_texts()
    gen_tables(load('tables.json'))
    packs = build_sheets()
    # /2: fonts 0..6, then entry 7 = the font character map (short[])
    packs['2'].append(typed('s', []))
    # /0, /1: opened by load steps 39 and 37, nothing in them is read
    packs['0'] = []
    packs['1'] = []
    # /3: sound clips 0..85; KeyQueue skips empty data, so they stay empty (silent)
    packs['3'] = [raw(b'')] * 86
    # /18: background layer 5, normal (entries 0, 2) and alternate (3, 5): flag bytes, then
    # the map, whose s16 at offset 2 is its row count
    layer = struct.pack('>hh', 15, 20)
    packs['18'] = [raw(b''), raw(b''), raw(layer)] * 2
    packs.update(build_maps())
    packs['11'] = build_screens()
    # /13: four extra-data entries for sprites 25, 26 and 3; /14: 35 cached blocks (never read)
    packs['13'] = [raw(b'')] * 4
    packs['14'] = [raw(b'')] * 35
    for name, entries in packs.items():
        write_pack(name, entries)


if __name__ == '__main__':
    main()
