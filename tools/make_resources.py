#!/usr/bin/env python3
"""Writes the resources into src/main/resources: the image pack, the frame tables, the font
image, the texts and the sounds. Art and sound are blank placeholders; the font image is the glyph
table that the texts are read with, drawn by ImageMagick's convert from Debian's fonts-dejavu-core."""
import os
import struct
import subprocess
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Glyph code = index in CHARSET (codes 0..9 are the digits, 10 the space, 12 the minus sign).
# FontRenderer cuts code c from the font image as the 8x12 cell at column c % 30, row c / 30.
CHARSET = ("0123456789 .-,!?:'()/+"
           "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
           "abcdefghijklmnopqrstuvwxyz")
FILLER = 0x7FFB  # drawn as nothing
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf'
TEXT_COUNT = 233

TEXTS = {
    0: "Press any key",
    9: "Resume", 10: "End turn", 11: "Map", 12: "Objectives", 13: "Unit info",
    14: "Save game", 15: "Load game", 16: "Main menu", 17: "Surrender", 18: "Exit game",
    19: "Resume", 20: "New game", 21: "Continue", 22: "Load game", 23: "Help", 24: "Options",
    25: "About", 26: "Exit",
    27: "Single player", 28: "Two players", 29: "Mission select", 30: "Back",
    31: "Start, choice 1", 32: "Start, choice 2", 33: "Start, choice 3", 34: "Back",
    35: "Sound: on", 36: "Sound: off", 37: "Vibration: on", 38: "Vibration: off",
    39: "Hints: on", 40: "Hints: off", 41: "Back",
    # 42 is the empty soft-key label; only 50 is drawn as text, the others are buttons.
    43: "Next unit", 44: "Next target", 45: "Back", 46: "Next", 47: "Menu", 48: "OK",
    49: "Back", 50: "End turn", 52: "Back",
    53: "Choose a unit", 54: "Opponent's turn",
    56: "Two-player map 1", 57: "Two-player map 2", 58: "Two-player map 3", 59: "Back",
    60: "Health:", 61: "Points:", 62: "Type: ", 63: "Infantry", 64: "Vehicle",
    65: "Kind 4 type", 66: "Air unit", 67: "+", 68: "Weapon", 69: "Hit", 70: "Cost",
    71: "Ammo:", 72: "Hit:",
    111: "Round", 112: "Tag B", 113: "Tag A",
    114: "Saving...", 115: "Loading...", 116: "Surrender this battle?",
    117: "Load the saved game?", 118: "Mission failed. Try again?",
    119: "Pass the phone to the other player (A).",
    120: "Pass the phone to the other player (B).",
    121: "Player 1 wins!", 122: "Player 2 wins!",
    123: ("Help. The arrows or 2, 4, 6 and 8 move the cursor, 1, 3, 7 and 9 move it diagonally, "
          "fire or 5 selects. Left soft key: the menu. Right soft key: back, or the step it shows: "
          "next unit, next target, end turn. Each round every unit acts once, the sides taking turns "
          "unit by unit. Fire chooses one of your units, moves the chosen one to a free cell in its "
          "reach, or, on an enemy or object in range, opens the weapon menu: up and down pick, fire "
          "shoots. Moves and shots use the unit's points. Star: the whole map. 0: unit info. Hold "
          "hash: the ranges. Game menu: resume, end turn, map, objectives, unit info, save, load, "
          "main menu, surrender, exit. Two players pass the phone after each turn."),
    # GameScreen writes the MIDlet-Version digits over the first code 0 and the slots after it.
    124: "About. Placeholder texts and art. Version 0.0.0",
    125: "Exit the game?",
    126: "Message of state 25.",
    140: "Mission failed: an end rule was met.",
    141: "Mission failed: all your units are lost.",
    142: "Mission complete!",
}
for k in range(16):
    TEXTS[73 + k] = "Weapon %d" % k               # weapon names, 73 + weapon kind
for k in range(4, 16):
    TEXTS[88 + k] = "Weapon %d: description." % k  # 92..103, state-47 status message
for k in range(8):
    TEXTS[103 + k] = "Unit kind %d" % k           # unit names, 103 + kind (103 is also weapon 15's)
for m in range(3):
    TEXTS[127 + m] = "Briefing of two-player map %d." % (m + 1)
for level in range(1, 11):
    TEXTS[129 + level] = "Briefing of level %d." % level
    TEXTS[222 + level] = "Level %d" % level       # level names, 223 + level - 1
