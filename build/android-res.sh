#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1, puts their classes into the class folder $2 (Maven puts
# no AAR on a class path), then links the app's and the AARs' resources with Debian's aapt: the R
# classes, compiled into $2, and target/resources.ap_, the resources apk that Robolectric reads.
set -euo pipefail
aars=$1 classes=$2
target=$(dirname "$classes")
gen=$target/generated-sources/r
rm -rf "$aars/x" "$gen"
mkdir -p "$gen" "$classes"
res=() packages=()
for aar in "$aars"/*.aar; do
    dir=$aars/x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 links against the API 29 framework: leave out values for later levels, write <id> tags
    # as items, and declare android:lStar, unknown to API 29, as a plain attr of the same field name
    rm -rf "$dir"/res/values-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
javac -nowarn -encoding UTF-8 -d "$classes" $(find "$gen" -name R.java)
