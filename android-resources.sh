#!/usr/bin/env bash
# Run by Maven in generate-sources: unzips the classes of the aars that maven-dependency-plugin
# copied (target/aars into target/classes, target/test-aars into target/test-classes), then has
# Debian's aapt make the app's and every library's R (target/generated-sources/r) and the compiled
# resources (target/resources.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes generated-sources/r tmp
res=()
packages=()
for aar in aars/*.aar test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    out=classes
    if [ "${aar%%/*}" = test-aars ]; then
        [ -e "aars/$name.aar" ] && continue
        out=test-classes
    fi
    unzip -qo "$aar" -d "aar/$name"
    for jar in "aar/$name/classes.jar" "aar/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ "$out" = classes ] && [ -d "aar/$name/res" ]; then
        # aapt 1 knows neither aapt2's short id form nor API 31's android:lStar
        find "aar/$name/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "aar/$name/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "aar/$name/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
# core reads ColorStateListItem_android_lStar: give it the index of the attribute left in its place
grep -rl 'ColorStateListItem_lStar' generated-sources/r | xargs sed -i -E \
    's/^(\s*public static (final )?int ColorStateListItem_)lStar\s*=\s*([0-9]+);/&\n\1android_lStar=\3;/'
