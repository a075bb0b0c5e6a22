#!/bin/bash
# Run by Maven (antrun, generate-sources): puts the aar libraries' classes on the class path,
# makes R and the resource package with Debian's aapt, and builds the JNI libraries with gcc.
# Arguments: the build folder (target) and the JDK's home.
set -e
target=$1
jdk=$2
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$work" \
  "$target/test-classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$target"/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && "$jdk/bin/jar" xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && "$jdk/bin/jar" xf "$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$target/classes/META-INF"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.seldenia
PROPS

inc=(-I"$jdk/include" -I"$jdk/include/linux")
gcc -shared -fPIC -O2 "${inc[@]}" -o "$target/native/libcheckneon.so" "$root/src/main/jni/checkneon.c"
gcc -shared -fPIC -O2 -pthread "${inc[@]}" -o "$target/native/librtspclient.so" "$root/stubs/rtspclient/rtspclient.c"
