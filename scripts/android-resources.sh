#!/usr/bin/env bash
# Does the Android build's part that Maven lacks: unpacks each AAR listed in $1 (its classes.jar
# into target/classes, its res/ for aapt), then runs Debian's aapt to make R classes into $2 and
# the resource APK and test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
list=$1 rdir=$2
out=target/aar classes=target/classes
rm -rf "$out" "$rdir"
mkdir -p "$out" "$rdir" "$classes/com/android/tools"
res_args=() packages=com.ralrevex.kks_play_youtube_video
IFS=: read -r -a aars < "$list" || true  # the list ends without a newline
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  mkdir -p "$out/$name"
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$out/$name" 2>/dev/null || true
  [ -f "$out/$name/classes.jar" ] && unzip -qq -o "$out/$name/classes.jar" -d "$classes"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages="$packages:$package"
  [ -d "$out/$name/res" ] && res_args+=(-S "$out/$name/res")
done
asset_args=()
[ -d example/assets ] && asset_args=(-A example/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" "${asset_args[@]}" \
  --extra-packages "$packages" \
  -J "$rdir" -F target/resources.ap_
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.ralrevex.flutter_online_radio
PROPS
