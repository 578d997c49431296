#!/bin/bash
# Prepares the stand-in database server of the stand-in server home: installs PostgreSQL from
# Debian's packages when it is missing, creates and starts a cluster on the port of the url in
# stubs/home/conf/database_params.conf, and creates the role (LOGIN, CREATEDB, password) and the
# database named there, with the pgcrypto extension in template1 and in that database, so every
# database created later has pgcrypto too. Run as root; running it again changes nothing.
#
#   stubs/setup-postgres.sh [path/to/database_params.conf]
set -e

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
CONF="${1:-$HERE/home/conf/database_params.conf}"

if [ "$(id -u)" != "0" ]; then
    echo "setup-postgres.sh: run this as root" >&2
    exit 1
fi
if [ ! -r "$CONF" ]; then
    echo "setup-postgres.sh: cannot read $CONF" >&2
    exit 1
fi

# The last "key=value" (or "key: value") line of a key in the properties file; comments skipped.
prop() {
    sed -n -E "/^[[:space:]]*[#!]/d; s/^[[:space:]]*$1[[:space:]]*[=:][[:space:]]*//p" "$CONF" \
        | tail -n 1 | sed -E 's/[[:space:]]+$//'
}

URL="$(prop url)"
DB_USER="$(prop username)"
DB_PASSWORD="$(prop password)"
# jdbc:postgresql://HOST:PORT/DBNAME?options
if [[ "$URL" =~ ^jdbc:postgresql://([^:/]+)(:([0-9]+))?/([^?]+) ]]; then
    DB_HOST="${BASH_REMATCH[1]}"
    DB_PORT="${BASH_REMATCH[3]:-5432}"
    DB_NAME="${BASH_REMATCH[4]}"
else
    echo "setup-postgres.sh: url '$URL' in $CONF is not a jdbc:postgresql://host:port/db url" >&2
    exit 1
fi
if [ -z "$DB_USER" ] || [ -z "$DB_NAME" ]; then
    echo "setup-postgres.sh: username or database name missing in $CONF" >&2
    exit 1
fi
echo "Database $DB_NAME, role $DB_USER, port $DB_PORT (host $DB_HOST in the url)"

# 1. PostgreSQL from Debian's packages, if missing.
if ! command -v pg_ctlcluster >/dev/null 2>&1 || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    echo "Installing PostgreSQL ..."
    export DEBIAN_FRONTEND=noninteractive
    apt-get update
    apt-get install -y postgresql
fi

# 2. The newest installed version, and a cluster of it on DB_PORT (created if there is none).
PG_VERSION="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
if [ -z "$PG_VERSION" ]; then
    echo "setup-postgres.sh: no PostgreSQL version under /usr/lib/postgresql" >&2
    exit 1
fi
cluster_on_port() {
    pg_lsclusters -h 2>/dev/null | awk -v v="$PG_VERSION" -v p="$DB_PORT" '$1 == v && $3 == p { print $2; exit }'
}
CLUSTER="$(cluster_on_port)"
if [ -z "$CLUSTER" ]; then
    CLUSTER=main
    if pg_lsclusters -h 2>/dev/null | awk -v v="$PG_VERSION" '$1 == v && $2 == "main" { f = 1 } END { exit !f }'; then
        CLUSTER=ncm    # a "main" cluster exists on another port
    fi
    echo "Creating cluster $PG_VERSION/$CLUSTER on port $DB_PORT ..."
    pg_createcluster --port "$DB_PORT" "$PG_VERSION" "$CLUSTER"
fi

# 3. Start it, unless it runs already, and wait until it accepts connections on localhost.
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$CLUSTER" '$1 == v && $2 == c && $4 == "online" { f = 1 } END { exit !f }'; then
    echo "Starting cluster $PG_VERSION/$CLUSTER ..."
    pg_ctlcluster "$PG_VERSION" "$CLUSTER" start
fi
PG_ISREADY="/usr/lib/postgresql/$PG_VERSION/bin/pg_isready"
for i in $(seq 1 60); do
    if "$PG_ISREADY" -q -h localhost -p "$DB_PORT"; then
        break
    fi
    if [ "$i" = 60 ]; then
        echo "setup-postgres.sh: PostgreSQL does not answer on localhost:$DB_PORT" >&2
        exit 1
    fi
    sleep 1
done
echo "PostgreSQL $PG_VERSION/$CLUSTER is up on localhost:$DB_PORT"

# 4. Role, database and pgcrypto, as the postgres OS user (peer authentication on the socket).
as_postgres_psql() {
    (cd /tmp && PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$DB_PORT" "$@")
}
as_postgres_psql -d postgres -v role="$DB_USER" -v pw="$DB_PASSWORD" -v db="$DB_NAME" <<'SQL'
SELECT NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') AS need_role \gset
\if :need_role
CREATE ROLE :"role" LOGIN CREATEDB PASSWORD :'pw';
\else
ALTER ROLE :"role" LOGIN CREATEDB PASSWORD :'pw';
\endif
SELECT NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') AS need_db \gset
\if :need_db
CREATE DATABASE :"db" OWNER :"role";
\endif
SQL
as_postgres_psql -d template1 -c 'CREATE EXTENSION IF NOT EXISTS pgcrypto'
as_postgres_psql -d "$DB_NAME" -c 'CREATE EXTENSION IF NOT EXISTS pgcrypto'

echo "Role $DB_USER and database $DB_NAME are ready (pgcrypto in template1 and $DB_NAME)"
