#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources from the plain sources in data/.

  python3 data/make.py

2.dat, logo.dat and pic.dat are containers: one header byte (the segment count), then per segment
an s16 big-endian length and the payload. In 2.dat every segment is 2 skipped bytes (the number of
tables) followed by its tables in the order the game reads them; a table is written as BaseCanvas
parses it: byte = 1 byte, short = s16, int = s32 (big-endian), String = DataOutputStream.writeUTF,
every array = u16 count then its elements. Segments 0-2 (maps, NPCs) and pic.dat (tile sheets) come
from data/field.py. Images are flat one-colour PNGs of the sizes the code cuts; sounds are short
MIDI files.
"""
import os
import struct
import sys
import zlib

DATA = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(DATA, "..", "src", "main", "resources")
sys.dont_write_bytecode = True
sys.path.insert(0, DATA)
import tables as T  # noqa: E402

# ---------------------------------------------------------------- table encoding

def enc(kind, value):
	"""kind: byte, short, int or String, with one [] per array level."""
	if kind.endswith("[]"):
		return struct.pack(">H", len(value)) + b"".join(enc(kind[:-2], v) for v in value)
	if kind == "byte":
		return struct.pack(">b", value)
	if kind == "short":
		return struct.pack(">h", value)
	if kind == "int":
		return struct.pack(">i", value)
	b = value.encode("utf-8")  # = writeUTF for text without NUL or characters above U+FFFF
	return struct.pack(">H", len(b)) + b


def segment(*tables):
	return struct.pack(">H", len(tables)) + b"".join(enc(k, v) for k, v in tables)


def container(payloads):
	out = bytearray([len(payloads)])
	for p in payloads:
		assert len(p) <= 32767, len(p)
		out += struct.pack(">h", len(p)) + p
	return bytes(out)

# ---------------------------------------------------------------- text sources

def lines(name):
	"""Lines of data/text/name without comment lines; blank lines are kept."""
	with open(os.path.join(DATA, "text", name), encoding="utf-8") as f:
		return [l.rstrip("\n") for l in f if not l.startswith("#")]


def groups(name):
	out = [[]]
	for l in lines(name):
		if l:
			out[-1].append(l)
		elif out[-1]:
			out.append([])
	return [g for g in out if g]

# ---------------------------------------------------------------- sprite frames

def parts(frame, modules):
	"""Frame of make-parts -> list of {module, dx, dy, transform}; rects are tiled with the
	largest module that fits them."""
	out = []
	for p in frame:
		if p[0] == "m":
			out.append(list(p[1:]))
			continue
		_, x, y, w, h = p
		if p[0] == "box":
			out += parts([("bar", x, y, w, 3), ("bar", x, y + h - 3, w, 3),
				("bar", x, y, 3, h), ("bar", x + w - 3, y, 3, h)], modules)
			continue
		fit = [i for i, m in enumerate(modules) if m[2] <= w and m[3] <= h]
		i = max(fit, key=lambda i: modules[i][2] * modules[i][3])
		mw, mh = modules[i][2], modules[i][3]
		xs = list(range(x, x + w - mw, mw)) + [x + w - mw]
		ys = list(range(y, y + h - mh, mh)) + [y + h - mh]
		out += [[i, tx, ty, 0] for ty in ys for tx in xs]
	return out


def sheet_size(modules):
	return max(m[0] + m[2] for m in modules), max(m[1] + m[3] for m in modules)


def unit_frames(w, h, d):
	"""Frames 0-6 of a battle sprite (one module, the whole sheet), origin = feet; d = facing."""
	x = -w // 2
	return [[[0, x, -h, 0]], [[0, x, -h + 1, 0]], [[0, x + 8 * d, -h, 0]], [[0, x + 16 * d, -h, 0]],
		[[0, x, -h - 4, 0]], [[0, x - 4 * d, -h, 0]], [[0, -h // 2, -w, 90]]]

# ---------------------------------------------------------------- units

SKILL_TYPES = [0, 0, 0, 1, 0, 0, 1, 2, 0, 2, 1, 3, 0, 1, 2, 0, 1, 2, 1, 0, 1, 0]  # GameState skillTypes


def units():
	level = dict(T.BOSSES)
	for m, row in enumerate(T.SPAWN_TABLE):
		for u in row:
			if T.MAP_LEVEL[m] and T.MAP_LEVEL[m] < level.get(u, 99):
				level[u] = T.MAP_LEVEL[m]
	names, stats, sprite, skills, drops = list(T.PARTY_NAMES), [list(r) for r in T.PARTY], [0, 1, 2, 3], [], []
	for u in range(4):
		skills.append([[-1], [0], [0]])
		drops.append([-1, 0, 0])
	for u in range(4, 117):
		kind, tier = (u - 4) % 16, (u - 4) // 16
		lv, element = level[u], kind % 5
		names.append(T.PREFIXES[tier] + T.KINDS[kind])
		stats.append(T.enemy_stats(lv, element, u in T.BOSSES))
		sprite.append(4 + kind)
		n = 0 if lv < 5 else 1 if lv < 15 else 2
		if n:
			skills.append([T.ELEMENT_SKILLS[element][:n], [20, 15][:n], [2 * lv + 5] * n])
		else:
			skills.append([[-1], [0], [0]])
		if u % 3 == 0:
			drops.append([30, [0, 4, 1, 5, 2, 6, 8, 3][tier], 0])
		elif tier >= 5 and u % 5 == 0:
			drops.append([20, 17 + tier % 3, 1])
		else:
			drops.append([30, (kind + 2 * tier) % 17, 1])
	return names, stats, sprite, skills, drops

# ---------------------------------------------------------------- equipment

def equipment(names):
	stats, level, price, icon, recipe, text = [], [], [], [], [], []
	acc_texts = lines("accessories.txt")
	for e in range(62):
		if e < 36:
			m, t = e // 9, e % 9
			atk = T.SMS_ATK[m] if t == 8 else T.WEAPON_ATK[t] * T.WEAPON_RATE[m] // 10
			stats.append([atk, 0, 0, 0])
			level.append(1 if t == 8 else T.WEAPON_LEVEL[t])
			price.append(10000 if t == 8 else T.WEAPON_PRICE[t])
			icon.append(m)
			if t == 8:
				recipe.append([[], []])
			else:
				recipe.append([[T.WEAPON_STONE[t], 8] + ([17] if t >= 5 else []), [1 + t // 3, 1] + ([1] if t >= 5 else [])])
			text.append("%s的兵器，攻击+%d" % (T.PARTY_NAMES[m], atk))
		elif e < 56:
			shoes, women, t = e >= 46, (e - 36) % 10 >= 5, (e - 36) % 5
			d = (T.SHOES_DEF if shoes else T.CLOTHES_DEF)[t]
			stats.append([0, d, 0, 0])
			level.append(T.ARMOUR_LEVEL[t])
			price.append((T.SHOES_PRICE if shoes else T.CLOTHES_PRICE)[t])
			icon.append((6 if shoes else 4) + women)
			recipe.append([[(T.SHOES_CLOTH if shoes else T.CLOTHES_CLOTH)[t], 6], [1 + t // 2 + (0 if shoes else 1), 1]])
			text.append("%s穿的%s，防御+%d" % ("女子" if women else "男子", "鞋" if shoes else "衣服", d))
		else:
			hp, mp, lv, pr = T.ACCESSORIES[e - 56]
			stats.append([0, 0, hp, mp])
			level.append(lv)
			price.append(pr)
			icon.append(T.ACCESSORY_ICONS[e - 56])
			recipe.append([[], []])
			text.append(acc_texts[e - 56] if e < 61 else "普通的铜手镯，生命上限+%d" % hp)
	forge = [[list(range(0, 8)), list(range(9, 17)), list(range(18, 26)), list(range(27, 35))],
		[list(range(36, 41)), list(range(41, 46)), list(range(46, 51)), list(range(51, 56))]]
	return stats, level, price, icon, recipe, text, forge

# ---------------------------------------------------------------- 2.dat

def field_module():
	try:
		import field
		return field
	except ImportError:
		return None


def data2():
	names, ustats, sprite, uskills, drops = units()
	item_names = groups("items.txt")
	item_texts = groups("item_texts.txt")
	estats, elevel, eprice, eicon, erecipe, etext, forge = equipment(item_names[2])
	skills = [l.split("|") for l in lines("skills.txt")]
	quests = [l.split("|") for l in lines("quests.txt")]
	side = groups("side_quests.txt")
	hit = [unit_frames(w, h, -1 if i < 4 else 1) for i, (w, h) in enumerate(T.SPRITE_SIZES)]
	boxes = [[[0, 0, w, h]] for w, h in T.SPRITE_SIZES]
	ui = [parts(T.UI_FRAMES.get(i, []), T.UI_MODULES) for i in range(T.UI_FRAME_COUNT)]

	field = field_module()
	seg = field.segments() if field else {0: b"\0\0", 1: b"\0\0", 2: b"\0\0"}
	seg[3] = segment(("short[][][][]", hit[:4]))
	seg[4] = segment(
		("short[][][]", [parts(f, T.MAGIC_MODULES) for f in T.MAGIC_FRAMES]),
		("short[][]", [[T.SKILL_ANIM_SINGLE, T.SKILL_ANIM_ALL, T.SKILL_ANIM_ALLY, T.SKILL_ANIM_ALLY][t] for t in SKILL_TYPES]),
		("String[]", [s[0] for s in skills]),
		("short[][]", [[c + 3 * l for l in range(6)] for c in T.SKILL_COST]),
		("short[][]", [[b + s * l for l in range(6)] for b, s in T.SKILL_POWER]),
		("String[][]", [s[1:] for s in skills]))
	seg[5] = segment(
		("short[][][]", boxes),                                    # unitModules
		("int[][]", ustats),                                       # unitStats
		("String[][]", item_names),                                # itemNames
		("byte[]", eicon),                                         # equipIconIndex
		("short[][]", estats),                                     # equipStats
		("byte[][][]", erecipe),                                   # recipes
		("short[][]", T.FISH_X),                                   # fishPositions
		("int[][]", [T.ITEM_PRICES, T.MATERIAL_PRICES, eprice]),   # costTable (prices)
		("String[]", lines("tips.txt")),                           # loadingTips
		("String[][]", item_texts + [etext]),                      # itemDescs
		("byte[][]", drops),                                       # dropTable
		("short[]", sprite),                                       # spriteIds
		("short[]", [0] * 117),                                    # animSetIds
		("short[]", []),                                           # (read and dropped)
		("byte[][][]", [T.ANIM_SET]),                              # animSets
		("byte[][][]", [[[eicon[e] for e in row] for row in kind] for kind in forge]),  # forgeIconIndex
		("byte[][][]", forge))                                     # forgeLists
	seg[6] = segment(("short[][][][]", hit[4:]))
	seg[7] = segment(
		("short[][][][]", [[parts(f, T.DICE_MODULES) for f in T.DICE_FRAMES],
			[parts(f, T.FISH_MODULES) for f in T.FISH_FRAMES], ui]),   # spriteData
		("String[]", lines("ending.txt")),                         # endingLines
		("short[][][]", uskills),                                  # enemySkills
		("String[]", lines("accessories.txt")),                    # accessoryNames
		("String[]", lines("softkeys.txt")),                       # readSoftKeyLabels
		("byte[]", elevel),                                        # requiredLevels
		("byte[]", list(range(117))),                              # nameIndex
		("String[]", names),                                       # unitNames
		("short[][][]", [T.BATTLE_MODULES, T.CROSS_MODULES]),      # effectPos
		("short[][][][]", [[parts(f, T.BATTLE_MODULES) for f in T.BATTLE_FRAMES],
			[parts(f, T.CROSS_MODULES) for f in T.CROSS_FRAMES]]))  # effectData
	seg[8] = segment(("String[][]", groups("couplets_a.txt")), ("String[][]", groups("couplets_b.txt")))
	seg[9] = segment(
		("String[]", [q[0] for q in quests]),
		("String[]", [q[1] for q in quests]),
		("String[]", [g[0] for g in side]),
		("String[][]", [g[1:] for g in side]))
	return container([seg[i] for i in range(len(seg))])

# ---------------------------------------------------------------- images

def png(w, h, rgb):
	def chunk(t, d):
		return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
	raw = (b"\0" + bytes(rgb) * w) * h
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgb(c):
	return (c >> 16 & 255, c >> 8 & 255, c & 255)


UI = 0x4A3A1E
IMAGES = [  # path, width, height, colour
	("loading.png", 240, 280, 0x1C2A3A),
	("0.png", 36, 22, 0x3C6E3C), ("1.png", 36, 22, 0x6E3C3C),
	("kuang.png", 8, 7, 0x3A2A14),
	("minigame/yuanbao.png", 16, 16, 0xE0B020),
	("shaka.png", 99, 172, UI), ("dayede.png", 8, 13, 0xE0C020), ("cursor.png", 22, 22, 0x806040),
	("nao_0.png", 16, 16, 0xD04040), ("nao_1.png", 16, 16, 0xF0A0A0),
	("num.png", 88, 10, 0x202020),
	("red.png", 100, 13, 0xD02020), ("green.png", 100, 13, 0x20A020),
	("bule.png", 100, 13, 0x2040D0), ("yellow.png", 100, 13, 0xE0C020),
	("levelup.png", 80, 20, 0x6A5A30),
	("finger.png", 16, 16, 0xF0F0F0),
	("baoji.png", 24, 12, 0xE04020),
	("magic.png",) + sheet_size(T.MAGIC_MODULES) + (0x60A0F0,),
	("battle.png",) + sheet_size(T.BATTLE_MODULES) + (0x705030,),
	("battle1.png",) + sheet_size(T.CROSS_MODULES) + (0xC0A060,),
	("minigame/0.png",) + sheet_size(T.DICE_MODULES) + (0x5A3A1A,),
	("minigame/1.png",) + sheet_size(T.FISH_MODULES) + (0x3A5A7A,),
	("minigame/flash.png", 6, 24, 0xF0F060),
	("minigame/diaoyu_0.png", 20, 12, 0x5080A0), ("minigame/diaoyu_1.png", 20, 12, 0xA08050),
	("guqin.png", 24, 24, 0x7A4A2A), ("juyaogu.png", 24, 24, 0x8A2A2A),
	("map/0.png", 164, 154, 0x6A8A5A),
] + [("map/%d.png" % i, 164, 154, 0x8A8A6A) for i in (1, 2, 3)] \
	+ [("loading/%d.png" % i, 24, 24, 0x30A0C0) for i in range(4)] \
	+ [("jiantou/jian_%d.png" % i, 12, 12, (0xC0C0C0, 0xF0F0F0, 0xC0C0C0)[i]) for i in range(3)] \
	+ [("donghua/%d.png" % i,) + ((240, 320) if i == 0 else (240, 60) if i == 1 else (60, 40) if i == 5
		else (8, 8) if i in (9, 10) else (40, 60) if i < 9 else (48, 48)) + (0xF0E8D8 if i == 0 else 0xB08870,) for i in range(24)] \
	+ [("menu/%d.png" % i,) + ((20, 20) if i == 6 else (40, 16) if i in (7, 8) else (204, 60) if i == 10
		else (22, 22) if i in (5, 11) else (18, 18))  # entries smaller than the cursor (5) so it shows
		+ ((0x808080 if i == 9 else 0xF0D040 if i in (5, 6) else 0x404040 if i == 8 else 0x8A3A2A),) for i in range(13)] \
	+ [("item/%d_%d.png" % (k, j), 16, 16, (0x40A040, 0x8080A0)[k]) for k in (0, 1) for j in range(20)] \
	+ [("buff/%d.png" % i, 14, 14, 0x9040A0) for i in range(6)] \
	+ [("zhuangbei/%d.png" % i, 20, 20, 0x705840) for i in range(14)] \
	+ [("mon/%d.png" % i, w, h, 0x406080 if i < 4 else 0x804040) for i, (w, h) in enumerate(T.SPRITE_SIZES)] \
	+ [("bj/%s%d.png" % (p, b), w, h, c) for b in range(10)
		for p, w, h, c in (("", 240, 80, 0x4A6A8A), ("_", 40, 147, 0x5A7A4A), ("__", 120, 70, 0x6A5A3A))]

# ---------------------------------------------------------------- sounds

def midi(program, notes, tempo=500000):
	"""Format 0 MIDI: one channel, notes = [(key, ticks)] at 96 ticks a beat."""
	ev = b"\0\xff\x51\x03" + tempo.to_bytes(3, "big") + bytes([0, 0xC0, program])
	for key, ticks in notes:
		ev += bytes([0, 0x90, key, 80]) + vlq(ticks) + bytes([0x80, key, 64])
	ev += b"\0\xff\x2f\0"
	return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


def vlq(n):
	out = [n & 127]
	while n > 127:
		n >>= 7
		out.insert(0, n & 127 | 128)
	return bytes(out)


SOUNDS = {  # track 1..8 (SoundPlayer trackNames): program, notes
	"open": (0, [(60, 96), (64, 96), (67, 96), (72, 192)]),
	"end": (0, [(72, 96), (67, 96), (64, 96), (60, 192)]),
	"difu": (19, [(48, 192), (51, 192), (55, 192), (53, 192)]),
	"xiandao": (73, [(72, 96), (74, 96), (76, 96), (79, 192)]),
	"donghu": (24, [(62, 96), (64, 96), (66, 96), (69, 192)]),
	"sishui": (107, [(57, 96), (60, 96), (62, 96), (64, 192)]),
	"xinghua": (73, [(67, 96), (69, 96), (72, 96), (74, 192)]),
	"fighting": (30, [(52, 48), (52, 48), (55, 48), (57, 96), (52, 96)]),
}

# ---------------------------------------------------------------- write

def write(path, data):
	path = os.path.join(RES, path)
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, "wb") as f:
		f.write(data)


def main():
	write("2.dat", data2())
	write("logo.dat", container([png(120, 48, rgb(0x8A2A2A))]))
	field = field_module()
	if field:
		write("pic.dat", container(field.pic_segments()))
	for path, w, h, c in IMAGES:
		write(path, png(w, h, rgb(c)))
	for name, (program, notes) in SOUNDS.items():
		write("sound/%s.mid" % name, midi(program, notes))


if __name__ == "__main__":
	main()
