#!/usr/bin/env bash
# Build step for the Android parts that Maven does not know: puts each unpacked AAR's classes on
# the class path, links the resources with Debian's aapt into R and a resource APK, and tells
# Robolectric where they are. Run by Maven (exec-maven-plugin) from the project's root.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=()
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name/"
    if [ ! "$aar" -nt "$file" ]; then
        rm -rf "$aar"
        unzip -qqo "$file" -d "$aar"
        # aapt 1 reads neither <id> elements, a format on a framework attribute nor an id that a
        # layout declares further down: write them the way it reads them, as aapt 2 takes them anyway
        find "$aar" -path '*/res/values*/*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' {} +
        find "$aar" -path '*/res/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    fi
    case "$name" in monitor|espresso-idling-resource) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
    done
    [ "$out" = "$target/classes" ] || continue
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        res_dirs+=(-S "$aar"res)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
    fi
done

aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_dirs[@]}" \
    -I "$framework_res" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
# This aapt writes every package's R.java to one path: the libraries' R classes are the same
# table under their own package names
r="$target/generated-sources/r"
for package in com.valvivik "${packages[@]}"; do
    mkdir -p "$r/${package//.//}"
    sed "s/^package .*;/package $package;/" "$r/R.java" > "$r/${package//.//}/R.java"
done
rm "$r/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valvivik
PROPS
