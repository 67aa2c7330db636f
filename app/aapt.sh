#!/bin/sh
# Debian's aapt: R for the app and for each AAR's package, and the resource table that Robolectric
# loads, from src/main/res, the manifest and the AARs' res ($1: unpacked AARs, $2: target, $3: src).
set -e
res="" packages=""
for aar in "$1"/*/; do
  if [ -d "$aar/res" ]; then res="$res -S $aar/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done
mkdir -p "$2/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
  -J "$2/generated-sources/r" -M "$3/main/AndroidManifest.xml" -S "$3/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$2/resources.ap_"
