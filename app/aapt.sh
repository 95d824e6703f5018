#!/bin/sh
# Makes the R classes of the app (flipboard.app) and of the support libraries with Debian's aapt,
# and tells Robolectric where the packed resources and the manifest are.
set -e
cd "$(dirname "$0")"
gen=target/generated-sources/r
mkdir -p "$gen" target/test-classes/com/android/tools
res=""
pkgs=""
for d in ../libs/target/aars/*; do
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages "$(echo "$pkgs" | sed 's/^://')"
here=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$here/target/resources.ap_
android_merged_manifest=$here/../src/main/AndroidManifest.xml
android_custom_package=flipboard.app
PROPS
