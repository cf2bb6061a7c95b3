#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven fetched into target/aar, puts their classes
# on the class path (target/classes; target/test-classes for target/aar/test), and compiles the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ (read by Robolectric)
# and the R classes of Capacitor and of each AAR that has resources. The app's R is src/main/java's R.java.
set -euo pipefail
cd "$(dirname "$0")"
out=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$capacitor/res")
packages=()

unpack() { # aar, classes folder
  local dir=${1%.aar}
  rm -rf "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

for aar in "$out"/aar/test/*.aar; do unpack "$aar" "$out/test-classes"; done
for aar in "$out"/aar/*.aar; do
  unpack "$aar" "$out/classes"
  dir=${aar%.aar}
  [ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  # core-splashscreen's res needs API 31 attributes; only Cordova's own activity uses it.
  [ -f "$dir/res/values/values.xml" ] && [[ $dir != */core-splashscreen-* ]] || continue
  # Two things that aapt 1 can't read: the <id name=""/> tag, and android:lStar (API 31).
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' -e '/<attr name="android:lStar"\/>/d' "$dir/res/values/values.xml"
  res+=(-S "$dir/res")
done

mkdir -p "$out/generated-sources/aapt"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -A "$capacitor/assets" \
  -F "$out/resources.ap_" -m -J "$out/generated-sources/aapt" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
