#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar, gathers their classes in target/aar-classes,
# links the app's and the AARs' resources with Debian's aapt (R.java in target/gen, target/resources.ap_)
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
cd target
rm -rf aar-x aar-classes gen && mkdir -p aar-x aar-classes gen test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d aar-classes
  done
  if [ -d "$d/res" ]; then
    # this aapt takes ids only as <item type="id"/>
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf aar-classes/META-INF
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.obberex.ynzzg
EOF
