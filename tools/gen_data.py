#!/usr/bin/env python3
"""Writes the game's data resources into OUTDIR:  python3 tools/gen_data.py OUTDIR
  6..10   text blocks, one per language (GameEngine.loadDataBlock / getText)
  11      layout: header, colours and 41 UiLayer panels (GameEngine.loadPanels / UiLayer.load)
  12      menu script: menus and commands (GameEngine.loadMenuHeader / runScript)
  13..32  help and about pages, file 13 + menu + 4 * language (plain ASCII)
All numbers are big-endian, as DataInputStream reads them. Texts are our own: the player runs a
little dessert cafe (dessert makers, flavour machines, topping stations) in six places."""
import os
import struct
import sys

# ---------------------------------------------------------------- texts (ids 0..699)
ZONES = ["Harbour Pier", "City Park", "Old Town Square", "Beach Boardwalk", "Mountain Lodge",
         "Grand Hotel"]
LANGS = ["English (US)", "English (UK)", "English (CA)", "English (AU)", "English (IE)"]

T = {
    # soft-key labels (the key ids double as text ids) and GameEngine texts
    1: "Menu", 5: "Loading", 11: "OK", 14: "High Scores", 17: "Menu", 18: "Exit",
    45: "Delete", 46: "Done", 48: "Please enter a name first.", 49: "Select", 50: "Back",
    52: "Cancel", 53: "OK", 55: "Delete", 172: "Buy",
    197: "Enter your name",
    261: "This clears your progress: all places lock again and the tutorial returns. "
         "Your high scores stay. Are you sure?",
    # ~403~ expands to one of these (GameState.mode 0, 1, 2); they must not contain a tilde
    263: "Plain grid: the cursor moves from spot to spot and skips empty squares.",
    264: "Hub: from an edge station one press jumps to the counter in the middle, and back out.",
    265: "Full grid: the cursor can also stop on the floor between the stations.",
    277: "The game could not be saved. Progress from now on will be lost.",
    400: "More games", 401: "Find more games for your phone. Press Select to visit the site, "
                           "or Back to return.",
    403: "Game paused\n\nPress 5 to continue",
    # play: targets, results, money
    168: "Target", 169: "Target reached!", 170: "Bonus goal", 175: "Closing time!",
    180: "Day complete", 181: "Day failed", 182: "You reached the target. Well done!",
    183: "You even made the bonus goal!", 184: "You did not reach the target.",
    185: "Desserts", 186: "Tips", 187: "Waste", 188: "Total", 189: "Challenge total",
    195: "Not enough money!", 200: "Where to next?", 206: "Tutorial",
    248: "First day here. Reach the target to carry on.",
    249: "Second day. More guests are on the way.",
    250: "Last day in this place. Give it your best!",
    256: "$",
    # menu bodies
    266: "Play with sound?", 267: "Choose your language.", 268: "Clear all high scores?",
    269: "Controls set.\n~403~",
    270: "Welcome to the shop! Pick an item with the direction keys and press Select to buy "
         "it. Faster machines and more toppings mean quicker service. When you are done, "
         "press the 'exit' soft key.",
    272: "You finished the whole challenge. Great work!",
    273: "The cafe closed before you reached the target.",
    274: "The challenge is over. Thanks for playing!",
    275: "The tutorial is paused.", 278: "Done shopping?", 279: "Pick a place to play.",
    # ending messages, shown after ending A (380, 381) or B (386, 387)
    380: "The Grand Hotel gave you a salon of your own.",
    381: "Your desserts are famous. Thank you for playing!",
    386: "Your cafes are busy all over the land.",
    387: "The Grand Hotel still waits for you. Thank you for playing!",
}
for i in range(12):
    T[69 + i] = "Day %d" % (i + 1)      # stage titles
    T[81 + i] = str(i + 1)              # stage labels on the zone map
for i, z in enumerate(ZONES):
    T[290 + i] = z
for i, r in enumerate(["Dish washer", "Kitchen help", "Waiter", "Head waiter", "Pastry chef",
                       "Cafe manager", "Cafe owner", "Dessert star", "Sweet legend"]):
    T[208 + i] = "Rank: " + r

