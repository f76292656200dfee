#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: placeholder art and sounds.

Run by hand from the repository root: python3 src/build/make_data.py
The art is blank: every frame is one flat colour (a different one per sheet and team), at a
size and hotspot the drawing code can lay out. Each sound is a short MIDI tune. The tactics
tables keep every computer player in its own part of the pitch.

Pack (ResourceStore.loadResources): int table size, short entry count, 6-byte entries (int size,
byte type, byte id), then the payloads in table order. Types: 3 MIDI sound, 5 sprite sheet,
anything else raw bytes.
Sheet (SpriteSheet constructor): byte frame count, short width, short height, byte attribute
count, attributes (tag 1: area = hotspot x, hotspot y, radius, height; tag -1: animations, each
a frame delay key and a frame list), then per frame: offset x, offset y, segment count, int size
and the PNG without its signature and IEND chunk.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'main', 'resources')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png(w, h, rgb, corner=None):
    """A flat RGB image; corner, if given, colours the top-left pixel."""
    rows = b''
    for y in range(h):
        row = bytes(rgb) * w
        if y == 0 and corner:
            row = bytes(corner) + row[3:]
        rows += b'\0' + row
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)
    return chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(rows, 9))


def sheet(count, w, h, rgb, area=None, anims=None, corner_frame=None, corner=None):
    out = struct.pack('>BHH', count, w, h)
    attrs = b''
    n = 0
    if area:
        attrs += struct.pack('>bB4B', 1, 4, *area)
        n += 1
    if anims:
        body = bytes([len(anims)])
        for key, frames in anims:
            body += bytes([key, len(frames)]) + bytes(f & 0xff for f in frames)
        attrs += struct.pack('>bH', -1, len(body)) + body
        n += 1
    out += bytes([n]) + attrs
    for f in range(1, count + 1):
        shade = rgb[f - 1] if isinstance(rgb, list) else tuple(max(0, c - 12 * (f - 1) % 60) for c in rgb)
        data = png(w, h, shade, corner if f == corner_frame else None)
        out += bytes([0, 0, 0]) + struct.pack('>I', len(data)) + data
    return out