# Script texts: id = entry value + chapterTextBase[level - 1]
BASES = [143, 165, 177, 184, 190, 196, 207, 211, 216, 217, 223]
for level in range(1, 11):
    for i in range(BASES[level - 1], BASES[level]):
        TEXTS[i] = ("Level %d script text %d: intro, objective, hint or victory."
                    % (level, i - BASES[level - 1]))


def encode(text):
    return [CHARSET.index(c) for c in text]


def text_res():
    out = struct.pack('>h', TEXT_COUNT)
    for i in range(TEXT_COUNT):
        codes = encode(TEXTS.get(i, ''))
        if i == 124:
            codes += [FILLER] * 3  # room for the version: 0.0.0 and three spare slots
        out += struct.pack('>h', len(codes)) + b''.join(struct.pack('>h', c) for c in codes)
    return out


def png(w, h, opaque):
    """A blank RGBA PNG: opaque black or fully transparent."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    row = b'\0' + (b'\0\0\0\xff' if opaque else b'\0\0\0\0') * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def font_image():
    """Each CHARSET glyph in white at 11 px, on a transparent ground, with its baseline 9 px down its cell."""
    args = ['convert', '-size', '%dx%d' % (30 * 8, 12 * ((len(CHARSET) + 29) // 30)), 'xc:none',
            '-font', FONT, '-pointsize', '11', '-fill', 'white']
    for c, glyph in enumerate(CHARSET):
        args += ['-annotate', '+%d+%d' % (c % 30 * 8 + 1, c // 30 * 12 + 9), glyph]
    args += ['-define', 'png:exclude-chunk=date,time', 'png32:-']
    return subprocess.run(args, stdout=subprocess.PIPE, check=True).stdout


# (width, height, opaque) of the 94 entries of /resources.pak, in index order.
O, T = True, False
PAK = ([(120, 60, T), (80, 16, T), (240, 320, O), (64, 10, O), (32, 32, O), (8, 15, T), (8, 15, T),
        (16, 16, T), (13, 64, O), (13, 10, O), (13, 8, O), (13, 64, O), (13, 10, O), (13, 8, O),
        (64, 8, O), (112, 12, T)]
       + [(8, 10, T)] * 4                                               # 16..19
       + [(50, 80, O), (20, 130, O), (60, 70, O), (60, 60, O)]          # 20..23
       + [(160, 256, O), (64, 416, O), (192, 224, O), (192, 192, O)]    # 24..27
       + [(32, 32, T)] + [(8, 8, T)] * 8 + [(6, 6, T)] * 2              # 28..38
       + [(32, 32, T)] + [(8, 8, T)] * 8 + [(32, 32, T)] * 5            # 39..52
       + [(8, 8, T)] * 4 + [(32, 32, T)] + [(10, 10, T)] * 10           # 53..67
       + [(4, 4, T)] * 8 + [(32, 32, T)] + [(4, 4, T)] * 8              # 68..84
       + [(32, 32, T)] * 3 + [(30, 8, T)] + [(240, 100, T)] * 2         # 85..90
       + [(240, 320, O), (240, 320, T), (240, 320, T)])                 # 91..93


def resources_pak():
    entries = [png(*e) for e in PAK]
    offset = 2 + 16 * len(entries)
    header = struct.pack('>h', len(entries))
    for e in entries:
        header += struct.pack('>qq', offset, len(e))
        offset += len(e)
    return header + b''.join(entries)


# Frame tables: rows of {dx, dy, w, h, srcX, srcY}, each showing the whole sheet.
DAT = {'00b_interface.dat': (17, 16), 'basic.dat': (44, 32), 'JungleObj.dat': (13, 32),
       'hurricane.dat': (64, 32), 'solder.dat': (64, 32), 'spider.dat': (64, 32),
       'predator.dat': (64, 32), 'thunder.dat': (64, 32)}

# Format 0, one track, 96 ticks; the track holds only its end.
MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


assert len(PAK) == 94 and 0 not in encode(TEXTS[124])[:-5]
write('resources.pak', resources_pak())
for name, (rows, size) in DAT.items():
    write(name, struct.pack('>h', rows) + struct.pack('>6h', 0, 0, size, size, 0, 0) * rows)
write('font_image.png', font_image())
write('text.res', text_res())
for i in range(15):
    write('%d.mid' % i, MIDI)