# shop items: title = base + 2 * level, description one after (GameController.itemStat)
def shop(base, items):
    for k, (title, desc) in enumerate(items):
        T[base + 2 * k], T[base + 2 * k + 1] = title, desc

shop(94, [("Counter", "Keeps one finished dessert ready for the next order."),
          ("Counter +1", "Room for two finished desserts."),
          ("Counter +2", "Room for three finished desserts."),
          ("Long counter", "Room for four finished desserts.")])
shop(102, [("Dessert maker", "Makes cups, cones, waffles and cakes."),
           ("Maker II", "Works a little faster."), ("Maker III", "Works much faster."),
           ("Maker IV", "The fastest maker in the land."),
           ("Flavour machine", "Adds a flavour to a dessert."),
           ("Flavour II", "Works a little faster."), ("Flavour III", "Works much faster."),
           ("Flavour IV", "The fastest flavour machine.")])
shop(118, [("Toppings", "Puts a topping on a dessert.")] +
     [("Toppings %d" % (k + 1), "Works faster.") for k in range(1, 7)])
shop(132, [("New topping", "Teaches this station another topping.")] * 4)
shop(140, [("Jukebox", "Plays a tune. Guests who like it wait longer."),
           ("Jukebox II", "Ready to play again sooner."),
           ("Jukebox III", "Ready to play again very soon."), ("Jukebox III", "The best there is.")])
shop(148, [("Cookie jar", "Hand a free cookie to a guest to make them more patient."),
           ("Big jar", "Holds more cookies and refills faster."),
           ("Giant jar", "Holds lots of cookies and refills fastest."),
           ("Giant jar", "The best there is.")])
shop(156, [("Shoes", "Your waiter's shoes."), ("Sneakers", "Your waiter walks faster."),
           ("Running shoes", "Your waiter walks much faster."),
           ("Roller skates", "Your waiter zooms around the cafe."),
           ("Roller skates", "The best there is."), ("Roller skates", "The best there is.")])

# tutorial hints: text 217 + step. The game turns every "ok" in 218, 223, 226 and 229 into
# "d-pad center", so those four say "ok" only for the key; the others say "select".
TUTORIAL = [
    "Welcome to your cafe! Guests sit on the left, the kitchen is in the middle. ~403~ "
    "Press select to go on.",
    "Press ok to let in your first customer.",
    "Move the cursor to the customer and press select to take the order.",
    "Your waiter walks over and takes the order. Wait a moment.",
    "Your hands must be empty first. Throw anything made too early in the trash.",
    "The customer is choosing. Wait until the order shows in the bubble.",
    "The bubble shows the order: a sponge cake with strawberry. Press ok to continue.",
    "Select the middle dessert maker at the top, then push LEFT for the sponge cake.",
    "When the maker is done, select it again to pick up the cake.",
    "Carry the cake to the middle flavour machine on the right: press ok on it.",
    "Push RIGHT to choose strawberry.",
    "When the flavour machine is done, select it to pick up the dessert.",
    "Press ok on the customer to serve the dessert.",
    "The customer pays. Select them again to collect the money.",
    "Well done! Reach the day's target before closing time, and buy upgrades in the shop "
    "between days. Press select to start.",
    "The real day starts now.",
]
for i, s in enumerate(TUTORIAL):
    T[217 + i] = s

