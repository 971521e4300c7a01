#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs listed in $1 (':'-separated), puts their
# classes into target/classes, links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ (the APK that Robolectric loads) and compiles the AARs' R classes.
# The committed R classes of it.nkey.geofencing and androidx.fragment are kept, aapt's copies dropped.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar" "$out/generated-r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-r"
res_args=() packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 does not read some newer syntax: rewrite the unpacked copies.
        find "$dir/res" -name '*.xml' -exec perl -pi -e '
            s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
            s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
            s/"\@id\//"\@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$out/generated-r" \
    --extra-packages "$extra"
rm -f "$out/generated-r/it/nkey/geofencing/R.java" "$out/generated-r/androidx/fragment/R.java"
find "$out/generated-r" -name R.java -print0 | xargs -0 javac -nowarn -d "$out/classes"
