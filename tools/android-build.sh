#!/usr/bin/env bash
# Build steps that Maven has no plugin for here: puts the support library's AAR classes on the class
# path, makes R and the resource package with Debian's aapt, and builds the native stand-in.
# Usage: android-build.sh <target dir> <framework-res.apk> <java home>
set -euo pipefail
target=$1; framework=$2; javahome=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r" "$target/native"

unpack() { # <aar> <classes dir>: the AAR's classes.jar and libs/*.jar, less META-INF
    local dir="$target/aar/$(basename "$1" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    return 0
}

res_args=(); packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$target/aar/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/slowmotionvideo.apk"

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
    "$base/stubs/native/incredibletool.c" -o "$target/native/libincredibletool.so"
