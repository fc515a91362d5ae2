#!/bin/sh
# copies the local -targetFile into the remote directory -sourceFile
. "$(dirname "$0")/common.sh"
exec scp $opts -P "$port" "$target" "$user@$host:$source"
