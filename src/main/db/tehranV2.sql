-- The app's database (asset tehranV2.zip): the tables and columns its SQL uses, with a few rows of made-up data.
-- Geometries are in EPSG:3857 (map metres). The spatial functions come from H2GIS.
-- Rows are written in lon/lat (EPSG:4326) for readability and moved to EPSG:3857 at the end of the file.
-- All places lie in central Tehran, within a few hundred metres of lon 51.389, lat 35.6892.
DROP ALL OBJECTS;
CREATE ALIAS IF NOT EXISTS H2GIS_SPATIAL FOR "org.h2gis.functions.factory.H2GISFunctions.load";
CALL H2GIS_SPATIAL();

-- Layers and their menu categories. `table` is the layer's key (menu tag, icon lookup, polygon layer name).
-- type: point | polygon | line | online | custom (a built-in map layer named by its `table`).
-- flag -1 = listed in the layer lists. Ids: 15000 + n = metro line n, 20000 = personal points,
-- 30000-30999 = point groups; point layers from 10000 up are the ones the layer search screen lists.
CREATE TABLE category (id INT PRIMARY KEY, name VARCHAR, is_main INT DEFAULT 0, `order` INT DEFAULT 0);
CREATE TABLE layers (id INT PRIMARY KEY, name VARCHAR, title VARCHAR, `table` VARCHAR, type VARCHAR, icon VARCHAR,
  alter_name VARCHAR, isgamification INT DEFAULT 0, flag INT DEFAULT -1, boost REAL DEFAULT 1, related_titles VARCHAR);
CREATE TABLE layers_categories (layer_id INT, category_id INT, start_date TIMESTAMP, end_date TIMESTAMP, `order` INT DEFAULT 0,
  PRIMARY KEY (layer_id, category_id));

INSERT INTO category VALUES
 (1, 'درمانی', 0, 1),
 (2, 'خدمات خودرو و بانک', 0, 2),
 (3, 'ترافیک', 0, 3),
 (4, 'تفریحی', 0, 4),
 (5, 'حمل و نقل عمومی', 0, 5),
 (1001, 'لایه‌های برخط', 1, 6);

INSERT INTO layers VALUES
 (1, 'بیمارستان', 'بیمارستان', 'hospital', 'point', 'hospital', 'درمانگاه،اورژانس', 1, -1, 2.0, 'بیمارستان،کلینیک'),
 (2, 'داروخانه', 'داروخانه', 'pharmacy', 'point', 'pharmacy', 'دارو', 1, -1, 1.5, 'داروخانه شبانه‌روزی'),
 (3, 'پمپ بنزین', 'پمپ بنزین', 'gas_station', 'point', 'gas_station', 'جایگاه سوخت', 1, -1, 1.5, 'سی‌ان‌جی'),
 (4, 'بانک', 'بانک', 'bank', 'point', 'bank', 'خودپرداز', 1, -1, 1.0, 'عابر بانک'),
 (5, 'رستوران', 'رستوران', 'restaurant', 'point', 'restaurant', 'غذا', 0, -1, 1.0, NULL),
 (6, 'سینما', 'سینما', 'cinema', 'point', 'cinema', 'فیلم', 0, -1, 1.0, NULL),
 (10, 'طرح ترافیک', 'محدوده طرح ترافیک', 'traffic_zone', 'polygon', 'traffic_zone', 'طرح', 0, -1, 1.0, NULL),
 (11, 'طرح زوج و فرد', 'محدوده زوج و فرد', 'odd_even', 'polygon', 'odd_even', 'زوج فرد', 0, -1, 1.0, NULL),
 (40, 'کیفیت هوا', 'ایستگاه سنجش هوا', 'airpollution', 'online', 'airpollution', 'آلودگی', 0, -1, 1.0, NULL),
 (50, 'ترافیک', 'ترافیک لحظه‌ای', '__traffic', 'custom', 'traffic', NULL, 0, -1, 1.0, NULL),
 (51, 'دوربین', 'دوربین‌های کنترل سرعت', '__camera', 'custom', 'camera', NULL, 0, -1, 1.0, NULL),
 (229, 'رویداد فرهنگی', 'رویدادهای فرهنگی', '__culture_events', 'custom', 'culture_event', 'نمایشگاه،کنسرت', 0, -1, 1.0, NULL),
 (10001, 'پارکینگ عمومی', 'پارکینگ عمومی', 'parking', 'point', 'parking', 'توقفگاه', 1, -1, 1.0, 'پارکینگ طبقاتی'),
 (15001, 'مترو خط ۱', 'خط ۱ مترو', '__metro', 'custom', 'metro', NULL, 0, -1, 1.0, NULL),
 (16001, 'مسیر زائران', 'مسیر پیاده زائران', '__pligrim', 'custom', 'mookeb', NULL, 0, -1, 1.0, NULL),
 (20000, 'نقاط شخصی', 'نقاط شخصی', '__personal', 'custom', 'home', NULL, 0, 0, 1.0, NULL),
 (30001, 'بازدید محله', 'بازدید محله', 'group_visit', 'point', 'marker', NULL, 0, 0, 1.0, NULL);

