#!/usr/bin/env bash
# Android part of the Maven build (run by antrun in generate-sources, from the project root):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path,
# makes R with Debian's aapt from src/main/res and each AAR's res, and writes the file through
# which Robolectric finds the resources.
set -euo pipefail
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets
packages=()
res=()
for f in $T/aar-files/*.aar $T/test-aar-files/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar)
  dir=$T/aar/$name
  [ -d "$dir" ] || unzip -q -o "$f" -d "$dir"
  out=$T/classes
  case "$f" in $T/test-aar-files/*) out=$T/test-classes;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# src/main/java holds Manifest.java already
rm -f $T/generated-sources/r/com/dorvira/android/Manifest.java
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$T/assets
android_custom_package=com.dorvira.android
PROPS
