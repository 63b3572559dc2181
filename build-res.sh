#!/usr/bin/env bash
# Builds the app's and the libraries' resources with Debian's aapt and puts the AARs' classes on
# the class path (Maven puts no AAR there). Called by pom.xml in generate-sources; $1 is the
# framework-res.apk to link against.
set -euo pipefail
framework=$1
target=$PWD/target
gen=$target/generated-sources/r
rm -rf "$target/aar-x" "$gen"
mkdir -p "$target/aar-x" "$gen" "$target/classes/com/android/tools"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    (cd "$target/classes" && jar xf "$dir/classes.jar")
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib")
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -d "$dir/res" ] || continue
    # What aapt 10 can't read: <id name=…/>, a format on an android: attr, forward @id/ references.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    [ "$package" = androidx.fragment ] || packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The given R.java files are the only R of the app and of androidx.fragment.
rm -f "$gen/com/calvodor/androd/R.java" "$gen/androidx/fragment/R.java"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calvodor.androd
EOF
