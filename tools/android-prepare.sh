#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars (their classes into target/classes, or target/aar-test-classes for test-only
# ones) and runs Debian's aapt over the app's and the libraries' res/ to make R.java and the
# resource package that Robolectric loads.
set -e
target=$1
framework_res=$2
jar=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/aar" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    out="$target/aar-test-classes"
    [ -f "$target/aars/main/$name.aar" ] && out="$target/classes"
    if [ ! -f "$dir/.unpacked" ]; then
        mkdir -p "$dir"
        (cd "$dir" && "$jar" xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$out" && "$jar" xf "$j")
        done
        touch "$dir/.unpacked"
    fi
    if [ "$out" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework_res" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/app-resources.ap_"
