#!/usr/bin/env bash
# Unpacks the support library AARs copied by maven-dependency-plugin: their classes.jar into
# target/classes (test-scope ones into target/test-aar-classes, which surefire adds to the test
# classpath without scanning it for tests), then runs Debian's aapt over the app's and the
# libraries' resources to make R.java and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/aapt"
res_args=()
packages=()
for aar in "$t"/aar/*/*.aar; do
    [ -e "$aar" ] || continue
    scope=$(basename "$(dirname "$aar")")
    dir="$t/aar-x/$scope-$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    dest="$t/classes"
    [ "$scope" = test ] && dest="$t/test-aar-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    ${extra:+--extra-packages "$extra"} \
    -J "$t/generated-sources/aapt" \
    -F "$t/android-resources.apk"
