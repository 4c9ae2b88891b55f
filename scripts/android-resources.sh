#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied, puts their classes on the class paths and runs one
# aapt over the app's resources and theirs, which makes R for the app and for every library.
set -euo pipefail
target="$1"
framework="$2"
unpacked="$target/aars-unpacked"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for scope in compile runtime test; do
    [ -d "$target/aars/$scope" ] || continue
    if [ "$scope" = test ]; then classes="$target/test-classes"; else classes="$target/classes"; fi
    for aar in "$target/aars/$scope"/*.aar; do
        dir="$unpacked/$(basename "$aar" .aar)"
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'; fi
        done
        if [ "$scope" = test ]; then continue; fi
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
        fi
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/app.ap_"
