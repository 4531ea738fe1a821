#!/bin/bash
# Run by Maven in generate-sources, after the AARs are copied into target/aar: unpacks each, puts its
# classes.jar on the class path (target/classes), makes R for the app, the media picker and every
# AAR package with Debian's aapt, links the resources apk, and writes the
# com/android/tools/test_config.properties through which Robolectric loads them.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools src/main/assets
res=(-S src/main/res)
packages=com.oblavex.media.select
for file in $t/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qqo "$aar/classes.jar" -d $t/classes
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages=$packages:$package
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res[@]}" --extra-packages $packages -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPERTIES
