#!/usr/bin/env python3
"""gen_art.py OUTDIR: writes the game's art, sound and level resources (plain placeholder art drawn
here): fonts 3 (UI), 4 (title), 5 (comic); sprites 200-215, 217, 300-305, 500-505, 700-713,
1000-1017 and bundle 2000 (entry 2001); PNGs 1, 2 (splashes), 600 (story art), zone0-5.png; level
bundles 3000 (3001-3036) and 5000 (5001-5072); 1.mid-29.mid. Formats follow the game's readers:
GameEngine.openResource/loadImageSheetPart/readPalette, BitmapFont.load, Sprite.load and
GameController.loadLevelData. Standard library only."""
import os, struct, sys, zlib

OUT = sys.argv[1]


def put(name, data):
	with open(os.path.join(OUT, name), 'wb') as f:
		f.write(data)


class Img:
	"""w x h palette-index pixels, 0 = transparent."""
	def __init__(s, w, h, c=0):
		s.w, s.h, s.p = w, h, bytearray([c]) * (w * h)

	def rect(s, x, y, w, h, c):
		x0, x1 = max(x, 0), min(x + w, s.w)
		for j in range(max(y, 0), min(y + h, s.h)):
			if x1 > x0:
				s.p[j * s.w + x0:j * s.w + x1] = bytes([c]) * (x1 - x0)

	def box(s, x, y, w, h, fill, edge=1, round=False):
		"""Filled rectangle with a 1-px border, optionally with cut corners."""
		s.rect(x, y, w, h, edge)
		s.rect(x + 1, y + 1, w - 2, h - 2, fill)
		if round and w > 4 and h > 4:
			for cx, cy, dx, dy in ((x, y, 1, 1), (x + w - 1, y, -1, 1), (x, y + h - 1, 1, -1), (x + w - 1, y + h - 1, -1, -1)):
				s.rect(cx, cy, 1, 1, 0)
				s.rect(cx + dx, cy + dy, 1, 1, edge)

	def rows(s):
		return [bytes(s.p[j * s.w:(j + 1) * s.w]) for j in range(s.h)]


# ---------------------------------------------------------------- fonts
# 5x7 glyphs: glyph char, then one base-32 digit per row (bit 4 = left column); an 8th digit is a
# row below the baseline. Glyphs are trimmed to their used columns (proportional font).
GLYPHS = r"""AEHHVHHH BUHHUHHU CEHGGGHE DUHHHHHU EVGGUGGV FVGGUGGG GEHGNHHF HHHHVHHH IS88888S J72222IC
KHIKOKIH LGGGGGGV MHRLLHHH NHHPLJHH OEHHHHHE PUHHUGGG QEHHHLID RUHHUKIH SFGGE11U TV444444 UHHHHHHE
VHHHHHA4 WHHHLLLA XHHA4AHH YHHA4444 ZV1248GV 0EHJLPHE 18O8888S 2EH1248V 3U11E11U 426AIV22 5VGU11HE
668GUHHE 7V124888 8EHHEHHE 9EHHF12C .000000G ,0000008G :00G000G ;0080008G !GGGGG0G ?EH12404 -000U000
+044V440 'GG00000 "KK00000 (8GGGGG8 )G88888G /11248GG %PP248JJ $4FKE5U4 &CIK8LID #AAVAVAA *0LEVEL0
=00U0U00 <248G842 >G84248G _000000V @EHNLNGE [OGGGGGO ]O88888O \GG84211 ^4AH0000 `G800000 |GGGGGGG
~008L200 ÆFKKVKKN ÇEHGGGHE6 ßCIIKIIK"""
# accented capitals: letter, base letter, accent (g grave, a acute, c circumflex, t tilde, d dots)
ACCENTED = 'ÀAg ÁAa ÂAc ÃAt ÄAd ÈEg ÉEa ÊEc ËEd ÌIg ÍIa ÎIc ÏId ÑNt ÒOg ÓOa ÔOc ÕOt ÖOd ÙUg ÚUa ÛUc ÜUd ÝYa'
ACCENT = {'g': ('#.', '.#'), 'a': ('.#', '#.'), 'c': ('.#.', '#.#'), 't': ('.#.#', '#.#.'), 'd': ('#.#', '...')}


