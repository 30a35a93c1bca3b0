# Plain numeric sources for the 2.dat tables (texts are in data/text/).
# Ids and the meaning of each column: shared/design/DATA.md sections 2 and 4.

# ---------------------------------------------------------------- units 0..116

PARTY = [  # level-1 rows of unitStats: hp, maxHp, mp, maxMp, atk, def, -, -, level, element, exp, gold, speed
	[25, 25, 66, 66, 8, 10, 0, 0, 1, 4, 0, 0, 10],  # 0 杨于畏 (fan, earth)
	[25, 25, 44, 44, 10, 4, 0, 0, 1, 3, 0, 0, 9],   # 1 王靖之 (blade, fire)
	[25, 25, 88, 88, 6, 3, 0, 0, 1, 2, 0, 0, 11],   # 2 连锁 (ribbon, water)
	[25, 25, 66, 66, 7, 4, 0, 0, 1, 0, 0, 0, 12],   # 3 媚娘 (claw, metal)
]
PARTY_NAMES = ["杨于畏", "王靖之", "连锁", "媚娘"]

# enemy names: base kind (u - 4) % 16, prefix by (u - 4) // 16
KINDS = ["山魈", "狐妖", "树精", "蛇妖", "蝠妖", "狼妖", "僵尸", "骷髅",
	"鬼火", "蛛精", "画皮", "夜叉", "石怪", "水鬼", "猫妖", "罗刹"]
PREFIXES = ["", "黑", "赤", "青", "白", "紫", "金", "千年"]

# encounter rows (GameState spawnTable, one per map): a unit's level comes from the maps it is met on
SPAWN_TABLE = [
	[9, 110], [71], [101, 10, 81], [111, 82, 64], [63, 35, 112], [70, 11, 83],
	[47, 65, 102], [51, 71, 36], [13, 77, 53], [14, 77, 54], [43, 48, 78],
	[49, 56, 19], [103, 73, 37], [104, 18, 37], [105, 19, 58], [58, 79, 38], [45, 4, 29],
	[27, 99, 42], [85, 15, 55], [86, 66, 55], [86, 50, 57],
	[71], [71], [71], [71], [71], [71],
	[12, 31, 16],
	[32, 17, 72], [24, 59, 33], [60, 52, 87], [92, 25, 60], [113, 6, 61],
	[20], [75, 73], [21], [62], [39],
	[50, 67, 44], [26, 95, 84], [88, 93, 96], [7, 74, 89],
	[40, 76, 106, 115], [76, 106, 115], [90, 98, 116], [97, 40],
	[41, 98, 94], [8, 114, 100, 109, 108, 91], [8, 114, 100, 109, 108, 91], [100, 109, 108, 91],
	[108, 109, 91, 109], [71], [71], [71], [71], [71], [71], [71], [22, 68, 107, 41], [22, 68, 107, 41],
	[71], [22, 68, 107, 41], [22, 68, 107, 41], [23, 80, 5, 30, 46, 69, 28], [23, 80, 5, 30, 46, 69, 28],
	[23, 80, 5, 30, 46, 69, 28], [23, 80, 5, 30, 46, 69, 28], [23, 80, 5, 30, 46, 69, 28],
	[23, 80, 5, 30, 46, 69, 28], [23, 80, 5, 30, 46, 69, 28], [23, 80, 5, 30, 46, 69, 28],
	[71], [71], [71], [71], [71], [71], [71], [71], [71],
]
# level of the enemies met on each map (maps without encounters: 0)
MAP_LEVEL = [
	1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 8, 9, 10, 11, 12, 12, 13,
	14, 0, 0, 0, 0, 0, 0, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 16, 20,
	21, 22, 23, 24, 25, 26, 26, 27, 28, 29, 30, 0, 0, 0, 0, 0, 0, 0, 20, 21,
	0, 22, 22, 28, 28, 28, 28, 28, 28, 28, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0,
]
BOSSES = {34: 18}  # units met on no map (scripted battles): level; triple hp

# enemy rows of unitStats by level L
def enemy_stats(level, element, boss):
	hp = (level * level + 10 * level + 15) * (3 if boss else 1)
	exp = (105 + 10 * (level - 1) ** 2 + 30 * (level - 1)) // 6
	return [hp, hp, 10 * level, 10 * level, 10 * level, 4 * level - 1, 0, 0,
		level, element, exp * (2 if boss else 1), 5 + 3 * level, 6 + 3 * level]

