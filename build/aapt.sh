#!/bin/sh
# Unpacks the AAR dependencies, puts their classes on the class path (test-only AARs on the test
# class path) and makes R with aapt.
set -e
cd "$(dirname "$0")/.."
T=target; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
S="-S src/main/res"; P=""
for a in $T/test-deps/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  if [ ! -f "$T/deps/$n.aar" ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes
    continue
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt reads ids only in their long form
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<id name=("[^"]*")/>|<item type="id" name=\1/>|g' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $S \
  --extra-packages "${P#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
