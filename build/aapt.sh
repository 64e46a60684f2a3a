#!/usr/bin/env bash
# Android step of the Maven build (phase generate-sources), run by exec-maven-plugin:
# - unpacks each AAR that Maven copied to target/aars and takes its classes.jar (and libs/*.jar) onto the class path (target/classes);
# - runs Debian's aapt on the app's and the AARs' resources: the resource APK Robolectric loads,
#   and an R class for each AAR package with resources and for com.zalvovan.pushnotification;
# - tells Robolectric where the APK and the manifest are (com/android/tools/test_config.properties).
# Usage: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen"

res_args=()
packages=(com.zalvovan.pushnotification)
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        # For this older aapt: aapt2's <id name=".."/> is written as <item type="id" .../>, and
        # android:lStar (API 31, unknown to its framework-res.apk) is left out of the styleables.
        find "$aar"res -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "${aar}res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
    fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# com.zalvovan.sololv.R is the project's own, with its pinned ids.
rm -f "$gen/com/zalvovan/sololv/R.java"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalvovan.sololv
PROPS
