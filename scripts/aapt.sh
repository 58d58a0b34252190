#!/usr/bin/env bash
# Makes R (app and libraries) and the resource apk with Debian's aapt, the monitor jar for the tests,
# and the test_config.properties through which Robolectric finds the app's resources.
# Arguments: the project root, the unpacked AARs' folder (aar-libs/target/aar-res), this module's target.
set -euo pipefail
root=$1 aars=$2 target=$3
r_dir=$target/generated-sources/r
rm -rf "$r_dir" && mkdir -p "$r_dir"
args=() packages=()
for lib in "$aars"/*/; do
  [ -d "$lib/res" ] && args+=(-S "$lib/res")
  pkg=$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$r_dir" -F "$target/resources.ap_" --extra-packages "$extra"
mkdir -p "$target/test-libs" "$target/robolectric-config/com/android/tools"
for aar in "$target"/test-aar/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$target/test-libs/$(basename "$aar" .aar | sed 's/.*\.//').jar"
done
cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS
