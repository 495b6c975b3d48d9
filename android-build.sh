#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that copy-dependencies left
# in target/aar, puts their classes on the class paths, runs aapt over the app's and the libraries'
# resources (R classes and target/resources.ap_) and tells Robolectric where those are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    for aar in "$t/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar-x/$kind/$(basename "$aar" .aar)
        mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
        [ $kind = main ] || continue
        [ -d "$d/res" ] && res+=(-S "$d/res")
        [ -f "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
    "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
