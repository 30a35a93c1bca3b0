"""Field data for GameRoot: 2.dat segments 0-2 and the pic.dat sheets (imported by data/make.py).

segments() -> {0: tile maps, 1: events, 2: tables}, each starting with its 2 skipped bytes.
  2: worldRegions byte[], bgIds byte[], mapInfo byte[][] ({width, height, homeMap, areaIndex,
     spawnTable row or -1, encounter percent per step} per map), sheets byte[] (pic.dat ids of the
     icon sheet, then of portraits 0..4), modules short[][][] and frames short[][][][] per unit id,
     start byte[] {map, x, y}.
  0: short[] offset per map (0 = none), then per map two MapDecoder blocks: ground, objects.
  1: short[] offset per map (0 = none), then per map: events short[] (8 per event: x, y, look,
     kind, a, b, c, text), switch cells short[] (x, y pairs), texts String[].
  Event kinds (GameRoot.act): 0 talk, 1 exit to map a at (b, c), 2 service page a, 3 fight
  (a enemies, ids b, c), 4 reward (item a, count b), 5 SMS chapter a, 6 ending, 7 roster slot a
  joins, 8 main quests a and side quest b at stage c.
pic_segments() -> PNG sheets: 0 tiles, 1 icons (event looks), 2..6 portraits 0..4.
"""
import struct
import zlib

MAPS = 82
W = 16  # tile size

# ---------------------------------------------------------------- encoding (BaseCanvas parsers)

def b_(v):
	return struct.pack(">b", v)


def arr(kind, value):
	"""kind: byte, short or String, with one [] per array level."""
	if kind.endswith("[]"):
		return struct.pack(">H", len(value)) + b"".join(arr(kind[:-2], v) for v in value)
	if kind == "byte":
		return b_(value)
	if kind == "short":
		return struct.pack(">h", value)
	s = value.encode("utf-8")
	return struct.pack(">H", len(s)) + s

# ---------------------------------------------------------------- tiles

# tile sheet cells: (colour, aux 0 passable / 1 blocked)
TILES = [(0x58A040, 0), (0xC8B078, 0), (0xA07040, 0), (0x3070D0, 1),   # grass road floor water
	(0x505050, 1), (0x1E5A1E, 1), (0x909090, 1), (0xA03030, 1)]         # wall tree rock roof
GROUND = {".": 0, "=": 1, "_": 2, "~": 3}
OBJECT = {"#": 4, "T": 5, "o": 6, "^": 7}


def layer(cells, width, height):
	"""One MapDecoder block; cells[y][x] = sheet cell or -1. Tiles in x units of the sheet."""
	used = sorted({c for row in cells for c in row if c >= 0})
	out = bytes([0, 0, width, height, 0, 0, len(used)])
	if not used:
		return out
	out += bytes(TILES[c][1] for c in used) + bytes(len(used)) + bytes(used) + bytes(len(used))
	return out + b"".join(b_(used.index(c) if c >= 0 else -1) for row in cells for c in row)


def tile_map(rows, floor):
	"""rows of text: GROUND chars, OBJECT chars (on the floor cell), anything else = floor."""
	h, w = len(rows), len(rows[0])
	assert all(len(r) == w for r in rows), rows
	ground = [[GROUND.get(ch, floor) for ch in r] for r in rows]
	objects = [[OBJECT.get(ch, -1) for ch in r] for r in rows]
	return w, h, layer(ground, w, h) + layer(objects, w, h)

# ---------------------------------------------------------------- maps (ids = mapNames order)

TOWN, INN, FOREST, PATH = 22, 54, 5, 6   # 泗水镇南, 客栈, 南郊树林, 杏花小路

TOWN_ROWS = [
	"TTTTTTTTTTTTTTTTTTTT",
	"T..................T",
	"T.^^^^..^^^^..^^^^.T",
	"T.####..####..####.T",
	"T..................T",
	"T==================T",
	"T..................T",
	"T.^^^^..^^^^..^^^^.T",
	"T.####..####..####.T",
	"T..................T",
	"T==================T",
	"T..................T",
	"T..~~~~......^^^^..T",
	"T..~~~~......##=#..T",
	"T..~~~~............T",
	"T..................T",
	"T==================T",
	"T..................T",
	"T..................T",
	"T..................T",
	"T.........=........T",
	"T........==........T",
	"T........==........T",
	"TTTTTTTTT==TTTTTTTTT"]

