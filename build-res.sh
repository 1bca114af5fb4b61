#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes into
# target/classes and runs Debian's aapt over the app's resources and theirs (R classes, resources.ap_).
set -euo pipefail
base=$1; out=$2
cd "$out"
rm -rf aar-x generated-sources/r; mkdir -p aar-x generated-sources/r classes
for a in aar/*.aar; do
  n=$(basename "$a" .aar); mkdir -p "aar-x/$n"; unzip -qo "$a" -d "aar-x/$n"
done
for j in aar-x/*/classes.jar aar-x/*/libs/*.jar; do
  [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'
done
res=(); pkgs=()
for d in $(ls -d aar-x/*/ | sort); do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" --extra-packages "$extra" -J generated-sources/r -F resources.ap_
