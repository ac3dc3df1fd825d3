#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and links
# the app's and the libraries' resources with Debian's aapt into R.java and target/resources.ap_,
# the resource package that Robolectric reads. Argument: the android-all jar.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
ANDROID_ALL=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -f $T/resources.ap_
rm -rf $T/aar-x $T/generated-sources/r $T/res-extra
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/res-extra/ids/values
packages=()
resdirs=()
for aar in $T/aar/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    dest=$T/classes
    case "$aar" in */test/*) dest=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        resdirs+=(-S "$dir/res")
        # aapt2-only syntax that aapt v1 cannot read
        find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]+)"\s*/>#<attr name="\1"/>#g' \
            -e 's#<attr name="(android:[^"]+)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
            -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# aapt v1 rejects forward @id/ references in library XML: declare every @+id/ once
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' $T/aar-x/*/res | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > $T/res-extra/ids/values/ids.xml
# Framework symbols newer than Debian's framework-res, with their ids from android-all
python3 build/framework-stub.py "$ANDROID_ALL" $FRAMEWORK $T/res-extra/framework src/main/res $T/aar-x
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -I $T/res-extra/framework.apk \
    -S src/main/res "${resdirs[@]}" -S $T/res-extra/ids -A src/main/assets \
    -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_ 2>&1 \
    | grep -v 'entry index beyond type entryCount' || true
test -f $T/resources.ap_ -a -f $T/generated-sources/r/net/raltatia/notification_organizer/R.java || exit 1
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.raltatia.notification_organizer
PROPS
