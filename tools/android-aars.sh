#!/usr/bin/env bash
# Unpacks the AAR libraries that maven-dependency-plugin copied to target/aar/<scope>: their classes
# go into the class output folder; for the main scope, aapt then packages the app's manifest and
# resources with the libraries' into target/resources.ap_ and writes the libraries' R classes.
# Usage: android-aars.sh main|test <build directory> <framework-res.apk>
set -euo pipefail
scope=$1 target=$2 framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes; [ "$scope" = test ] && classes=$target/test-classes
mkdir -p "$classes"
res=() packages=()
for aar in "$target/aar/$scope"/*.aar; do
  name=$(basename "$aar" .aar)
  # Test scope: only the AARs that the main scope has not unpacked already.
  [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
  dir=$target/aar/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  [ "$scope" = main ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the short <id name="x"/> form and androidx.core's <attr name="android:lStar"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '\|<attr name="android:lStar"\s*/>|d' {} +
    res+=(-S "$dir/res")
  fi
done
if [ "$scope" = test ]; then
  # A small APK, a manifest alone, for the tests that install an application (package com.corp.sample).
  mkdir -p "$target/sample"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.corp.sample"/>\n' > "$target/sample/AndroidManifest.xml"
  aapt package -f -M "$target/sample/AndroidManifest.xml" -I "$framework" -F "$classes/sample.apk"
  exit 0
fi
generated=$target/generated-sources/aapt
rm -rf "$generated" && mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$generated" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
# The first commit's R.java stays the app's R class (res/values/public.xml keeps its ids).
rm -f "$generated/com/prileria/mdm/R.java"
# androidx.core reads ColorStateListItem_android_lStar, whose attribute was dropped above: it gets lStar's index.
grep -rl 'ColorStateListItem_lStar' "$generated" | xargs -r sed -i \
  's/\(public static final int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/'
