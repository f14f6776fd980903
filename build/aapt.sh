#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied, makes R and the resource apk with aapt,
# and puts the AARs' classes where javac and the tests find them. Argument: Maven's target folder.
# (unzip exits 11 when a jar holds nothing but META-INF.)
set -euo pipefail
target=$1
out=$target/aapt
rm -rf "$out" && mkdir -p "$out/gen" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for aar in $(find "$target/aars/main" -name '*.aar' | sort); do
    dir=$out/aars/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
done
for aar in $(find "$target/aars/test" -name '*.aar' 2>/dev/null | sort); do
    dir=$out/test-aars/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -0 "" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$out/gen" -F "$out/resources.ap_"