INSERT INTO layers_categories VALUES
 (1, 1, NULL, NULL, 1), (2, 1, NULL, NULL, 2),
 (3, 2, NULL, NULL, 1), (4, 2, NULL, NULL, 2),
 (10, 3, NULL, NULL, 1), (11, 3, NULL, NULL, 2), (10001, 3, '2015-01-01 00:00:00', NULL, 3),
 (50, 3, NULL, NULL, 4), (51, 3, NULL, NULL, 5),
 (15001, 5, NULL, NULL, 1), (16001, 5, NULL, NULL, 2),
 (5, 4, NULL, NULL, 1), (6, 4, NULL, NULL, 2), (229, 4, NULL, NULL, 3),
 (40, 1001, NULL, NULL, 1);

-- Point fields per layer. type is the add-point widget: text | bigtext | dropdown | radiobutton | checkbox |
-- checkboxlist | image | icon | color | online; data holds its choices (comma list; icon: "icon:text").
CREATE TABLE metadata_dic (id INT PRIMARY KEY, layer_id INT, fieldname VARCHAR, fieldviewname VARCHAR, type VARCHAR,
  data VARCHAR, is_showed BOOLEAN DEFAULT TRUE, is_search INT DEFAULT 0);
CREATE TABLE metadata (point_id INT, dic_id INT, value VARCHAR);
CREATE INDEX metadata_point ON metadata (point_id);

