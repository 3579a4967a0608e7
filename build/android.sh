#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to <target>/aars: their classes go to
# <target>/classes (javac and the JVM do not read inside an AAR), their res/ to <target>/aar/<name>.
# Then one aapt run makes R for both packages and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aar/${name%-[0-9]*}"
  [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$aar"); }
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -S "$target/aar/com.android.support.appcompat-v7/res" \
  -S "$target/aar/com.android.support.support-compat/res" -S "$target/aar/com.android.support.coordinatorlayout/res" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.solsazo.common \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.solsazo.packinglist
PROPS
