#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the classes of the unpacked AARs on the class paths, compiles the app's resources together with
# the AARs' resources with Debian's aapt (R sources and a resource package), and points Robolectric at them.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# the AARs that copy-dependencies put here, each unpacked beside itself
find "$target/aar" "$target/aar-test" -name '*.aar' -print0 2>/dev/null |
  while IFS= read -r -d '' a; do [ -d "${a%.aar}" ] || unzip -qo "$a" -d "${a%.aar}"; done

# classes.jar (and libs/*.jar) of every AAR: main AARs into the main classes, test AARs into the test classes
for pair in "aar:classes" "aar-test:test-classes"; do
  [ -d "$target/${pair%%:*}" ] || continue
  find "$target/${pair%%:*}" \( -name classes.jar -o -path '*/libs/*.jar' \) -print0 |
    while IFS= read -r -d '' jar; do unzip -qo "$jar" -x 'META-INF/*' -d "$target/${pair##*:}" || [ $? = 11 ]; done
done

# resource folders of the AARs, and the packages that get an R class with the app's ids
res=(-S "$top/src/main/res")
packages=(cz.quatano.android.scanbarcode cz.quatano.kraps)
while IFS= read -r dir; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done < <(find "$target/aar" -name AndroidManifest.xml -printf '%h\n' | sort)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" -I "$framework" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=cz.quatano.android.dtest
EOF
