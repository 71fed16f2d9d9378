#!/usr/bin/env bash
# Android steps of the Maven build (run by pom.xml in generate-sources, after the AARs are copied
# to target/aars and target/test-aars): unpacks the AARs' classes into target/classes, which the
# compiler and the tests have on their classpath (the tests' into target/test-classes), links the AARs',
# Capacitor's and the app's resources with Debian's aapt2 into target/app.apk (the ids of
# src/main/java/.../R.java kept through --stable-ids), writes the libraries' R classes and the
# Robolectric test config that points at the apk, the manifest and the merged assets.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/res-flat" "$target/assets" \
    "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/res-flat" "$target/assets" \
    "$target/generated-sources/r" "$target/robolectric-config/com/android/tools"

# Unpacks AAR $1 into dir=target/aar/NAME and its classes into folder $2 of target.
unpack() {
    dir="$target/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$root/$1")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/$2" && jar xf "$root/$dir/classes.jar")
    fi
}

packages=com.getcapacitor.android
resources=()
for aar in "$target"/aars/*.aar; do
    unpack "$aar" classes
    name=$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/res-flat/$name.zip"
        resources+=(-R "$target/res-flat/$name.zip")
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

# AARs of the tests' libraries (androidx.test for Robolectric): their classes only.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    unpack "$aar" test-classes
done

aapt2 compile --dir "$capacitor/res" -o "$target/res-flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$target/res-flat/app.zip"
cp -r "$capacitor/assets/." src/main/assets/. "$target/assets/"

# R.java's ids, as aapt2 stable ids: "br.com.evvivia.motorista:color/colorAccent = 0x7f05002b".
awk '/public static final class/ { type = $5 }
     /public static int/ { sub(/;/, "", $6); name = $4;
         if (type == "style") gsub(/_/, ".", name);
         print "br.com.evvivia.motorista:" type "/" name " = " tolower($6) }' \
    src/main/java/br/com/evvivia/motorista/R.java > "$target/stable-ids.txt"

# The app R.java is in the sources already, so the generated main R goes to a library package.
# This aapt2 knows the manifest up to API 29, so <queries> (API 30) is only warned about.
main_package=${packages%%:*}
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --warn-manifest-validation \
    --auto-add-overlay \
    "${resources[@]}" -R "$target/res-flat/capacitor.zip" -R "$target/res-flat/app.zip" \
    -A "$target/assets" --stable-ids "$target/stable-ids.txt" \
    --java "$target/generated-sources/r" --custom-package "$main_package" \
    --extra-packages "${packages#*:}" --non-final-ids -o "$target/app.apk"

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/app.apk
android_custom_package=br.com.evvivia.motorista
EOF
