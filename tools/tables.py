#!/usr/bin/env python3
"""Writes the game's generated data under src/main/resources: the four binary tables of co.pak
(l1.b fighters, l2.b equipment, l3.b items, l4.b skills) with their text tables (t2.t, t4.t, t6.t,
t8.t), the two maps of c1.pak, and the placeholder PNG art. Run from anywhere: python3 tools/tables.py

A .b file is a 2-byte big-endian record count, then the records, each value a big-endian signed
short. A text table is UTF-8 with a byte-order mark: fields each ended by '|', no line breaks."""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- l1.b / t2.t: fighters, 35 shorts. Kinds 0-5 the heroes, 6.. the monsters. -----------------
# 0 -, 1 HP, 3 MP, 5 AGI (gauge fill per tick), 7 HIT, 9 DODGE, 11 CRIT (hundredths of a percent),
# 13 ATK, 15 DEF; each even column 2..16 is the per-level step of the column before it.
# 17 skill-1 id, 18 its chance (1/10000), 19 its level; 20 gold dropped (also read as skill-2 id),
# 21 skill-2 chance, 22 its level; 23 skill flags; 24, 25 resistance and step; 26 EXP given, 27 step;
# 28, 29 frame width and height; 30, 31 draw offset x, y; 32, 33 shadow width and height; 34 turn
# (1: the player commands the hero). A hero's Fighter is built at level -1, so its speed, column 7
# less column 8, is its recovery: after the Defend command its gauge starts at half of it.
def fighter(hp, mp, agi, hit, dodge, crit, atk, dfn, steps=(0,) * 8, skill=(0, 0, 0), gold=0, exp=(0, 0),
            frame=(32, 48), shadow=(30, 8), turn=0):
    stats = [v for pair in zip((hp, mp, agi, hit, dodge, crit, atk, dfn), steps) for v in pair]
    return [0] + stats + list(skill) + [gold, 0, 0, 0, 0, 0] + list(exp) + list(frame) + [0, 0] + list(shadow) + [turn]

def hero(hp, mp, agi, hit, dodge, crit, atk, dfn):
    return fighter(hp, mp, agi, hit, dodge, crit, atk, dfn, (0, 0, 0, hit - 400, 0, 0, 0, 0), turn=1)

FIGHTERS = [  # name, image (for kinds 0-5 the battle poses are /zd*.i, fixed in Fighter)
    ('林风', 'zd1.png', hero(120, 30, 22, 9000, 500, 800, 18, 8)),   # 0 hero, the player
    ('苏瑶', 'zd5.png', hero(90, 80, 20, 8500, 600, 400, 10, 5)),    # 1 hero, joins in c1
    ('石勇', 'zd9.png', hero(150, 20, 16, 8000, 300, 1000, 22, 10)), # 2 hero, hired in c1
    ('柳烟', 'zd13.png', hero(130, 50, 24, 8800, 700, 600, 16, 7)),  # 3 hero, later chapters
    ('秦昊', 'zd17.png', hero(140, 40, 21, 8600, 500, 700, 20, 9)),  # 4 hero, later chapters
    ('小蛮', 'zd21.png', hero(100, 60, 26, 8700, 800, 500, 14, 6)),  # 5 hero, later chapters
    ('史莱姆', 'm6.png', fighter(40, 0, 15, 8000, 300, 300, 10, 3, (8, 0, 1, 50, 0, 0, 2, 1),
                               gold=8, exp=(6, 2), frame=(40, 32), shadow=(36, 8))),     # 6 monster
    ('野狼', 'm7.png', fighter(60, 0, 22, 8500, 800, 800, 14, 5, (10, 0, 1, 50, 0, 0, 3, 1),
                             gold=12, exp=(10, 3), frame=(40, 32), shadow=(36, 8))),     # 7 monster
    ('山贼头目', 'm8.png', fighter(220, 60, 18, 8500, 500, 1000, 20, 8, (30, 10, 1, 50, 0, 0, 4, 2),
                               skill=(7, 2500, 1), gold=100, exp=(60, 10), frame=(48, 48),
                               shadow=(40, 8))),                                         # 8 boss
]