def glyph_table():
	"""char -> list of 10 rows (2 accent rows, 7 body rows, 1 descender row) of '#'/'.'."""
	g = {}
	for tok in GLYPHS.split():
		rows = [format(int(d, 32), '05b').replace('1', '#').replace('0', '.') for d in tok[1:]]
		rows += ['.....'] * (8 - len(rows))
		cols = [i for i in range(5) if any(r[i] == '#' for r in rows)]
		a, b = cols[0], cols[-1] + 1
		g[tok[0]] = ['.' * (b - a)] * 2 + [r[a:b] for r in rows]
	for tok in ACCENTED.split():
		base, acc = g[tok[1]], ACCENT[tok[2]]
		off = (len(base[0]) - len(acc[0])) // 2
		g[tok[0]] = [('.' * off + r).ljust(len(base[0]), '.') for r in acc] + base[2:]
	for c, f in (('¡', '!'), ('¿', '?')):                          # upside-down ! and ?
		g[c] = g[f][:2] + [r[::-1] for r in g[f][8:1:-1]] + g[f][9:]
	return g


GL = glyph_table()


def font(colour, scale, default_w, glyph_h):
	"""BitmapFont.load: s8 defaultWidth, s8 lineSpacing, s8 charSpacing, s16 count, s8 glyphHeight,
	count x u8 code, then a loadImageSheet sheet (s16 colours, RGB, s16 n, n x (u8 w, u8 h, pixels))."""
	codes = sorted(GL, key=ord)
	imgs = []
	for c in codes:
		rows = GL[c]
		m = Img(len(rows[0]) * scale + 1, 10 * scale + 1)
		for y, r in enumerate(rows):                     # shadow (index 2) first, glyph (index 1) on top
			for x, v in enumerate(r):
				if v == '#':
					m.rect(x * scale + 1, y * scale + 1, scale, scale, 2)
		for y, r in enumerate(rows):
			for x, v in enumerate(r):
				if v == '#':
					m.rect(x * scale, y * scale, scale, scale, 1)
		imgs.append(m)
	head = struct.pack('>bbbhb', default_w, 1, 1, len(codes), glyph_h) + bytes(ord(c) for c in codes)
	pal = [(0, 0, 0), colour, (20, 16, 30)]
	return head + struct.pack('>h', 3) + b''.join(bytes(c) for c in pal) + struct.pack('>h', len(imgs)) + \
		b''.join(bytes([m.w, m.h]) + bytes(m.p) for m in imgs)


# ---------------------------------------------------------------- palettes and sprites
HUES = [(200, 60, 50), (230, 140, 40), (225, 200, 60), (70, 160, 70), (60, 150, 205), (80, 85, 195), (165, 75, 170)]


def shade(c, f):
	return tuple(min(255, int(v * f)) for v in c)


