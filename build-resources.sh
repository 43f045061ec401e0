#!/usr/bin/env bash
# Unpacks the support library AARs copied by Maven into target/aar: their classes go to
# target/classes (compile scope) or target/test-classes (test scope), and aapt makes R for the
# app and for every AAR package, plus target/app.apk, the resources Robolectric reads.
set -euo pipefail
framework="$1"
cd "$(dirname "$0")"
out=target/aar-unpacked
mkdir -p target/classes target/test-classes target/generated-sources/r
res_args=()
packages=()
for scope in compile test; do
    [ -d "target/aar/$scope" ] || continue
    dest=target/classes
    [ "$scope" = test ] && dest=target/test-classes
    for aar in target/aar/"$scope"/*.aar; do
        dir="$out/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$(cd - >/dev/null && realpath "$aar")")
        fi
        if [ -f "$dir/classes.jar" ]; then
            (cd "$dest" && jar xf "$(realpath "../../$dir/classes.jar")")
            rm -rf "$dest/META-INF"
        fi
        if [ "$scope" = compile ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/app.apk
