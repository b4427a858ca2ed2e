#!/usr/bin/env bash
# Compiles src/main/res (first, so its values win) and the unpacked AARs' res with Debian's aapt (v1):
# R classes into target/generated-sources/r, the resource apk Robolectric reads into target/resources.ap_.
set -euo pipefail
base="$1"; target="$2"; framework="$3"
out="$target/generated-sources/r"
rm -rf "$out"; mkdir -p "$out"

# The project's own R packages: the launcher's (custom package) and those its code imports.
extra="com.telmera.security:io.branch.search"
args=(-S "$base/src/main/res")
for dir in "$target"/aar-res/*/; do
    pkg=$(cat "$dir/package")
    extra="$extra:$pkg"
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi

aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$base/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
    -I "$framework" -J "$out" \
    --custom-package com.android.launcher3 --extra-packages "$extra" \
    -F "$target/resources.ap_"
