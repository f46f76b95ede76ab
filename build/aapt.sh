#!/usr/bin/env bash
# Unpacks the AARs of target/aars, puts their classes into target/classes, then Debian's aapt
# packages res and assets into target/valvino.apk (loaded by Robolectric) and writes the
# libraries' R classes. The app's own hand-written R.java stays.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/aapt
res=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$1" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/valvino.apk
rm -f $T/generated-sources/aapt/com/valvino/app/R.java
