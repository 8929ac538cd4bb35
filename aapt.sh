#!/bin/bash
# Run by Maven (generate-sources) in the project directory with the build folder as $1, after
# maven-dependency-plugin copied the AARs to <build folder>/aar/<scope>/<groupId>.<artifactId>.aar
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res: API 29
root=$PWD
T=${1:-$root/target}
GEN=$T/generated-sources/aapt
rm -rf "$GEN" "$T/aar/x" && mkdir -p "$GEN" "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for file in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$file")")                 # compile, runtime or test
  aar=$T/aar/x/$(basename "$file" .aar)
  unzip -q -o "$file" -d "$aar"
  # library code -> target/classes (javac's classpath and the tests'), test-only AARs -> target/test-classes
  classes=$T/classes; [ "$scope" = test ] && classes=$T/test-classes
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" && rm -rf "$classes/META-INF"; fi
  done
  [ "$scope" = test ] && continue
  # library resources -> one more -S
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # AARs are built by aapt2; make their merged values readable to aapt 1:
    # <id name="x"/> -> <item type="id" name="x"/>, and no format= on android: attrs
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
    res_args+=(-S "$aar/res")
  fi
  # R class for the library's package, unless its R.txt says it has no resources at all
  if [ -s "$aar/R.txt" ] || [ ! -e "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

asset_args=()
[ -d src/main/assets ] && asset_args=(-A src/main/assets)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$GEN" \
  -F "$T/resources.ap_"

# how Robolectric finds the compiled resources (and the manifest: it reads the binary one in the apk)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
