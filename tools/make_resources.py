#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the graphics config (/gt, /c, /f),
placeholder sprite and splash images, the text tables (/ldf, *.lng), the menus (/mt), the sound
table (/st) and plain sound files. Run from the project's root: python3 tools/make_resources.py"""
import colorsys, math, os, struct, zlib

OUT = 'src/main/resources'

# ---------------------------------------------------------------- images
def png(path, w, h, pixels):
    raw = b''.join(b'\0' + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, path), 'wb').write(data)

def colour(sid, cell, cells):
    r, g, b = colorsys.hsv_to_rgb((sid * 47 % 360) / 360.0, 0.6, 0.45 + 0.5 * (cell + 1) / (cells + 1))
    return int(r * 255), int(g * 255), int(b * 255)

# 7-segment masks for the digit sprite (segments a b c d e f g), cell 10 is the minus sign
DIGITS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg', 'g']

def inside(shape, x, y, w, h, cell):
    if shape == 'full':
        return True
    if shape == 'diamond':
        return abs(x - (w - 1) / 2.0) / (w / 2.0) + abs(y - (h - 1) / 2.0) / (h / 2.0) <= 1.0
    if shape == 'digit':  # a 4x9 seven-segment glyph at (2, 2), leaving the cell's edges free
        x, y, mid = x - 2, y - 2, 4
        if not (0 <= x < 4 and 0 <= y < 9):
            return False
        hit = {'a': y == 0, 'd': y == 8, 'g': y == mid, 'f': x == 0 and y <= mid, 'b': x == 3 and y <= mid,
               'e': x == 0 and y >= mid, 'c': x == 3 and y >= mid}
        return any(hit[s] for s in DIGITS[cell])
    if shape == 'tag':  # the notification tag: a word band on top, a window at the lower left for icon 118
        return 0 < x < w - 1 and 0 < y < h - 1 and not (x <= 16 and y >= 10)
    if shape == 'ring':  # a cursor: a frame that leaves what it marks in sight
        return 0 < x < w - 1 and 0 < y < h - 1 and not (3 < x < w - 4 and 3 < y < h - 4)
    return 0 < x < w - 1 and 0 < y < h - 1  # 'box'

# 5x7 capitals for the words on buttons: each glyph is seven rows of five bits
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ+-', (
    '0E11111F111111', '1E11111E11111E', '0E11101010110E', '1E11111111111E', '1F10101E10101F',
    '1F10101E101010', '0E11101711110F', '1111111F111111', '0E04040404040E', '0702020202120C',
    '11121418141211', '1010101010101F', '111B1515111111', '11111915131111', '0E11111111110E',
    '1E11111E101010', '0E11111115120D', '1E11111E141211', '0F10100E01011E', '1F040404040404',
    '1111111111110E', '11111111110A04', '1111111515150A', '11110A040A1111', '11110A04040404',
    '1F01020408101F', '0004041F040400', '0000001F000000')))

# (sprite, frame): the word on that button; a frame is column | row << 4
WORDS = {(121, 0): 'CLOSE', (121, 1): 'OK', (121, 2): 'BACK', (121, 4): 'MENU', (121, 5): 'INFO', (120, 0): '-',
         (120, 1): '+', (18, 3): '-', (18, 4): '+', (126, 0): 'PAUSE', (122, 0): 'ALERT', (124, 0): 'IDLE|UNIT',
         (125, 0): 'ACTIONS', (117, 0): 'RE|MOVE', (117, 2): 'ROAD', (117, 3): 'TOWN',
         (117, 4): 'PRO|DUCE', (117, 16): 'CLOSE', (117, 17): 'SER|VICE', (117, 18): 'GOALS', (117, 19): 'BUILD',
         (117, 20): 'OFF', (117, 32): 'ON', (117, 33): 'SET|TLER', (117, 34): 'SOL|DIER', (117, 35): 'UP|GRADE',
         (117, 48): 'WITH|DRAW', (117, 49): 'STA|TION', (117, 50): 'DIS|BAND', (117, 51): 'TAXES', (117, 52): 'MAP',
         (119, 0): 'QUAR|RY', (119, 1): 'WOOD|CUT', (119, 2): 'FISH', (119, 3): 'FARM', (119, 4): 'MILL',
         (119, 16): 'BAK|ERY', (119, 17): 'WEAV|ER', (119, 18): 'MINE', (119, 19): 'WELL', (119, 20): 'SCH|OOL',
         (119, 32): 'TAV|ERN', (119, 33): 'BATH|HOUSE', (119, 35): 'BARR|ACKS', (119, 36): 'HAR|BOUR',
         (119, 48): 'WATCH|TOWER', (119, 49): 'WARE|HOUSE', (119, 50): 'CHA|PEL', (119, 51): 'MAR|KET',
         (119, 52): 'HOMES'}

