#!/usr/bin/env bash
# Android resource step of the Maven build (maven-antrun-plugin, phase generate-sources).
# Needs: apt-get install -y aapt android-framework-res   (aapt v1 from Android 10, framework-res.apk = API 29)
# In:  target/android/aars-{main,test}.txt  AAR files, comma separated (maven-dependency-plugin build-classpath)
#      target/android/AndroidManifest.xml   src/main/AndroidManifest.xml with ${applicationId} filtered
#      src/main/res                          app resources; res/values/public.xml pins the ids of the hand-written R
# Out: target/aar/<group>/<artifact>/<version>/  classes.jar, libs/, res/, AndroidManifest.xml of each AAR
#      target/generated-sources/aapt/        R.java of every library package (non-final ids); the app R is hand-written
#      target/android/resources.ap_          compiled resources of the app and of every library (Robolectric reads it)
#      target/android/classpath.properties   aar.main.cp / aar.test.cp: the jars taken out of the AARs, comma separated
set -euo pipefail
base=${1:?basedir}; repo=${2:?local repository}
t=${3:-$base/target}; a=$t/android; mkdir -p "$a"
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "android-res: missing aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res: missing unzip: apt-get install -y unzip" >&2; exit 1; }

# attributes of the API 29 framework: library res may use newer ones
[ -s "$a/fw-attrs.txt" ] || aapt dump resources "$fw" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$a/fw-attrs.txt"

# AAR res is written for aapt2 and a newer android.jar; rewrite what aapt v1 + API 29 cannot read:
#   <id name="x"/>                -> <item type="id" name="x"/>
#   <attr name="android:lStar"/>  -> <attr name="android_lStar" format="..."/>  (a local attr; the R field keeps its
#                                    name, e.g. R.styleable.ColorStateListItem_android_lStar, which the library reads)
#   android:lStar="..."           -> dropped
to_aapt1() {
  [ -d "$1/res" ] || return 0
  local x any='reference|string|color|dimension|boolean|integer|float|fraction'
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$1"/res/values*/*.xml 2>/dev/null || true
  for x in $(grep -rhoE '(name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+=)' "$1/res" \
             | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u | comm -23 - "$a/fw-attrs.txt" || true); do
    echo "android-res: ${1#"$t"/}: android:$x is newer than API 29 -> local attr android_$x" >&2
    grep -rlE "android:$x\b" "$1/res" | xargs -r sed -i -E \
      "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"$any\"/>#g; s#name=\"android:$x\"#name=\"android_$x\"#g; s#android:$x=\"[^\"]*\"##g"
  done
}

# 1. unpack each AAR once (again only if the .aar is newer)
unpack() { # $1: list file; prints the unpacked directories
  { tr ',' '\n' < "$1"; echo; } | sed '/^$/d' | while read -r f; do
    d=$t/aar/$(dirname "${f#"$repo"/}")
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || [ $? -eq 11 ]
      to_aapt1 "$d"; touch "$d/.done"
    fi
    echo "$d"
  done
}
mapfile -t main < <(unpack "$a/aars-main.txt")
mapfile -t test < <(unpack "$a/aars-test.txt")
jars() { for d in "$@"; do ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true; done | paste -sd, -; }
{ echo "aar.main.cp=$(jars "${main[@]}")"; echo "aar.test.cp=$(jars "${test[@]}")"; } > "$a/classpath.properties"

# 2. aapt: app res first (it wins), then each library's res; an R class for each library package
res=() pkgs=()
for d in "${main[@]}"; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
stamp=$( { cat "$a/AndroidManifest.xml" "$a/aars-main.txt" "$0"; find "$base/src/main/res" -type f -exec sha1sum {} + | sort; } | sha1sum | cut -d' ' -f1)
if [ -f "$a/resources.ap_" ] && [ "$(cat "$a/res.stamp" 2>/dev/null)" = "$stamp" ] && [ -d "$t/generated-sources/aapt" ]; then
  echo "android-res: resources up to date"; exit 0
fi
rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt"
# aapt v1 reads the manifest against API 29 too: attributes newer than that (dataExtractionRules …) are left out of
# the copy it reads; Robolectric reads the whole manifest
mkdir -p "$a/aapt"; cp "$a/AndroidManifest.xml" "$a/aapt/AndroidManifest.xml"
for x in $(grep -oE 'android:[A-Za-z0-9_]+=' "$a/AndroidManifest.xml" | sed -E 's/android:(.*)=/\1/' | sort -u | comm -23 - "$a/fw-attrs.txt"); do
  sed -i -E "s#android:$x=\"[^\"]*\"##g" "$a/aapt/AndroidManifest.xml"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$a/aapt/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$t/generated-sources/aapt" -F "$a/resources.ap_"
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)
rm -f "$t/generated-sources/aapt/${app//.//}/R.java"   # the app's R is src/main/java/.../R.java
echo "$stamp" > "$a/res.stamp"
echo "android-res: ${#main[@]}+${#test[@]} AARs, ${#pkgs[@]} library packages with resources, resources.ap_ $(du -h "$a/resources.ap_" | cut -f1)"
