#!/bin/sh
# zipDecryptLoader: zip PASSWORD ARCHIVE WORK_DIR\ TARGET_ZIP (as WinZipCryptUtil sends it)
# extracts the password-protected archive into the work directory
unzip -o -qq -P "$2" "$3" -d "${4%\\}"
