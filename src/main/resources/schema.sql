CREATE TABLE production_unit (id serial PRIMARY KEY, code text, name text);
CREATE TABLE production_unit_link (production_unit_id int, station_type text, station_id int, login text);
CREATE TABLE station_link (station_code text, station_type bigint, station_linked_code text, station_linked_type bigint);
CREATE TABLE piezometer (id serial PRIMARY KEY, name text);
CREATE TABLE qualitometer (id serial PRIMARY KEY, name text);
-- station: a station id, ALL or FORBIDEN
CREATE TABLE user_station_right (login text, station_type text, module text, station text);
