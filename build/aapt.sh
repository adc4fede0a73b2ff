#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aar libraries that the dependency plugin
# copied to TARGET/aars, puts their classes beside the app's, compiles their resources together
# with the app's in one run of Debian's aapt, and tells Robolectric where the result is.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S "$root/src/main/res")
packages=()
rm -rf "$target/unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"
for aar in "$target"/aars/*.aar; do
    dir="$target/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt 10 knows neither the <id name=…/> shorthand nor the API 31 splash screen attributes.
    rm -rf "$dir/res/values-v31"
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's|<id name=|<item type="id" name=|g' -e 's|</id>|</item>|g' {} +
    res+=(-S "$dir/res")
done
# The app's R is the hand-kept src/main/java/com/renritro/shopping/R.java (ids pinned in
# res/values/public.xml), so aapt writes its main R under another package.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --custom-package com.renritro.shopping.aapt \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renritro.shopping
PROPS