# battle sprites: ids 0-3 party (2.dat segment 3), 4-19 enemies by kind (segment 6); size w, h of /mon/{id}.png
SPRITE_SIZES = [(24, 40)] * 4 + [
	(32, 32), (36, 40), (40, 36), (28, 44), (48, 40), (40, 48), (32, 48), (44, 44),
	(32, 32), (36, 40), (40, 36), (28, 44), (48, 40), (40, 48), (32, 48), (44, 44)]

# one animation set (animSets) for every unit: poses idle, attack, cast, hit, down -> sprite frames
ANIM_SET = [[0, 0, 1, 1], [2, 3, 3, 2], [4, 4, 4, 4], [5, 5, 0], [6]]

# enemy skills (enemySkills) by element, damage skills only
ELEMENT_SKILLS = [[0, 3, 1], [5, 6], [8, 10], [15, 13, 12], [19, 18, 20]]

# ---------------------------------------------------------------- items, materials

ITEM_PRICES = [20, 60, 150, 500, 30, 80, 200, 600, 300, 800, 400, 30, 1000, 1000, 200, 500, 800, 100, 100, 100]
MATERIAL_PRICES = [20, 40, 80, 150, 60, 50, 30, 120, 100, 30, 50, 90, 200, 300, 250, 400, 600, 500, 800, 1200]

# ---------------------------------------------------------------- equipment 0..61

# weapons: 9 per member (0-8, 9-17, 18-26, 27-35), tier 8 = SMS weapon
WEAPON_ATK = [10, 25, 45, 70, 100, 135, 175, 220]
WEAPON_RATE = [10, 11, 8, 9]          # tenths, per member
SMS_ATK = [540, 650, 390, 460]         # 龙凤扇, 龙吟刀, 九天仙绫, 羿日灵刃
WEAPON_LEVEL = [1, 4, 8, 12, 16, 20, 25, 28]
WEAPON_PRICE = [100, 300, 700, 1300, 2100, 3200, 4600, 6300]
# clothes 36-40 (men) 41-45 (women), shoes 46-50 / 51-55: 5 tiers
CLOTHES_DEF = [6, 14, 24, 36, 50]
SHOES_DEF = [4, 9, 16, 24, 34]
ARMOUR_LEVEL = [1, 6, 12, 18, 24]
CLOTHES_PRICE = [80, 250, 600, 1100, 1800]
SHOES_PRICE = [60, 200, 480, 900, 1500]
# accessories 56-61: +maxHp, +maxMp, level, price
ACCESSORIES = [[100, 0, 10, 1500], [0, 0, 15, 2000], [0, 80, 10, 1500], [0, 0, 20, 3000], [150, 50, 25, 4000], [50, 0, 5, 800]]
# /zhuangbei/ icon of each slot kind (GameState slotIcons: 0-3 weapons, 4/5 clothes, 6/7 shoes, 10 empty accessory)
ACCESSORY_ICONS = [8, 9, 11, 12, 13, 10]

# forge recipes: weapon tier t needs stone WEAPON_STONE[t] and gold thread 8 (+ 妖丹 17 from tier 5)
WEAPON_STONE = [9, 10, 11, 12, 13, 14, 15, 16]
CLOTHES_CLOTH = [0, 1, 2, 3, 5]
SHOES_CLOTH = [1, 4, 7, 7, 4]

# ---------------------------------------------------------------- skills 0..21

# MP cost at level 1 (+3 a level) and power at level 1 (+step a level)
SKILL_COST = [6, 8, 8, 12, 8, 6, 10, 8, 6, 15, 12, 15, 8, 12, 10, 6, 14, 10, 12, 8, 14, 8]
SKILL_POWER = [  # (base, step)
	(10, 8), (8, 6), (8, 6), (8, 6), (8, 6), (8, 6), (8, 6), (3, 1), (10, 8), (3, 1), (8, 6),
	(2, 1), (8, 6), (8, 6), (10, 5), (12, 9), (10, 7), (10, 5), (8, 6), (8, 6), (10, 7), (8, 6)]
# magic frames played by each skill (animTable); frames: shadow frames below
SKILL_ANIM_SINGLE = [0, 1, 2, 1, 0]
SKILL_ANIM_ALL = [4, 3, 3, 4]
SKILL_ANIM_ALLY = [5, 5, 0, 1]

# ---------------------------------------------------------------- fishing

