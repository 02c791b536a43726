#!/bin/bash
# Runs in generate-sources (after maven-dependency-plugin copied every AAR to target/aars/<g>.<a>.aar).
#  1. copies each AAR's res/ and applies perl fixes for aapt1 (see fix_res)
#  2. aapt (v1, Debian) compiles app res + all library res against API-29 framework-res.apk:
#     -> target/resources.ap_ (binary resources for Robolectric) and R.java for app + every library package
#  3. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes so javac, kotlinc, surefire see them
#  4. writes com/android/tools/test_config.properties for Robolectric
#  5. copies src/main/java and stubs/lib, less the files named in build-exclude.txt, to target/src-main
# Usage: build-res.sh [build dir] [exclude list]
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}; EXCL=${2:-$PWD/build-exclude.txt}; A=$T/aars; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=src/main/AndroidManifest.xml
rm -rf $T/src-main; mkdir -p $T/src-main
cp -rp src/main/java/. stubs/lib/. $T/src-main/
grep -v '^#' "$EXCL" | grep . | while read -r f; do rm -rf "$T/src-main/$f"; done
# up to date? (nothing in app res/manifest/AARs newer than the last resources.ap_) -> skip aapt, keep R sources
if [ -f $T/resources.ap_ ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] && [ -d $T/generated-sources/r ] && \
   [ -z "$(find src/main/res $MANIFEST "$A" build-res.sh -newer $T/resources.ap_ -print -quit 2>/dev/null)" ]; then
  echo "resources up to date"; exit 0
fi
rm -rf $T/generated-sources/r
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

fix_res() { # $1 = copied res dir of one library
  local r=$1
  # resources qualified for API 30+ may use attributes the API-29 framework-res does not define
  find "$r" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} + 2>/dev/null || true
  # aapt2-only syntax
  find "$r" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<attr name="android:lStar"\s*/>}{}g;                # API-31 attr, unknown to API-29 framework-res (core >= 1.7)
    if (/android:lStar=/) {                                 # ...used in color state lists: use the app:lStar attr of core
      s{android:lStar=}{app:lStar=}g;
      s{(<selector\b)(?![^>]*xmlns:app=)}{$1 xmlns:app="http://schemas.android.com/apk/res-auto"}g;
    }
    s{<dimen name="([^"]+)">(-?[0-9.]+%p?)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;  # material >= 1.6
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;   # aapt2 <id> tag (savedstate, lifecycle)
    s{<attr format="[^"]*" name="(android:[^"]+)"\s*/>}{<attr name="$1"/>}g;   # format on android: attr (constraintlayout)
    s{<attr name="(android:[^"]+)" format="[^"]*"\s*/>}{<attr name="$1"/>}g;
  '
  perl fix-macros.pl "$r"                 # aapt2 <macro> (material >= 1.12)
  # aapt1 rejects forward references to ids defined later in the same layout (material 1.4 timepicker)
  find "$r" -path '*/layout*/*.xml' -print0 | xargs -0 -r perl -pi -e 's{="\@id/}{="\@+id/}g'
}

# unzip each copied AAR once into target/aars/<name>/
for f in "$A"/*.aar; do
  n=${f%.aar}
  if [ ! -d "$n" ] || [ "$f" -nt "$n" ]; then rm -rf "$n"; mkdir -p "$n"; unzip -qo "$f" -d "$n"; fi
done
RES_ARGS=(-S src/main/res)
PKGS=()
STAMP=$T/aars/.extracted
for d in "$A"/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(perl -ne 'if(/package="([^"]+)"/){print $1; exit}' "$d/AndroidManifest.xml")
    [ -n "$pkg" ] && [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    if [ ! -d "$T/aar-res/$n" ] || [ "$d/res" -nt "$T/aar-res/$n" ]; then
      rm -rf "$T/aar-res/$n"; mkdir -p "$T/aar-res"; cp -r "$d/res" "$T/aar-res/$n"; fix_res "$T/aar-res/$n"
    fi
    RES_ARGS+=(-S "$T/aar-res/$n")
  fi
  if [ ! -f "$STAMP" ] || [ "$d" -nt "$STAMP" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -x "META-INF/MANIFEST.MF" -d $T/classes 2>/dev/null || [ $? -eq 11 ]; }  # 11 = exclude pattern unmatched
    done
  fi
done
touch "$STAMP"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $MANIFEST "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FW" \
  -J $T/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T
set +x
# per-library R classes with only each library's own symbols (--extra-packages would copy the whole
# app R into every package: 56 x 2.2 MB of Java)
python3 gen-lib-r.py $T/R.txt $T/generated-sources/r "$A"/*/
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$MANIFEST
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.synera.cards.yaowarat
P
echo "aapt ok: $(( ${#RES_ARGS[@]} / 2 )) res dirs"