# ---- l2.b / t4.t: equipment, 14 shorts. --------------------------------------------------------
# 0 id, 1 slot type (0 weapon, 1 helm, 2 armour, 3 legs, 4 boots, 5 bracer, 6 accessory),
# 2 wearers (digits hero+1: 1, 2, 3, 12, 13, 23, 123), 3 sockets, 4 -, 5 price,
# 6 HP, 7 MP, 8 ATK, 9 DEF, 10 AGI, 11 HIT, 12 DODGE, 13 CRIT (the last three in 1/10000).
EQUIPMENT = [
    ('铁剑', '普通的铁剑。攻击+8', [0, 0, 1, 0, 0, 100, 0, 0, 8, 0, 0, 0, 0, 0]),             # 0
    ('木杖', '法师用的木杖。法术+10 攻击+4', [1, 0, 2, 0, 0, 80, 0, 10, 4, 0, 0, 0, 0, 0]),    # 1
    ('皮甲', '结实的皮甲，有一个孔。生命+20 防御+5', [2, 2, 123, 1, 0, 120, 20, 0, 0, 5, 0, 0, 0, 0]),  # 2
    ('布帽', '挡风的布帽。防御+2', [3, 1, 123, 0, 0, 50, 0, 0, 0, 2, 0, 0, 0, 0]),           # 3
    ('护身符', '有两个孔的护身符。', [4, 6, 123, 2, 0, 200, 0, 0, 0, 0, 2, 0, 200, 100]),     # 4
    ('战斧', '沉重的战斧。攻击+12', [5, 0, 3, 0, 0, 150, 0, 0, 12, 0, 0, 0, 0, 300]),         # 5
    ('草鞋', '轻便的草鞋。敏捷+3', [6, 4, 123, 0, 0, 40, 0, 0, 0, 1, 3, 0, 0, 0]),            # 6
]

# ---- l3.b / t6.t: items, 6 shorts. -------------------------------------------------------------
# 0 id, 1 category (0 one target, 1 whole party, 9 on an enemy: usable items; 2, 4 materials;
# 3 gem; 8 quest item), 2 gem stat code (tens and units digit: 1 HP, 2 MP, 3 ATK, 4 DEF, 5 AGI,
# 6 HIT, 7 DODGE, 8 CRIT) or, for items, 1 = may target the fallen, 3 price (sold for price/4),
# 4, 5 values: HP and MP restored by an item, the two stat amounts of a gem.
ITEMS = [
    ('生命药水', '恢复60点生命。', [0, 0, 0, 30, 60, 0]),          # 0 HP potion
    ('法力药水', '恢复30点法力。', [1, 0, 0, 40, 0, 30]),          # 1 MP potion
    ('山贼的信', '从山贼身上得到的信。', [2, 8, 0, 0, 0, 0]),      # 2 quest item
    ('药草', '合成用的药草。', [3, 2, 0, 10, 0, 0]),               # 3 crafting material
    ('红玉', '镶嵌：生命+30 攻击+5', [4, 3, 13, 300, 30, 5]),      # 4 gem
]

# ---- l4.b / t8.t: skills, 18 shorts; every skill plays the animation stem "fire". ---------------
# 0 id (not 999), 1 target (0 one hero, 1 all heroes, 2 one enemy, 3 all enemies, 4 self), 2 cost
# mode (0 MP, as here; 1, 5 HP; 6 gold; on the map only mode 0 with target 0, 1 or 4), 3 cost + 4 per level,
# 5 HP amount + 6 per level (healed on heroes, damage on enemies), 7 MP amount + 8 per level, 9, 10 -,
# 11 animation mode (2: drawn on the targets), 12 ticks it runs, 13 travel divisor, 14 ticks per
# travel step, 15 flash colour (0 none), 16 -, 17 mode-2 side (0 party side, 1 monster side).
def skill(i, target, mp, hp, mpgain=(0, 0)):
    return [i, target, 0] + list(mp) + list(hp) + list(mpgain) + [0, 0, 2, 12, 8, 1, 0, 0,
                                                                       1 if target in (2, 3) else 0]

