#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it, lets root connect over TCP
# with the password that DBTester names and loads the SpongeCityDSS schema. Run as root.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('YOUR_DB_PASSWORD')"
mysql < src/main/resources/SpongeCityDSS.sql
