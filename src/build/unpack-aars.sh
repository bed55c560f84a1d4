#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR's classes.jar and libs/*.jar from $1 into
# the class folder $2, leaving out the AARs also found in $3 (the main ones, for the test scope).
set -euo pipefail
from=$1 to=$2 skip=${3:-}
mkdir -p "$to"
for aar in "$from"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar")
  [ -n "$skip" ] && [ -e "$skip/$name" ] && continue
  work=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$work" || [ $? -eq 11 ]
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do
    [ -e "$jar" ] || continue
    unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' -d "$to" || [ $? -eq 11 ]
  done
  rm -rf "$work"
done
