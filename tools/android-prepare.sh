#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources):  android-prepare.sh BASEDIR TARGETDIR
#  1. unzips each AAR that maven-dependency-plugin copied to TARGET/aar/main and TARGET/aar/test,
#     and unzips its classes.jar (and libs/*.jar) into TARGET/classes and TARGET/test-classes;
#  2. runs Debian's aapt over src/main/res plus every AAR's res/, which writes
#     TARGET/generated-sources/r/**/R.java for the app package and for each library package
#     (one id space for all), and TARGET/resources.ap_ (binary resources + binary manifest)
#     that Robolectric loads through com/android/tools/test_config.properties;
#  3. writes BuildConfig for the app package, as the Android build would (a debug build).
set -euo pipefail
BASEDIR=$1
TARGET=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prepare: needs aapt and $FRAMEWORK_RES (apt-get install -y aapt android-framework-res)" >&2
  exit 1
fi

explode() { # $1: folder holding *.aar, $2: folder their classes go to
  local aar dir jar
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    # unzip keeps the archive's timestamps, so re-extracting does not look like a change to javac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # stubs/java replaces emojicon's EmojiconRecentsManager (its saveRecents is private there)
      # (unzip exits 11 when a jar holds no such file)
      if [ -f "$jar" ]; then
        unzip -qo "$jar" -d "$2" -x 'com/rockerhieu/emojicon/EmojiconRecentsManager.class' || [ $? -eq 11 ]
      fi
    done
  done
  return 0
}
explode "$TARGET/aar/main" "$TARGET/classes"
explode "$TARGET/aar/test" "$TARGET/test-classes"

# Up to date? (keeps R.java untouched so that javac does not recompile everything)
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -z "$(find "$MANIFEST" "$RES" "$ASSETS" "$TARGET/aar/main" \
      -newer "$APK" -print -quit 2>/dev/null)" ]; then
  exit 0
fi

# -S order is precedence (the first wins): the app's res, then the libraries' (--auto-add-overlay).
res_args=(-S "$RES")
pkgs=()
for dir in "$TARGET"/aar/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  # an R class for each library whose R.txt lists resources, as the Android Gradle plugin makes
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
  fi
done
extra_args=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra_args=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

rm -rf "$GEN"
mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" "${extra_args[@]}" \
  -J "$GEN" \
  -F "$APK"
# the project keeps its own com.alrerel.android.Manifest (the C2D_MESSAGE permission string)
rm -f "$GEN/com/alrerel/android/Manifest.java"
cat > "$GEN/com/alrerel/android/BuildConfig.java" <<'JAVA'
package com.alrerel.android;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String BUILD_TYPE = "debug";
}
JAVA