def midi(note):
    track = bytes([0, 0xC0, 0, 0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def pack(name, entries):
    toc = b''.join(struct.pack('>IBB', len(data), kind, rid) for kind, rid, data in entries)
    data = struct.pack('>IH', len(toc), len(entries)) + toc + b''.join(d for _, _, d in entries)
    write(name, data)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def tile_layer(tiles):
    out = struct.pack('>HH', 0, len(tiles))
    for frame, x, y in tiles:
        out += bytes([frame, x // 8, y // 8])
    return out + bytes([0, 0])


def nibble(x, y):
    return (min(15, max(1, x)) << 4) | min(15, max(1, y))


# Where players 0 to 4 stand, in sixteenths of the board, for the side that defends the top.
HOME = [(5, 3), (11, 3), (8, 6), (5, 10), (11, 10)]


def tactics(style):
    rows = []
    for attack in (0, 1):
        for x, y in HOME:
            row = []
            for cell in range(35):
                bx, by = cell % 5, cell // 5
                # follow the ball a little, and move up the pitch when attacking
                row.append(nibble(x + (bx - 2) * (1 + style % 2), y + (by - 3) + attack * (2 + style // 2)))
            rows.append(bytes(row))
    return b''.join(rows)


def situations():
    rows = []
    for active in (0, 1):
        for x, y in HOME:
            row = [nibble(x, y + by - 3 + active) for by in range(7)]          # throw-ins, left
            row += [nibble(x, y + by - 3 + active) for by in range(7)]         # throw-ins, right
            row += [nibble(x, min(y, 7)), nibble(x, y - 1 + active * 3),      # kick-off, goal kick
                    nibble(x, y + 2 * active), nibble(x, y + 2 * active)]      # corners
            rows.append(bytes(row))
    return b''.join(rows)


TEAMS = [(200, 40, 40), (40, 80, 200), (40, 160, 60), (220, 180, 30), (130, 50, 170)]
# grass and border colour of each world
WORLDS = [((37, 135, 51), (20, 70, 30)), ((160, 130, 60), (90, 60, 30)), ((140, 140, 120), (60, 60, 60)),
          ((90, 150, 220), (30, 60, 110)), ((85, 85, 120), (40, 40, 60))]

STRINGS = [
    'English', 'Levels', 'Friendly match', 'About', 'Version ',
    'Sound on?', 'Exit', 'Options', 'Loading...', 'Paused',
    'A football game for phones.', 'Reset progress', 'Exit the game?', 'Reset all progress?', 'Volume',
    'Vibration', 'On', 'Off', 'Difficulty', 'Easy',
    'Normal', 'Hard', 'Sound', '', 'Orientation',
    'Mini map', 'Reds', 'Blues', 'Greens', 'Golds',
    'Purples', 'Home of the Reds: a plain pitch.', 'Home of the Blues: bouncing obstacles.',
    'Home of the Greens: grabbers in the turf.', 'Home of the Golds: walkers that throw the ball.',
    'Home of the Purples: linked gates.', 'The Reds: a quick team.', 'The Blues: strong in defence.', 'The Greens: they tackle hard.',
    'The Golds: they shoot from afar.',
    'The Purples: the champions.', 'First kick', 'Park pitch', 'Sunday league', 'Town derby',
    'On the road', 'Cup match', 'Rain game', 'Rivals', 'Night game',
    'Quarter final', 'Away trip', 'Semi final', 'Hot day', 'The big one',
    'Last chance', 'Final', 'Tactics', 'Defend', 'Balanced',
    'Attack', 'Counter', 'Match length', 'Locked', 'Not played',
    'Won', 'Lost', 'Draw', 'New levels open!', 'Trophy',
    'You have won every level. Well played!', 'Totals', 'Played: ', 'Scored: ', 'Conceded: ',
    'Difference: ', 'Language', 'Your team', 'Opponent', 'Pitch',
    'Goal!', 'Corner', 'Throw-in', 'Half time', 'Full time',
    'Goal kick', 'Kick-off', 'View the pitch', 'Auto play', 'Help',
    'Win each level to open the next group of four.', 'Controls',
    'Arrows or 2, 4, 6, 8 run, 1, 3, 7, 9 run diagonally. 5 or fire passes and shoots.'
    ' The right soft key opens the menu.',
    'Actions', 'Pass', 'Shoot', 'Tackle', 'Slide',
    'Sprint', 'Lob', 'Header', 'Dribble', 'Clear',
    'Save', 'Team moves', 'Charge', 'Spin', 'Stun',
    'Cannon', 'Wall', 'Quit match', 'Quit this match?',
]


def main():
    os.makedirs(OUT, exist_ok=True)
    assert len(STRINGS) == 112
    write('lang0', b'\xff\xfe' + '\n'.join(STRINGS).encode('utf-16-le'))

    pack('Splash.pak', [
        (5, 0, sheet(2, 100, 60, (40, 90, 160))),
        (5, 4, sheet(5, 12, 10, (90, 90, 90))),
    ])
    pack('Menu.pak', [
        (5, 0, sheet(1, 16, 8, (230, 180, 20))),
        (5, 1, sheet(5, 20, 20, TEAMS)),
        (5, 2, sheet(5, 20, 20, [grass for grass, _ in WORLDS])),
        (3, 3, midi(60)),
    ])
    pack('Trophy.pak', [(5, 0, sheet(1, 48, 48, (220, 190, 40)))])
    game = [
        (5, 3, sheet(20, 16, 16, (235, 235, 235))),
        (5, 4, sheet(2, 8, 8, (250, 250, 250), area=(4, 8, 4, 8))),
        (5, 5, sheet(1, 14, 6, (255, 240, 0), area=(7, 3, 7, 6))),
        (5, 6, sheet(2, 10, 10, (255, 120, 0), area=(5, 10, 5, 10), anims=[(4, [1]), (4, [1, 2])])),
        (5, 7, sheet(3, 4, 4, (210, 210, 160), area=(2, 4, 2, 4), anims=[(2, [1, 2, 3])])),
        (5, 8, sheet(1, 12, 4, (30, 30, 30), area=(6, 2, 6, 4))),
        (5, 9, sheet(5, 12, 12, (160, 60, 200), area=(6, 12, 6, 12))),
        (5, 10, sheet(13, 5, 7, (255, 255, 255))),
        (5, 11, sheet(10, 6, 8, (255, 255, 160))),
        (5, 12, sheet(10, 12, 12, (120, 200, 255))),
    ]
    game += [(3, 14 + i, midi(64 + 2 * i)) for i in range(10)]
    pack('Game.pak', game)

    for w, (grass, border) in enumerate(WORLDS):
        pack('World%d.pak' % w, [
            (5, 0, sheet(5, 16, 16, grass, corner_frame=5, corner=border)),
            (5, 1, sheet(4, 16, 16, border, area=(8, 16, 8, 16), anims=[(4, [1, 2, 3, 4]), (4, [1, 2]), (4, [3, 4])])),
            (5, 2, sheet(2, 10, 10, (200, 200, 200), area=(5, 10, 5, 10), anims=[(4, [1, 2]), (4, [2, 1])])),
            (3, 3, midi(48 + w)),
        ])

    layers = [tile_layer([(1, 72, 72), (1, 632, 72), (1, 72, 840), (1, 632, 840), (21, 352, 456)]),
              tile_layer([(2, 288, 56), (2, 416, 56), (2, 288, 840), (2, 416, 840)])]
    pack('Field.pak', [(1, 0, layers[0]), (1, 1, layers[1])])

    player_anims = [(1, [1] * 8), (2, [1, 2, 3, 4]), (8, [5]), (8, [6])]
    for t, colour in enumerate(TEAMS):
        keeper = tuple(c // 2 for c in colour)
        entries = [(5, 0, sheet(6, 12, 16, colour, area=(6, 16, 6, 16), anims=player_anims)),
                   (5, 1, sheet(6, 12, 16, keeper, area=(6, 16, 6, 16), anims=player_anims))]
        if t == 3:
            entries.append((5, 2, sheet(2, 6, 6, (60, 60, 60), area=(3, 6, 3, 6))))
        if t == 4:
            entries.append((5, 2, sheet(4, 12, 16, (240, 240, 255), area=(6, 16, 6, 16))))
        entries.append((3, 17, midi(72 + t)))
        pack('Team%d.pak' % t, entries)

    for style in range(4):
        write('%d.tac' % style, tactics(style))
    write('sit.sit', situations())


if __name__ == '__main__':
    main()
