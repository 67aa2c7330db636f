#!/bin/sh
# Unpacks one AAR ($1) into a folder ($2): classes.jar, its manifest and its res, the res written
# in the forms that Debian's aapt (Android 10) reads: <id> tags as <item type="id">, and without
# android:lStar, an attribute that its framework lacks.
set -e
mkdir -p "$2" && cd "$2"
jar xf "$1" classes.jar AndroidManifest.xml res
if [ -d res ]; then
  find res -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s# android:lStar="[^"]*"##g' {} +
fi