INN_ROWS = ["###############"] + ["#_____________#"] * 3 + ["#__##_____##__#"] \
	+ ["#_____________#"] * 14 + ["#######=#######"]

FOREST_ROWS = [
	"TTTTTTTTTTT==TTTTTTTTTTT",
	"T..........==..........T",
	"T..TT......==.....TT...T",
	"T..TT......==.....TT...T",
	"T..........==..........T",
	"T..........==..........T",
	"T..........==..........T",
	"T..TTT.....==....TTT...T",
	"T..........==..........T",
	"T..........==..........T",
	"T~~~.......==..........T",
	"T~~~.......=============",
	"T~~~.......==..........T",
	"T..........==..........T",
	"T...TT.....==.....TT...T",
	"T...TT.....==.....TT...T",
	"T..........==..........T",
	"T..........==..........T",
	"T..........==..........T",
	"T..........==..........T",
	"T..........==..........T",
	"Tooooooooooo.ooooooooooT",
	"T......................T",
	"TTTTTTTTTTTTTTTTTTTTTTTT"]

PATH_ROWS = [
	"TTTTTTTTTTTTTTTTTTTT",
	"T................o.T",
	"T................o.T",
	"T................o.T",
	"T................ooT",
	"T..................T",
	"T...TT.............T",
	"T...TT.............T",
	"T..................T",
	"T..................T",
	"===============....T",
	"T..................T",
	"T..................T",
	"T.........TT.......T",
	"T.........TT.......T",
	"T..................T",
	"T..................T",
	"T..................T",
	"T..................T",
	"TTTTTTTTTTTTTTTTTTTT"]


def ev(x, y, look, kind, a=0, b=0, c=0, text=-1):
	return [x, y, look, kind, a, b, c, text]


def exit_(x, y, m, tx, ty):
	return ev(x, y, -1, 1, m, tx, ty)


# map -> rows, floor, (homeMap, areaIndex, spawn row, percent), world region, events, switches, texts
MAPDEFS = {
	TOWN: (TOWN_ROWS, 0, (TOWN, 0, -1, 0), 1, [
		exit_(9, 23, FOREST, 11, 1), exit_(10, 23, FOREST, 12, 1), exit_(15, 13, INN, 7, 18),
		ev(3, 4, 7, 2, 0, text=0), ev(9, 4, 9, 2, 1, text=1), ev(15, 4, 2, 2, 2, text=2),
		ev(3, 9, 3, 2, 3, text=3), ev(9, 9, 4, 2, 4, text=4), ev(15, 9, 5, 2, 5, text=5),
		ev(7, 13, 8, 2, 8, text=6), ev(10, 18, 10, 2, 9, text=7), ev(4, 18, 11, 2, 7, text=8),
		ev(14, 18, 12, 0, text=9), ev(6, 20, 6, 8, 1, 0, 1, text=10)], [], [
		"药铺掌柜：客官，小店的药材都是上好的货色，看看吧。",
		"布庄老板：新到的布料，客官挑挑？",
		"石料商人：打造兵器，好石料可少不了。",
		"杂货商人：奇珍异宝，应有尽有。",
		"铁匠：想打造兵器吗？材料备齐了就行。",
		"裁缝：衣裙鞋履，我样样都能做。",
		"渔翁：来钓钓鱼吧，一次一百两。",
		"书生：对对联，赢大奖！",
		"赌客：买大买小，买定离手！",
		"老者：泗水镇南面是南郊树林，林中常有妖物出没，千万小心。累了就去镇上的客栈歇歇脚，"
		"那里还能存储记录。穿过树林往东便是杏花小路，听说有位隐士住在那里。"
		"按左软键打开人物菜单，按右软键打开系统菜单。",
		"捕快：最近南郊树林里妖物作乱，你去看看吧。"]),
	INN: (INN_ROWS, 2, (TOWN, 0, -1, 0), -1, [
		exit_(7, 19, TOWN, 15, 14), ev(4, 2, 13, 2, 10, text=0), ev(10, 2, 14, 2, 6, text=1)], [], [
		"店小二：客官住店吗？五百两就能回复全部体力。",
		"掌柜：要存储记录吗？"]),
	FOREST: (FOREST_ROWS, 0, (FOREST, 1, 1, 12), 3, [
		exit_(11, 0, TOWN, 9, 22), exit_(12, 0, TOWN, 10, 22), exit_(23, 11, PATH, 1, 10),
		ev(5, 5, 15, 4, 40, 5, text=0), ev(18, 6, 1, 3, 1, 71, 0, text=1), ev(13, 8, 12, 0, text=2),
		ev(6, 16, 5, 7, 1, text=3), ev(3, 20, 14, 5, 4, text=4), ev(20, 20, 15, 4, 0, 3, text=5),
		ev(12, 21, 11, 5, 6, text=6)], [], [   # event 9: the full-version guard (GameRoot doneEvents[5] bit 9)
		"发现了一个宝箱。",
		"妖怪：哪里来的小子，找死！",
		"路人：林中妖物很多，走路小心。",
		"少女：我也要去，带上我吧！",
		"仙人：想突破等级上限吗？",
		"发现了一些药材。",
		"守卫：前方道路须开启正版验证方可通行。"]),
	PATH: (PATH_ROWS, 0, (PATH, 1, 0, 8), 6, [
		exit_(0, 10, FOREST, 22, 11), ev(18, 1, 14, 6, text=0)],   # behind switch 4, which the full version clears
		[17, 1, 17, 2, 17, 3, 17, 4, 18, 4], [
		"隐士：你终于来了。妖魔已除，天下太平，这段旅程到此结束了。"]),
}

