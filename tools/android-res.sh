#!/usr/bin/env bash
# Compiles the app's Android resources together with the resources of its AAR dependencies, for
# Robolectric (binary resources mode), with Debian's aapt v1. Run by Maven (exec-maven-plugin, phase
# generate-sources) after maven-dependency-plugin:build-classpath wrote the AAR lists.
#   usage: android-res.sh <basedir> <build dir> <package>
# Needs (Debian 12): apt-get update && apt-get install -y aapt android-framework-res
#   aapt 1:10.0.0+r36 (v1) and /usr/share/android-framework-res/framework-res.apk (API 29).
# Produces:
#   target/aapt/resources.ap_          resource apk (app + libraries), ids pinned to R.java
#   target/generated-sources/aapt-r/   R.java of every library package (androidx.appcompat.R, ...)
#   target/classes/                    classes.jar (+ libs/*.jar) of the compile/runtime AARs
#   target/test-classes/               classes of the test-only AARs (androidx.test:monitor, ...)
#   target/test-classes/com/android/tools/test_config.properties   (what Robolectric reads)
set -euo pipefail
BASEDIR=$(cd "${1:?basedir}" && pwd); BUILD=${2:?build dir}; PKG=${3:?app package}
mkdir -p "$BUILD"; BUILD=$(cd "$BUILD" && pwd)
TOOLS=$(cd "$(dirname "$0")" && pwd)
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
RJAVA=$BASEDIR/src/main/java/${PKG//.//}/R.java
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
OUT=$BUILD/aapt; GEN=$BUILD/generated-sources/aapt-r
die() { echo "android-res: ERROR: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null || die "aapt not found. Install it: apt-get update && apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK" ] || die "$FRAMEWORK not found. Install it: apt-get install -y android-framework-res"
[ -f "$MANIFEST" ] || die "$MANIFEST not found"
unz() { # unz <zip> <dir> : unzip, or the JDK's jar where unzip is missing
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF'
  else (cd "$2" && jar xf "$1"); fi
}

# ---- up to date? (inputs older than the stamp: skip; 'mvn clean' removes the stamp)
STAMP=$OUT/.stamp
inputs=("$MANIFEST" "$BASEDIR/pom.xml" "$OUT/aars-main.txt" "$OUT/aars-test.txt" "$TOOLS")
if [ -d "$RES" ]; then inputs+=("$RES"); fi
if [ -f "$RJAVA" ]; then inputs+=("$RJAVA"); fi
if [ -d "$BASEDIR/src/main/assets" ]; then inputs+=("$BASEDIR/src/main/assets"); fi
if [ -f "$STAMP" ] && [ -f "$BUILD/test-classes/com/android/tools/test_config.properties" ] \
   && [ -f "$BUILD/classes/.aar-classes" ] && [ -d "$GEN" ] && [ -z "$(find "${inputs[@]}" -newer "$STAMP" -print -quit)" ]; then
  echo "android-res: up to date"; exit 0
fi

# ---- unpack the AARs (in Maven's dependency order: earlier -S wins a resource conflict)
mkdir -p "$OUT"
"$AAPT" dump resources "$FRAMEWORK" | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$OUT/framework-attrs.txt"
rm -rf "$OUT/aars"; mkdir -p "$OUT/aars" "$BUILD/classes" "$BUILD/test-classes"
resdirs=(); pkgs=()
unpack_list() { # unpack_list <list file> <classes dir> <use res: 1|0>
  [ -s "$1" ] || return 0
  local aar name d j p
  while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$OUT/aars/$name
    unz "$aar" "$d"
    if [ -f "$d/classes.jar" ]; then unz "$d/classes.jar" "$2"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unz "$j" "$2"; fi; done
    [ "$3" = 1 ] || continue
    if [ -d "$d/res" ]; then
      for j in "$d"/res/values*/*.xml; do
        [ -f "$j" ] || continue
        awk -v known="$OUT/framework-attrs.txt" -f "$TOOLS/fix-aar-values.awk" "$j" > "$j.fixed"
        mv "$j.fixed" "$j"
      done
      resdirs+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
      if [ -n "$p" ]; then pkgs+=("$p"); fi
    fi
  done < <(tr ':' '\n' < "$1")
}
unpack_list "$OUT/aars-main.txt" "$BUILD/classes" 1
unpack_list "$OUT/aars-test.txt" "$BUILD/test-classes" 0
touch "$BUILD/classes/.aar-classes"   # AAR classes live in target/classes: 'mvn clean' after changing AAR versions

appres=(); if [ -d "$RES" ]; then appres=(-S "$RES"); fi
if [ -d "$BASEDIR/src/main/assets" ]; then appres+=(-A "$BASEDIR/src/main/assets"); fi
awk -v known="$OUT/framework-attrs.txt" -f "$TOOLS/fix-manifest.awk" "$MANIFEST" > "$OUT/AndroidManifest.xml"
common=(package -f --auto-add-overlay -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK")

# ---- pass 1: what exists (app + libraries), to pin only existing resources
rm -rf "$OUT/pass1" "$OUT/public"; mkdir -p "$OUT/pass1" "$OUT/public/values"
"$AAPT" "${common[@]}" "${appres[@]}" "${resdirs[@]}" -F "$OUT/pass1/res.ap_"
"$AAPT" dump resources "$OUT/pass1/res.ap_" > "$OUT/pass1/dump.txt"
pub=()
if [ -f "$RJAVA" ]; then
  awk -f "$TOOLS/gen-public-xml.awk" "$RJAVA" "$OUT/pass1/dump.txt" > "$OUT/public/values/public.xml"
  pub=(-S "$OUT/public")
fi

# ---- pass 2: the resource apk + R.java for every library package (not for $PKG: R.java is hand-written)
rm -rf "$GEN"; mkdir -p "$GEN"
rargs=()
if [ ${#pkgs[@]} -gt 0 ]; then
  rargs=(-m -J "$GEN" --non-constant-id --custom-package "${pkgs[0]}")
  if [ ${#pkgs[@]} -gt 1 ]; then rargs+=(--extra-packages "$(IFS=:; echo "${pkgs[*]:1}")"); fi
fi
"$AAPT" "${common[@]}" "${appres[@]}" "${pub[@]}" "${resdirs[@]}" -F "$OUT/resources.ap_" "${rargs[@]}" --output-text-symbols "$OUT"
"$AAPT" dump resources "$OUT/resources.ap_" > "$OUT/dump.txt"
if [ -f "$RJAVA" ]; then awk -f "$TOOLS/check-ids.awk" "$RJAVA" "$OUT/dump.txt"; fi

# ---- Robolectric's build-system API
mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
touch "$STAMP"
echo "android-res: $OUT/resources.ap_ ($(grep -c 'spec resource' "$OUT/dump.txt") resources, ${#pkgs[@]} library R classes)"
