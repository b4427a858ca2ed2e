#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR copied by maven-dependency-plugin.
# Main-scope AARs: classes into target/classes, resources into target/aar-res/<name>.
# Test-scope AARs: classes into target/test-classes.
set -euo pipefail
target="$1"
work="$target/aar-work"
rm -rf "$work" "$target/aar-res"
mkdir -p "$work" "$target/aar-res" "$target/classes" "$target/test-classes"

unpack() { # aar, classes-dir, keep-res
    local aar="$1" out="$2" keepres="$3" name dir
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$out" -x 'module-info.class' 'META-INF/MANIFEST.MF' 'META-INF/versions/*' || true
    done
    if [ "$keepres" = 1 ] && [ -f "$dir/AndroidManifest.xml" ]; then
        local pkg
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        local has_res=0
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then has_res=1; fi
        if [ -s "$dir/R.txt" ] || [ $has_res = 1 ]; then
            mkdir -p "$target/aar-res/$name"
            echo "$pkg" > "$target/aar-res/$name/package"
            if [ $has_res = 1 ]; then cp -r "$dir/res" "$target/aar-res/$name/res"; fi
        fi
    fi
}

shopt -s nullglob
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes" 1; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" 0
done
rm -rf "$work"

# aapt (v1) cannot read two things that aapt2-built AARs hold; rewrite them on the unpacked copies.
for values in "$target"/aar-res/*/res/values*/*.xml; do
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$values"
    sed -i -E 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar"/>#g' "$values"
done
for xml in "$target"/aar-res/*/res/color*/*.xml; do
    sed -i -E 's#[[:space:]]android:lStar="[^"]*"##g; s#[[:space:]]app:lStar="[^"]*"##g' "$xml"
done
# Declare the local replacement attribute once, where the first rewritten use is.
first=$(grep -l 'name="android_lStar"' "$target"/aar-res/*/res/values/*.xml 2>/dev/null | head -n 1 || true)
if [ -n "$first" ]; then
    sed -i '0,/<resources[^>]*>/s##&\n    <attr name="android_lStar" format="float"/>#' "$first"
fi
