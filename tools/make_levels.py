#!/usr/bin/env python3
"""Writes src/main/resources/level1 .. level13 in the byte layout GameScreen.loadLevel reads.

Levels 1..10 are the single-player series (side 1 played by Barracks), 11..13 the two-player maps.
Run from anywhere: python3 tools/make_levels.py
"""
import os

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Map characters: tile byte = type << 6 | subtype (terrain classes in GameScreen.terrainCostRanges).
TILES = {
    '.': 0x80,  # type 2 subtype 0, cost 2
    'f': 0x81,  # type 2 subtype 1, cost 4
    ',': 0x09,  # type 0 subtype 9, cost 2
    '^': 0x18,  # type 0 subtype 24, impassable
    '=': 0x40,  # type 1 subtype 0, cost 2
    '~': 0xC0,  # type 3 subtype 0, cost 2
}

# Ambient byte, top two bits: 0 rain, 2 dots/fog, 3 flyers.
RAIN, DOTS, FLYERS = 0x00, 0x80, 0xC0

MAPS = {
    'A': """
..,,....~~
..,,....~~
..........
.ff...^^..
.ff.......
==========
...~~.....
...~~..,,.
.......,,.
..........
.^....ff..
..........
""",
    'B': """
............
..,,,....~~.
..,,,....~~.
......^^....
.ff.........
.ff....ff...
====~~======
....~~......
.........,,.
..^^.....,,.
............
.....ff.....
..,.........
............
""",
    'C': """
..............
.,,,......~~~.
.,,,......~~~.
......^^......
..ff..........
..ff.....ff...
..........,,..
=====~~=======
.....~~.......
.^^...........
.........,,,..
...ff....,,,..
...ff.........
..............
......^.......
..............
""",
    'D': """
................
.,,,.......~~~..
.,,,.......~~~..
.......^^.......
..ff............
..ff......ff....
...........,,...
..^.............
======~~========
......~~........
.^^.............
..........,,,...
....ff....,,,...
....ff..........
................
.......^........
..,,............
................
""",
    'T1': """
............
..,,....,,..
..,,....,,..
.....^^.....
.ff......ff.
=====~~=====
=====~~=====
.ff......ff.
.....^^.....
..,,....,,..
..,,....,,..
............
""",
    'T2': """
..............
.,,,......,,,.
.,,,......,,,.
......^^......
..ff......ff..
......~~......
======~~======
======~~======
......~~......
..ff......ff..
......^^......
.,,,......,,,.
.,,,......,,,.
..............
""",
    'T3': """
................
.,,,...^^...,,,.
.,,,........,,,.
.ff...~~~~...ff.
......~~~~......
================
================
......~~~~......
.ff...~~~~...ff.
.,,,........,,,.
.,,,...^^...,,,.
................
""",
}


def rule(stage, kind, count=0, ids=(), area=None):
    """Rule record: cnt, rule bytes {stage, kind, count, nValues[, x1, y1, x2, y2]}, values."""
    head = [stage, kind, count, len(ids)] + (list(area) if area else [])
    return [len(head)] + head + list(ids)


