#!/usr/bin/env bash
# The Android half of the build, run by Maven in generate-sources (see pom.xml): unpacks the AARs
# that Maven copied to target/aar-files, puts their classes in target/classes, compiles the app's
# and the libraries' resources with Debian's aapt into target/app.apk (the apk Robolectric loads)
# and writes the libraries' R classes to target/generated-sources/r.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/res $T/generated-sources/r
mkdir -p $T/aar $T/res/ids/values $T/generated-sources/r $T/classes $T/test-classes/com/android/tools

python3 - <<'PY'
import glob, os, zipfile
for aar in sorted(glob.glob('target/aar-files/*.aar')):
    folder = 'target/aar/' + os.path.basename(aar)[:-len('.aar')]
    zipfile.ZipFile(aar).extractall(folder)
    if os.path.exists(folder + '/classes.jar'):
        zipfile.ZipFile(folder + '/classes.jar').extractall('target/classes')
PY

packages=()
resdirs=()
for f in $T/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$n/AndroidManifest.xml | head -n 1)")
    [ -d $T/aar/$n/res ] || continue
    # aapt (API 29) knows no framework resources of API 31 and up.
    mkdir -p $T/res/$n
    for d in $T/aar/$n/res/*/; do
        d=$(basename "$d")
        [[ $d =~ -v(3[1-9]|[4-9][0-9])$ ]] || cp -r $T/aar/$n/res/$d $T/res/$n/
    done
    # Forms aapt rejects: <id name="x"/>, and formats on android: attributes in declare-styleable.
    find $T/res/$n -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<id name="\([^"]*\)"\s*></id>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
        -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' {} +
    resdirs+=(-S $T/res/$n)
done

# aapt rejects forward references to ids a layout declares later, so every @+id is declared here.
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res $T/res --include='*.xml' | sed 's|@+id/||' | sort -u |
        sed 's|.*|    <item type="id" name="&"/>|'
    echo '</resources>'
} > $T/res/ids/values/ids.xml

aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res -S $T/res/ids "${resdirs[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J $T/generated-sources/r \
    -F $T/app.apk
# The app's own R.java is the one in src/main/java, with the numbers the code was built with.
rm $T/generated-sources/r/com/ixnenex/remote/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixnenex.remote
PROPS
