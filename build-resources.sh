#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aars, puts their classes on the class path (target/classes, or target/test-classes for the
# test-only androidx.test ones) and builds R and the resource package with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar
res=(-S src/main/res) pkgs=()
for f in $T/aars/*.aar; do
  name=$(basename "$f" .aar) d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  out=$T/classes
  case $name in androidx.test*) out=$T/test-classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d $out -x 'META-INF/*' || [ $? = 11 ]
  done
  if [ -d "$d/res" ] && [ $out = $T/classes ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.meldelin
PROPS
