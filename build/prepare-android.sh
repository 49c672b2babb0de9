#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (run by exec-maven-plugin at generate-sources):
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar: its classes.jar and
#     libs/*.jar go into target/classes, its res/ into target/aar-res (edited so that Debian's
#     aapt, which knows API 29, reads it);
#  2. runs aapt once over the app's and the libraries' resources: R.java for the app and every
#     library package, and target/app.ap_, the resources package Robolectric loads;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are;
#  4. copies the source files listed in build/sources/*.list into target/app-src, the tree
#     that is compiled.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/generated-sources/r"

if [ ! -f "$t/aar-res/.done" ] || [ -n "$(find "$t/aar" -newer "$t/aar-res/.done" -name '*.aar' 2>/dev/null)" ]; then
  rm -rf "$t/aar-x" "$t/aar-res"; mkdir -p "$t/aar-x" "$t/aar-res"
  for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    x="$t/aar-x/$name"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$t/classes" -x "META-INF/*.SF" "META-INF/*.RSA" "META-INF/*.DSA" "META-INF/MANIFEST.MF" 2>/dev/null || true
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      r="$t/aar-res/$name"; mkdir -p "$r"
      for d in "$x"/res/*; do
        dn=$(basename "$d")
        if [[ "$dn" =~ -v([0-9]+) ]] && [ "${BASH_REMATCH[1]}" -ge 30 ]; then continue; fi
        cp -r "$d" "$r/"
      done
      find "$r" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
  touch "$t/aar-res/.done"
fi

# aapt: R for the app and every library package, and the resources package.
pkgs=$(for m in "$t"/aar-x/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd: -)
sargs=(-S "$base/src/main/res")
for r in "$t"/aar-res/*/; do sargs+=(-S "$r"); done
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${sargs[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/app.ap_"

mkdir -p "$t/classes/com/android/tools"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=space.bradenia.app
PROPS

# The compiled tree: the files and folders that build/sources/*.list name (paths under src/main/java).
rm -rf "$t/app-src"; mkdir -p "$t/app-src"
cat "$base"/build/sources/*.list 2>/dev/null | sed 's/#.*//; s/[[:space:]]*$//' | grep -v '^$' | sort -u | while read -r p; do
  src="$base/src/main/java/$p"
  [ -e "$src" ] || { echo "prepare-android: listed path not found: $p" >&2; exit 1; }
  mkdir -p "$t/app-src/$(dirname "$p")"
  cp -r "$src" "$t/app-src/$(dirname "$p")/"
done
