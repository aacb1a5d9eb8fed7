#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes onto the class path, res/ for aapt),
# then compiles src/main/res with aapt into the generated R and the resource package Robolectric loads.
set -euo pipefail
FRAMEWORK="$1"
T="$2"
cd "$(dirname "$0")/.."
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/aar-unpacked"
RES_ARGS=(-S src/main/res -A src/main/assets)
PACKAGES=()
for aar in "$T"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        rm -rf "$dir.tmp"
        mkdir -p "$dir.tmp"
        unzip -q -o "$aar" -d "$dir.tmp"
        if [ -f "$dir.tmp/classes.jar" ]; then
            # exit 11: nothing left to extract (a jar with META-INF alone, or none to exclude)
            unzip -q -o "$dir.tmp/classes.jar" -x 'META-INF/*' -d "$T/classes" || [ $? -eq 11 ]
        fi
        mv "$dir.tmp" "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && PACKAGES+=("$pkg")
    fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
        RES_ARGS+=(-A "$dir/assets")
    fi
done
EXTRA=()
if [ ${#PACKAGES[@]} -gt 0 ]; then
    EXTRA=(--extra-packages "$(IFS=:; echo "${PACKAGES[*]}")")
fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" "${EXTRA[@]}" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.velmeren
PROPS
