#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path,
# so this unpacks the copied AARs' classes.jar into the class folders and
# compiles their res/ with Debian's aapt into the R classes and the resource apk
# that Robolectric loads. Argument: the framework-res.apk to link against.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/android" "$target/generated-sources/r"
mkdir -p "$target/android" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res=() packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$kind" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir=$target/android/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt reads ids declared as <item type="id">, not in aapt2's <id> form
      # and knows no android:lStar (API 31) in framework-res 29: a local attr keeps R's field name
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/android/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uts.sdk.modules.videoPip
PROPS