INSERT INTO metadata_dic VALUES
 (1, 20000, 'title', 'نام', 'text', NULL, FALSE, 1),
 (2, 20000, 'icontype', 'نماد', 'icon', 'home:خانه,work:محل کار,other:سایر', FALSE, 0),
 (3, 20000, 'iconcolor', 'رنگ', 'color', '#E53935', FALSE, 0),
 (11, 1, 'title', 'نام', 'text', NULL, FALSE, 1),
 (12, 1, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (13, 1, 'tel', 'تلفن', 'text', NULL, TRUE, 0),
 (14, 1, 'emergency', 'اورژانس', 'radiobutton', 'دارد,ندارد', TRUE, 0),
 (21, 2, 'title', 'نام', 'text', NULL, FALSE, 1),
 (22, 2, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (23, 2, 'nightly', 'شبانه‌روزی', 'checkbox', 'بله', TRUE, 0),
 (31, 3, 'title', 'نام', 'text', NULL, FALSE, 1),
 (32, 3, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (33, 3, 'fuel', 'سوخت', 'checkboxlist', 'بنزین,گازوئیل,سی‌ان‌جی', TRUE, 1),
 (41, 4, 'title', 'نام', 'text', NULL, FALSE, 1),
 (42, 4, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (43, 4, 'image', 'عکس', 'image', NULL, FALSE, 0),
 (51, 5, 'title', 'نام', 'text', NULL, FALSE, 1),
 (52, 5, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (53, 5, 'cuisine', 'نوع غذا', 'dropdown', 'ایرانی,سنتی,فست‌فود', TRUE, 1),
 (61, 6, 'title', 'نام', 'text', NULL, FALSE, 1),
 (62, 6, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (63, 6, 'cinematicket', 'خرید بلیت', 'text', NULL, TRUE, 0),
 (401, 40, 'title', 'نام', 'text', NULL, FALSE, 1),
 (645, 40, 'aqi', 'شاخص کیفیت هوا', 'online', NULL, TRUE, 0),
 (646, 40, 'health_effect', 'اثر بر سلامت', 'online', NULL, TRUE, 0),
 (647, 40, 'status', 'وضعیت', 'online', NULL, FALSE, 0),
 (101, 10001, 'title', 'نام', 'text', NULL, FALSE, 1),
 (102, 10001, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (103, 10001, 'capacity', 'ظرفیت', 'text', NULL, TRUE, 0),
 (301, 30001, 'title', 'نام', 'text', NULL, FALSE, 1),
 (511, 51, 'title', 'نام', 'text', NULL, FALSE, 1),
 (2291, 229, 'title', 'نام', 'text', NULL, FALSE, 1),
 (2292, 229, 'address', 'نشانی', 'bigtext', NULL, TRUE, 1),
 (2293, 229, 'cinematicket', 'خرید بلیت', 'text', NULL, TRUE, 0);

-- Points of every point layer. server_id 0 = not yet on the server; is_validate 1 validated, -1 not known,
-- NULL not asked; is_trap 1 = a check point, never listed; is_transparent 1 = awaiting validation;
-- `group` = the group layer (30000-30999) a point belongs to, 0 for none; player/editor = who added/edited it.
CREATE TABLE points (id INT PRIMARY KEY, server_id INT DEFAULT 0, layer_id INT, player_id INT, player_name VARCHAR,
  editor_id INT, editor_name VARCHAR, `group` INT DEFAULT 0, is_trap INT DEFAULT 0, is_transparent INT DEFAULT 0,
  is_validate INT, version INT DEFAULT 1, GEOMETRY GEOMETRY);
CREATE INDEX points_layer ON points (layer_id);

INSERT INTO points VALUES
 (1, 5001, 1, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 3, ST_GeomFromText('POINT(51.3895 35.6898)', 4326)),
 (2, 5002, 2, 7, 'کاربر نمونه', NULL, NULL, 30001, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3880 35.6885)', 4326)),
 (3, 5003, 3, NULL, NULL, 8, 'ویرایشگر نمونه', 0, 0, 0, 1, 2, ST_GeomFromText('POINT(51.3902 35.6880)', 4326)),
 (4, 5004, 4, NULL, NULL, NULL, NULL, 30001, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3885 35.6900)', 4326)),
 (5, 5005, 5, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3893 35.6889)', 4326)),
 (6, 5006, 6, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3875 35.6895)', 4326)),
 (7, 5007, 10001, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3898 35.6887)', 4326)),
 (8, 9001, 40, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3889 35.6893)', 4326)),
 (9, 5009, 1, NULL, NULL, NULL, NULL, 30002, 1, 0, NULL, 1, ST_GeomFromText('POINT(51.3910 35.6905)', 4326)),
 (10, 0, 2, 7, 'کاربر نمونه', NULL, NULL, 0, 0, 1, -1, 1, ST_GeomFromText('POINT(51.3870 35.6880)', 4326)),
 (11, 0, 20000, 7, 'کاربر نمونه', NULL, NULL, 0, 0, 0, NULL, 1, ST_GeomFromText('POINT(51.3920 35.6870)', 4326)),
 (12, 0, 20000, 7, 'کاربر نمونه', NULL, NULL, 0, 0, 0, NULL, 1, ST_GeomFromText('POINT(51.3860 35.6910)', 4326)),
 (21, 5021, 51, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3850 35.6950)', 4326)),
 (22, 5022, 51, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3890 35.6870)', 4326)),
 (31, 5031, 229, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3878 35.6897)', 4326)),
 (32, 5032, 229, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3905 35.6888)', 4326));

-- A speed camera (layer __camera) on road 2.
INSERT INTO points VALUES
 (51, 5051, 51, NULL, NULL, NULL, NULL, 0, 0, 0, 1, 1, ST_GeomFromText('POINT(51.3890 35.6905)', 4326));

INSERT INTO metadata VALUES
 (1, 11, 'بیمارستان نمونه مرکزی'), (1, 12, 'خیابان نمونه ۱، پلاک ۱۰'), (1, 13, '021-00000001'), (1, 14, 'دارد'),
 (2, 21, 'داروخانه نمونه'), (2, 22, 'خیابان نمونه ۲، پلاک ۵'), (2, 23, 'بله'),
 (3, 31, 'جایگاه سوخت نمونه'), (3, 32, 'خیابان نمونه ۳'), (3, 33, 'بنزین,سی‌ان‌جی'),
 (4, 41, 'بانک نمونه، شعبه مرکزی'), (4, 42, 'خیابان نمونه ۱، پلاک ۲۲'),
 (5, 51, 'رستوران نمونه'), (5, 52, 'کوچه نمونه، پلاک ۳'), (5, 53, 'سنتی'),
 (6, 61, 'سینما نمونه'), (6, 62, 'خیابان نمونه ۲، پلاک ۴۰'), (6, 63, 'http://tickets.example/cinema/6'),
 (7, 101, 'پارکینگ طبقاتی نمونه'), (7, 102, 'خیابان نمونه ۳، پلاک ۸'), (7, 103, '۲۰۰'),
 (8, 401, 'ایستگاه سنجش هوای مرکزی'), (8, 645, '85'), (8, 646, 'قابل قبول'), (8, 647, 'هوای سالم برای همه'),
 (9, 11, 'درمانگاه آزمون'), (9, 12, 'خیابان نمونه ۴'),
 (10, 21, 'داروخانه تازه'), (10, 22, 'خیابان نمونه ۵'),
 (11, 1, 'خانه'), (11, 2, 'home'), (11, 3, '#E53935'),
 (12, 1, 'محل کار'), (12, 2, 'work'), (12, 3, '#1E88E5'),
 (21, 511, 'دوربین بزرگراه نمونه'), (22, 511, 'دوربین خیابان نمونه ۲'), (51, 511, 'دوربین کنترل سرعت نمونه'),
 (31, 2291, 'نمایشگاه نقاشی نمونه'), (31, 2292, 'خیابان نمونه ۱، نگارخانه نمونه'), (31, 2293, 'http://tickets.example/event/31'),
 (32, 2291, 'کنسرت نمونه'), (32, 2292, 'تالار نمونه'), (32, 2293, 'http://tickets.example/event/32');

-- One row per point with its layer and its title/address metadata (read by point lookups and the search index).
CREATE VIEW VIEW_POINTS_DATA AS
SELECT p.id, p.GEOMETRY, l.`table` AS type, l.name, t.value AS title, a.value AS description,
  p.player_id, p.player_name, p.editor_id, p.editor_name, p.is_transparent, p.server_id, p.`group`,
  p.is_validate, p.layer_id
FROM points p
  JOIN layers l ON l.id = p.layer_id
  LEFT JOIN (SELECT m.point_id, m.value FROM metadata m JOIN metadata_dic d ON d.id = m.dic_id AND d.fieldname = 'title') t
    ON t.point_id = p.id
  LEFT JOIN (SELECT m.point_id, m.value FROM metadata m JOIN metadata_dic d ON d.id = m.dic_id AND d.fieldname = 'address') a
    ON a.point_id = p.id;

-- Polygon layers, named by layers.`table` (traffic_zone, odd_even).
CREATE TABLE polygons (id INT PRIMARY KEY, layer_id INT, GEOMETRY GEOMETRY);
INSERT INTO polygons VALUES
 (1, 10, ST_GeomFromText('POLYGON((51.375 35.680, 51.405 35.680, 51.405 35.700, 51.375 35.700, 51.375 35.680))', 4326)),
 (2, 11, ST_GeomFromText('POLYGON((51.360 35.670, 51.420 35.670, 51.420 35.712, 51.360 35.712, 51.360 35.670))', 4326));

-- Neighbourhoods.
CREATE TABLE MAHALAT (id INT PRIMARY KEY, name VARCHAR, GEOMETRY GEOMETRY);
INSERT INTO MAHALAT VALUES
 (1, 'محله مرکزی', ST_GeomFromText('POLYGON((51.383 35.685, 51.395 35.685, 51.395 35.694, 51.383 35.694, 51.383 35.685))', 4326)),
 (2, 'محله شمالی', ST_GeomFromText('POLYGON((51.383 35.694, 51.395 35.694, 51.395 35.703, 51.383 35.703, 51.383 35.694))', 4326));

-- Roads. type: 0 square, 1 highway, 2 boulevard/street, 3 street, 4 alley; level: the zoom a found road is shown at.
CREATE TABLE roads (id INT PRIMARY KEY, title VARCHAR, type INT, level INT, GEOMETRY GEOMETRY);
INSERT INTO roads VALUES
 (1, 'خیابان نمونه ۱', 2, 15, ST_GeomFromText('LINESTRING(51.3850 35.6892, 51.3890 35.6892, 51.3930 35.6892)', 4326)),
 (2, 'نمونه ۲', 3, 16, ST_GeomFromText('LINESTRING(51.3890 35.6850, 51.3890 35.6892, 51.3890 35.6935)', 4326)),
 (3, 'نمونه ۳', 4, 17, ST_GeomFromText('LINESTRING(51.3900 35.6875, 51.3915 35.6880)', 4326)),
 (4, 'بزرگراه نمونه', 1, 13, ST_GeomFromText('LINESTRING(51.3800 35.6950, 51.4000 35.6950)', 4326));

-- Traffic lines; id is the key of the server's colour list, level the lowest zoom that shows the line.
CREATE TABLE traffic (id INT PRIMARY KEY, level INT, data1 GEOMETRY);
INSERT INTO traffic VALUES
 (1, 10, ST_GeomFromText('LINESTRING(51.3800 35.6950, 51.3900 35.6950, 51.4000 35.6950)', 4326)),
 (2, 12, ST_GeomFromText('LINESTRING(51.3850 35.6892, 51.3890 35.6892, 51.3930 35.6892)', 4326)),
 (3, 14, ST_GeomFromText('LINESTRING(51.3890 35.6850, 51.3890 35.6892, 51.3890 35.6935)', 4326));

-- Bus lines (one line number, both directions) and their stations in STATION_LINE.`order`; a station's lines: the
-- numbers of the lines that stop there, as shown.
-- LINE_NUMBER is numeric (shown without its ".0"); the flags are the line's tags.
CREATE TABLE BUS_LINES (id INT PRIMARY KEY, line_number DOUBLE, title VARCHAR, overnight BOOLEAN DEFAULT FALSE,
  rotary BOOLEAN DEFAULT FALSE, special_days BOOLEAN DEFAULT FALSE, fast BOOLEAN DEFAULT FALSE, brt BOOLEAN DEFAULT FALSE,
  van BOOLEAN DEFAULT FALSE, minibus BOOLEAN DEFAULT FALSE, tag VARCHAR, GEOMETRY GEOMETRY);
CREATE TABLE BUS_STATIONS (id INT PRIMARY KEY, title VARCHAR, is_accessibility BOOLEAN DEFAULT FALSE, lines VARCHAR,
  GEOMETRY GEOMETRY);
CREATE TABLE STATION_LINE (station_id INT, line_id INT, `order` INT, PRIMARY KEY (station_id, line_id));

INSERT INTO BUS_LINES VALUES
 (101, 128, 'پایانه غرب - پایانه شرق', FALSE, FALSE, FALSE, TRUE, TRUE, FALSE, FALSE, 'ویلچر',
  ST_GeomFromText('LINESTRING(51.3870 35.6892, 51.3890 35.6894, 51.3910 35.6896)', 4326)),
 (102, 128, 'پایانه شرق - پایانه غرب', FALSE, FALSE, FALSE, TRUE, TRUE, FALSE, FALSE, NULL,
  ST_GeomFromText('LINESTRING(51.3910 35.6896, 51.3890 35.6894, 51.3870 35.6892)', 4326)),
 (103, 64, 'میدان نمونه - بیمارستان نمونه', TRUE, FALSE, FALSE, FALSE, FALSE, FALSE, TRUE, NULL,
  ST_GeomFromText('LINESTRING(51.3890 35.6894, 51.3895 35.6898)', 4326));

INSERT INTO BUS_STATIONS VALUES
 (1, 'ایستگاه غربی', TRUE, '128', ST_GeomFromText('POINT(51.3870 35.6892)', 4326)),
 (2, 'ایستگاه مرکزی', TRUE, '128، 64', ST_GeomFromText('POINT(51.3890 35.6894)', 4326)),
 (3, 'ایستگاه شرقی', FALSE, '128', ST_GeomFromText('POINT(51.3910 35.6896)', 4326)),
 (4, 'ایستگاه بیمارستان', FALSE, '64', ST_GeomFromText('POINT(51.3895 35.6898)', 4326));

INSERT INTO STATION_LINE VALUES
 (1, 101, 1), (2, 101, 2), (3, 101, 3),
 (3, 102, 1), (2, 102, 2), (1, 102, 3),
 (2, 103, 1), (4, 103, 2);

-- Metro. TIMING: JSON array, one entry per direction: {"to": terminal, "detail": [{"title": day kind,
-- "timing": [departure times as epoch seconds; only their hour and minute are used]}]}.
-- PRICE: JSON array, one entry per destination: {"title", "x", "y" (EPSG:3857), "price1", "price2" (rials)}.
CREATE TABLE METRO_LINES (linenumber INT PRIMARY KEY, title VARCHAR, origin VARCHAR, destination VARCHAR, color VARCHAR,
  GEOMETRY GEOMETRY);
CREATE TABLE METRO_STATIONS (id INT PRIMARY KEY, linenumber INT, station_order INT, title VARCHAR, title_en VARCHAR,
  tag VARCHAR, timing VARCHAR, price VARCHAR, GEOMETRY GEOMETRY);

INSERT INTO METRO_LINES VALUES
 (1, 'خط ۱', 'ایستگاه شمالی', 'ایستگاه جنوبی', '#E0001B',
  ST_GeomFromText('LINESTRING(51.3885 35.6920, 51.3891 35.6890, 51.3897 35.6860)', 4326));

INSERT INTO METRO_STATIONS VALUES
 (11, 1, 1, 'ایستگاه شمالی', 'North', '["پارکینگ"]', NULL, NULL, ST_GeomFromText('POINT(51.3885 35.6920)', 4326)),
 (12, 1, 2, 'ایستگاه مرکزی', 'Central', '["تقاطع"]',
  '[{"to":"ایستگاه جنوبی","detail":[{"title":"روزهای کاری","timing":[9000,9600,10200,30600,52200,66600]},{"title":"جمعه","timing":[12600,16200]}]},{"to":"ایستگاه شمالی","detail":[{"title":"روزهای کاری","timing":[9300,9900,30900,66900]}]}]',
  '[{"title":"ایستگاه شمالی","x":5720541.7,"y":4258323.4,"price1":12000,"price2":10000},{"title":"ایستگاه جنوبی","x":5720675.2,"y":4257501.0,"price1":12000,"price2":10000}]',
  ST_GeomFromText('POINT(51.3891 35.6890)', 4326)),
 (13, 1, 3, 'ایستگاه جنوبی', 'South', NULL, NULL, NULL, ST_GeomFromText('POINT(51.3897 35.6860)', 4326));

-- Shared taxi line (one line id, both directions).
CREATE TABLE TAXI (id INT PRIMARY KEY, tid DOUBLE, origin VARCHAR, destination VARCHAR, stations VARCHAR, GEOMETRY GEOMETRY);
INSERT INTO TAXI VALUES
 (1, 12, 'میدان نمونه', 'پایانه نمونه', 'میدان نمونه-خیابان نمونه ۱-پایانه نمونه',
  ST_GeomFromText('LINESTRING(51.3860 35.6888, 51.3890 35.6890, 51.3920 35.6892)', 4326)),
 (2, 12, 'پایانه نمونه', 'میدان نمونه', 'پایانه نمونه-خیابان نمونه ۱-میدان نمونه',
  ST_GeomFromText('LINESTRING(51.3920 35.6892, 51.3890 35.6890, 51.3860 35.6888)', 4326));

-- Pilgrim route (the menu's "__pligrim" layer carries no line number, so its line is 0) and its stops.
CREATE TABLE PLIGRIM_LINE (linenumber INT PRIMARY KEY, color VARCHAR, GEOMETRY GEOMETRY);
CREATE TABLE PLIGRIM_STATIONS (id INT PRIMARY KEY, linenumber INT, title VARCHAR, GEOMETRY GEOMETRY);
INSERT INTO PLIGRIM_LINE VALUES
 (0, '#2E7D32', ST_GeomFromText('LINESTRING(51.3860 35.6900, 51.3890 35.6905, 51.3920 35.6910)', 4326));
INSERT INTO PLIGRIM_STATIONS VALUES
 (1, 0, 'ایستگاه پذیرایی ۱', ST_GeomFromText('POINT(51.3860 35.6900)', 4326)),
 (2, 0, 'ایستگاه پذیرایی ۲', ST_GeomFromText('POINT(51.3920 35.6910)', 4326));

-- Sync state: `key` -> last processed id (user/player are written by the login sync, not shipped).
CREATE TABLE settings (`key` VARCHAR PRIMARY KEY, `value` INT);
INSERT INTO settings VALUES ('validation', 0), ('dontknow', 0);

-- Stores filled by the server sync (app.points.db): each row keeps one JSON record.
CREATE TABLE icons (id INT PRIMARY KEY, name VARCHAR, url VARCHAR);
CREATE TABLE actions (id INT PRIMARY KEY, data VARCHAR);
CREATE TABLE items (id INT PRIMARY KEY, data VARCHAR);
CREATE TABLE routes (id INT PRIMARY KEY, data VARCHAR);

-- The cemetery's burial records, which its grave search (getGraveYard) looks up; burial dates are Persian yyyy/mm/dd,
-- and a record without a known place has block, row and plot 0.
CREATE TABLE GRAVES (DEADID INT PRIMARY KEY, FIRSTNAME VARCHAR, LASTNAME VARCHAR, FATHERNAME VARCHAR, DAFNDATE VARCHAR,
  BLOCK VARCHAR, ROW VARCHAR, PLOT VARCHAR, LAT VARCHAR, LNG VARCHAR);
INSERT INTO GRAVES VALUES
 (1, 'حسن', 'نمونه', 'علی', '1365/04/12', '12', '3', '45', '35.5461', '51.3902'),
 (2, 'مریم', 'نمونه', 'رضا', '1390/11/02', '40', '7', '12', '35.5470', '51.3911'),
 (3, 'حسین', 'نمونه', 'علی', '1348/02/20', '2', '1', '8', '35.5452', '51.3895'),
 (4, 'زهرا', 'نمونه', 'محمد', '1372/08/30', '0', '0', '0', '0', '0');

-- Move every geometry from lon/lat to EPSG:3857.
UPDATE points SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE polygons SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE MAHALAT SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE roads SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE traffic SET data1 = ST_Transform(data1, 3857);
UPDATE BUS_LINES SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE BUS_STATIONS SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE METRO_LINES SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE METRO_STATIONS SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE TAXI SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE PLIGRIM_LINE SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
UPDATE PLIGRIM_STATIONS SET GEOMETRY = ST_Transform(GEOMETRY, 3857);
