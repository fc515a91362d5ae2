#!/bin/sh
# scp keeps no connection to close
exit 0
