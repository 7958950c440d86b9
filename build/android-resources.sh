#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin copied: classes of target/aar into target/classes, of target/test-aar into
# target/test-classes. Debian's aapt then packages the app's resources with the libraries' into
# target/resources.ap_ and writes the libraries' R classes; the app's own R classes are committed.
# Last, Robolectric is pointed at the packaged resources and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for dir in aar test-aar; do
  out=$t/classes; [ "$dir" = test-aar ] && out=$t/test-classes
  for aar in "$t/$dir"/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # Braze UI's resources are not accepted by aapt v1; the classes used don't need them.
    if [ "$dir" = aar ] && [ -d "$x/res" ] && [[ "$aar" != */android-sdk-ui-* ]]; then
      # aapt v1 does not know the <id name="x"/> shorthand.
      find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
# The committed R classes keep their ids (pinned in res/values/public.xml).
rm -f "$t/generated-sources/r/com/misatix/mtga/R.java" "$t/generated-sources/r/com/google/android/play/corecommon/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.misatix.mtga
PROPS
