#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin at generate-sources).
# 1. target/main-src: the sources that Kotlin compiles (src/main/java less the pom's exclusion list).
# 2. Unpacks each AAR that maven-dependency-plugin listed: classes into target/classes (main) or
#    target/test-classes (test-only), res into target/aar-res (with the rewrites aapt v1 needs).
# 3. One aapt run: the resource apk target/resources.ap_ and every library's R class.
#    The app's own R is the hand-written src/main/java/com/quaterel/R.java (res/values/public.xml pins the ids).
# 4. Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$1"
excluded="${2:-}"

rm -rf "$t/main-src"; mkdir -p "$t/main-src"
cp -rs "$base/src/main/java/." "$t/main-src/"
for f in $excluded; do rm -f "$t/main-src/com/quaterel/$f"; done

mkdir -p "$t/classes" "$t/test-classes"
stamp="$t/aar-unpacked.txt"
lists="$(cat "$t/aar-main.txt"; echo; cat "$t/aar-test.txt")"
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$lists" ]; then
  rm -rf "$t/aars" "$t/aar-res"
  mkdir -p "$t/aars" "$t/aar-res"
  : > "$t/aar-packages-main.txt"; : > "$t/aar-packages-test.txt"
  for kind in main test; do
    dest="$t/classes"; [ "$kind" = test ] && dest="$t/test-classes"
    IFS=':' read -ra aars < "$t/aar-$kind.txt" || true
    for aar in "${aars[@]}"; do
      [ -n "$aar" ] || continue
      name=$(basename "$aar" .aar)
      d="$t/aars/$name"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qo "$j" -d "$dest"
      done
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && echo "$pkg" >> "$t/aar-packages-$kind.txt"
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        cp -r "$d/res" "$t/aar-res/$name"
        find "$t/aar-res/$name" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
      fi
    done
  done
  echo "$lists" > "$stamp"
fi

gen="$t/generated-sources/aapt"; tgen="$t/generated-test-sources/aapt"
rm -rf "$gen" "$tgen"; mkdir -p "$gen" "$tgen"
resargs=(-S "$base/src/main/res")
for r in "$t"/aar-res/*; do [ -d "$r" ] && resargs+=(-S "$r"); done
pkgs=$(cat "$t/aar-packages-main.txt" "$t/aar-packages-test.txt" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${resargs[@]}" "${assets[@]}" \
  -J "$gen" --extra-packages "$pkgs" -F "$t/resources.ap_"
rm -f "$gen/com/quaterel/R.java"
while read -r p; do
  [ -n "$p" ] || continue
  grep -qx "$p" "$t/aar-packages-main.txt" && continue
  rel="${p//.//}"; mkdir -p "$tgen/$rel"
  [ -f "$gen/$rel/R.java" ] && mv "$gen/$rel/R.java" "$tgen/$rel/R.java"
done < "$t/aar-packages-test.txt"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.quaterel
PROPS
