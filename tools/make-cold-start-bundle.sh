#!/usr/bin/env bash
# Makes src/main/assets/cold_start_bundle, the search SDK's offline bundle in its plainest form (a
# bundle with no actions), as RawSQLiteManager.loadColdStartBundle reads it: gzip-compressed, then
# AES/CBC/PKCS5-encrypted under the IV and key that its decrypt call names (their characters are
# the bytes, as CryptoUtils takes them).
set -euo pipefail
cd "$(dirname "$0")/.."
read -r iv key < <(sed -n 's/.*CryptoUtils.decrypt(buffer, "\([0-9a-f]*\)", "\([0-9a-f]*\)").*/\1 \2/p' \
    src/main/java/io/branch/search/RawSQLiteManager.java)
hex() { printf %s "$1" | xxd -p -c 256; }
printf '{"actions":[]}' | gzip -n -9 \
    | openssl enc -aes-256-cbc -K "$(hex "$key")" -iv "$(hex "$iv")" > src/main/assets/cold_start_bundle
