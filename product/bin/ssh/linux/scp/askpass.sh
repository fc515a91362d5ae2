#!/bin/sh
# the password ssh/scp asks for (see common.sh)
printf '%s\n' "$ZALMERIO_PWD"
