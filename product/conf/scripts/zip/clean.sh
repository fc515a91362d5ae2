#!/bin/sh
# zipDecryptCleanLoader: zip PASSWORD ARCHIVE WORK_DIR\ TARGET_ZIP (as WinZipCryptUtil sends it)
# removes the work directory once its files are packed into the target zip
rm -rf "${4%\\}"
