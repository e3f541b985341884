#!/bin/sh
# Android resource step of the Maven build (no Gradle/AGP). Unzips the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes,
# compiles app + AAR resources with Debian's aapt into target/resources.apk (read by
# Robolectric via test_config.properties) and writes R.java for the packages given as
# $1 (colon-separated) and for every AAR that has resources. Needs: aapt, unzip.
set -eu
cd "$(dirname "$0")"
first=${1%%:*} extra=${1#"$first"} res=
mkdir -p target/classes target/generated-sources/r
for a in target/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qqo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qqo "$j" -d target/classes
  done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "$first" --extra-packages "${extra#:}" \
  -J target/generated-sources/r -F target/resources.apk
