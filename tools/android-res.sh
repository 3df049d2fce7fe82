#!/usr/bin/env bash
# Android resources + AAR classes for a Maven/Robolectric build (no Gradle, no Android SDK).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# the project's AAR dependencies to <build>/aar-files/{main,test}/*.aar.
#
#   android-res.sh <basedir> <build-dir> [<R package>]
#
# The R package defaults to the manifest package; here it differs (manifest com.galtatra.es, R in com.galtatra).
#
# It
#  1. unpacks every AAR into <build>/aar/<scope>/<name>/ (maven-dependency-plugin cannot unpack .aar),
#  2. extracts classes.jar and libs/*.jar of main-scope AARs into <build>/classes and of
#     test-scope AARs into <build>/test-classes (both directories are on Maven's class paths),
#  3. runs Debian's aapt once over src/main/res plus every AAR's res/ (app first = highest priority)
#     and writes R.java for the app and for every library package that has resources
#     (<build>/generated-sources/r) and the binary resource apk <build>/robolectric/resources.ap_
#     (compiled manifest + resources.arsc + res/ + assets/),
#  4. writes com/android/tools/test_config.properties (the "build system API" file that
#     Robolectric's DefaultManifestFactory reads) under <build>/generated-test-resources/robolectric.
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
BUILD=$2
mkdir -p "$BUILD"
BUILD=$(cd "$BUILD" && pwd)
R_PACKAGE=${3:-}

AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets

AAR_FILES=$BUILD/aar-files
EXPLODED=$BUILD/aar
GEN=$BUILD/generated-sources/r
OUT=$BUILD/robolectric
TEST_CONFIG_DIR=$BUILD/generated-test-resources/robolectric/com/android/tools

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "'$AAPT' not found; run: apt-get install -y aapt android-framework-res"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES not found; run: apt-get install -y android-framework-res"
[ -f "$MANIFEST" ] || die "no $MANIFEST"
[ -d "$AAR_FILES" ] || die "no $AAR_FILES (maven-dependency-plugin copy-dependencies must run first)"

# unzip is much faster than one JVM per archive; fall back to the JDK's jar tool.
extract() { # archive destdir
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

rm -rf "$EXPLODED" "$GEN" "$OUT" "$TEST_CONFIG_DIR"
mkdir -p "$EXPLODED" "$GEN" "$OUT" "$TEST_CONFIG_DIR" "$BUILD/classes" "$BUILD/test-classes"

res_args=()
[ -d "$APP_RES" ] && res_args+=(-S "$APP_RES")
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")
lib_packages=()
shopt -s nullglob
for scope in main test; do
  if [ "$scope" = main ]; then dest=$BUILD/classes; else dest=$BUILD/test-classes; fi
  for aar in "$AAR_FILES/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$scope/$name
    extract "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$dest"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 does not know aapt2's <id name="x"/> shorthand.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
      asset_args+=(-A "$dir/assets")
    fi
    # a library whose R.txt is not empty has code that reads its own R class
    if [ -s "$dir/R.txt" ]; then
      pkg=$(manifest_package "$dir/AndroidManifest.xml")
      [ -n "$pkg" ] && lib_packages+=("$pkg")
    fi
  done
done
# classes.jar may carry these; a module descriptor in target/classes would switch surefire to the module path
rm -rf "$BUILD/classes/module-info.class" "$BUILD/classes/META-INF/versions" \
       "$BUILD/test-classes/module-info.class" "$BUILD/test-classes/META-INF/versions"

# aapt 10 links against API 29: drop android: manifest attributes that framework-res 29 lacks
# (dataExtractionRules, localeConfig, enableOnBackInvokedCallback, ... from API 31+) from the copy it compiles
"$AAPT" dump resources "$FRAMEWORK_RES" \
  | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$OUT/framework-attrs.txt"
AAPT_MANIFEST=$OUT/AndroidManifest.xml
cp "$MANIFEST" "$AAPT_MANIFEST"
for attr in $(grep -oE 'android:[A-Za-z0-9_]+=' "$MANIFEST" | sed -E 's/android:(.*)=/\1/' | sort -u); do
  if ! grep -qx "$attr" "$OUT/framework-attrs.txt"; then
    echo "android-res.sh: android:$attr is newer than aapt's API 29, left out of $AAPT_MANIFEST" >&2
    sed -i -E "s#[[:space:]]+android:$attr=\"[^\"]*\"##g" "$AAPT_MANIFEST"
  fi
done

app_package=${R_PACKAGE:-$(manifest_package "$MANIFEST")}
# Play Core's R class (com.google.android.play.core.client.R) is a source of the project, with a fixed id
extra_packages=$(printf '%s\n' "${lib_packages[@]}" | sort -u | { grep -vx -e "$app_package" -e com.google.android.play.core.client || true; } | paste -sd: -)
extra=(--custom-package "$app_package")
[ -n "$extra_packages" ] && extra+=(--extra-packages "$extra_packages")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$AAPT_MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" "${extra[@]}" \
  -F "$OUT/resources.ap_"

cat > "$TEST_CONFIG_DIR/test_config.properties" <<EOF
android_merged_manifest=$AAPT_MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_package
EOF

# consumed: the next build copies a fresh set (no stale AARs after a version change)
rm -rf "$AAR_FILES"
echo "android-res.sh: $(find "$EXPLODED" -mindepth 2 -maxdepth 2 -type d | wc -l) AARs; R classes for $app_package $(printf '%s ' "${lib_packages[@]}")"
