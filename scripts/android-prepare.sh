#!/usr/bin/env bash
# Generate-sources step: npm ci (@capacitor/android), unpack the AARs that Maven copied to target/aars,
# one aapt run making the R classes and the resources apk, and Robolectric's test_config.properties.
set -euo pipefail

BASEDIR=$(cd "${1:-.}" && pwd)
T="$BASEDIR/target"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
CAP="$BASEDIR/node_modules/@capacitor/android/capacitor/src/main"

[ -d "$CAP/java" ] || (cd "$BASEDIR" && npm ci --no-audit --no-fund --loglevel=error)

rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-test-resources/android"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/android/com/android/tools"
RES_ARGS=()
PACKAGES=(com.getcapacitor.android)
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$T/classes"; fi
  for lib in "$d"/libs/*.jar; do
    if [ -f "$lib" ]; then unzip -q -o "$lib" -d "$T/classes"; fi
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/package="\(.*\)"/\1/')
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done

# aapt1 with the API-29 framework knows neither android:lStar (API 31) nor the <id name=.../> shorthand.
grep -rl 'name="android:lStar"' "$T/aar" --include='*.xml' | xargs -r sed -i -E 's#<attr name="android:lStar" ?/>#<attr format="float" name="android_lStar"/>#g'
grep -rlE '<id name=' "$T/aar" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$CAP/res" "${RES_ARGS[@]}" \
  -A "$CAP/assets" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)" \
  -J "$T/generated-sources/r" \
  -F "$T/android-resources.ap_"

cat > "$T/generated-test-resources/android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$T/android-resources.ap_
android_custom_package=ai.velvalio.app
PROPS
