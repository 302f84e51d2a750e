#!/usr/bin/env bash
# Run by android/pom.xml (generate-sources), after dependency:copy-dependencies put the AARs in target/aar.
# Unpacks each AAR, unzips its classes.jar into target/classes, runs Debian's aapt over the app's
# res and assets and every AAR's res to get target/resources.ap_ and the R.java files (compiled by the module's
# javac), and writes com/android/tools/test_config.properties, by which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")"
module=$(pwd)
root=$(cd .. && pwd)
t=$module/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes/com/android/tools"

res=()
pkgs=(com.lanmenia.ui)   # the ui/ widgets use R unimported
for aar in "$t"/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f "$t/classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" \
  -A "$root/src/main/assets" \
  --extra-packages "$extra" \
  -I "$FRAMEWORK" \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_"

cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=draugiemgroup.mapon
PROPS