assert MAPDEFS[FOREST][4][9][3] == 5  # GameState's full-version purchase sets GameRoot doneEvents[5] bit 9

START = [TOWN, 9, 19]


def _offsets_and_blocks(blocks):
	head = 2 + 2 + 2 * MAPS
	offsets, body = [0] * MAPS, b""
	for m in sorted(blocks):
		offsets[m] = head + len(body)
		body += blocks[m]
	return b"\0\0" + arr("short[]", offsets) + body


def segments():
	sizes, maps, events = {}, {}, {}
	for m, (rows, floor, info, region, evs, switches, texts) in MAPDEFS.items():
		w, h, blocks = tile_map(rows, floor)
		sizes[m] = [w, h] + list(info)
		maps[m] = blocks
		events[m] = arr("short[]", [v for e in evs for v in e]) + arr("short[]", switches) \
			+ arr("String[]", texts)
	links = [MAPDEFS[m][3] if m in MAPDEFS else -2 for m in range(MAPS)]
	modules = [[[0, 0, 50, 60]] + [[50 + W * f, 0, W, W] for f in range(4)] for _ in range(4)]
	frames = [[[[1 + f, 0, 0, 0]] for f in range(4)] + [[[1, 0, 0, 0]]] * 2 + [[[0, 0, -60, 0]]]
		for _ in range(4)]
	tables = b"\0\0" + arr("byte[]", links) + arr("byte[]", [0, 1]) \
		+ arr("byte[][]", [sizes.get(m, []) for m in range(MAPS)]) + arr("byte[]", [1, 2, 3, 4, 5, 6]) \
		+ arr("short[][][]", modules) + arr("short[][][][]", frames) + arr("byte[]", START)
	return {0: _offsets_and_blocks(maps), 1: _offsets_and_blocks(events), 2: tables}

# ---------------------------------------------------------------- PNG sheets

def png(width, height, colour_at):
	raw = b"".join(b"\0" + b"".join(struct.pack(">I", colour_at(x, y))[1:] for x in range(width))
		for y in range(height))

	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) \
		+ chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


ICONS = [0xE04040, 0x202020, 0x8080FF, 0xC0C040, 0x604020, 0xFF80C0, 0xFFFFFF, 0x40C040,
	0x4080C0, 0xC06020, 0x808080, 0x2040A0, 0xA040A0, 0xFFC080, 0x40C0C0, 0xD0A000]
PARTY = [0xE0E0FF, 0xFFD040, 0xFF80C0, 0x80FFFF, 0xFFA060]


def shade(c, f):
	return ((int((c >> 16 & 255) * f) << 16) | (int((c >> 8 & 255) * f) << 8) | int((c & 255) * f))


def portrait(c):
	# 50x60 portrait at (0, 0), field frames down/up/left/right at (50 + 16f, 0)
	def at(x, y):
		if x < 50:
			return c
		return shade(c, (1.0, 0.8, 0.9, 0.7)[(x - 50) // W]) if y < W else 0
	return png(50 + 4 * W, 60, at)


def pic_segments():
	return [png(W * len(TILES), W, lambda x, y: TILES[x // W][0]),
		png(W * len(ICONS), W, lambda x, y: ICONS[x // W])] + [portrait(c) for c in PARTY]
