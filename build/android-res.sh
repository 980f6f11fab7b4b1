#!/usr/bin/env bash
# Unpacks the AARs, makes R (app and AAR packages) and the resource apk with Debian's aapt,
# puts the AARs' classes on the class path and tells Robolectric where the resources are.
set -e
T=target
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=() ; P=""
for a in $T/aar-files/*.aar; do
    d=$T/aars/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -d "$d/res" ] && S+=(-S "$d/res")
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" \
    -J $T/generated-sources/r -F $T/resources.ap_
for a in $T/test-aar-files/*.aar; do
    unzip -qo -p "$a" classes.jar > $T/test-aar.jar
    unzip -qo $T/test-aar.jar -d $T/test-classes
done
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorvelin.android.myoncalldoc\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
