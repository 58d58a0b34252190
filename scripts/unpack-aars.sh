#!/usr/bin/env bash
# Unpacks each AAR of $1: its classes.jar into $2 (a class folder), its res/ and manifest into $3/<name>/.
set -euo pipefail
aars=$1 classes=$2 res=$3
mkdir -p "$classes" "$res"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  out="$res/$name"
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$aar" -d "$out" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'libs/*.jar' 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  rm -rf "$out"/classes.jar "$out"/libs
done