SKILLS = [
    ('猛击', '用力一击，单体。', skill(0, 2, (3, 1), (20, 5))),
    ('治疗术', '恢复一人生命，可在地图上使用。', skill(1, 0, (5, 1), (40, 10))),
    ('火球术', '火球攻击单体。', skill(2, 2, (8, 2), (35, 8))),
    ('群疗术', '恢复全体生命。', skill(3, 1, (15, 3), (30, 8))),
    ('横扫', '攻击全体敌人。', skill(4, 3, (10, 2), (15, 4))),
    ('冥想', '恢复自身法力。', skill(5, 4, (0, 0), (0, 0), (20, 5))),
    ('烈焰斩', '火焰剑技，单体。', skill(6, 2, (12, 2), (60, 12))),
    ('乱刀斩', '山贼的刀法，单体。', skill(7, 2, (0, 0), (25, 6))),
    ('回春术', '大量恢复全体生命。', skill(8, 1, (20, 3), (50, 10))),
    ('雷击', '雷电攻击全体。', skill(9, 3, (18, 3), (30, 6))),
    ('冰箭', '冰箭攻击单体。', skill(10, 2, (6, 1), (28, 6))),
    ('狂风', '狂风攻击全体。', skill(11, 3, (14, 2), (20, 5))),
    ('疾风刺', '快速突刺，单体。', skill(12, 2, (7, 1), (32, 7))),
    ('大治疗术', '大量恢复一人生命。', skill(13, 0, (12, 2), (100, 20))),
    ('剑气', '剑气伤敌，单体。', skill(14, 2, (10, 2), (45, 9))),
    ('破军', '攻击全体敌人。', skill(15, 3, (20, 3), (40, 8))),
    ('天雷', '天雷轰击全体。', skill(16, 3, (30, 4), (70, 12))),
    ('吐纳', '恢复自身生命。', skill(17, 4, (0, 0), (30, 6))),
    ('崩山击', '震地攻击全体。', skill(18, 3, (16, 3), (50, 10))),
    ('裂地斩', '重斩单体。', skill(19, 2, (12, 2), (70, 12))),
]

# ---- maps of c1.pak: header w,h,16,16; w*h (base, overlay) byte pairs; triggers. -------------
# Tiles of /t1.png (id n = sheet tile n-1): 1 grass, 2 path, 3 wall, 4 water, 5 floor, 6 chest,
# 7 open chest, 8 stone, 9 thorns. Base 0 blocks; walls, water, chest and stones are base 0 with
# the tile on the overlay.
LEGEND = {'.': (1, 0), ',': (2, 0), '#': (0, 3), '~': (0, 4), 'f': (5, 0), 'C': (0, 6), 'S': (0, 8),
          'x': (9, 0)}
MAPS = {
    'm1.map': ([  # 青石村 20x24
        '####################', '#..................#', '#.#####......~~~~..#', '#.#####......~~~~..#',
        '#.#####........C...#', '#..ffff............#', '#........,,........#', '#........,,........#',
        '#........,,........#', '#........,,........#', '#........,,........#', '#........,,........#',
        '#........,,........#', '#........,,........#', '#........,,........#', '#........,,........#',
        '#........,,........#', '#........,,........#', '#........,,........#', '#........,,........#',
        '#........,,........#', '#........,,........#', '#........,,........#', '#########,,#########'],
        [(9, 22, 'w2.s'), (10, 22, 'w2.s'), (15, 4, 'box.s')]),
    'm2.map': ([  # 野外 16x20
        '#######,,#######', '#......,,......#', '#..............#', '#..~~~.........#', '#..~~~.........#',
        '#..............#', '#.......,,.....#', '#..........S...#', '#..............#', '#..............#',
        '#....x.........#', '#..............#', '#..............#', '#..............#', '#..............#',
        '#...........S..#', '#..............#', '#..............#', '#..............#', '################'],
        [(7, 1, 'w1b.s'), (8, 1, 'w1b.s'), (4, 4, 'spring.s'), (11, 7, 'stele.s'), (5, 10, 'thorn.s'),
         (12, 15, 'road.s')]),
}

