#!/usr/bin/env bash
# Android steps Maven has no plugin for, run at generate-sources (pom.xml):
#  - unpack each AAR's classes.jar onto the class path (app libraries into target/classes,
#    Robolectric's androidx.test ones into target/test-classes),
#  - unpack the PullToRefresh apklib (its src/ is compiled with the app, its res/ merged),
#  - run aapt for R.java and the resources apk,
#  - write the config Robolectric reads to find them.
# Usage: build/android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(realpath "$1")
framework=$2
base=$(pwd)

unpack_aars() { # $1 folder of AARs, $2 destination
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    unzip -p "$aar" classes.jar > "$target/aar-classes.jar"
    unzip -qo "$target/aar-classes.jar" -d "$2" -x 'META-INF/*'
  done
  rm -f "$target/aar-classes.jar"
}
unpack_aars "$target/libs/main" "$target/classes"
unpack_aars "$target/libs/test" "$target/test-classes"

rm -rf "$target/apklib"
unzip -qo "$target"/libs/main/*.apklib -d "$target/apklib"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages com.handmark.pulltorefresh.library \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$target/apklib/res" -A src/main/assets \
  -I "$framework"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=net.norvotra.android
PROPS