# Units: side 0 (kind, x, y, id); side 1 (kind, x, y, id, code, code bytes...);
# side 2 (kind, x, y, id, fixed). The id is written as both t (unitId) and s (mark); hp 0 keeps
# the defaults. Side-1 codes (Barracks): 0 assault, 2 ambush, 3 guard x y, 4 advance x y,
# 5 escort mark tiles x y, 6 reserve mark round x y. Entries (kind, param, type, value): kind 0
# intro, 1 text of stage param, 2 hint at round param, 5 victory; type 0/1 picks the portrait;
# text = value + chapterTextBase[level - 1].
LEVELS = {
    1: dict(map='A', ambient=RAIN,
            side0=[(0, 2, 9, 1), (1, 5, 9, 2)],
            side1=[(0, 3, 1, 11, 0), (0, 6, 2, 12, 0)],
            side2=[(0, 8, 6, 21, 1)],
            goals=[rule(1, 0)],
            ends=[rule(1, 3, 10)],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (2, 2, 1, 2), (5, 0, 0, 3)]),
    2: dict(map='A', ambient=DOTS,
            side0=[(0, 2, 9, 1), (1, 5, 9, 2), (2, 7, 9, 3)],
            side1=[(0, 2, 1, 11, 0), (1, 5, 1, 12, 0), (0, 7, 2, 13, 3, 5, 4)],
            side2=[(3, 8, 6, 21, 0)],
            goals=[rule(1, 0)],
            ends=[rule(1, 3, 12)],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (5, 0, 0, 2)]),
    3: dict(map='B', ambient=FLYERS,
            side0=[(0, 2, 11, 1), (1, 5, 12, 2), (2, 8, 11, 3)],
            side1=[(0, 3, 2, 11, 0), (1, 8, 1, 12, 0), (0, 1, 0, 13, 0), (2, 10, 0, 14, 2)],
            side2=[(0, 10, 8, 21, 1)],
            gates=[(13, 2), (14, 2)],
            goals=[rule(1, 0), rule(2, 0)],
            ends=[rule(1, 3, 8), rule(2, 3, 8)],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (1, 2, 1, 2), (5, 0, 0, 3)]),
    4: dict(map='B', ambient=RAIN,
            side0=[(0, 1, 12, 1), (0, 3, 12, 2), (3, 4, 12, 3)],
            side1=[(0, 8, 3, 11, 0), (1, 10, 4, 12, 3, 10, 2), (0, 5, 8, 13, 4, 3, 10)],
            side2=[(0, 1, 7, 21, 0)],
            goals=[rule(1, 2, 1, (1, 2, 3), (9, 0, 11, 2))],
            ends=[rule(1, 3, 10), rule(1, 1, 2, (1, 2, 3))],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (5, 0, 0, 2)]),
    5: dict(map='C', ambient=DOTS,
            side0=[(0, 2, 13, 1), (1, 5, 13, 2), (4, 8, 12, 3)],
            side1=[(0, 2, 1, 11, 0), (0, 5, 2, 12, 0), (5, 8, 1, 13, 5, 12, 3, 7, 4), (2, 11, 4, 14, 0)],
            side2=[(0, 12, 10, 21, 1)],
            goals=[rule(1, 0)],
            ends=[rule(1, 3, 12), rule(1, 4, 1, (1,))],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (5, 0, 0, 2)]),
    6: dict(map='C', ambient=FLYERS,
            side0=[(0, 1, 13, 1), (2, 4, 13, 2), (1, 7, 13, 3)],
            side1=[(0, 5, 4, 11, 0), (3, 9, 3, 12, 0), (4, 2, 0, 13, 0), (0, 7, 0, 14, 0)],
            side2=[(0, 10, 10, 21, 1), (3, 1, 8, 22, 0)],
            gates=[(13, 2), (14, 2)],
            goals=[rule(1, 2, 1, (1, 2, 3), (10, 1, 12, 2)), rule(2, 0)],
            ends=[rule(1, 3, 10), rule(2, 3, 10)],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (1, 2, 1, 2), (5, 0, 0, 3)]),
    7: dict(map='C', ambient=RAIN,
            side0=[(0, 2, 13, 1), (1, 4, 13, 2), (2, 10, 13, 3), (6, 6, 12, 4)],
            side1=[(1, 6, 1, 11, 0), (0, 3, 2, 12, 6, 13, 4, 5, 10), (0, 9, 4, 13, 0), (7, 12, 3, 14, 0)],
            side2=[(0, 12, 9, 21, 1)],
            goals=[rule(1, 1, 1, (11,))],
            ends=[rule(1, 3, 10)],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (5, 0, 0, 2)]),
    8: dict(map='D', ambient=DOTS,
            side0=[(0, 3, 16, 1), (1, 6, 16, 2), (2, 9, 16, 3), (4, 12, 15, 4)],
            side1=[(0, 4, 4, 11, 0), (1, 9, 3, 12, 3, 7, 6), (0, 13, 5, 13, 0)],
            side2=[(0, 14, 11, 21, 1)],
            goals=[rule(2, 2, 2, (1, 2, 3, 4), (1, 1, 3, 2)), rule(1, 0)],
            ends=[rule(1, 3, 10), rule(2, 3, 8)],
            entries=[(0, 0, 0, 0), (1, 1, 1, 1), (1, 2, 1, 2), (5, 0, 0, 3)]),
    9: dict(map='D', ambient=FLYERS,
            side0=[(0, 2, 15, 1), (1, 5, 16, 2), (3, 8, 16, 3), (5, 11, 15, 4)],
            side1=[(0, 2, 2, 11, 0), (2, 6, 1, 12, 4, 7, 10), (7, 9, 1, 13, 5, 12, 2, 9, 5), (0, 14, 4, 14, 0)],
            side2=[(0, 12, 11, 21, 1), (5, 1, 13, 22, 0)],
            goals=[rule(1, 0)],
            ends=[rule(1, 3, 12)],
            # One text only (216); the victory text is the default 142 that loadLevel appends.
            entries=[(0, 0, 0, 0)]),
    10: dict(map='D', ambient=RAIN,
             side0=[(0, 3, 16, 1), (1, 6, 15, 2), (2, 9, 16, 3), (6, 12, 15, 4)],
             side1=[(0, 5, 4, 11, 0), (1, 10, 3, 12, 0), (4, 13, 5, 13, 0), (5, 2, 0, 14, 0), (0, 14, 1, 15, 0)],
             side2=[(0, 1, 12, 21, 1)],
             gates=[(14, 2), (15, 2)],
             goals=[rule(1, 0), rule(2, 0)],
             ends=[rule(1, 3, 12), rule(2, 3, 10), rule(2, 4, 1, (1,))],
             entries=[(0, 0, 0, 0), (1, 1, 1, 1), (1, 2, 1, 2), (5, 0, 0, 3)]),
    # Two-player maps: behaviour code 0 only, no end rules (not checked in two-player mode),
    # a kind-5 entry so loadLevel appends no default that would index chapterTextBase.
    11: dict(map='T1', ambient=FLYERS,
             side0=[(0, 3, 10, 1), (1, 6, 10, 2), (2, 8, 9, 3)],
             side1=[(0, 3, 1, 11, 0), (1, 6, 1, 12, 0), (2, 8, 2, 13, 0)],
             side2=[(3, 10, 5, 21, 1)],
             goals=[rule(1, 0)],
             entries=[(5, 0, 0, 0)]),
    12: dict(map='T2', ambient=RAIN,
             side0=[(0, 2, 12, 1), (1, 5, 12, 2), (2, 11, 12, 3), (4, 8, 11, 4)],
             side1=[(0, 2, 1, 11, 0), (1, 5, 1, 12, 0), (2, 11, 1, 13, 0), (4, 8, 1, 14, 0)],
             side2=[(0, 3, 7, 21, 1), (5, 10, 7, 22, 0)],
             goals=[rule(1, 0)],
             entries=[(5, 0, 0, 0)]),
    13: dict(map='T3', ambient=DOTS,
             side0=[(0, 2, 10, 1), (1, 5, 10, 2), (6, 10, 9, 3)],
             side1=[(0, 2, 1, 11, 0), (1, 5, 1, 12, 0), (6, 10, 1, 13, 0)],
             side2=[(0, 7, 5, 21, 1)],
             goals=[rule(1, 0)],
             entries=[(5, 0, 0, 0)]),
}