# ---- placeholder art: name -> (width, height, frame w, frame h, fill RGBA, mark) --------------
# Each frame gets a 1-pixel outline; mark 'n' puts i+1 dots in frame i, 'row' puts row+1 dots.
CLEAR, WHITE = (0, 0, 0, 0), (255, 255, 255, 255)
ART = {
    # loose jar images, read by GameScreen2.loadImage("x.png") as "/x.i"
    'r.i': (87, 87, 87, 87, CLEAR, None), 'fb1.i': (16, 16, 16, 16, WHITE, None),
    'fb2.i': (16, 16, 16, 16, WHITE, None), 'cd.i': (40, 16, 40, 16, (90, 90, 160, 255), None),
    'gb.i': (16, 16, 16, 16, WHITE, None), 'load1.i': (105, 16, 105, 16, (60, 160, 60, 255), None),
    'load2.i': (12, 16, 12, 16, (200, 200, 60, 255), None), 'gm.i': (128, 16, 16, 16, (200, 180, 120, 255), 'n'),
    'kuang.i': (240, 100, 240, 100, (40, 40, 90, 255), None), 'hp.i': (70, 12, 70, 12, (200, 40, 40, 255), None),
    'mp.i': (70, 12, 70, 12, (40, 40, 200, 255), None), '1.i': (240, 16, 240, 16, CLEAR, None),
    'zhank.i': (64, 118, 64, 118, (60, 50, 40, 255), None), 'zhans.i': (44, 17, 44, 17, (200, 160, 40, 255), None),
    'zhanzi.i': (27, 78, 27, 13, (230, 220, 200, 255), 'n'), 'xiaoguo.i': (21, 7, 7, 7, (255, 240, 120, 255), None),
    'q1.i': (240, 128, 240, 128, (70, 110, 70, 255), None), 'pic1.i': (240, 160, 240, 160, (110, 80, 60, 255), None),
    'pic2.i': (32, 32, 32, 32, (230, 230, 200, 255), None), 'por1.i': (48, 64, 48, 64, (220, 190, 160, 255), None),
    'splash1.i': (120, 60, 120, 60, (80, 120, 200, 255), None), 'splash2.i': (120, 60, 120, 60, (200, 120, 80, 255), None),
    'm6.i': (80, 32, 40, 32, (90, 200, 90, 255), 'n'), 'm7.i': (80, 32, 40, 32, (150, 150, 150, 255), 'n'),
    'm8.i': (96, 48, 48, 48, (170, 60, 60, 255), 'n'),
    # the eight equipment-slot icons of the hero pages (openHeroPage)
    'slot.i': (112, 14, 14, 14, (200, 200, 220, 255), 'n'),
    # co.pak images
    'co.pak/ad.png': (16, 16, 16, 16, (240, 200, 60, 255), None), 'co.pak/jiantou.png': (12, 6, 6, 6, WHITE, None),
    'co.pak/fetou.png': (45, 18, 15, 18, (200, 80, 80, 255), 'n'), 'co.pak/jia.png': (48, 8, 8, 8, (60, 200, 60, 255), None),
    'co.pak/jian.png': (64, 8, 8, 8, (200, 60, 60, 255), None), 'co.pak/a1.png': (24, 24, 24, 24, (255, 255, 160, 200), None),
    'co.pak/a10.png': (24, 24, 24, 24, (255, 160, 160, 200), None), 'co.pak/qian.png': (12, 12, 12, 12, (240, 200, 40, 255), None),
    'co.pak/face1.png': (16, 16, 16, 16, WHITE, None),
    'co.pak/skfire.png': (192, 48, 48, 48, (255, 140, 40, 200), 'n'),  # the 4 frames of skfire.asp
    # ma.pak: title menu art
    'ma.pak/main.png': (240, 160, 240, 160, (40, 60, 110, 255), None), 'ma.pak/zhoubian.png': (12, 42, 12, 42, (180, 150, 90, 255), None),
    'ma.pak/zhouzhong.png': (32, 32, 32, 32, (120, 90, 50, 255), None), 'ma.pak/sjt.png': (16, 18, 16, 18, (240, 220, 120, 255), None),
    'ma.pak/zi.png': (70, 80, 70, 16, (240, 230, 200, 255), 'n'),
    # c1.pak: tileset
    'c1.pak/t1.png': (144, 16, 16, 16, [(90, 170, 80, 255), (200, 180, 120, 255), (110, 110, 110, 255),
                                        (60, 100, 200, 255), (160, 110, 60, 255), (140, 90, 40, 255),
                                        (90, 60, 30, 255), (80, 80, 90, 255), (100, 130, 60, 255)], None),
}
for k in range(6):
    for p in (1, 3, 4):
        ART['zd%d.i' % (4 * k + p)] = (32, 48, 32, 48, (80 + 30 * k, 120, 200 - 20 * k, 255), None)
    ART['fr%d.i' % k] = (24, 24, 24, 24, (80 + 30 * k, 120, 200 - 20 * k, 255), None)
    ART['co.pak/frtou%d.png' % k] = (15, 18, 15, 18, (80 + 30 * k, 120, 200 - 20 * k, 255), None)
    ART['co.pak/dead%d.png' % k] = (48, 20, 48, 20, (100, 100, 100, 255), None)
