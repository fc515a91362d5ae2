#!/bin/sh
# copies the remote -sourceFile to the local -targetFile
. "$(dirname "$0")/common.sh"
exec scp $opts -P "$port" "$user@$host:$source" "$target"
