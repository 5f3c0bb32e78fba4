#!/bin/sh
# Unpacks the AARs that copy-dependencies put in $1/aars: their classes go to $1/classes (Maven puts no
# AAR on a class path), their res/ folders go into one aapt run with the app's own, which writes every R
# and the resource APK that Robolectric reads (com/android/tools/test_config.properties).
set -e
out=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aar" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=""
pkgs=""
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*'
    done
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # play-services 17 brings androidx, whose attributes clash with the support library's: classes only
  case "$pkg" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res="$res -S $dir/res"
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
# AARs that only the tests bring (Robolectric's androidx.test): classes for the tests, no resources
mkdir -p "$out/test-classes"
for aar in "$out"/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$out/aars/$name.aar" ] && continue
  dir="$out/test-aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
    touch "$dir/.done"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" --extra-packages "$pkgs" \
  -I "$framework" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.veldavik.mobile
PROPS
