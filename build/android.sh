#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun-plugin from the project root):
# unpacks the AARs' classes, makes R and the resource APK with Debian's aapt, writes Robolectric's
# test_config.properties, and builds the native libraries with gcc.
set -euo pipefail
T=target
PKG=com.lanralix.android.voicechanger
rm -rf $T/aar/x
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/assets $T/native

res=() packages=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  dir=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case "$aar" in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  [ "$out" = $T/classes ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A $T/assets \
  -J $T/generated-sources/r --custom-package $PKG --extra-packages "$extra" -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=$PKG
EOF

JNI="-I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
gcc -shared -fPIC -O2 $JNI -o $T/native/libnative-lib.so src/main/cpp/native-lib.c -lsox -lmp3lame
gcc -shared -fPIC -o $T/native/libfmod.so stubs/fmod/fmod.c
gcc -shared -fPIC -o $T/native/libfmodL.so stubs/fmod/fmod.c
# "json" is Debian's json-c under the name that MainActivity loads.
ln -sf "$(gcc -print-file-name=libjson-c.so)" $T/native/libjson.so
