#!/bin/bash
# Build step run by Maven (generate-sources), from the project's root; arguments: the framework
# APK and the build directory (target).
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on
# the class path (target/classes; test AARs in target/test-aar-classes), then links the app's
# resources with theirs through Debian's aapt: R.java for the app and for every library package,
# and target/resources.ap_, the resource APK that Robolectric reads.
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
res=()
pkgs=()
for kind in aar aar-test; do
  [ -d $T/$kind ] || continue
  dest=$T/classes
  [ $kind = aar-test ] && dest=$T/test-aar-classes
  mkdir -p $dest
  for f in $T/$kind/*.aar; do
    d=$T/unpacked/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
      # Debian's aapt rejects <id name="x"/> in values files: write it as an item
      for v in "$d"/res/values/values.xml; do
        [ -f "$v" ] && sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
      done
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $dest
    done
    if [ $kind = aar ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p $T/generated-sources/r
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$extra" -A src/main/assets -I "$FRAMEWORK" \
  -J $T/generated-sources/r -F $T/resources.ap_