def level_bytes(lv):
    rows = MAPS[lv['map']].split()
    side0, side1, side2 = lv['side0'], lv['side1'], lv['side2']
    gates, goals, ends = lv.get('gates', []), lv['goals'], lv.get('ends', [])
    b = [len(rows[0]), len(rows), lv['ambient'], 0]  # width, height, ambient, colour parity l
    for row in rows:
        b += [TILES[c] for c in row]
    b += [len(side0) + len(side1) + len(side2), len(side0), len(side1), len(side2),
          0, 0, len(gates)]  # no map objects, no barriers
    for k, x, y, uid in side0:
        b += [k, x, y, uid, uid, 0]
    for k, x, y, uid, code, *extra in side1:
        b += [k, x, y, uid, uid, 0, code] + extra
    for k, x, y, uid, fixed in side2:
        b += [k, x, y, uid, uid, 0, fixed]
    for mark, stage in gates:
        b += [mark, stage]
    b += [len(goals), len(ends)]
    for r in goals + ends:
        b += r
    b.append(len(lv['entries']))
    for e in lv['entries']:
        b += e
    return bytes(v & 0xFF for v in b)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for n, lv in sorted(LEVELS.items()):
        with open(os.path.join(OUT, 'level%d' % n), 'wb') as f:
            f.write(level_bytes(lv))