# story lines (GameState openingScript, zoneIntroScripts, endingScriptA/B)
T.update({
    300: "Old Mrs. Berry is retiring, and her little dessert stand is now yours.",
    301: "Welcome, dear! The stand is yours. People want fresh desserts, made just for them.",
    302: "Run a cafe in one place for twelve days, then move on to the next.",
    303: "Earn money every day and spend it in the shop: more machines, more toppings, "
         "a faster waiter.",
    304: "Now choose where your first cafe will open.",
    310: "The Harbour Pier: fishermen, sailors and strollers by the water. A gentle start.",
    311: "Ahoy! There is a nice spot for you right here on the pier.",
    312: "Folks here are relaxed and patient. A good place to learn the trade.",
    320: "The City Park: families, students and joggers on sunny lawns.",
    321: "Hello! The kiosk by the pond is free, if you want it.",
    322: "Careful: noisy kids make everyone impatient. Couples love to hear their song.",
    330: "The Old Town Square: tourists and food critics among the old houses.",
    331: "Good day! The corner cafe on the square has been empty too long.",
    332: "Tourists often want a second dessert. A happy critic makes everyone tip more.",
    340: "The Beach Boardwalk: busy, noisy, hot, with music everywhere.",
    341: "Hey there! Grab a stand on the boardwalk and cool people down.",
    342: "Grumpy guests upset the others, and musicians pick the jukebox tune themselves.",
    350: "The Mountain Lodge: skiers and hikers come in cold and hungry.",
    351: "Welcome up here! The lodge's dessert counter needs a chef.",
    352: "Gamers empty your cookie jar. Business guests tip well but hate to wait.",
    360: "The Grand Hotel: the most elegant dining room in the land.",
    361: "Good evening. The hotel's dessert salon would be honoured to have you.",
    362: "Pastry chefs want fancy two-layer desserts. Stars and inspectors are watching.",
    370: "The last evening at the Grand Hotel ends with a full dining room.",
    371: "Marvellous! The guests talk of nothing but your desserts.",
    372: "Please stay. The hotel offers you a salon of your very own.",
    373: "The little stand has become a famous cafe. Mrs. Berry would be proud.",
    375: "The season at the Mountain Lodge ends. The last skiers head home.",
    376: "Thank you! The lodge has never been so busy.",
    377: "Word has spread. Cafes everywhere are asking for your recipes.",
    378: "The little stand has grown into a well-known cafe chain.",
})

# level intros (state 11): zone z, stage s -> 600 + 12z + s
INTROS = [
    ["A quiet morning on the pier. Take your time.", "Fishermen want a treat before the boats leave.",
     "Students stroll by after class.", "Office workers on their lunch break.",
     "Grandparents feed the gulls, then want dessert.", "A ferry brings day trippers.",
     "Foggy day: everyone wants something sweet.", "The fish market is busy today.",
     "Regatta day brings a crowd.", "Sailors come ashore hungry.",
     "Pier festival: music and long queues.", "Last day on the pier. Make it count!"],
    ["Sunny lawns and first visitors.", "A school trip: lots of noisy kids.",
     "Couples on the benches by the pond.", "Joggers finish their laps.",
     "Kite day in the meadow.", "Family picnic weekend.", "Open-air concert tonight.",
     "Kids and couples everywhere. Use the jukebox!", "Boats for hire on the pond.",
     "A hot day: long queues.", "Summer fair in the park.", "Last day in the park. Enjoy it!"],
    ["Old houses, first tourists.", "A walking tour stops at your door.",
     "A food critic is in town.", "Church bells and a Sunday crowd.",
     "Tourists want seconds today.", "The museum opens a new hall.",
     "Antique fair on the square.", "Two critics at once!", "A film crew shoots nearby.",
     "Carnival parade passes by.", "Lantern night on the square.", "Farewell to the Old Town!"],
    ["Sun, sand and a first few guests.", "Musicians set up by the water.",
     "Grumpy guests after a sunburn.", "Athletes from the beach games.",
     "Surf contest today.", "A heat wave: everyone wants ice cream.",
     "Beach party all afternoon.", "Musicians fight over the jukebox.",
     "Volleyball finals.", "Fireworks tonight.", "The boardwalk is packed.",
     "Last day on the boardwalk!"],
    ["Cold hikers come in from the trail.", "Skiers fill the lodge.",
     "Gamers hold a tournament upstairs.", "The night nurse stops by.",
     "Business guests on a retreat.", "Snow storm: nobody leaves.",
     "Ski race day.", "Gamers and bosses at once.", "Sledge races outside.",
     "Holiday crowd in the lodge.", "Torch run down the slope.", "Last day at the lodge!"],
    ["Polished silver and fine guests.", "A pastry chef wants two layers.",
     "A party fills the ballroom.", "A movie star checks in.",
     "The inspector is watching.", "A royal wedding reception.",
     "Chefs and stars at one table.", "Fashion gala tonight.", "The critics' dinner.",
     "A grand ball in the hall.", "The busiest night of the year.",
     "The final evening. Become a legend!"],
]
for z, lines in enumerate(INTROS):
    for s, line in enumerate(lines):
        T[600 + 12 * z + s] = line