def stamp(px, w, x0, y0, word, rgb):
    for i, ch in enumerate(word):
        if ch == '|':
            continue
        rows = bytes.fromhex(FONT[ch])
        for ry in range(7):
            for rx in range(5):
                if rows[ry] >> (4 - rx) & 1:
                    o = ((y0 + ry) * w + x0 + i * 6 + rx) * 4
                    px[o:o + 4] = bytes(rgb + (255,))

def sprite_image(path, sid, cols, rows, cw, ch, shape):
    w, h = cols * cw, rows * ch
    px = bytearray(w * h * 4)
    for y in range(h):
        for x in range(w):
            cx, cy = x % cw, y % ch
            cell = (y // ch) * cols + x // cw
            if shape == 'digit':  # white, outlined in dark
                if inside(shape, cx, cy, cw, ch, cell):
                    px[(y * w + x) * 4:(y * w + x) * 4 + 4] = bytes((255, 255, 255, 255))
                elif any(inside(shape, cx + dx, cy + dy, cw, ch, cell) for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                    px[(y * w + x) * 4:(y * w + x) * 4 + 4] = bytes((20, 20, 20, 255))
            elif inside(shape, cx, cy, cw, ch, cell):
                r, g, b = colour(sid, cell, cols * rows)
                edge = shape == 'box' and (cx in (1, cw - 2) or cy in (1, ch - 2))
                if edge:
                    r, g, b = r // 2, g // 2, b // 2
                px[(y * w + x) * 4:(y * w + x) * 4 + 4] = bytes((r, g, b, 255))
    for (wid, frame), word in WORDS.items():
        if wid == sid:
            col, row = frame & 15, frame >> 4
            r, g, b = colour(sid, row * cols + col, cols * rows)
            ink = (0, 0, 0) if r * 3 + g * 6 + b > 1280 else (255, 255, 255)
            lines = word.split('|')
            for n, line in enumerate(lines):
                top = 2 if shape == 'tag' else (ch - 9 * len(lines) + 2) // 2
                stamp(px, w, col * cw + (cw - len(line) * 6 + 1) // 2, row * ch + top + 9 * n, line, ink)
    png(path, w, h, px)

# id: (cols, rows, cell w, cell h, anchor, offX, offY, shape)
SPRITES = {}
def sp(ids, cols, rows, cw, ch, anchor, ox=0, oy=0, shape='box'):
    for i in ids:
        SPRITES[i] = (cols, rows, cw, ch, anchor, ox, oy, shape)

sp([0], 1, 1, 200, 60, 17); sp([1], 1, 1, 8, 4, 0); sp([2], 1, 1, 100, 150, 36); sp([3], 1, 1, 100, 260, 40)
sp([4], 1, 1, 60, 40, 36); sp([5], 3, 1, 20, 20, 40); sp([6], 1, 1, 60, 120, 20)
sp([7], 3, 3, 8, 8, 0, shape='full'); sp([8], 3, 3, 10, 10, 0, shape='full'); sp([9], 3, 1, 16, 24, 36, shape='full')
sp([10, 11], 1, 1, 64, 32, 20, shape='full'); sp([12], 1, 1, 40, 30, 33); sp([13], 3, 1, 12, 24, 0, shape='full')
sp([15], 1, 1, 12, 20, 3); sp([16], 3, 1, 8, 10, 6, shape='full'); sp([18], 5, 1, 16, 16, 3)
# The map's tile math (MapInputHandler.pixelToTileX/Y) picks the diamond whose bottom corner is a tile's
# anchor point: ground and markers are drawn there, and what stands on the map is bottom-centred on it.
sp([20], 1, 4, 66, 34, 0, -33, -34, 'diamond'); sp([21], 1, 2, 132, 68, 0, -33, -51, 'diamond')
sp([22, 23], 4, 1, 66, 34, 0, -33, -34, 'diamond'); sp([25], 1, 12, 66, 34, 0, -33, -34, 'diamond')
sp([26], 1, 6, 66, 34, 0, -33, -34, 'diamond'); sp([28, 29], 1, 4, 66, 34, 0, -33, -34, 'diamond'); sp([27], 1, 8, 66, 34, 0, -33, -34, 'diamond')
sp([46], 1, 3, 66, 34, 0, -33, -34, 'diamond')
sp(range(30, 37), 1, 1, 40, 30, 33); sp([37], 1, 1, 132, 68, 33, 0, 0, 'diamond')
sp([38], 3, 1, 40, 30, 33); sp(range(39, 45), 1, 4, 30, 30, 33); sp([45], 1, 2, 30, 30, 33)
for ids, s in ((list(range(50, 64)) + [76, 77, 78], 2), ([47, 48, 49, 64, 65, 66] + list(range(70, 76)), 3), ([67, 68, 69], 4)):
    sp(ids, 8, 1, 66 * s, 34 * s + 40, 33)
sp(range(79, 83), 1, 1, 40, 30, 33)
for i, a in zip(range(83, 87), (20, 24, 20, 17)):
    sp([i], 1, 1, 40, 40, a)
sp([87], 5, 3, 24, 24, 0); sp(range(88, 95), 1, 1, 48, 48, 36); sp([95], 1, 1, 36, 36, 3, shape='ring')
sp([96], 11, 1, 8, 12, 0, shape='digit'); sp([97], 1, 1, 96, 24, 20); sp([98, 99], 1, 1, 80, 20, 20); sp([100], 1, 1, 64, 28, 24)
sp(range(101, 104), 1, 1, 48, 24, 20); sp(range(104, 113), 1, 1, 16, 16, 33); sp([113], 1, 1, 32, 40, 3); sp([116], 1, 1, 40, 16, 3)
sp([114], 9, 2, 24, 24, 0); sp([115], 1, 1, 24, 24, 0); sp([122], 1, 1, 32, 26, 0, shape='tag'); sp([126], 1, 1, 40, 24, 0)
sp([117, 119], 5, 4, 32, 32, 3); sp([118], 5, 1, 16, 16, 0); sp([120], 2, 1, 24, 24, 3); sp([121], 8, 1, 32, 24, 0)
sp([123], 1, 1, 34, 34, 3); sp([124], 1, 1, 80, 48, 20); sp([125], 1, 1, 80, 48, 0)
sp(range(127, 140), 1, 1, 40, 50, 33); sp(list(range(140, 156)) + list(range(157, 161)), 4, 7, 16, 24, 33, 0, -17)
sp([156], 2, 1, 40, 30, 33); sp([161], 1, 2, 32, 32, 3)
sp([162, 163, 164], 3, 3, 16, 16, 20); sp([165], 1, 1, 64, 28, 24); sp([166], 1, 1, 64, 28, 20)
sp([167], 6, 1, 16, 16, 20); sp([168], 3, 1, 16, 16, 0); sp([169], 2, 1, 8, 8, 0); sp([170], 1, 1, 160, 40, 17)
sp([171, 172, 174, 175], 1, 1, 24, 24, 0); sp([173], 1, 1, 60, 24, 20); sp([176, 177], 1, 4, 24, 24, 33, 0, -17)
sp([178, 183], 1, 1, 16, 16, 33); sp([179, 181, 182], 4, 1, 32, 32, 33); sp([184], 8, 1, 32, 32, 33)
sp([185], 6, 1, 32, 32, 33); sp([14, 17, 19, 24, 180], 1, 1, 24, 24, 20)
assert sorted(SPRITES) == list(range(186))

def config(path, sections):
    out = struct.pack('>hh', 0x4754, 0x0501)
    for tag, payload in sections:
        out += struct.pack('>hh', tag, len(payload)) + payload
    open(os.path.join(OUT, path), 'wb').write(out + b'\xff\xff')

PALETTE = [0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0x404040, 0x606060, 0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0,
           0x87CEEB, 0x4A7A3A, 0x3A5A2A, 0xF4E8C8, 0xE8E0C8, 0x505050, 0x707070, 0x909090, 0xB0B0B0,
           0x303030, 0xF0F0F0, 0x303030, 0x202020, 0xFFD040, 0x402000, 0x606060, 0x808080, 0xA0A0A0,
           0xC0C0C0, 0x203080, 0x207020, 0x802020, 0x806020]

def graphics():
    sprites = struct.pack('>h', 186)
    for i in range(186):
        cols, rows, cw, ch, anchor, ox, oy, shape = SPRITES[i]
        sprites += struct.pack('>bbBbhhH', 0, 0, cols << 4 | rows, anchor, ox, oy, 0xFFFF)
        sprite_image('%03d.png' % i, i, cols, rows, cw, ch, shape)
    frames = struct.pack('>h', 23) + bytes(7 * 8) + bytes([3, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0]) + bytes(7 * 13)
    config('gt', [(0x4954, sprites), (0x4654, frames)])
    config('c', [(0x434F, struct.pack('>h32i', 32, *PALETTE))])
    config('f', [(0x464E, struct.pack('>h', 3) + bytes.fromhex('080000000E' '0000000010' '0100000010'))])
    for name, (w, h), rgb in (('s0', (180, 120), (40, 90, 160)), ('s1', (180, 120), (160, 90, 40)), ('s2', (160, 80), (60, 130, 60))):
        png(name + '.png', w, h, bytes(rgb + (255,)) * (w * h))

# ---------------------------------------------------------------- texts
MAIN = {
    0: 'Build another', 1: 'Demolish', 2: 'Switch off', 3: 'Switch on', 4: 'Recruit settlers',
    5: 'Station troops', 6: 'Disband', 7: 'Withdraw troops', 8: 'Upgrade', 9: 'Recruit soldiers',
    25: 'Town hall', 29: 'Hut', 30: 'Cottage', 31: 'House', 32: 'Townhouse', 33: 'Manor', 23: 'Market',
    34: 'Chapel', 11: 'Warehouse', 22: 'Fishery', 26: 'Woodcutter', 24: 'Quarry', 18: 'Farm', 15: 'Mill',
    20: 'Bakery', 35: 'Weaver', 16: 'Mine', 14: 'Well', 36: 'School', 12: 'Tavern', 37: 'Bathhouse',
    19: 'Barracks', 27: 'Harbour', 21: 'Watchtower', 28: 'Homes', 17: 'Settlers', 38: 'Soldiers',
    41: 'Hamlet', 42: 'Village', 43: 'Town', 44: 'City', 45: 'Capital',
    46: 'Peasants', 47: 'Workers', 48: 'Craftsmen', 49: 'Merchants', 50: 'Nobles',
    52: 'The enemy took your building.', 53: 'The enemy beat your unit.', 55: 'You took the building.',
    56: 'You beat the enemy unit.', 57: 'The enemy held its building.', 58: 'The enemy unit held out.',
    59: 'You held your building.', 60: 'Your unit held out.', 62: 'Empty plot',
    63: 'Services', 64: 'Producers', 65: 'Town buildings', 66: 'Build road', 67: 'Objectives',
    68: 'World map', 69: 'Taxes', 70: 'Market',
    71: 'Tap a free plot to choose a building.', 73: 'Press {FORWARD} to go on.',
    75: 'Press {ACTION} to open the action menu.', 77: 'Use {MOVE} to scroll the map.',
    78: 'Roads link your buildings to the town hall.', 80: 'Press {ACTION} on a building to see its menu.',
    81: 'Homes need goods to grow.', 82: 'Producers need workers from your homes.',
    84: 'Press {FORWARD} to close this hint.', 85: 'A warehouse raises your storage.',
    86: 'Taxes bring money each day.', 87: 'Higher taxes make citizens unhappy.',
    88: 'The market trades goods for money.', 89: 'The world map shows other towns.',
    90: 'Settlers can found a new town.', 91: 'Soldiers guard your towns.', 92: 'Enemies may raid your towns.',
    93: 'Upgrade homes to gain new citizens.', 95: 'Press {ACTION} to choose.', 97: 'Clear an area to make room.',
    98: 'Switch off a building to save goods.', 99: 'Notifications show problems in your towns.',
    100: 'Objectives list what to do next.', 101: 'A new building is ready.', 102: 'You can now build roads.',
    103: 'Your first citizens moved in.', 104: 'A supply is missing.', 105: 'Your town grows.',
    113: 'A ship can carry goods.', 115: 'Press {ACTION} on a unit to move it.', 116: 'Send units to other towns.',
    96: 'Your town reached a new population level.', 106: 'New buildings are available.',
    117: 'Population level 2 reached.', 118: 'Population level 3 reached.', 119: 'Population level 4 reached.',
    120: 'Population level 5 reached.', 121: 'New homes unlocked.', 122: 'New producers unlocked.',
    123: 'New services unlocked.', 107: 'The treasury is empty.', 108: 'The treasury is still empty.',
    109: 'Last warning: the treasury is empty.', 110: 'Bankrupt. The level is lost.',
    111: 'You lost a town.', 112: 'You lost every town.', 124: 'You captured a town.',
    125: 'Not enough goods.', 127: 'Supply lost', 128: 'A building lost its supply.',
    147: 'Service notice', 148: 'A service building needs attention.', 133: 'Store full',
    134: 'A store is full.', 135: 'Storage cap', 136: 'Storage is at its limit.', 141: 'Homes',
    131: 'Homes lack a service.', 142: 'No material to upgrade homes.', 129: 'Shortage',
    130: 'A supply runs short.', 132: 'Population is falling.', 137: 'Taxes',
    138: 'Citizens could pay more.', 145: 'Deficit', 146: 'You lose money each day.',
    143: 'No road', 144: 'A building is not connected to a road.', 149: 'A town is under attack.',
    139: 'A neighbouring town is visible.', 151: 'No free settler unit.', 152: 'That town already has one.',
    153: 'No free soldier unit.', 154: 'That town is full.', 155: 'Send an empty unit?',
    156: 'Northwood', 157: 'Homestead', 158: 'Eastbridge', 159: 'Southport', 160: 'Westfield',
    161: 'Fire', 162: 'Down', 163: 'Left', 164: 'Right', 165: 'Up', 176: '#', 177: '*',
    178: 'Left soft key', 179: 'Right soft key',
    181: 'Raids: heavy', 182: 'Raids: some', 183: 'Raids: none',
    185: 'Rare resources: plenty', 186: 'Rare resources: scarce', 187: 'Rare resources: some',
    191: 'Starting goods: few', 192: 'Starting goods: many', 193: 'Starting goods: normal',
    195: 'Map size: large', 196: 'Map size: medium', 197: 'Map size: small',
    200: 'Close', 206: 'Continue', 234: '{PGROUP}', 256: 'Loading', 261: 'Paused',
    262: 'Free play', 265: 'Grain', 266: 'Tools', 267: 'Gold', 268: 'Cloth', 269: 'Fish',
    270: 'Flour', 271: 'Ore', 272: 'Stone', 273: 'Wood',
    274: 'Buying', 275: 'No trade', 276: 'Selling',
    # our menus
    201: 'Play', 202: 'Settings', 203: 'Help', 204: 'About', 205: 'Exit', 207: 'Campaign',
    208: 'Free play', 209: 'Choose a level', 210: 'A saved free game was found.', 212: 'New game',
    213: 'This erases the saved campaign.', 214: 'Yes', 215: 'No', 216: 'Towns', 217: 'Map size',
    218: 'Rare resources', 219: 'Starting goods', 220: 'Raids', 221: 'Start', 223: 'Time is up.',
    224: 'Resume', 226: 'Save and quit', 227: 'Quit', 228: 'Music', 229: 'Effects', 230: 'Done',
    231: 'Town builder', 232: 'Version', 233: 'A town-building game.',
    184: 'Goal', 211: 'Build a town hall, homes and producers to reach each level goal.',
    190: 'Map', 222: 'Scroll the map with the arrows or by dragging. Tap a tile to select it.',
    194: 'Building', 225: 'Choose a free plot, then a building. Its cost is paid at once.',
    198: 'Roads', 235: 'Every building needs a road to the town hall.',
    236: 'Towns', 237: 'Open the world map to send settlers and soldiers to other towns.',
    238: 'Trade', 239: 'The market buys and sells goods. Taxes bring money each day.',
}
for d in range(10):
    MAIN[166 + d] = str(d)

CAMPAIGN = {0: 'Raiders', 1: 'Pirates', 2: 'Oakridge', 3: 'Riverton', 4: 'Stonehill', 5: 'Greenvale',
            6: 'Highmoor', 7: 'Fairhaven', 9: 'Ashford', 10: 'Lakeside', 11: 'Redcliff', 13: 'Millbrook',
            16: 'Kingsport', 22: 'Level',
            21: 'Build {BUILDING} ({CURRENT}/{GOAL})', 23: 'Reach town level {CLEVEL}',
            24: '{MAP} reaches {CLEVEL}', 25: 'Own the town {GOAL}', 30: 'Own the town {GOAL}',
            32: 'Own the town {GOAL}', 29: 'Earn {GOAL} {RESOURCE}', 37: 'Earn {GOAL} {RESOURCE}',
            33: 'Have {GOAL} {PGROUP} ({CURRENT})', 35: 'Connect all buildings ({DIFF} left)',
            38: 'Have {GOAL} settler units', 39: 'Have {GOAL} soldier units', 40: 'Move units {GOAL} times'}
for i in (26, 27, 28, 31, 36):
    CAMPAIGN[i] = 'Hold {GOAL} {RESOURCE} ({CURRENT})'
for level, (intro, steps, victory) in enumerate((((41, 48), (49, 57), 58), ((59, 64), (65, 67), 68),
        ((69, 85), (86, 107), 108), ((109, 117), (118, 147), 148), ((149, 155), (156, 161), 162),
        ((163, 170), (171, 178), 179), ((180, 190), (191, 208), 209)), 1):
    for n, i in enumerate(range(intro[0], intro[1] + 1), 1):
        CAMPAIGN[i] = 'Level %d, part %d: a new land waits for your town. Grow it and meet the goals.' % (level, n)
    for n, i in enumerate(range(steps[0], steps[1] + 1), 1):
        CAMPAIGN[i] = 'Level %d, step %d: follow the next goal under Objectives.' % (level, n)
    CAMPAIGN[victory] = 'Level %d won. Well done!' % level
CAMPAIGN.update({138: 'You chose the first way.', 139: 'The first way paid off.', 140: 'You chose the second way.',
                 141: 'The second way paid off.', 142: 'Raiders are coming!', 143: 'Guard your towns.',
                 144: 'The raid is over.', 145: 'The raiders left.', 210: 'The last town is yours.',
                 211: 'The land is at peace.'})
POINTER = {12: 'Tap the top of the screen to continue.'}

def lng(path, table, size):
    out = struct.pack('>hbhi', 0, 0, size, 0)
    for i in range(size):
        s = table.get(i, '').encode('utf-8')
        out += struct.pack('>H', len(s)) + s
    open(os.path.join(OUT, path), 'wb').write(out)

def texts():
    open(os.path.join(OUT, 'ldf'), 'wb').write(bytes([0, 1, 2]) + b'EN')
    lng('EN.MAIN.lng', MAIN, 277)
    lng('EN.CAMPAIGN.lng', CAMPAIGN, 212)
    lng('EN.POINTER.lng', POINTER, 13)

# ---------------------------------------------------------------- menus
def e(t, *ints):
    return struct.pack('>bb', 3 + len(ints), t) + struct.pack('>%di' % len(ints), *ints)

def button(text, command, arg=0):
    return e(101, text, command, arg)

def label(text, align=1, font=1):
    return e(111, text, align, font)

HELP = [(184, 211), (190, 222), (194, 225), (198, 235), (236, 237), (238, 239)]

def menus():
    states = [(1, [])] * 27
    for i, (title, body) in enumerate(HELP):
        states[i] = (2, [label(title, 1, 2), label(body, 4, 1)])
    states[13] = (1, [button(201, 0x400E), button(202, 0x4019), button(203, 0x4014), button(204, 0x401A), button(205, 4100)])
    states[14] = (1, [button(207, 0x400F), button(208, 0x4013)])
    states[15] = (1, [label(209, 1, 2)])
    states[16] = (1, [label(210), button(206, 34), button(212, 33)])
    states[18] = (3, [label(213), e(110, 8), button(214, 32), button(215, 40)])
    free = [label(208, 1, 2)]
    for option, low, high, text in ((9, 2, 5, 216), (10, 0, 2, 217), (11, 0, 2, 218), (12, 0, 2, 219), (13, 0, 2, 220)):
        free += [label(text), e(109, option, low, high, 1, 0, -1, -1)]
    states[19] = (1, free + [button(221, 36)])
    states[20] = (1, [label(203, 1, 2)] + [button(title, 0x4000 + i) for i, (title, body) in enumerate(HELP)])
    states[22] = (1, [label(223), button(205, 4100)])
    states[23] = (3, [e(3, 2, 4101, 0), button(224, 4101), button(67, 11), button(202, 0x4019), button(203, 0x4014),
                      button(226, 24), button(227, 23)])
    states[25] = (1, [e(2, 1, 4098, 0), e(3, 0, 4099, 0), label(228), e(108, 4, 0, 100, 10, 0), label(229),
                      e(108, 5, 0, 100, 10, 0), button(230, 4098)])
    states[26] = (2, [label(231, 1, 2), label(232), label(233)])
    out = struct.pack('>b', len(states))
    for flag, entries in states:
        out += struct.pack('>bb', flag, len(entries)) + b''.join(entries)
    open(os.path.join(OUT, 'mt'), 'wb').write(out)

# ---------------------------------------------------------------- sounds
def wav(path, freq):
    n = 800
    data = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / 8000)) for i in range(n))
    head = b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
    open(os.path.join(OUT, path), 'wb').write(head + b'data' + struct.pack('<I', n) + data)

