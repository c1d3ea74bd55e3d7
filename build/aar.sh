#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and links their resources with
# src/main/res by Debian's aapt (R.java for the app and for each library, and resources.ap_ for Robolectric).
# "aar.sh TARGET FRAMEWORK_RES" for the main build; "aar.sh TARGET test" for the test-only AARs.
set -e
target=$1; base=$(cd "$(dirname "$0")/.." && pwd)
if [ "$2" = test ]; then
  for f in "$target"/aar/test-files/*.aar; do unzip -qo "$f" classes.jar -d "$target/aar/test-tmp" && unzip -qo "$target/aar/test-tmp/classes.jar" -d "$target/test-classes"; done
  exit 0
fi
for f in "$target"/aar/classes-only/*; do
  case "$f" in *.aar) unzip -qo "$f" classes.jar -d "$target/aar/tmp" && f="$target/aar/tmp/classes.jar";; esac
  unzip -qo "$f" -d "$target/classes"
done
res=(-S "$base/src/main/res"); pkgs=()
for f in "$target"/aar/files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$target/assets" \
  -I "$2" -J "$target/generated-sources/r" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
