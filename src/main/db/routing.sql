-- The routing plugin's database (plugin "bus", served as bus.zip and unpacked to <dataDir>/plugins/routing.mv.db),
-- read by app.routing2.RoutingDatabase for offline bus and metro routing: the tables and columns its SQL uses, with
-- a few rows of made-up data. Positions are WGS84 (Lat, Lng; shapes as lng,lat pairs; Transit.geom in EPSG:4326).
-- A bus line (128) and metro line 1 run west to east along lat 35.695 (each direction is a line of its own); the
-- stops lie in seven transit zones along it (about 300 m apart), which AStar joins directly. Metro line ids are above 1e12.
DROP ALL OBJECTS;
CREATE ALIAS IF NOT EXISTS H2GIS_SPATIAL FOR "org.h2gis.functions.factory.H2GISFunctions.load";
CALL H2GIS_SPATIAL();

CREATE TABLE Station (Id BIGINT PRIMARY KEY, Lat DOUBLE, Lng DOUBLE, Name VARCHAR, English_Name VARCHAR, Transit INT,
  Address VARCHAR, Direction VARCHAR);
INSERT INTO Station VALUES
 (1, 35.6950, 51.3800, 'پایانه غرب', 'West Terminal', 1, 'بزرگراه نمونه', 'شرق'),
 (2, 35.6950, 51.3850, 'میدان غربی', 'West Square', 2, 'بزرگراه نمونه', 'شرق'),
 (3, 35.6950, 51.3900, 'تقاطع نمونه ۲', 'Crossing', 4, 'بزرگراه نمونه', 'شرق'),
 (4, 35.6950, 51.3950, 'میدان شرقی', 'East Square', 5, 'بزرگراه نمونه', 'شرق'),
 (5, 35.6950, 51.4000, 'پایانه شرق', 'East Terminal', 7, 'بزرگراه نمونه', 'غرب'),
 (11, 35.6960, 51.3800, 'مترو غرب', 'Metro West', 1, 'بزرگراه نمونه', ''),
 (12, 35.6960, 51.3900, 'مترو مرکز', 'Metro Centre', 4, 'بزرگراه نمونه', ''),
 (13, 35.6960, 51.4000, 'مترو شرق', 'Metro East', 7, 'بزرگراه نمونه', '');

CREATE TABLE Lines (Id BIGINT PRIMARY KEY, LineNumber VARCHAR, PathType VARCHAR, Cost DOUBLE, LineType VARCHAR, Lenth INT,
  Title VARCHAR, English_Title VARCHAR, TTCCId BIGINT, StationCSV VARCHAR, TransitCSV VARCHAR, ShapeCSV VARCHAR);
INSERT INTO Lines VALUES
 (1281, '128', 'go', 0, 'bus', 1800, 'پایانه غرب - پایانه شرق', 'West - East', 1281, '1,2,3,4,5', '1,2,3,4,5,6,7',
  '51.3800,35.6950,51.3825,35.6950,51.3850,35.6950,51.3875,35.6950,51.3900,35.6950,51.3925,35.6950,51.3950,35.6950,51.3975,35.6950,51.4000,35.6950'),
 (1282, '128', 'back', 0, 'bus', 1800, 'پایانه شرق - پایانه غرب', 'East - West', 1282, '5,4,3,2,1', '7,6,5,4,3,2,1',
  '51.4000,35.6950,51.3975,35.6950,51.3950,35.6950,51.3925,35.6950,51.3900,35.6950,51.3875,35.6950,51.3850,35.6950,51.3825,35.6950,51.3800,35.6950'),
 (10000000000011, '1', 'go', 0, 'metro', 1800, 'خط ۱', 'Line 1', 10000000000011, '11,12,13', '1,2,3,4,5,6,7',
  '51.3800,35.6960,51.3850,35.6960,51.3900,35.6960,51.3950,35.6960,51.4000,35.6960'),
 (10000000000012, '1', 'back', 0, 'metro', 1800, 'خط ۱', 'Line 1', 10000000000012, '13,12,11', '7,6,5,4,3,2,1',
  '51.4000,35.6960,51.3950,35.6960,51.3900,35.6960,51.3850,35.6960,51.3800,35.6960');

-- A line's stops in their order (StationRow counts from 1).
CREATE TABLE StationLine (StationId BIGINT, Linettccid BIGINT, StationRow BIGINT);
INSERT INTO StationLine VALUES
 (1, 1281, 1), (2, 1281, 2), (3, 1281, 3), (4, 1281, 4), (5, 1281, 5),
 (5, 1282, 1), (4, 1282, 2), (3, 1282, 3), (2, 1282, 4), (1, 1282, 5),
 (11, 10000000000011, 1), (12, 10000000000011, 2), (13, 10000000000011, 3),
 (13, 10000000000012, 1), (12, 10000000000012, 2), (11, 10000000000012, 3);

-- Transit zones, the stops in each and the lines through each; AStar gives the zones between two zones (none here).
CREATE TABLE Transit (Id INT PRIMARY KEY, geom GEOMETRY);
INSERT INTO Transit VALUES
 (1, ST_GeomFromText('POINT(51.3800 35.6955)', 4326)), (2, ST_GeomFromText('POINT(51.3833 35.6955)', 4326)),
 (3, ST_GeomFromText('POINT(51.3867 35.6955)', 4326)), (4, ST_GeomFromText('POINT(51.3900 35.6955)', 4326)),
 (5, ST_GeomFromText('POINT(51.3933 35.6955)', 4326)), (6, ST_GeomFromText('POINT(51.3967 35.6955)', 4326)),
 (7, ST_GeomFromText('POINT(51.4000 35.6955)', 4326));

CREATE TABLE TransitStation (Station BIGINT, TransitId INT);
INSERT INTO TransitStation VALUES (1, 1), (11, 1), (2, 2), (3, 4), (12, 4), (4, 5), (5, 7), (13, 7);

-- Every line runs through every zone.
CREATE TABLE TransitLine (TransitId INT, MapValue BIGINT);
INSERT INTO TransitLine SELECT t.Id, l.Id FROM Transit t, Lines l;

CREATE TABLE TransitNeighbor (TransitId INT, Neighbor INT);

CREATE TABLE AStar (t1 INT, t2 INT, ANS VARCHAR);
INSERT INTO AStar SELECT a.Id, b.Id, '' FROM Transit a, Transit b WHERE a.Id <> b.Id;