def midi(path, notes):
    track = b'\x00\xff\x51\x03\x07\xa1\x20'
    for note in notes:
        track += b'\x00\x90' + bytes([note, 80]) + b'\x60\x80' + bytes([note, 0])
    track += b'\x00\xff\x2f\x00'
    open(os.path.join(OUT, path), 'wb').write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
                                                 + b'MTrk' + struct.pack('>I', len(track)) + track)

def sounds():
    # id: (flags, type, priority, group, next, volume option, link)
    table = {0: (0x20, 6, 5, -1, -1, 5, 1), 1: (0x1A, 1, 1, 1, -1, 4, -1), 2: (0x1A, 1, 1, 2, -1, 4, -1),
             3: (0x1A, 1, 2, 3, -1, 4, -1), 6: (0x1A, 1, 2, 3, -1, 4, -1), 7: (0x20, 6, 1, -1, -1, 5, -1),
             28: (0x10, 1, 9, -1, -1, 4, -1), 29: (0x10, 1, 9, -1, -1, 4, -1)}
    for i in list(range(8, 28)):
        table[i] = (0x20, 6, 3 if i != 22 else 4, -1, -1, 5, -1)
    out = struct.pack('>h', 30)
    for i in range(30):
        if i not in table:
            out += b'\xff'
            continue
        flags, kind, priority, group, nxt, volume, link = table[i]
        out += struct.pack('>bbbbbibb', flags, kind, priority, group, nxt, 0, volume, link)
        if link == -1:
            name = ('0%d' if i < 10 else '%d') % i
            if kind == 6:
                wav(name + '.wav', 300 + 40 * i)
            else:
                midi(name + '.mid', [60 + i % 12, 64 + i % 12, 67 + i % 12])
    open(os.path.join(OUT, 'st'), 'wb').write(out)

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    graphics()
    texts()
    menus()
    sounds()
