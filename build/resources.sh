#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX and Cordova AARs (their classes
# onto the class path, their res/ for aapt), links the app's resources with Debian's aapt into the
# resource APK that Robolectric loads, writes the R classes of the library packages, and makes the
# certificate and hosts file through which the tests reach the stub server (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
password="$1"
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/stub-data"

resources=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); folder="$target/aar/$name"
  rm -rf "$folder"; unzip -q -o "$aar" -d "$folder"
  [ -f "$folder/classes.jar" ] && unzip -q -o "$folder/classes.jar" -d "$target/classes"
  # API 31 attributes that Debian's aapt (API 29) can't link.
  case "$name" in core-splashscreen-*) rm -rf "$folder/res/values-v31";; esac
  if [ -d "$folder/res" ] && [ -n "$(ls -A "$folder/res")" ]; then
    resources+=(-S "$folder/res")
    packages+=("$(grep -o 'package="[^"]*"' "$folder/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --non-constant-id --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$target/petcall.ap_"
# The project's own R classes are compiled from src/main/java, with their numbers.
rm -f "$target/generated-sources/aapt/de/norderio/petcall/R.java" \
  "$target/generated-sources/aapt/androidx/viewpager/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/petcall.ap_
android_custom_package=de.norderio.petcall
PROPERTIES

# The stub server answers for both hosts on 127.0.0.1:443 with a self-signed certificate.
printf '127.0.0.1 companion.example app.example localhost\n' > "$target/hosts"
if [ ! -f "$target/stub-keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname CN=companion.example \
    -ext SAN=dns:companion.example,dns:app.example,dns:localhost -storetype PKCS12 \
    -keystore "$target/stub-keystore.p12" -storepass "$password" -keypass "$password" 2>/dev/null
fi
# The APK that the update server publishes: this build's own resource APK.
rm -f "$target"/stub-data/*.txt
cp "$target/petcall.ap_" "$target/stub-data/petcall-android.apk"
