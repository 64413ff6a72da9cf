#!/usr/bin/env bash
set -euo pipefail
cd "$(dirname "$0")/.."

aar=target/aar
mkdir -p target/classes target/test-classes target/generated-sources/r
res=()
pkgs=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  dir=$aar/$name
  if [ ! -f "$dir/.done" ] || [ "$f" -nt "$dir/.done" ]; then
    rm -rf "$dir"
    unzip -q "$f" -d "$dir"
    touch "$dir/.done"
  fi
  out=target/classes
  if [ "$name" = monitor ]; then out=target/test-classes; fi
  if [ -f "$dir/classes.jar" ]; then unzip -quo "$dir/classes.jar" -d "$out"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ "$pkg" != androidx.recyclerview ]; then pkgs+=("$pkg"); fi
  fi
done

extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package "${pkgs[0]}" --extra-packages "$extra"
