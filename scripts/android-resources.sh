#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's and the libraries' resources with Debian's aapt (R.java for each package, and the
# resources apk that Robolectric reads), and writes BuildConfig.
# Environment: BASE_WEB_URL, the build's setting (may be empty).
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
cd "$(dirname "$0")/.."
t=target
gen=$t/generated-sources/android
rm -rf $t/aar $gen
mkdir -p $t/aar $gen $t/classes $t/test-classes/com/android/tools

# Main AARs: classes into target/classes, res kept for aapt.
res_args=() packages=()
for aar in $t/aars/main/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes ; done
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    # aapt 1 rejects these aapt2 forms; rewrite them in the unpacked copy.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
done

# Test-only AARs (androidx.test monitor and the like): classes into target/test-classes.
for aar in $t/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$aar")" ] && continue
  d=$t/aar/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-classes
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" -J $gen -F $t/resources.ap_

# core reads ColorStateListItem_android_lStar, which API 29's framework doesn't declare.
find $gen -name R.java -exec sed -i -E \
  's#^(\s*public static )(final )?int ColorStateListItem_lStar = (.*)#&\n\1int ColorStateListItem_android_lStar = \3#' {} +

mkdir -p $gen/com/seltevik/kaleri
cat > $gen/com/seltevik/kaleri/BuildConfig.java <<JAVA
package com.seltevik.kaleri;

public final class BuildConfig {
  public static final String BASE_WEB_URL = "${BASE_WEB_URL:-}";
}
JAVA

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.seltevik.kaleri
PROPS
