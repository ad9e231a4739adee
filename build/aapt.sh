#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it in generate-sources; Maven itself puts no AAR
# on a class path):
# - the classes of the AARs copied to target/aar/main go to target/classes, those only the tests
#   bring (target/aar/test) to target/test-classes;
# - Debian's aapt compiles src/main/res, src/main/assets and the AARs' resources against
#   framework-res.apk into target/resources.apk (read by Robolectric), and writes the R classes
#   of the libraries and of com.cybetra.homesdk to target/generated-sources/r. The app's own
#   R.java stays the one in src/main/java: res/values/public.xml pins its numbers.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar, classes dir
  local aar=$1 out=$2 dir
  dir=$target/aar/unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects <id name="x"/> in values; API 29's framework has no android:lStar (core
    # 1.7+): a float attr of the library stands in for it, and keeps the field of the library's R.
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' {} +
  fi
  mkdir -p "$out"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}

res_args=(); packages=()
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
main_res=("${res_args[@]}"); main_packages=("${packages[@]}")
for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
res_args=("${main_res[@]}"); packages=("${main_packages[@]}")

gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}:com.cybetra.homesdk")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.apk"
rm "$gen/com/cysalor/kiosk/R.java"