# menus: id -> (title, body text id, default cmd, back cmd, left key, right key, [cmds])
SEL, BACKK, OKK = 49, 50, 53
MENUS = {
    0: ("About", -1, 1, 1, SEL, BACKK, [1]),
    1: ("Quick help", -1, 101, 1, OKK, BACKK, [1]),  # a dialog: OK runs 101, back to the game as it was
    2: ("Controls", -1, 1, 1, SEL, BACKK, [1]),
    3: ("How to play", -1, 1, 1, SEL, BACKK, [6, 1]),
    4: ("The shop", 270, -1, -1, OKK, -1, []),
    5: ("Final result", -1, -1, -1, OKK, -1, []),
    6: ("Challenge complete", 272, 25, 25, OKK, -1, [25]),
    9: ("Sweet Street Cafe", -1, -1, -1, SEL, -1, [98, 4, 2, 5, 11, 27, 8]),
    12: ("Reset progress", 261, -1, 1, SEL, BACKK, [30, 32]),
    13: ("Clear scores", 268, -1, 1, SEL, BACKK, [31, 32]),
    14: ("Controls", 269, 1, 1, OKK, BACKK, []),
    17: ("Sound", 266, -1, -1, SEL, -1, [38, 39]),
    22: ("Options", -1, -1, 1, SEL, BACKK, [12, 13, 14, 23, 24, 17, 7, 15, 16, 1]),
    23: ("Choose a place", 279, -1, 1, SEL, BACKK, [3, 53, 54, 55, 56, 57, 58, 1]),
    24: ("Language", 267, -1, -1, SEL, -1, [18, 19, 20, 21, 22]),
    26: ("Options", -1, -1, 1, SEL, BACKK, [23, 24, 12, 13, 14, 1]),
    27: ("Paused", -1, -1, 9, SEL, BACKK, [9, 100, 26, 29, 43]),
    32: ("Day failed", 273, -1, -1, SEL, -1, [100, 94, 43]),
    33: ("Game over", 274, -1, -1, SEL, -1, [95, 11]),
    34: ("Tutorial", 275, -1, 101, SEL, BACKK, [101, 100, 26, 43]),
    35: ("Shop", 278, -1, 75, SEL, BACKK, [9, 99, 26, 43]),
}
MENU_COUNT = 36
# commands: id -> (label, condition, [(op, param)])   ops: 1 pop, 3 open menu, 4 state,
# 5 exit, 6/7 sound on/off, 8 open as dialog, 9 clear menus, 14 refresh, 15 menu action
CMDS = {
    1: ("Back", -1, [(1, 0)]),
    2: ("Challenge", -1, [(15, 9)]),
    3: ("Story from the start", -1, [(15, 10)]),
    4: ("Story", -1, [(15, 7)]),
    5: ("Options", -1, [(3, 22)]),
    6: ("Controls", -1, [(3, 2)]),
    7: ("About", -1, [(3, 0)]),
    8: ("Exit", -1, [(5, 0)]),
    9: ("Play", -1, []),
    11: ("High scores", -1, []),
    12: ("Controls: plain", -1, [(15, 2), (8, 14)]),
    13: ("Controls: hub", -1, [(15, 3), (8, 14)]),
    14: ("Controls: full", -1, [(15, 4), (8, 14)]),
    15: ("Clear high scores", -1, [(3, 13)]),
    16: ("Reset progress", -1, [(3, 12)]),
    17: ("Language", -1, [(3, 24)]),
    23: ("Turn sound on", -3, [(6, 1), (14, 0)]),
    24: ("Turn sound off", -2, [(7, 0), (14, 0)]),
    25: ("Continue", -1, [(15, 0)]),
    26: ("Help", -1, [(8, 1)]),
    27: ("Help", -1, [(3, 3)]),
    29: ("Options", -1, [(3, 26)]),
    30: ("Yes, reset", -1, [(15, 8), (1, 0)]),
    31: ("Yes, clear", -1, [(15, 5), (1, 0)]),
    32: ("No", -1, [(1, 0)]),
    # no confirm sound (6, 0) here: it would start within MidiPlayer's 300 ms and drop menu 9's sound
    38: ("Sound on", -1, [(6, 0), (9, 0), (3, 9)]),
    39: ("Sound off", -1, [(7, 0), (9, 0), (3, 9)]),
    43: ("Quit to menu", -1, [(9, 0), (3, 9)]),
    75: ("Back to shop", -1, []),
    94: ("Back to map", -1, []),
    95: ("Main menu", -1, []),
    98: ("Continue", -4, [(4, -5)]),
    99: ("Keep shopping", -1, []),
    100: ("Start the day", -1, []),
    101: ("Resume", -1, []),
}
for i, lang in enumerate(LANGS):
    CMDS[18 + i] = (lang, -1, [(15, 17 + i), (9, 0), (3, 17)])
