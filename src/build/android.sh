#!/bin/sh
# Run by the build (generate-sources). Maven puts no AAR on a class path: this unpacks the AARs
# that the dependency plugin copied, puts their classes into the class folders, and links the
# app's manifest and resources with theirs through Debian's aapt, into R.java for the sources
# and an APK that Robolectric reads (test_config.properties).
set -e
cd "$(dirname "$0")/../.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=""
packages=""
for scope in main test; do
    classes=$t/classes
    [ $scope = test ] && classes=$t/test-classes
    for aar in $t/aar-$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $classes -x 'META-INF/*'
        done
        if [ $scope = main ]; then
            [ -d "$dir/res" ] && res="$res -S $dir/res"
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" \
    -J $t/generated-sources/r -F $t/engage.apk
echo "android_resource_apk=$(pwd)/$t/engage.apk" > $t/test-classes/com/android/tools/test_config.properties
