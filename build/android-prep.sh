#!/bin/bash
# Takes the classes out of the AARs that maven-dependency-plugin copied to target/aars (Maven puts
# no AAR on a class path), then makes R and the resource apk with Debian's aapt.
set -euo pipefail
T=target
mkdir -p $T/classes $T/aar-res $T/generated-sources/r
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$T/aar-res/$name"
  unzip -qo "$T/aar-res/$name/classes.jar" -x 'META-INF/*' -d $T/classes
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then unzip -qo "$aar" 'res/*' -d "$T/aar-res/$name"; fi
done
# The support packages whose classes read their own R
EXTRA=android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout
RES=(-S src/main/res)
for lib in appcompat-v7 support-compat recyclerview-v7 coordinatorlayout; do
  d=$(ls -d $T/aar-res/com.android.support.$lib-*/res)
  RES+=(-S "$d")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages $EXTRA \
  -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