FISH_X = [[10, 30, 50, 70, 90, 110, 130, 140], [20, 40, 60, 80, 100, 120, 140, 150]]

# ---------------------------------------------------------------- sprite sheets
# Frames are lists of parts; in make.py a part is ("m", module, dx, dy, transform) or a rect
# ("box", x, y, w, h) / ("bar", x, y, w, h) that make.py cuts into tiles of the sheet's modules.

# UI sheet: modules are GameState.spriteModules[2] (literal in the code); frames spriteData[2]
UI_MODULES = [[0, 0, 8, 45], [8, 0, 65, 9], [6, 82, 55, 37], [61, 78, 35, 39], [9, 82, 50, 27], [89, 0, 10, 28],
	[60, 147, 33, 20], [77, 64, 13, 13], [62, 64, 13, 13], [53, 119, 42, 23], [25, 157, 11, 12], [2, 68, 4, 104],
	[96, 97, 3, 29], [21, 9, 67, 4], [6, 169, 93, 3], [96, 29, 3, 97], [64, 13, 24, 24], [29, 119, 22, 22],
	[7, 119, 22, 22], [35, 13, 28, 32], [8, 13, 27, 32], [13, 148, 33, 9], [8, 13, 1, 28], [11, 43, 24, 2],
	[35, 13, 1, 30], [38, 44, 25, 1], [13, 145, 37, 3], [64, 36, 24, 1], [0, 45, 6, 23], [61, 78, 17, 39],
	[9, 84, 50, 33], [64, 41, 1, 21], [8, 9, 9, 4], [7, 142, 6, 22], [13, 142, 84, 3], [61, 78, 35, 20],
	[50, 146, 10, 22], [64, 38, 24, 25], [7, 45, 54, 37], [65, 14, 22, 20]]
# panels are outlines around the area each screen fills (origin = the x, y its caller passes)
ROW = [("bar", -80, -11, 160, 2), ("bar", -80, 8, 160, 2), ("bar", -80, -11, 1, 21), ("bar", 79, -11, 1, 21)]
UI_FRAMES = {
	0: [("box", -115, -155, 232, 315)],                                  # equipment page (120,160)
	1: [("box", -91, -100, 182, 202), ("bar", -88, -80, 176, 3)],        # bag / sell (120,150)
	2: [("box", -69, -60, 140, 162)],                                    # spells (120,150)
	3: [("box", -70, -86, 140, 172)],                                    # skills learned, page list
	4: [("box", -89, -104, 178, 220), ("bar", -86, 4, 172, 3)],          # forge (120,160)
	5: [("box", -32, -84, 62, 76)],                                      # NPC menu (120,200)
	7: [("box", -114, -22, 228, 84)],                                    # party row (120,70+86i)
	12: [("bar", -50, -12, 100, 2), ("bar", -50, 10, 100, 2), ("bar", -50, -12, 1, 24), ("bar", 49, -12, 1, 24)],
	13: [("bar", -84, -11, 168, 2), ("bar", -84, 8, 168, 2), ("bar", -84, -11, 1, 21), ("bar", 83, -11, 1, 21)],
	14: [("box", -86, -126, 172, 158)],                                  # world map (120,160)
	16: [("box", -72, -82, 144, 166)],                                   # couplets (120,160)
	17: ROW,                                                             # help / quest row (120,y+18)
	18: [("box", -92, -102, 184, 196)],                                  # buy (120,160)
	19: [("box", -102, -146, 204, 292), ("bar", -99, -12, 198, 3)],      # help / quests (120,160)
	20: [("box", -116, -156, 232, 312)],                                 # party page (120,160)
	21: [("bar", -97, -11, 194, 2), ("bar", -97, 8, 194, 2), ("bar", -97, -11, 1, 21), ("bar", 96, -11, 1, 21)],
	22: [("box", -79, -74, 156, 148)],                                   # equipment list (120,160)
	23: [("box", -115, -154, 230, 308), ("bar", -112, -122, 224, 3)],    # banner page (120,160)
	24: ROW,                                                             # SMS mall row (120,64+20i)
	25: [("box", -63, -86, 126, 222)],                                   # main / system menu (120,148)
	26: [("box", -70, -118, 150, 166)],                                  # level-up (115,200)
}
UI_FRAME_COUNT = 27

