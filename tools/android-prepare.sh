#!/usr/bin/env bash
# Build step run by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks
# the classes of the AARs that Maven resolved into target/classes (test-only ones into
# target/test-classes), which the compilers and the tests read; then it links the app's
# resources with Debian's aapt into R and a resource APK that Robolectric loads.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
aar="$target/aar"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
    echo "android-prepare: needs Debian's aapt and android-framework-res" >&2; exit 1; }

# unpack each AAR's classes.jar into one folder of classes (and its res/ beside it)
unpack() { # folder of AARs, destination of classes
    local out="$2" f name
    mkdir -p "$out"
    for f in "$1"/*.aar; do
        name="$(basename "$f" .aar)"
        rm -rf "$aar/x/$name" && mkdir -p "$aar/x/$name"
        (cd "$aar/x/$name" && jar xf "$f")
        [ -f "$aar/x/$name/classes.jar" ] && (cd "$out" && jar xf "$aar/x/$name/classes.jar")
    done
}
unpack "$aar/main" "$target/classes"
# kapt reads target/classes for those classes: the last build's own Kotlin classes there would hide
# the sources that Dagger and Room process
rm -rf "$target/classes/io/vallelin"
rm -rf "$aar/test-only" && mkdir -p "$aar/test-only"
for f in "$aar"/all/*.aar; do
    [ -f "$aar/main/$(basename "$f")" ] || cp "$f" "$aar/test-only/"
done
unpack "$aar/test-only" "$target/test-classes"

# link the resources: R for the app and for the libraries whose classes read their own R
res=(-S "$base/src/main/res")
extra=()
for lib in recyclerview-v7 work-runtime; do
    dir="$(ls -d "$aar"/x/*."$lib"-* | head -n 1)"
    res+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# the assets: src/main/assets, and the Samsung 2014 TV cipher's key tables (SakepCipher reads
# them as hex text), made here as plain zero tables of the sizes the cipher reads
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
zeros() { head -c $(($2 * 2)) /dev/zero | tr '\0' '0' > "$assets/$1"; }
zeros samsungTv2014encTbl.key 164432
zeros samsungTv2014decTbl.key 164432
zeros samsungTv2014KeyTransformArray.key 65536
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$assets" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -F "$aar/resources.ap_"

# Robolectric reads the linked resources from here
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$aar/resources.ap_
android_custom_package=com.allefen.ui
PROPS
