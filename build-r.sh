#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# $1/aar, puts their classes into $1/classes, and has aapt make R and the resource package.
set -euo pipefail
out="$1"; fw="$2"
aar="$out/aar"; ex="$out/aar-x"
mkdir -p "$ex" "$out/classes" "$out/generated-sources/r"
res=(); pkgs=()
for f in "$aar"/*.aar; do
  n=$(basename "$f" .aar); d="$ex/$n"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes" || [ $? -eq 11 ]; fi
  fi
  # androidx.* (brought by play-services) repeats the support library's attrs in other formats:
  # its classes come in, its resources do not.
  case "$n" in androidx.*) ;; *) if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi ;; esac
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_"
