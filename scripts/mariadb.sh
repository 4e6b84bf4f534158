#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if missing, starts it on localhost and creates the database and user
# that the store tests use (the defaults of the root pom: database ems, user ems, password ems).
# Settings: DB_NAME, DB_USER, DB_PASSWORD.
set -euo pipefail
DB_NAME=${DB_NAME:-ems}
DB_USER=${DB_USER:-ems}
DB_PASSWORD=${DB_PASSWORD:-ems}
if ! command -v mariadbd >/dev/null && ! [ -x /usr/sbin/mariadbd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (cd / && nohup mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
  for _ in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
  CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
  CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
  GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
  GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';"
echo "MariaDB ready: jdbc:mariadb://localhost:3306/$DB_NAME (user $DB_USER)"
