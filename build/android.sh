#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs, compiles and links the app's resources with aapt2 (R.java of the
# libraries only: the app keeps its own R.java), writes Robolectric's test_config.properties, and makes the
# self-signed certificate and hosts file that point cloud-hub.example at this machine.
# Usage: android.sh <target dir> <loopback ip>
set -euo pipefail
target=$1; ip=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked; flat=$target/res-flat; gen=$target/generated-sources/r
rm -rf "$work" "$flat" "$gen"; mkdir -p "$work" "$flat" "$gen" "$target/classes" "$target/test-classes"

unpack() { # <aar dir> <classes dir>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$work/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d "$2"
    rm -rf "$dir"/res/*-v3[0-9]*
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile -o "$flat/$name.zip" --dir "$dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$work/packages"
    fi
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

aapt2 compile -o "$flat/app.zip" --dir "$base/src/main/res"
libs=()
for z in "$flat"/*.zip; do
  case "$z" in */material-*|*/app.zip) ;; *) libs+=(-R "$z") ;; esac
done
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${libs[@]}" -R "$flat"/material-*.zip -R "$flat/app.zip" \
  --java "$gen" --extra-packages "$(sort -u "$work/packages" | paste -sd:)" \
  -o "$target/resources.ap_"
rm -f "$gen/com/selrofen/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.selrofen.app
PROPS

glance=$target/glance; mkdir -p "$glance"
printf '127.0.0.1 localhost\n%s cloud-hub.example\n' "$ip" > "$glance/hosts"
if [ ! -f "$glance/trust.p12" ]; then
  keytool -genkeypair -alias cloud-hub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud-hub.example \
    -ext SAN=dns:cloud-hub.example -keystore "$glance/server.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
  keytool -exportcert -alias cloud-hub -keystore "$glance/server.p12" -storepass changeit -file "$glance/server.cer"
  keytool -importcert -noprompt -alias cloud-hub -file "$glance/server.cer" -keystore "$glance/trust.p12" \
    -storetype PKCS12 -storepass changeit 2>/dev/null
fi