# dice sheet /minigame/0.png: modules GameState.spriteModules[0]; frames 0-2 cup shaking, 9 cup lifted, 3-8 dice total
DICE_MODULES = [[0, 46, 112, 7], [106, 18, 6, 18], [103, 0, 9, 18], [106, 36, 2, 10], [87, 32, 19, 14], [87, 16, 16, 16],
	[87, 0, 16, 16], [77, 0, 10, 34], [82, 42, 5, 4], [83, 35, 4, 3], [77, 34, 6, 6], [77, 42, 4, 4], [67, 0, 10, 46],
	[21, 0, 46, 45], [0, 0, 21, 23], [0, 23, 21, 23]]
DICE_TABLE = [("m", 0, -56, 46, 0), ("m", 12, -66, -50, 0), ("m", 12, 56, -50, 0)]
DICE_FRAMES = [DICE_TABLE + [("m", 13, -23 + dx, -48, 0)] for dx in (0, -3, 3)] \
	+ [[("m", 5, -20, -20, 0), ("m", 6, 4, -20, 0)] + [("m", 11, -20 + 6 * i, 2, 0) for i in range(t)] for t in range(3, 9)] \
	+ [DICE_TABLE + [("m", 13, -23, -62, 0)]]

# fishing sheet /minigame/1.png: modules GameState.spriteModules[1]; frame 0 the fish track, 1-4 the float
FISH_MODULES = [[0, 0, 10, 19], [0, 19, 13, 21], [13, 0, 6, 40], [19, 0, 6, 40], [25, 0, 13, 11], [25, 11, 15, 11],
	[25, 22, 15, 12], [0, 41, 40, 3], [40, 0, 30, 9], [40, 9, 30, 9], [40, 18, 30, 9], [40, 27, 30, 9], [40, 36, 30, 9]]
FISH_FRAMES = [
	[("bar", -90, -102, 180, 33), ("m", 2, -94, -105, 0), ("m", 3, 88, -105, 0)],  # opaque: redrawn under the moving marker
	[("m", 4, -6, -11, 0)], [("m", 5, -7, -10, 0)], [("m", 6, -7, -12, 0)], [("m", 8, -15, -4, 0), ("m", 4, -6, -11, 0)]]

# /battle.png (effectPos[0], effectData[0]): frame 0 the battle frame, 1-21 the marker of frameMap
BATTLE_MODULES = [[0, 0, 80, 4], [0, 4, 4, 40], [4, 4, 16, 16], [20, 4, 24, 24], [44, 4, 32, 32]]
BATTLE_FRAMES = [[("bar", -120, 114, 240, 4), ("bar", -120, 114, 4, 46), ("bar", 116, 114, 4, 46)]] \
	+ [[("m", 2 + k % 3, 90 - (8, 12, 16)[k % 3], -118, 0)] for k in range(1, 22)]
# /battle1.png (effectPos[1], effectData[1]): command cross; 0-5 opening, 6-10 one button lit (centre, right, left, up, down)
CROSS_MODULES = [[0, 0, 24, 24], [24, 0, 28, 28], [52, 0, 8, 8], [52, 8, 16, 16]]
CROSS_AT = [(0, 0), (1, 0), (-1, 0), (0, -1), (0, 1)]
def _cross(module, size, dist):
	return [("m", module, 28 * dist * x // 4 - size // 2, 30 + 28 * dist * y // 4 - size // 2, 0) for x, y in CROSS_AT]
CROSS_FRAMES = [[("m", 2, -4, 26, 0)], _cross(0, 24, 4), _cross(0, 24, 4), _cross(0, 24, 3), _cross(3, 16, 2), [("m", 3, -8, 22, 0)]] \
	+ [_cross(0, 24, 4) + [("m", 1, 28 * x - 14, 30 + 28 * y - 14, 0)] for x, y in CROSS_AT]

# /magic.png: modules (magicModules, read by no code yet: 2.dat segment 10) and frames (magicFrames), origin = target's feet
MAGIC_MODULES = [[0, 0, 16, 16], [16, 0, 24, 24], [40, 0, 32, 32], [72, 0, 24, 48], [0, 32, 40, 16]]  # = GameState.magicModules
MAGIC_FRAMES = [[("m", 0, -8, -28, 0)], [("m", 1, -12, -32, 0)], [("m", 2, -16, -36, 0)], [("m", 3, -12, -48, 0)],
	[("m", 4, -20, -16, 0)], [("m", 0, -20, -30, 0), ("m", 0, 4, -30, 0), ("m", 0, -8, -44, 0)]]
