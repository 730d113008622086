#!/usr/bin/env bash
# Called by the Maven build (maven-antrun-plugin) with the AARs' paths, colon-separated.
# Unpacks each AAR's classes into target/classes, then links the app's resources and the AARs'
# in one aapt call: target/r gets R for the app and for each AAR's package, target/app.ap_ the
# resources that Robolectric loads.
set -eu
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res=() packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="..."/> shorthand of newer AARs.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J target/r -F target/app.ap_ --extra-packages "$extra"