for i, z in enumerate(ZONES):
    CMDS[53 + i] = (z, -1, [(15, 11 + i)])
CMD_COUNT = 121
for m in range(MENU_COUNT):
    T[420 + m] = MENUS[m][0] if m in MENUS else ""
for c, (label, _, _) in CMDS.items():
    T[460 + c] = label


def text_block():
    strings = [T.get(i, "").encode("latin-1") for i in range(700)]
    table, body, base = b"", b"", 9 + 2 * len(strings)
    for s in strings:
        table += struct.pack(">H", base + len(body))
        body += s + b"\0"
    assert base + len(body) < 65536
    return struct.pack(">i?hh", 0, False, len(strings), len(strings)) + table + body


# ---------------------------------------------------------------- help pages (13..32)
HELP = {
    0: "Sweet Street Cafe\nVersion $VERSION\n\n"
       "Take over a little dessert stand and grow it into a famous cafe, twelve days at a "
       "time, from the Harbour Pier to the Grand Hotel.\n\nThanks for playing!",
    1: "2 4 6 8: move the cursor\n5 or 'OK': walk there and act\n"
       "Direction keys: pick from a bubble\n0: cancel planned steps\n*: this help\n"
       "Right soft key: pause\n\nTake the order, make the dessert, add flavour and "
       "topping, then serve it before the guest loses patience."
       "\nCLR\n",
    2: "Move the cursor with 2, 4, 6 and 8 or the joystick.\n\n"
       "Press 5 or OK on a spot and your waiter walks there and does the job: take an "
       "order, start a machine, pick up a dessert, serve it or throw it away.\n\n"
       "When a bubble of choices opens, pick one with the direction keys.\n\n"
       "You can plan several steps ahead; 0 cancels them.\n\n"
       "* shows quick help and the right soft key pauses. In the shop, the right soft "
       "key opens the shop menu. During the tutorial, # opens the tutorial menu.",
    3: "Guests take a seat and think about what they want. Walk over to take the order.\n\n"
       "Each order is a dessert: a dessert maker makes the base, a flavour machine adds the "
       "flavour and a topping station adds a topping if asked. Serve it before the guest "
       "runs out of patience.\n\n"
       "Quick service earns tips. A cookie from the jar or a favourite tune on the jukebox "
       "makes guests more patient. Wasted desserts cost money.\n\n"
       "Reach the target before closing time to pass the day, then spend your money in the "
       "shop on better equipment.",
}


def help_page(menu, lang):
    s = HELP[menu]
    if lang:   # GameEngine only edits language 0; give the others the edited form
        s = s.replace("'OK'", "Center Button").split("CLR")[0].strip() if menu == 1 else s
        s = s.replace("OK", "Center D-Pad") if menu == 2 else s
    return s.encode("ascii")


