#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, compiles the app's and the
# libraries' resources with Debian's aapt, and tells Robolectric where the result is.
# Arguments: the build folder (target) and the framework-res.apk to compile against.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1
FW=$2
X=$T/aar/x
rm -rf "$X" "$T/generated-sources/aapt"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
  unzip -q -o "$aar" -d "$X/$name"
  [ -f "$X/$name/classes.jar" ] && unzip -q -o "$X/$name/classes.jar" -d "$dest"
  for jar in "$X/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$X/$name/res" ] && [ -n "$(ls -A "$X/$name/res")" ]; then
    # support-compat's attributes clash with androidx.core's of the same names: its R class
    # is written from those, and its own resource files are left out
    [[ $name == support-compat-* ]] || res+=(-S "$X/$name/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$name/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I "$FW" -J "$T/generated-sources/aapt" --extra-packages "$extra" \
  -F "$T/caminosantiago.ap_"
# The given R.java keeps the app's own ids; aapt pins them through res/values/public.xml.
rm "$T/generated-sources/aapt/com/obretro/caminosantiago/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$T/caminosantiago.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.obretro.caminosantiago
PROPS
