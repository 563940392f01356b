#!/usr/bin/env bash
# Runs inside the Maven build (exec-maven-plugin, phase generate-sources), after
# maven-dependency-plugin:build-classpath wrote the lists of resolved .aar files.
#
#   1. unpacks every AAR into target/aar/<name>/
#   2. puts each AAR's classes.jar (and libs/*.jar) classes on the class path:
#        compile-scope AARs -> target/classes       (on the compile AND test class path)
#        test-only AARs     -> target/test-classes  (on the test class path only)
#   3. runs aapt (v1, Debian) over src/main/res + every compile-scope AAR's res/,
#      linking against framework-res.apk: R.java for the app package and, through
#      --extra-packages, for every library package; plus the binary resources APK
#   4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
#
# Usage: android-prepare.sh <project.basedir>
set -euo pipefail

BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
APP_PACKAGE=${APP_PACKAGE:-com.valbetro.app}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

# "a:b:c" (path-separator list written by dependency:build-classpath) -> lines
split() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }

MAIN_AARS=$(split "$T/aars-compile.txt")
ALL_AARS=$(split "$T/aars-test.txt")

unzip_into() { # zip dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$T/aar" "$T/android" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/android" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for aar in $ALL_AARS; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  mkdir -p "$dir"
  unzip_into "$aar" "$dir"
  # a here-string, not a pipe: under pipefail, grep -q closing the pipe early could fail the writer
  if grep -qxF "$aar" <<< "$MAIN_AARS"; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip_into "$jar" "$dest"
  done
  if [ $main = 1 ]; then
    # AAR_NO_RES: space-separated substrings of .aar paths whose res/ stays out of aapt (their package
    # still gets an R class), e.g. "/com/android/support/": old support-library res clash with AndroidX's
    skip=0; for pat in ${AAR_NO_RES:-}; do case "$aar" in *"$pat"*) skip=1;; esac; done
    if [ $skip = 0 ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && PACKAGES+=("$pkg")
  fi
done
# stray manifest/kotlin metadata from the unpacked jars is harmless; module-info would not be
rm -f "$T/classes/module-info.class" "$T/test-classes/module-info.class"

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)

ASSETS_ARGS=()
mkdir -p "$T/android/assets"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/android/assets/"
ASSETS_ARGS=(-A "$T/android/assets")

cp "$BASE/src/main/AndroidManifest.xml" "$T/android/AndroidManifest.xml"

AAPT_CMD=("$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/android/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS_ARGS[@]}" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$T/android/aapt-command.txt"
if ! "${AAPT_CMD[@]}" > "$T/android/aapt.log" 2>&1; then
  cat "$T/android/aapt-command.txt" >&2; echo >&2; cat "$T/android/aapt.log" >&2
  exit 1
fi
# aapt's warnings, if any
[ -s "$T/android/aapt.log" ] && cat "$T/android/aapt.log" >&2

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/android/AndroidManifest.xml
android_merged_assets=$T/android/assets
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