def light(c):
	return tuple((v + 255) // 2 for v in c)


def trio(c):
	"""Palette entries 1 (border), 2 (main), 3 (highlight) for main colour c."""
	return [shade(c, 0.45), c, light(c)]


def palette(main, var=None):
	"""Base palette and 6 variants; variant k recolours entries 1-3 (hue shifted, or var[k-1])."""
	base = [(0, 0, 0)] + trio(main) + [(250, 205, 60), (250, 250, 245), (35, 32, 45), (240, 190, 150), (100, 65, 40)]
	base += HUES[:6]                                              # 9..14: fixed colours
	h = HUES.index(main) if main in HUES else -1
	var = var or [HUES[(h + k) % 7] for k in range(1, 7)]
	return base, [list(zip((1, 2, 3), trio(c))) for c in var]


def sprite(mods, frames, anims, main, var=None):
	"""Sprite.load: u8 flags 0, s16 F, F x (u8 P, P x s16 module/dx/dy), s16 A, A x (u8 n, n x s16 id),
	then the sheet: u8 type 2, readPalette block (s8 S, u8 B, u8 0, B x RGB, S-1 x (u8 n, n x
	(u8 index, RGB))), s16 N, N x (u8 w, u8 h, w*h indices); module i = image i."""
	b = struct.pack('>Bh', 0, len(frames))
	for parts in frames:
		b += bytes([len(parts)]) + b''.join(struct.pack('>hhh', *p) for p in parts)
	b += struct.pack('>h', len(anims))
	for a in anims:
		b += bytes([len(a)]) + b''.join(struct.pack('>h', i) for i in a)
	base, vs = palette(main, var)
	b += struct.pack('>BbBB', 2, len(vs) + 1, len(base), 0) + b''.join(bytes(c) for c in base)
	for v in vs:
		b += bytes([len(v)]) + b''.join(bytes((i,) + c) for i, c in v)
	return b + struct.pack('>h', len(mods)) + b''.join(bytes([m.w, m.h]) + bytes(m.p) for m in mods)


def boxart(m, k):
	"""Plain box: border, main fill, highlight row and a small accent mark placed by k."""
	m.box(0, 0, m.w, m.h, 2)
	if m.h > 5:
		m.rect(1, 1, m.w - 2, 1, 3)
	s = max(2, min(m.w, m.h) // 5)
	if m.w > s + 4 and m.h > s + 4:
		m.rect(2 + (k % 4) * (m.w - 4 - s) // 3, 2 + (k // 4 % 3) * (m.h - 4 - s) // 2, s, s, 4)


def hollow(m, k):
	"""Outline frame (selection cursor): 2-px ring, transparent inside; module 1 is 32x32."""
	if k == 1:
		m.__init__(32, 32)
	m.box(0, 0, m.w, m.h, 2)
	m.rect(2, 2, m.w - 4, m.h - 4, 1)
	m.rect(3, 3, m.w - 6, m.h - 6, 0)
	m.rect(2 + k % 2, 0, 3, 1, 3)


def person(m, k, cloth=2):
	"""Standing figure filling the image: head, body, arms, legs; odd k = second pose."""
	w, h, up = m.w, m.h, k % 2
	d = max(5, w * 2 // 5)
	hx = (w - d) // 2
	m.box(hx, 0, d, d, 7, 1, True)
	m.rect(hx + 1, 1, d - 2, max(1, d // 4), 8)                   # hair
	m.rect(hx + d // 3, d // 2, 1, 1, 6)
	m.rect(hx + d - 1 - d // 3, d // 2, 1, 1, 6)
	m.rect(hx + d // 2 - 1, d * 3 // 4, 2, 1, 1)                     # mouth
	bw, bh = max(5, w * 3 // 5), h * 2 // 5
	bx = (w - bw) // 2
	aw = max(2, w // 9)
	m.box(bx - aw, d + 1 - 2 * up, aw + 1, bh - 2, cloth)
	m.box(bx + bw - 1, d + 1, aw + 1, bh - 2, cloth)
	m.box(bx, d, bw, bh, cloth)
	m.rect(bx + 1, d + 1, bw - 2, 1, 3)
	lw, ly = bw // 2 - 1, d + bh - 1
	m.box(bx + 1, ly, lw, h - ly - up, 6, 1)
	m.box(bx + bw - 1 - lw, ly, lw, h - ly - (1 - up), 6, 1)


def bubble(m, k):
	"""701: order bubbles; module 0 single (40x43), 1 pair (40x79), others 26x26 selector bubbles."""
	if k < 2:
		m.__init__(40, 43 + 36 * k)
	m.box(0, 0, m.w, m.h, 2, 1, True)
	m.rect(2, 1, m.w - 4, 1, 5)


# 701 frames: -1/-2 single/pair bubble right of and above the customer's feet; -3/-9 = selector cross
# of five bubbles, then -4..-8 / -10..-14 one bubble each (down, left, centre, right, up);
# -15/-16 one bubble at the centre.
AT = [(0, 28), (-28, 0), (0, 0), (28, 0), (0, -28)]
FR701 = [[(0, 16, -72)], [(1, 16, -107)]]
for mk in (2, 3):
	FR701 += [[(mk, x - 13, y - 13) for x, y in AT]] + [[(mk, x - 13, y - 13)] for x, y in AT]
FR701 += [[(k, -13, -13)] for k in (2, 3)] + [[(k, -13, -13)] for k in range(16, 24)]


PIVOT = {'c': lambda w, h: (-(w // 2), -(h // 2)), 'b': lambda w, h: (-(w // 2), -h), 't': lambda w, h: (0, 0),
	'f': lambda w, h: (-(w // 2), -(h + 4))}


def generic(w, h, main, piv='c', draw=boxart, big=24, var=None, frames=None):
	"""The contract's generic sprite: modules 0..23 (the first `big` are w x h, the rest 12x12; draw
	may resize), frame -(k+1) = module k placed around its pivot, animations 0..11 of 8 frames
	alternating frames -(2a+1) and -(2a+2), 7 palette variants."""
	mods = []
	for k in range(24):
		m = Img(*((w, h) if k < big else (12, 12)))
		draw(m, k)
		mods.append(m)
	frames = frames or [[(k, ) + PIVOT[piv](m.w, m.h)] for k, m in enumerate(mods)]
	anims = [[-(2 * a + 1 + (i & 1)) for i in range(8)] for a in range(12)]
	return sprite(mods, frames, anims, main, var)


def text_art(m, s, c):
	"""Draws string s (font glyphs, body rows only) centred in m with colour c."""
	ws = [len(GL[ch][0]) for ch in s]
	x = (m.w - sum(ws) - len(s) + 1) // 2
	for ch, gw in zip(s, ws):
		for y, r in enumerate(GL[ch][2:9]):
			for i, v in enumerate(r):
				if v == '#':
					m.rect(x + i, (m.h - 7) // 2 + y, 1, 1, c)
		x += gw + 1


def key200(m, k):
	"""200: frames -11..-24 are 40x14 soft-key hints (left odd, right even) with a small mark."""
	if k < 10:
		return boxart(m, k)
	m.__init__(40, 14)
	m.box(0, 0, 40, 14, 6, 1, True)
	m.rect(1, 1, 38, 1, 2)
	text_art(m, {10: '$', 12: 'X', 14: '>', 16: 'OK', 18: '=', 20: '', 22: '<'}[k & ~1], 5)


def panel217(m, k):
	"""217: module 0 is the 165x157 main-menu panel, also drawn behind every menu column and
	dialog (GameEngine.drawProgressBar), so it is a plain framed panel: texts lie over any part."""
	if k:
		return boxart(m, k)
	m.__init__(165, 157)
	m.box(0, 0, 165, 157, 1, 6, True)
	m.rect(4, 4, 157, 149, 2)
	m.rect(5, 5, 155, 147, 1)


def icons304(m, k):
	"""304: module 0 = 16x8 strip (tiled separator); modules 21/22 = 73x9 score-bar fills; frames
	-9/-10 = 77x13 bar frames (dark inside); frame -6 = 3x13 split marker."""
	if k == 0:
		m.__init__(16, 8)
		m.rect(0, 3, 16, 2, 3)
		m.rect(0, 5, 16, 1, 1)
		m.rect(6, 2, 4, 4, 4)
	elif k in (8, 9):
		m.__init__(77, 13)
		m.box(0, 0, 77, 13, 12 - k)
		m.rect(2, 2, 73, 9, 6)
	elif k == 5:
		m.__init__(3, 13, 5)
	elif k in (21, 22):
		m.__init__(73, 9, 25 - k)
		m.rect(0, 0, 73, 2, 3 if k == 22 else 5)
	else:
		boxart(m, k)


def arrow305(m, k):
	"""305: right-pointing arrows; frame pivots at the tip, odd frames 1 px further left (anims bob)."""
	for i in range(7):
		m.rect(i, i // 2, 1, 9 - 2 * (i // 2), 1)
		m.rect(i, i // 2 + 1, 1, max(0, 7 - 2 * (i // 2)), 2)


def backdrop(m, k):
	"""500+z: frame -1 = 96x64 zone view (wall, windows, floor)."""
	if k == 0:
		m.__init__(96, 64)
	boxart(m, k)
	if k == 0:
		m.rect(1, 40, 94, 23, 3)
		for i in range(4):
			m.box(8 + i * 22, 22, 14, 18, 4)


def health700(m, k):
	"""700 (icon atlas): plain 16x16 icons, but frame -9 (module 8) is a 22x5 health-bar frame."""
	if k == 8:
		m.__init__(22, 5)
		m.box(0, 0, 22, 5, 6)
	else:
		boxart(m, k)


def hud708(m, k):
	"""708: 16x16 icons; module 5 (frame -6) = 22x6 tray, 15 = 14x14 boost item, 22 = 20x24 trash."""
	if k in (5, 15, 22):
		m.__init__(*{5: (22, 6), 15: (14, 14), 22: (20, 24)}[k])
	boxart(m, k)
	if k == 22:
		m.rect(1, 1, 18, 3, 6)


def layer702(m, k):
	"""702: frames -1..-10 bottom layers (24x12) and -11..-20 top layers (20x10) of base types 0..9."""
	if k < 20:
		m.__init__(*((24, 12) if k < 10 else (20, 10)))
	m.box(0, 0, m.w, m.h, [7, 8, 4, 5, 9, 10, 12, 13, 14, 2][k % 10], 1, True)
	for x in range(3, m.w - 2, 4):
		m.rect(x, m.h // 2, 1, m.h // 2 - 1, 1)


def fill_icon(m, k):
	"""2001: fill-selector icon (a scoop of the flavour), module 0 18x18."""
	m.box(1, 4, m.w - 2, m.h - 5, 2, 1, True)
	m.rect(3, 5, m.w - 6, 2, 3)


def fill(m, k):
	"""Flavour on a layer: even modules 22x7 (bottom layer), odd 18x6 (top layer)."""
	m.__init__(*((22, 7) if k % 2 == 0 else (18, 6)))
	m.box(0, 0, m.w, m.h, 2, 1, True)
	m.rect(2, 1, m.w - 4, 1, 3)


def chunks711(m, k):
	"""711: chunk dots over a fill; -2..-11 bottom-layer size, -12..-21 top-layer size, module 0 icon."""
	if 0 < k < 21:
		m.__init__(*((22, 7) if k < 11 else (18, 6)))
	for y in range(1, m.h - 1, 3):
		for x in range(2 + y % 2 * 2, m.w - 1, 4):
			m.rect(x, y, 2, 2, 2)


def topping704(m, k):
	"""704: frames -1..-8 toppings 0..7 (cherry, sprinkles, nuts, wafer, cream, caramel, leaf, curl)."""
	m.box(0, 0, m.w, m.h, [9, 5, 8, 7, 5, 4, 12, 6][k % 8], 1, True)
	if k % 8 == 1:
		for x in range(2, 8, 2):
			m.rect(x, 2 + x % 4 // 2, 1, 1, 9 + x % 5)


def plate201(m, k):
	"""201: story nameplates; -1 narrator, -2..-7 zone hosts, -8 mentor."""
	m.box(0, 0, m.w, m.h, 6 if k == 0 else 4 if k == 7 else 9 + (k - 1) % 6, 1, True)
	m.rect(3, 3, 6, 8, 7)
	m.rect(12, 6, m.w - 16, 2, 5)


FLAVOURS = [(245, 235, 200), (240, 120, 150), (120, 75, 45), (150, 225, 180), (190, 150, 100), (90, 90, 190), (250, 180, 50)]
# resource -> (w, h, main colour, pivot, draw, big modules[, variant colours[, frames]])
# pivots: c centre, b bottom-centre (feet / bottom of an item piece), t top-left, f fill/overlay on a layer
SPRITES = {
	200: (16, 16, HUES[4], 't', key200, 24),       # soft-key hints
	217: (12, 12, HUES[5], 't', panel217, 24),     # main-menu panel
	304: (12, 12, HUES[3], 't', icons304, 24),     # icon strip, score bar
	305: (7, 9, HUES[2], 't', arrow305, 24, None, [[(k, -7 - (k & 1), -4)] for k in range(24)]),   # cursor
	201: (64, 14, HUES[1], 't', plate201, 8),      # story nameplates
	204: (48, 64, HUES[4], 'b', person, 2),        # opening-story portrait (mentor, frame -1)
	209: (40, 52, HUES[2], 'c', hollow, 2, [(150, 150, 155)] * 6),   # selection frame: -1 seat, -2 station; 1 busy
	210: (16, 16, HUES[0], 'c', boxart, 24),       # clock overlay (anim 0)
	215: (48, 64, HUES[5], 'b', lambda m, k: person(m, k, 9 + k % 6), 6),   # zone hosts, frame -(zone+1)
	300: (24, 24, HUES[0], 't', boxart, 24),       # zone-map art (panel 18)
	301: (24, 24, HUES[3], 't', boxart, 24),
	302: (24, 24, HUES[5], 't', boxart, 24),
	303: (48, 16, HUES[4], 't', boxart, 24),       # button
	700: (16, 16, HUES[2], 'c', health700, 24),    # icon atlas (marks, arrows, health bar)
	701: (26, 26, (245, 245, 235), 'c', bubble, 24,     # palettes: frame, selected, faded, patience fill
		[(250, 220, 80), (150, 150, 155), (235, 105, 75), HUES[3], HUES[4], HUES[6]], FR701),
	702: (12, 12, (150, 100, 60), 'b', layer702, 24),   # dessert bases
	703: (36, 36, HUES[6], 't', boxart, 24),       # topping stations
	704: (10, 6, HUES[0], 'b', topping704, 24),    # toppings
	705: (30, 16, (150, 100, 60), 'c', boxart, 24),   # counter places (centre of the surface)
	706: (32, 36, HUES[4], 't', boxart, 24),       # flavour machines
	707: (24, 40, HUES[5], 'b', person, 24),       # runner (waiter)
	708: (16, 16, HUES[1], 'c', hud708, 24),       # hud icons, clock, tray, trash
	709: (36, 36, HUES[1], 't', boxart, 24),       # base makers
	710: (24, 40, HUES[5], 'b', person, 4),        # runner upgrade previews
	711: (12, 12, (90, 55, 35), 'f', chunks711, 24),   # chunk overlays
	712: (36, 36, HUES[3], 't', boxart, 24),       # booster
	713: (36, 36, HUES[6], 't', boxart, 24),       # jukebox
}
CUSTOMER = [(200, 60, 50), (60, 150, 205), (70, 160, 70), (225, 200, 60), (165, 75, 170), (230, 140, 40),
	(80, 85, 195), (40, 170, 160), (210, 90, 150), (120, 120, 130), (160, 110, 60), (100, 190, 90),
	(235, 120, 110), (70, 110, 150), (190, 170, 230), (130, 40, 60), (30, 120, 60), (250, 160, 190)]
# zones: harbour pier, city park, old town square, beach boardwalk, mountain lodge, grand hotel
ZONES = [(150, 115, 80), (110, 165, 90), (150, 150, 145), (225, 200, 140), (120, 90, 70), (170, 60, 70)]


def sprites():
	out = {}
	for r, (w, h, c, piv, draw, big, *more) in SPRITES.items():
		out[r] = generic(w, h, c, piv, draw, big, *more)
	for t, c in enumerate(CUSTOMER):                                  # customers: anims 0..5 use modules 0..11
		out[1000 + t] = generic(30, 44, c, 'b', person, 12)
	for r in (202, 203, 205, 206, 207, 208, 211, 212, 213, 214):       # per base type, variant = flavour
		out[r] = generic(0, 0, FLAVOURS[0], 'f', fill, var=FLAVOURS[1:])
	for z, c in enumerate(ZONES):
		out[500 + z] = generic(12, 12, c, 't', backdrop)
	return out


# ---------------------------------------------------------------- PNG, bundles, levels, MIDI
def png(img, pal):
	raw = b''.join(b'\0' + r for r in img.rows())

	def chunk(t, d):
		return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', img.w, img.h, 8, 3, 0, 0, 0)) + \
		chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def floor(c):
	"""240x320 zone picture (drawn centred on the whole screen): the 240x240 play frame at y 51,
	tiled floor in two shades of c with grout lines, a darker wall band at the top (behind the
	makers) and on the right (behind the flavour machines), and wall above and below the frame."""
	m, y = Img(240, 320), 51
	m.rect(0, 0, 240, 320, 4)
	for ty in range(10):
		for tx in range(10):
			m.rect(tx * 24, y + ty * 24, 24, 24, 1 + (tx + ty) % 2)
	for i in range(0, 240, 24):
		m.rect(i, y, 1, 240, 3)
		m.rect(0, y + i, 240, 1, 3)
	m.rect(0, y, 240, 56, 4)
	m.rect(202, y + 56, 38, 184, 4)
	m.rect(0, y + 56, 202, 2, 3)
	m.rect(202, y + 56, 2, 184, 3)
	return png(m, [(0, 0, 0), c, shade(c, 0.9), shade(c, 0.7), shade(c, 0.55)])


def splash(bg, bar=None, h=320):
	"""240 x h splash/story art: plain fill, diagonal stripes, optionally a framed title bar."""
	m = Img(240, h, 1)
	for y in range(h):
		for x in range(240):
			if (x + y) // 12 % 2:
				m.p[y * 240 + x] = 2
	bar = bar or bg
	if bar != bg:
		m.box(16, h // 2 - 50, 208, 56, 4, 3)
		m.rect(20, h // 2 - 46, 200, 4, 5)
		m.rect(0, h - 20, 240, 20, 3)
	return png(m, [(0, 0, 0), bg, shade(bg, 1.2), shade(bar, 0.5), bar, light(bar)])


def bundle(entries):
	"""GameEngine.openResource bundle: s32 length, s8 n, n x s16 id, n+1 x s32 absolute offset, data."""
	pos, offs, data = 9 + 6 * len(entries), [], b''
	for _, d in entries:
		offs.append(pos)
		pos += len(d)
		data += d
	offs.append(pos)
	return struct.pack('>ib', pos, len(entries)) + b''.join(struct.pack('>h', i) for i, _ in entries) + \
		b''.join(struct.pack('>i', o) for o in offs) + data


def level(stats, waves):
	"""loadLevelData: 10 x s16 stats, u8 count, count x (u8 type [0x20 = pair], u8 delay seconds)."""
	return struct.pack('>10h', *stats) + bytes([len(waves)]) + b''.join(bytes(w) for w in waves)


FOURTH = [(0, 0), (1, 3), (3, 4), (4, 5), (6, 0), (8, 3)]          # per zone: 4th base type, raw 4th fill
NEWTYPES = [4, 6, 8, 11, 14, 18]                                   # zone z has customer types 0..NEWTYPES[z]-1


def levels(zone, stage, story):
	"""Stats (loadLevelData order): two-layer override, topping override, seats, time s, pass target,
	bonus target, 4th base type, 4th fill, patience %, max layers; then the customer list.
	Story stage s of zone z: tier t = z/2; campaign: k = 3*level + stage (level = zone row + 6 for
	entries 3..5). Stage 0 / level 3001 lists hold single plain customers only (tutorial)."""
	if story:
		t, k = zone // 2, stage
		seats, time = 2 + stage // 4, 120 + 5 * stage
		target = 150 + 40 * stage + 150 * t
		bonus, pat, layers = target + 120 + 15 * stage, 100 - 2 * stage - 3 * t, 1 if stage < 4 else 2
		plain = stage == 0
	else:
		k = 3 * (zone + 6 * (stage >= 3)) + stage % 3
		seats, time = 2 if k < 6 else 3 if k < 18 else 4, 120 + 2 * min(k, 30)
		target = 150 + 25 * k
		bonus, pat, layers = target + 100 + 10 * k, 100 - k // 2, 1 if k < 9 else 2
		plain = k == 0
	stats = [-1, -1, seats, time, target, bonus, FOURTH[zone][0], FOURTH[zone][1], pat, layers]
	waves, r = [], 1 + zone * 97 + stage * 13 + story * 41
	n = 10 + min(6, k // 2)
	for i in range(n):
		r = (r * 1103515245 + 12345) & 0x7fffffff
		typ = (r >> 8) % (4 if plain or i == 0 else NEWTYPES[zone])
		pair = not plain and k >= 2 and i % 5 == 4
		delay = 12 - (r >> 4) % 5 if k < 6 else 9 - (r >> 4) % 4
		waves.append((typ | 0x20 * pair, delay))
	return level(stats, waves)


def midi(n):
	"""Format-0 Standard MIDI file with a short tune; music files get 16 notes, effects 2..5."""
	music = n in (19, 20, 22, 23, 25, 26, 27, 29)
	r, notes = n * 7919, []
	for i in range(16 if music else 2 + n % 4):
		r = (r * 1103515245 + 12345) & 0x7fffffff
		notes.append(55 + n % 7 + [0, 2, 4, 7, 9, 12, 14, 16][(r >> 16) & 7])
	trk = b'\0\xff\x51\x03' + (600000 - 6000 * n).to_bytes(3, 'big') + bytes([0, 0xC0, 0 if music else 11])
	for k in notes:
		trk += bytes([0, 0x90, k, 96, 96 if music else 40, 0x80, k, 0])
	trk += b'\0\xff\x2f\0'
	return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


def main():
	os.makedirs(OUT, exist_ok=True)
	put('3', font((255, 255, 255), 1, 3, 11))
	put('4', font((255, 205, 70), 2, 6, 21))
	put('5', font((255, 240, 175), 1, 3, 11))
	for r, data in sprites().items():
		put(str(r), data)
	put('2000', bundle([(2001, generic(18, 18, FLAVOURS[0], 'c', fill_icon, 1, FLAVOURS[1:]))]))   # variant = fill
	put('1', splash((30, 40, 90), (235, 170, 60), 240))   # 240 high: the loading box goes below it
	put('2', splash((90, 30, 50), (120, 200, 230)))
	put('600', splash((60, 45, 90)))
	for z, c in enumerate(ZONES):
		put('zone%d.png' % z, floor(c))
	put('3000', bundle([(3001 + 6 * z + j, levels(z, j, False)) for z in range(6) for j in range(6)]))
	put('5000', bundle([(5001 + 12 * z + s, levels(z, s, True)) for z in range(6) for s in range(12)]))
	for n in range(1, 30):
		put('%d.mid' % n, midi(n))


main()