# ---------------------------------------------------------------- menu script (12)
def menu_script():
    """s8 menuCount, s8 0, s16 offset of the command table, s16 size, then the script: u16 menu
    record offsets, u16 command record offsets, the records (offsets are into the script).
    Menu record: s16 title, body, default cmd, back cmd, left key, right key; s8 n; n x s16 cmd.
    Command record: s16 label; s8 condition; s8 n; n x (s8 op, s16 param). Unused menus get one
    "Main menu" item, unused commands share an empty record."""
    cmd_off = 2 * MENU_COUNT
    start = cmd_off + 2 * CMD_COUNT
    recs, menu_tab, cmd_tab = struct.pack(">hbb", -1, -1, 0), [], []
    for m in range(MENU_COUNT):
        _, body, dflt, back, lk, rk, items = MENUS.get(m, ("", -1, 95, -1, SEL, -1, [95]))
        menu_tab.append(start + len(recs))
        recs += struct.pack(">6hb", 420 + m, body, dflt, back, lk, rk, len(items))
        recs += b"".join(struct.pack(">h", c) for c in items)
    for c in range(CMD_COUNT):
        if c not in CMDS:
            cmd_tab.append(start)
            continue
        _, cond, ops = CMDS[c]
        cmd_tab.append(start + len(recs))
        recs += struct.pack(">hbb", 460 + c, cond, len(ops))
        recs += b"".join(struct.pack(">bh", op, p) for op, p in ops)
    data = b"".join(struct.pack(">H", o) for o in menu_tab + cmd_tab) + recs
    assert len(data) < 32768
    return struct.pack(">bbhh", MENU_COUNT, 0, cmd_off, len(data)) + data


# ---------------------------------------------------------------- layout (11)
# colours: getConstant(i). The fonts are light with a dark shadow, so panels are dark.
BG, PANEL, BAR, HILITE, BORDER, DARK, DONE, GOLD, LINE, WHITE = range(10)
COLOURS = [0x1E2A44, 0x2E3F66, 0x8C2F39, 0xB5651D, 0xE9C46A, 0x101522, 0x3C8D5A,
           0xE07A2F, 0x5B6E9C, 0xFFFFFF]
# element flags: horizontal mode | vertical mode << 2 | hidden << 4
PS, PE, ST, CE = 0, 1, 2, 3
HIDE = 16


def el(i, kind, x, y, w, h, hm=PS, vm=PS, hid=0, extra=b""):
    return struct.pack(">hBBhhhh", i, kind, hm | vm << 2 | hid, x, y, w, h) + extra


def area(i, x, y, w, h, hm=PS, vm=PS):
    return el(i, 0, x, y, w, h, hm, vm)


def fill(i, x, y, w, h, c, hm=PS, vm=PS, hid=0):
    return el(i, 2, x, y, w, h, hm, vm, hid, bytes([c]))


def box(i, x, y, w, h, c, hm=PS, vm=PS, hid=0):
    return el(i, 3, x, y, w, h, hm, vm, hid, bytes([c]))


def sprite(i, x, y, w, h, slot, sid, mode, hm=PS, vm=PS):
    return el(i, 1, x, y, w, h, hm, vm, 0, struct.pack(">BhB", slot, sid, mode))


ITEM_RECTS = list(range(60, 72))        # GameState.itemRects
TOPPING_SLOTS = [20, 21, 22, 23]        # GameState.toppingSlotIds


