#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# (compile and test scope) to target/aar/. Puts AAR classes on the class path (target/classes),
# generates R for the app and for every AAR package with Debian's aapt, and points Robolectric
# (binary resources mode) at the compiled resources.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  echo "aapt.sh: needs 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1
fi
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=() P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes; fi
  if [ -d $d/res ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
# aapt2-only syntax -> aapt1: <id/> tags, formats on android: attrs. API-29 framework-res has no android:lStar
# (API 31), so that styleable entry becomes a local attr with the same R.styleable field name.
sed -i -e 's|<id name=|<item type="id" name=|' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' $T/aar/*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.calnorex.himp\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