for k in range(6):
    ART['ma.pak/h%d.png' % k] = (8, 8, 8, 8, (255, 180 + 10 * k, 200, 255), None)
    ART['e%d.i' % (k + 1)] = (100, 200, 100, 200, (50 + 30 * k, 60, 120, 255), None)
for k, c in ((0, (60, 90, 200)), (1, (200, 90, 160)), (2, (150, 100, 50)), (6, (220, 180, 60)),
             (7, (200, 200, 200)), (8, (120, 160, 90)), (9, (120, 40, 40))):
    ART['ren%d.i' % k] = (64, 96, 16, 24, c + (255,), 'row')  # map sprite: 4 walk frames x 4 directions


def png(w, h, fw, fh, fill, mark):
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            cx, cy, i = x % fw, y % fh, (y // fh) * (w // fw) + x // fw
            c = fill[i] if isinstance(fill, list) else fill
            if cx in (0, fw - 1) or cy in (0, fh - 1):
                c = (30, 30, 30, 255) if c[3] else (230, 200, 90, 255)
            dots = i + 1 if mark == 'n' else y // fh + 1 if mark == 'row' else 0
            if 2 <= cy <= 3 and cx >= 2 and (cx - 2) % 3 < 2 and (cx - 2) // 3 < dots:
                c = (0, 0, 0, 255)
            row += bytes(c)
        rows.append(bytes(row))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


def write(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def table(rows, width):
    assert all(len(r[-1]) == width for r in rows)
    return struct.pack('>h', len(rows)) + b''.join(struct.pack('>%dh' % width, *r[-1]) for r in rows)


def text(rows):
    return '\ufeff'.encode('utf-8') + ''.join(f + '|' for r in rows for f in r[:-1]).encode('utf-8')


def game_map(lines, triggers):
    out = bytearray([len(lines[0]), len(lines), 16, 16])
    for line in lines:
        for ch in line:
            out += bytes(LEGEND[ch])
    out.append(len(triggers))
    for col, row, name in triggers:
        out += struct.pack('>hB', row * len(lines[0]) + col, len(name)) + name.encode('ascii')
    return bytes(out)


for name, rows, width in (('l1.b', FIGHTERS, 35), ('l2.b', EQUIPMENT, 14), ('l3.b', ITEMS, 6), ('l4.b', SKILLS, 18)):
    write('co.pak/' + name, table(rows, width))
write('co.pak/t2.t', text(FIGHTERS))
write('co.pak/t4.t', text(EQUIPMENT))
write('co.pak/t6.t', text(ITEMS))
write('co.pak/t8.t', text([(n, d, 'fire', r) for n, d, r in SKILLS]))
for name, (lines, triggers) in MAPS.items():
    write('c1.pak/' + name, game_map(lines, triggers))
for name, spec in ART.items():
    write(name, png(*spec))
