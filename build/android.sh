#!/usr/bin/env bash
# Run by Maven (see pom.xml) with the build folder as its argument. Unpacks the AARs that Maven
# copied to aar/, gathers their classes in aar-classes/ for the class paths, compiles
# src/main/res with every AAR's res/ through Debian's aapt into R (generated-sources/r) and a
# resource apk, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar-unpacked" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/aar-classes" "$target/generated-sources/r" "$target/assets"
resources=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/aar-classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.apk"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.hg.framework.core
PROPERTIES