def panels():
    P = {}
    full = [fill(200, 0, 0, 240, 320, BG, ST, ST)]
    # 16: menu column (drawn stretched to the revealed width)
    P[16] = (220, 320, [fill(200, 0, 0, 220, 320, PANEL, ST, ST),
                        box(201, 0, 0, 220, 320, BORDER, ST, ST),
                        box(11, 3, 3, 214, 314, LINE, ST, ST)])
    # 21 / 24: full-screen menu frames; 29 title, 22 body, 24 up / 23 down arrows. The body (and
    # 24's line 31 above it) lies inside the 165x157 panel art that drawProgressBar centres on the
    # screen (x 37, y 81), the arrows on its edge
    frame = [area(29, 8, 6, 224, 26, ST),
             fill(24, 114, 82, 12, 3, BORDER, CE, CE),
             fill(23, 114, 234, 12, 3, BORDER, CE, CE)]
    P[21] = (240, 320, frame + [area(5, 10, 0, 220, 320, ST, ST), area(18, 20, 37, 200, 6, ST),
                                area(22, 46, 88, 148, 144, CE, CE)])
    P[24] = (240, 320, frame + [area(31, 46, 88, 148, 36, CE, CE), area(22, 46, 126, 148, 106, CE, CE)])
    # 22: top bar; 23: full background; 27: highlight frame (bounds y = text centre - 3); only a
    # frame, since the shop's buy / cancel choice draws it after its label
    P[22] = (240, 36, [fill(200, 0, 0, 240, 34, BAR, ST), fill(201, 0, 34, 240, 2, BORDER, ST)])
    P[23] = (240, 320, full + [fill(201, 0, 306, 240, 14, LINE, ST, PE)])
    P[27] = (20, 6, [box(200, -2, -5, 24, 16, HILITE, ST), box(201, -3, -6, 26, 18, BORDER, ST)])
    # 39: main menu frame: list 16 on the 165x157 panel art (sprite slot 6 = res 217, module 0)
    # at the screen centre, arrows 18 up / 17 down
    P[39] = (240, 320, full + [fill(201, 0, 24, 240, 4, LINE, ST, CE), fill(202, 0, 292, 240, 4, LINE, ST, CE),
                               sprite(203, 37, 81, 165, 157, 6, 0, 0, CE, CE),
                               area(16, 44, 110, 152, 108, CE, CE),
                               fill(18, 114, 106, 12, 3, BORDER, CE, CE),
                               fill(17, 114, 219, 12, 3, BORDER, CE, CE)])
    # 31: name entry: 25 title, 30 name, 29 letter grid, 27 / 28 the two options
    P[31] = (240, 320, full + [fill(201, 14, 14, 212, 284, PANEL), box(202, 14, 14, 212, 284, BORDER),
                               area(25, 14, 22, 212, 24),
                               fill(203, 60, 52, 120, 20, DARK), box(204, 60, 52, 120, 20, BORDER),
                               area(30, 64, 55, 112, 14), area(29, 20, 84, 200, 130),
                               area(27, 20, 230, 100, 14), area(28, 120, 230, 100, 14)])
    # 25: status bar (hudLayerA); 36: shop info (hudLayerB): 31 title, 30 preview,
    # 19 description, 15 buy / cancel
    P[25] = (240, 28, [fill(200, 0, 0, 240, 28, DARK, ST), fill(201, 0, 0, 240, 2, BORDER, ST)])
    P[36] = (200, 292, [fill(200, 0, 0, 200, 292, PANEL, PS, ST), box(201, 0, 0, 200, 292, BORDER, PS, ST),
                        area(31, 8, 8, 184, 28), fill(202, 8, 40, 184, 80, DARK), area(30, 8, 40, 184, 80),
                        area(19, 8, 126, 184, 110, PS, ST), area(15, 8, 244, 184, 40, PS, PE)])
    # 32: story panels (hudLayerC). 2 art top, 9 text (drawn from y + 16), 10 ">>"; panel 0:
    # 13 deco, 14 backdrop, 19 portrait, 18 nameplate (res 201, top-left), arrows 20-22; panel 1: 23, 24, 29, 28, arrows 30-32;
    # panel 2 (choice): 33 deco, 34 / 38 backdrops, 43 / 44 portraits, 42 frame, 45 divider
    st = [area(2, 0, 0, 240, 190), fill(200, 8, 194, 224, 106, PANEL), box(201, 8, 194, 224, 106, BORDER),
          area(9, 14, 196, 212, 84), area(10, 200, 284, 26, 12)]
    for deco, back, port, frm, arrows in ((13, 14, 19, 18, (21, 20, 22)), (23, 24, 29, 28, (31, 32, 30))):
        st += [box(deco, 8, 14, 224, 176, BORDER, hid=HIDE), area(back, 10, 16, 220, 172),
               area(port, 60, 30, 120, 158), area(frm, 14, 178, 32, 32)]
        # arrows for flag bits 8, 16, 4: under the portrait, left of it, right of it
        st += [fill(a, x, 188, 10, 6, BORDER, hid=HIDE) for a, x in zip(arrows, (115, 84, 146))]
    st += [box(33, 8, 14, 224, 176, BORDER, hid=HIDE), area(34, 10, 16, 108, 172), area(38, 122, 16, 108, 172),
           area(43, 10, 30, 108, 158), area(44, 122, 30, 108, 158), area(42, 14, 178, 32, 32),
           fill(45, 118, 16, 4, 172, BORDER, hid=HIDE)]
    P[32] = (240, 320, st)
    # 37: message box / shop tooltip (placed at GameState.slotPosC, so at most 130 wide):
    # 14 text (grows), 26 text beside the toppings, 15 topping area with slots TOPPING_SLOTS
    P[37] = (128, 44, [fill(200, 0, 0, 128, 44, PANEL, PS, ST), box(201, 0, 0, 128, 44, BORDER, PS, ST),
                       area(14, 5, 5, 118, 34, PS, ST), area(26, 5, 5, 72, 34),
                       fill(15, 79, 3, 46, 38, DARK)] +
          [area(t, 80 + 22 * (k % 2), 5 + 17 * (k // 2), 21, 16) for k, t in enumerate(TOPPING_SLOTS)])
    # 18: zone map over the 240x240 zone picture (y 40..280): 100 zone name, 99 pivot of the zone
    # preview (res 500+z frame -1, 96x64, top-left pivot), 90 / 91 redrawn every frame,
    # stage markers ITEM_RECTS in a snake below the preview
    zm = [fill(200, 0, 0, 240, 40, DARK, ST), fill(201, 0, 280, 240, 40, DARK, ST, PE),
          area(100, 0, 8, 240, 24, ST), box(90, 0, 40, 240, 240, BORDER, ST), fill(91, 0, 38, 240, 2, LINE, ST),
          box(202, 71, 45, 98, 66, BORDER, CE), area(99, 72, 46, 96, 64, CE)]
    for k, e in enumerate(ITEM_RECTS):
        row, col = divmod(k, 3)
        col = col if row % 2 == 0 else 2 - col
        zm.append(fill(e, 36 + 72 * col, 120 + 40 * row, 24, 24, DARK))
    P[18] = (240, 320, zm)
    # map marks: 7 current stage, 40 stage done, 6 star (bonus), 13 blinking highlight
    P[7] = (24, 24, [fill(200, 0, 0, 24, 24, BAR), box(201, 0, 0, 24, 24, WHITE)])
    P[40] = (24, 24, [fill(200, 0, 0, 24, 24, DONE), box(201, 0, 0, 24, 24, BORDER)])
    P[6] = (28, 28, [box(200, 0, 0, 28, 28, HILITE), box(201, 1, 1, 26, 26, HILITE)])
    P[13] = (32, 32, [box(200, 0, 0, 32, 32, WHITE), box(201, 1, 1, 30, 30, WHITE)])

    out = struct.pack(">bbbb", 9, 0, 0, len(COLOURS)) + b"".join(struct.pack(">i", c) for c in COLOURS)
    out += struct.pack(">h", 41)
    for p in range(41):
        w, h, els = P.get(p, (240, 320, []))
        out += struct.pack(">hhB", w, h, len(els)) + b"".join(els)
    return out


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    files = {11: panels(), 12: menu_script()}
    for lang in range(5):
        files[6 + lang] = text_block()
        for menu in range(4):
            files[13 + menu + 4 * lang] = help_page(menu, lang)
    for rid, data in files.items():
        with open(os.path.join(out, str(rid)), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
