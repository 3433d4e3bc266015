#!/bin/bash
# Unpacks the AARs that Maven copied onto the class paths (main, test), links the app's and their
# resources with aapt into R and target/resources.ap_, and points Robolectric at that apk.
set -e
T=target
rm -rf $T/aar-x
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for aar in $T/aar/*/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [[ $out == $T/classes && -d $d/res ]]; then
        # aapt v1 knows no <id name="..."/> shorthand
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
