#!/bin/sh
# scp keeps no connection: checks that the account can log in
. "$(dirname "$0")/common.sh"
exec ssh $opts -p "$port" "$user@$host" true
