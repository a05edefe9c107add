-- The airports database (airports.db) in its plainest form, with a few records: the data server
-- stand-in runs this script (supplied as airports.sql) into a fresh SQLite file and gzips it.
-- airports: one row per airport (ident = icao) and one per runway end (ident = icao-end, e.g.
-- KSEA-16L; lat/lon/alt of the threshold). alt in ft; runwaylen, runwaywidth in ft; mag in degrees.
CREATE TABLE airports (_id INTEGER PRIMARY KEY, ident TEXT, icao TEXT, name TEXT, city TEXT, state TEXT,
	lat REAL, lon REAL, alt REAL, atct INTEGER, fueltypes TEXT NOT NULL DEFAULT '', ause TEXT,
	runway TEXT, runwayname TEXT, runwaytype TEXT, runwaylen INTEGER, runwaywidth INTEGER, mag INTEGER);
-- fixes: stand-alone fixes and navaids have no route; an airway's or procedure's fixes share its
-- route, in _id order. fixtype as FlightPlan.fixTypes.
CREATE TABLE fixes (_id INTEGER PRIMARY KEY, fix TEXT, lat REAL, lon REAL, fixtype INTEGER, route INTEGER);
CREATE TABLE aliases (fix TEXT, name TEXT, variation INTEGER);
CREATE TABLE routes (route INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE procedures (ident TEXT, name TEXT, type TEXT);
CREATE TABLE obstacles (lat REAL, lon REAL, msl INTEGER, agl INTEGER, lights TEXT, type TEXT);
CREATE TABLE panelsigs (name TEXT, key TEXT, scale INTEGER, x INTEGER, y INTEGER, sig TEXT);
CREATE TABLE panelfpksigs (name TEXT, scale INTEGER, x INTEGER, y INTEGER, sig TEXT);
-- plates: the approach plates of each airport; document is the image file name (as Charts.File_Name),
-- pages 0 or 1 for a single page.
CREATE TABLE plates (icao TEXT, state TEXT, document TEXT, type TEXT, name TEXT, pages INTEGER);
CREATE TABLE Charts (File_Name TEXT, Lat1 REAL, Long1 REAL, Lat2 REAL, Long2 REAL, X1 REAL, Y1 REAL,
	X2 REAL, Y2 REAL, Orientation REAL, Draw_Top REAL, Draw_Bottom REAL, Draw_Left REAL, Draw_Right REAL);
-- dbinfo: one row, the schema version (Database.isSchemaAtLeast) and the day the data expires.
CREATE TABLE dbinfo (major INTEGER, minor INTEGER, expires TEXT);
INSERT INTO dbinfo VALUES (1, 3, '2099-12-31');

INSERT INTO airports VALUES (1, 'KSEA', 'KSEA', 'SEATTLE-TACOMA INTL', 'SEATTLE', 'WA', 47.4499, -122.3118, 433, 1, '100LL,A', 'PU', '16L/34R', '16L', 'CONC-G', 11901, 150, 163);
INSERT INTO airports VALUES (2, 'KSEA-16L', 'KSEA', NULL, NULL, NULL, 47.4638, -122.3079, 347, 1, '', 'PU', '16L/34R', '16L', 'CONC-G', 11901, 150, 163);
INSERT INTO airports VALUES (3, 'KSEA-34R', 'KSEA', NULL, NULL, NULL, 47.4313, -122.3081, 433, 1, '', 'PU', '16L/34R', '34R', 'CONC-G', 11901, 150, 343);
INSERT INTO airports VALUES (4, 'KBFI', 'KBFI', 'BOEING FIELD/KING COUNTY INTL', 'SEATTLE', 'WA', 47.53, -122.3019, 21, 1, '100LL,A', 'PU', '14R/32L', '14R', 'ASPH-G', 10007, 200, 134);
INSERT INTO airports VALUES (5, 'S50', 'S50', 'AUBURN MUNI', 'AUBURN', 'WA', 47.3277, -122.2267, 63, 0, '', 'PU', '16/34', '16', 'ASPH', 3400, 75, 163);
INSERT INTO fixes VALUES (1, 'SEA', 47.4354, -122.3098, 15, NULL);
INSERT INTO fixes VALUES (2, 'SEATL', 47.6, -122.4, 17, NULL);
INSERT INTO aliases VALUES ('SEA', 'SEATTLE', 20);
INSERT INTO plates VALUES ('KSEA', 'WA', '00582IL16L.PNG', 'IAP', 'ILS OR LOC RWY 16L', 1);
INSERT INTO plates VALUES ('KSEA', 'WA', '00582AD.PNG', 'APD', 'AIRPORT DIAGRAM', 1);
INSERT INTO Charts VALUES ('00582IL16L.PNG', 47.6, -122.4, 47.3, -122.2, 0.1, 0.1, 0.9, 0.9, 0, 0, 1, 0, 1);
