#!/bin/bash
# Unpacks the support AARs onto the class path and makes R (com.garsadex.natgas)
# and target/resources.ap_ with Debian's aapt; tells Robolectric where they are.
# With an argument DIR, only writes R.java files under DIR (for .ci/excludes.py).
set -e
t=target
res=(-S src/main/res)
[ -d src/main/assets ] && res+=(-A src/main/assets)
pk=()
for a in $t/aar/*.aar; do d=${a%.aar}
  if [ -z "$1" ]; then mkdir -p $d $t/classes; unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes && unzip -qo $d/classes.jar -d $t/aar-classes
  fi
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res+=(-S $d/res); p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk+=($p); fi
done
extra=$(IFS=:; echo "${pk[*]}")
if [ -n "$1" ]; then
  mkdir -p "$1"
  exec aapt package -f -m --auto-add-overlay -J "$1" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra"
fi
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --extra-packages "$extra"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.garsadex.natgas
P
