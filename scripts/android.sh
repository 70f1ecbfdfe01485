#!/usr/bin/env bash
# What the Android Gradle plugin would do, for a plain Maven build (run by pom.xml in
# generate-sources, after the AARs were copied to target/aars/<scope>/):
#  - unpacks each AAR's classes into target/classes (test AARs into target/test-classes),
#  - links src/main/res and the libraries' res with Debian's aapt into R classes and a resources
#    apk, and writes BuildConfig and Robolectric's test_config.properties.
# Usage: scripts/android.sh VERSION_NAME VERSION_CODE
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# AAR classes (META-INF kept: the .kotlin_module files let kotlinc find top-level functions)
unjar() { unzip -qo "$1" -d "$2" || [ $? = 11 ]; }
mkdir -p $T/classes $T/test-classes $T/android/res $T/android/gen
packages=()
for scope in compile test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/android/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" $out; fi
      for j in "$dir"/libs/*.jar; do if [ -e "$j" ]; then unjar "$j" $out; fi; done
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # aapt 1 workarounds on a copy of the library's res: <id name/> and the API-31 android:lStar
    if [ $scope = compile ] && [ -d "$dir/res" ] && [ ! -d $T/android/res/$name ]; then
      cp -r "$dir/res" $T/android/res/$name
      find $T/android/res/$name -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
        -e 's#android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
done

# Resources and R classes
resargs=()
for d in $T/android/res/*/; do resargs+=(-S "$d"); done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
rm -rf $T/android/gen && mkdir -p $T/android/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${resargs[@]}" \
  --extra-packages "$extra" --min-sdk-version 24 --target-sdk-version 34 \
  -J $T/android/gen -F $T/android/resources.ap_
find $T/android/gen -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar\(\s*=\s*[0-9]*;\)/&\n\1android_lStar\3/' {} +

# BuildConfig, as AGP generates it
mkdir -p $T/android/gen/net/fenrelio/karlheinz
hash=$(git rev-parse --short HEAD 2>/dev/null || true)
cat > $T/android/gen/net/fenrelio/karlheinz/BuildConfig.java <<JAVA
package net.fenrelio.karlheinz;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.fenrelio.karlheinz";
  public static final String VERSION_NAME = "$1";
  public static final int VERSION_CODE = $2;
  public static final String GIT_HASH = "$hash";
}
JAVA
find $T/android/gen -name '*.java' > $T/android/sources.txt
javac -nowarn -encoding UTF-8 -d $T/classes @$T/android/sources.txt

# Robolectric's view of the app, as AGP writes it
mkdir -p $T/test-classes/com/android/tools $T/android/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_merged_assets=$PWD/$T/android/assets
android_custom_package=net.fenrelio.karlheinz
PROPS
