#!/usr/bin/env bash
set -eux
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql rabbitmq-server
service postgresql start
rabbitmq-server -detached
su postgres -c "psql -v ON_ERROR_STOP=1" <<'SQL'
DROP DATABASE IF EXISTS production_unit;
DROP USER IF EXISTS production_unit;
CREATE USER production_unit PASSWORD 'production_unit';
CREATE DATABASE production_unit OWNER production_unit;
SQL
PGPASSWORD=production_unit psql -v ON_ERROR_STOP=1 -h localhost -U production_unit -f src/main/resources/schema.sql
rabbitmqctl await_startup
